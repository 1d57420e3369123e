import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage's tiled background. The map holds one unsigned tile number per 16x16 tile, a column
 * of tiles after another; the sheet holds its tiles left to right, then row after row. Tiles are
 * rendered into the back buffer only when the first visible column changes or needsRedraw is set,
 * and the buffer is copied out shifted by the scroll within a tile.
 */
final class GameScene {
    boolean needsRedraw;
    private Graphics bufferGraphics;
    private Image buffer;
    private int tileSheet;
    private Image[] images;
    private int columns;
    private int tilesPerColumn;
    private byte[] map;
    private int viewX;
    private int viewY;
    private int drawnColumn = -1;

    GameScene(Graphics bufferGraphics, Image buffer, int tileSheet, Image[] images, int columns, int tilesPerColumn, byte[] map) {
        this.bufferGraphics = bufferGraphics;
        this.buffer = buffer;
        this.tileSheet = tileSheet;
        this.images = images;
        this.columns = columns;
        this.tilesPerColumn = tilesPerColumn;
        this.map = map;
    }

    void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
    }

    void draw(Graphics g, int x, int y) {
        int firstColumn = viewX / 16;
        int firstRow = viewY / 16;
        if (firstColumn != drawnColumn || needsRedraw) {
            Image sheet = images[tileSheet];
            int sheetColumns = sheet.getWidth() / 16;
            for (int column = 0; column < buffer.getWidth() / 16 && firstColumn + column < columns; column++) {
                for (int row = firstRow; row < tilesPerColumn && (row - firstRow) * 16 < buffer.getHeight(); row++) {
                    int tile = map[(firstColumn + column) * tilesPerColumn + row] & 0xff;
                    int tileX = column * 16;
                    int tileY = (row - firstRow) * 16;
                    bufferGraphics.setClip(tileX, tileY, 16, 16);
                    bufferGraphics.drawImage(sheet, tileX - tile % sheetColumns * 16, tileY - tile / sheetColumns * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawnColumn = firstColumn;
            needsRedraw = false;
        }
        g.setClip(x, y, GameScreen.screenWidth, tilesPerColumn * 16 - viewY);
        g.drawImage(buffer, x - viewX % 16, y - viewY % 16, Graphics.TOP | Graphics.LEFT);
    }
}
