/*
 * Calls single game methods by reflection between frames while the game idles in its menu, feeding
 * hand-made inputs and checking results: the chunk container, tile lookup, box overlap, auto-aim,
 * damage, the effect list and GameScene. All tests share one running game, so each one restores
 * the fields it changed, such as difficulty, autoAim, playerState or the effect list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, called between frames while the game waits in its menu. */
public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.atMenu();
    }

    @Test
    public void chunkContainerReadsForwardOrFromItsCache() {
        // A count of 4 offsets, then offsets 0, 2, 2 and 5 as little-endian ints, then five data
        // bytes; chunk i spans offset i to i+1, so chunk 0 is 10 and 11, chunk 1 is empty and
        // chunk 2 is 20 to 22.
        byte[] data = {4, 0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 10, 11, 20, 21, 22};
        phone.between(() -> {
            // With false the chunks are streamed, so chunk 0 is gone once chunk 2 is read; with
            // true they are cached and read in any order.
            assertEquals(true, Phone.call("loadChunks", "test", false, data));
            assertArrayEquals(new byte[] {10, 11}, (byte[]) Phone.call("getChunk", 0));
            assertNull("an empty chunk", Phone.call("getChunk", 1));
            assertArrayEquals(new byte[] {20, 21, 22}, (byte[]) Phone.call("getChunk", 2));
            assertNull("streaming only moves forward", Phone.call("getChunk", 0));
            assertNull("one chunk fewer than offsets", Phone.call("getChunk", 3));
            Phone.call("loadChunks", "test", true, data);
            assertArrayEquals(new byte[] {20, 21, 22}, (byte[]) Phone.call("getChunk", 2));
            assertArrayEquals(new byte[] {10, 11}, (byte[]) Phone.call("getChunk", 0));
            // Drops the test chunks so the game keeps none of this data.
            Phone.call("clearChunks");
            return null;
        });
    }

    @Test
    public void getTileReadsByMode() {
        // Tiles are 16 px, 15 to a column, column after column: x 5 is column 0, x 20 column 1, y
        // 224 row 14, y 208 row 13. So map[14] is the tile at (5, 224), map[13] the one above it
        // and map[29] row 14 of column 1.
        byte[] map = new byte[30];
        map[13] = 2;
        map[14] = 1;
        map[15 + 14] = 2;
        phone.between(() -> {
            Phone.write("tileMap", map);
            assertEquals(1, Phone.call("getTile", 5, 224, 0));
            assertEquals(1, Phone.call("getTile", 5, 224, 1));
            assertEquals("mode 1 only on a tile's edge", -1, Phone.call("getTile", 5, 225, 1));
            assertEquals("mode 2 reads the tile above", 2, Phone.call("getTile", 5, 224, 2));
            assertEquals("mode 3 reads the tile below", 1, Phone.call("getTile", 5, 208, 3));
            assertEquals(-1, Phone.call("getTile", 20, 224, 3));
            assertEquals("mode 4: a ladder's top", 0, Phone.call("getTile", 20, 224, 4));
            assertEquals(0, Phone.call("getTile", 5, 208, 4));
            assertEquals(-1, Phone.call("getTile", 5, 224, 4));
            // A negative x lies off the map and gives -1.
            assertEquals(-1, Phone.call("getTile", -1, 0, 0));
            return null;
        });
    }

    @Test
    public void rectsOverlapTakesTheWiderBoxFirst() throws Exception {
        // Arguments are x, y, width, height of box a, then of box b; a box ending at 10 meets one
        // starting at 10, while one starting at 11 does not.
        assertEquals("edges touch", true, Phone.call("rectsOverlap", 0, 0, 10, 10, 10, 10, 5, 5));
        assertEquals(false, Phone.call("rectsOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
        assertEquals("a wider b is missed", false, Phone.call("rectsOverlap", 10, 0, 5, 5, 0, 0, 30, 5));
        assertEquals("a taller b is seen", true, Phone.call("rectsOverlap", 0, 10, 10, 5, 5, 0, 2, 30));
    }

    /** The player at x 100 facing right, an enemy near behind him; returns pendingFacing. */
    static int autoAim(int difficulty, int facing) throws Exception {
        // A fixed scene: the player standing at (100, 224) with invincibleTimer 180 and auto-aim
        // on, and a box at x 70 behind him; the flags are the reverse of the damaging call below,
        // and any turn lands in pendingFacing.
        Phone.write("playerX", 100);
        Phone.write("playerY", 224);
        Phone.write("playerState", 0);
        Phone.write("invincibleTimer", 180);
        Phone.write("autoAim", true);
        Phone.write("difficulty", difficulty);
        Phone.write("facing", facing);
        Phone.write("pendingFacing", -1);
        Phone.call("checkPlayerCollision", 70, 206, 8, 16, false, true);
        int turn = Phone.number(Phone.read("pendingFacing"));
        // Unsets pendingFacing and fireRequested so neither the next call nor the running game
        // acts on them.
        Phone.write("pendingFacing", -1);
        Phone.write("fireRequested", false);
        return turn;
    }

    @Test
    public void autoAimTurnsByDifficulty() {
        phone.between(() -> {
            assertEquals("always at the first", 1, autoAim(0, 0));
            assertEquals("the middle only when facing", -1, autoAim(1, 0));
            assertEquals(1, autoAim(1, 1));
            assertEquals("never at the hardest", -1, autoAim(2, 1));
            // Puts back difficulty 0 and auto-aim on for the other tests.
            Phone.write("difficulty", 0);
            Phone.write("autoAim", true);
            return null;
        });
    }

    @Test
    public void hitsCostHealthByDifficultyUntilDeath() {
        phone.between(() -> {
            autoAim(0, 0);
            Phone.write("health", 6);
            Phone.write("hurtTimer", 0);
            // A box at x 98 overlaps the player with damage on: at difficulty 0 a hit costs 2, 6
            // to 4, and a second one is blocked until hurtTimer is cleared.
            assertEquals(true, Phone.call("checkPlayerCollision", 98, 206, 8, 16, true, false));
            assertEquals(4, Phone.number(Phone.read("health")));
            Phone.call("checkPlayerCollision", 98, 206, 8, 16, true, false);
            assertEquals("a second hit at once is blocked", 4, Phone.number(Phone.read("health")));
            Phone.write("hurtTimer", 0);
            Phone.write("invincibleTimer", 100);
            Phone.call("checkPlayerCollision", 98, 206, 8, 16, true, false);
            assertEquals("invincible", 4, Phone.number(Phone.read("health")));
            Phone.write("invincibleTimer", 180);
            Phone.write("difficulty", 2);
            // At difficulty 2 a hit costs 3, 4 to 1, so the next one brings playerState 5.
            Phone.call("checkPlayerCollision", 98, 206, 8, 16, true, false);
            assertEquals(1, Phone.number(Phone.read("health")));
            Phone.write("hurtTimer", 0);
            Phone.call("checkPlayerCollision", 98, 206, 8, 16, true, false);
            assertEquals("dying", 5, Phone.number(Phone.read("playerState")));
            Phone.write("playerState", 0);
            Phone.write("difficulty", 0);
            return null;
        });
    }

    @Test
    public void effectListAddsAndRemovesSlots() {
        phone.between(() -> {
            int[] effects = (int[]) Phone.read("effects");
            // Marks all 60 slots free and the count 0, so addEffect hands out slots 0, 1 and 2.
            for (int i = 0; i < 60; i++) {
                effects[i * 8 + 6] = -1;
            }
            Phone.write("effectCount", 0);
            for (int i = 0; i < 3; i++) {
                assertEquals(i, Phone.call("addEffect", 5, i, 0, 0, 0, 0));
            }
            // Removing slot 1 of 0-1-2 links slot 0's int 7 to 2 and slot 2's int 6 back to 0,
            // while slot 1's int 6 turns -1, marking it free.
            Phone.call("removeEffect", 1);
            assertEquals(2, effects[0 * 8 + 7]);
            assertEquals(0, effects[2 * 8 + 6]);
            assertEquals(-1, effects[1 * 8 + 6]);
            Phone.call("removeEffect", 1);
            assertEquals("freeing a free slot changes nothing", 2, Phone.number(Phone.read("effectCount")));
            // Slot 1 is taken again and linked after slot 2, and effectTail names it.
            assertEquals("a free slot is reused at the tail", 1, Phone.call("addEffect", 5, 0, 0, 0, 0, 0));
            assertEquals(1, effects[2 * 8 + 7]);
            assertEquals(1, Phone.number(Phone.read("effectTail")));
            for (int i = 3; i < 60; i++) {
                Phone.call("addEffect", 5, 0, 0, 0, 0, 0);
            }
            // With all 60 in use addEffect returns -1; handleEffectEvent(0) then clears the list
            // for the other tests.
            assertEquals("all 60 slots in use", -1, Phone.call("addEffect", 5, 0, 0, 0, 0, 0));
            Phone.call("handleEffectEvent", 0);
            return null;
        });
    }

    @Test
    public void sceneDrawsTilesFromTheSheetAndScrollsWithinATile() {
        phone.between(() -> {
            // A sheet of two tiles side by side: tile 0 red, tile 1 blue.
            Image sheet = Image.createImage(32, 16);
            Graphics g = sheet.getGraphics();
            g.setColor(0xff0000);
            g.fillRect(0, 0, 16, 16);
            g.setColor(0x0000ff);
            g.fillRect(16, 0, 16, 16);
            // Three columns of 15 tiles: columns 0 and 2 all tile 0, column 1 all tile 1.
            byte[] map = new byte[3 * 15];
            for (int row = 0; row < 15; row++) {
                map[15 + row] = 1;
            }
            // A 64x224 buffer holds four columns of fourteen rows; the scene takes image 1 of the
            // array as its sheet.
            Image buffer = Image.createImage(64, 224);
            GameScene scene = new GameScene(buffer.getGraphics(), buffer, 1, new Image[] {null, sheet}, 3, 15, map);
            Image screen = Image.createImage(240, 240);
            // Scrolled 32 down, so the first row is 2; screen x 5, 20 and 40 fall in columns 0, 1
            // and 2.
            scene.scrollTo(0, 32);
            scene.draw(screen.getGraphics(), 0, 0);
            assertArrayEquals(new int[] {0xff0000, 0x0000ff, 0xff0000}, new int[] {pixel(screen, 5, 5), pixel(screen, 20, 5), pixel(screen, 40, 5)});
            // At viewX 8 the first column is still 0, so no tiles are drawn again and the buffer
            // is shifted 8 left: screen x 10 is world x 18, in column 1.
            scene.scrollTo(8, 32);
            scene.draw(screen.getGraphics(), 0, 0);
            assertArrayEquals(new int[] {0xff0000, 0x0000ff, 0x0000ff}, new int[] {pixel(screen, 5, 5), pixel(screen, 10, 5), pixel(screen, 20, 5)});
            // Row 2 of column 1 turns red; with viewY 32 that is the tile at screen y 0 to 15.
            map[15 + 2] = 0;
            scene.draw(screen.getGraphics(), 0, 0);
            assertEquals("the buffer is kept", 0x0000ff, pixel(screen, 10, 5));
            scene.needsRedraw = true;
            scene.draw(screen.getGraphics(), 0, 0);
            assertEquals(0xff0000, pixel(screen, 10, 5));
            // The clip is 15 * 16 - 32 = 208 high, so y 207 is the last row drawn, from row 14 of
            // column 1.
            assertEquals("drawn down to the map's bottom", 0x0000ff, pixel(screen, 10, 207));
            return null;
        });
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB; the mask drops alpha so colours compare as plain RGB.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
