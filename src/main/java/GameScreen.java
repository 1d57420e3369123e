/*
 * Runs the whole game on one full-screen canvas. run() asks for a repaint about every 80 ms, and
 * paint() both advances and draws one frame by switching on gameState: splash screens (50, 51, 1),
 * resource loading (0), main menu (2), options (3), help (4), story (5), between-stage, respawn
 * and ending (6), pause (7), stage load (8) and play (9). Key callbacks only set request flags and
 * bits in keyMask, and paint reads them on its next frame. Enemies, bullets, pickups and scenery
 * are effects in a fixed 60-slot int array, chained as a linked list by addEffect and
 * removeEffect, while the player's single shot has its own short array. Maps, spawn records and
 * pictures are cut from packed chunk files read whole at startup, music is a MIDI Player switched
 * by queuing pendingTrack, and settings and the high score are kept in the record store RUSH1.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener
{
    /**
     * Set on the Graphics at the start of every paint. Its height also decides whether the level
     * progress bar fits in the bottom margin.
     */
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Seed for random, used once in the constructor.
     */
    private static long lastTick;
    /**
     * While true, the next paint adopts its Graphics argument as screenGraphics. reset() sets it
     * again after the canvas is hidden, so the next paint takes a new Graphics.
     */
    private static boolean graphicsReady = true;
    /**
     * Makes the first paint run resetState once. This happens after screenGraphics has been
     * captured, because resetState sets a clip on it.
     */
    private static boolean starting = true;
    /**
     * Every static drawing helper draws through this Graphics. It is only replaced while
     * graphicsReady is set, so the helpers must not run before the first paint has stored it.
     */
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    /**
     * Centre the fixed 240 by 240 design on larger screens. A 320-pixel-wide screen gives (320 -
     * 240) / 2 = 40, and any dimension under 240 gives 0. Most drawing helpers add these offsets
     * to every coordinate they receive.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Set while the pause screen is up. paint then skips its full-screen clear, so the pause menu
     * draws its own black background instead.
     */
    private static boolean paused = false;
    /**
     * When set, the run loop stops repainting and asks the MIDlet to destroy itself. The quit menu
     * item and the constructor's descriptor check are what set it.
     */
    private static boolean dirty = false;
    /**
     * Image slots shared by every state and reused by index. Each state nulls the slots it no
     * longer needs before loading its own, so only a few pictures are held in memory at once.
     */
    private static Image[] images = new Image[14];
    private static Random random;
    /**
     * Capped at 99999900 on each play frame so it fits the eight-digit counter.
     */
    private static int score;
    /**
     * Kept in full in memory but stored divided by 100 in RUSH1. Loading multiplies it back and
     * raises it to at least 20000.
     */
    private static int hiScore;
    private static int gameState;
    /**
     * Menu cursor in the menu states, but also reused as a flag. Effect 4 sets it to 1 to start
     * the ending text. A type 0 shot hitting in shotHits mode 2 sets it to 2 for the final stage.
     * The respawn rewind parks the old scrollX in it, and on the help screen it is the page
     * number.
     */
    private static int menuIndex;
    /**
     * 0, 1 or 2. It sets the damage per body hit and how auto-aim behaves, and only at 1 may
     * autoAim be toggled.
     */
    private static int difficulty = 0;
    /**
     * When true, enemies close to the player make checkPlayerCollision turn and attack on the
     * player's behalf. Choosing difficulty 0 turns it on and difficulty 2 turns it off.
     */
    private static boolean autoAim = true;
    /**
     * Health restored on each respawn and the divisor of the health bar width. The options item
     * keeps it within 3 to 11.
     */
    private static int maxHealth = 6;
    /**
     * Facing chosen by auto-aim, or -1 when none is waiting. attackBoxHits applies it before
     * testing, so the turn and the swing land in the same frame.
     */
    private static int pendingFacing = -1;
    private static int health = 5;
    /**
     * Marks the first frame of a state. Each state's branch in paint runs its one-time setup while
     * the flag is set and then clears it. Several key branches ignore input while it is set.
     */
    private static boolean enteringState;
    /**
     * Frame counter in menus and cut scenes. During a stage's end script it instead tallies the
     * enemies the script waits for, and on the final stage it tracks bonus enemies and pickups.
     */
    private static int counter;
    /**
     * Animation clock that mostly cycles 0 to 47. The splash, logo and loading states overwrite it
     * and use it as an index into images.
     */
    static int frameCounter;
    /**
     * Set on stage load and on respawn, so the first play frame drops keys and requests left over
     * from the previous state.
     */
    private static boolean clearInput;
    /**
     * levelComplete ends the stage. levelCompleteTimer counts frames, first for the end script and
     * afterwards for the exit delay.
     */
    private static boolean levelComplete;
    private static int levelCompleteTimer;
    /**
     * Current step of the per-stage end script. It is -1 until the scroll first reaches
     * scrollLimit.
     */
    private static int endStep;
    /**
     * 1 plays music and 0 silences it. The options screen also uses it as a number to pick the on
     * or off label row.
     */
    private static int sound = 1;
    /**
     * 0 to 5. It picks the map chunks, the picture chunks, the tracks and the end script.
     */
    static int stage;
    /**
     * Stages finished in this game. Every two of them shorten scrollPeriod by 8.
     */
    private static int stagesCleared;
    /**
     * When false, the next resetPlayer leaves lives unchanged. A stage clear clears it and a death
     * or a new game sets it, so loading the stage after a clear costs no life.
     */
    private static boolean spawnEnabled;
    /**
     * Set to 5 by the main menu. The first stage load spends one through resetPlayer, so the
     * counter shows 4 once play begins. A value below 0 means game over.
     */
    private static int lives;
    /**
     * Player position in screen pixels, not world pixels; shots add scrollX to playerX to get a
     * world x. playerY is the feet line, and 224 is the ground row used throughout.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Stance code, listed in the play state. Values 5 and 6 stop input and make
     * checkPlayerCollision report no contact.
     */
    private static int playerState;
    /**
     * 0 faces right and 1 left. The code turns it into a sign with 1 - facing * 2, which gives +1
     * or -1.
     */
    private static int facing;
    /**
     * Attack pose. 0 is none and 1 a melee swing. 2 or 3 are the opening frames of a type 0 or 1
     * special, and 4 is the held pose of weapon 2.
     */
    private static int attackFrames;
    /**
     * Frame count inside the jump, dying and dead phases. Each of those phases sets it to 1 when
     * it starts.
     */
    private static int actionTimer;
    /**
     * Advances the attack poses 1 to 3 by one each frame, and the pose ends once it has reached 5.
     * Special shots spawn only while it is 0.
     */
    private static int attackLock;
    /**
     * Frames since weapon 2 was picked up. At 260 the weapon is dropped, and respawn sets it to
     * 260 so no charge is running.
     */
    private static int chargeCounter;
    /**
     * Special weapon carried: -1 for none, or 0, 1 or 2, matching the shot types.
     */
    private static int attackType;
    /**
     * Counts up by one per play frame until it reaches 180. At 180 the player is vulnerable. Below
     * it the sprite blinks, enemy bodies cause no damage, and touching enemies knocks them down.
     */
    private static int invincibleTimer;
    /**
     * Frames left before body contact can take health again.
     */
    private static int hurtTimer;
    /**
     * True when a special may start. It is cleared when a special starts and set again when the
     * shot is removed.
     */
    private static boolean comboReady;
    /**
     * Shots left for weapon 0 or 1. Spending the last one drops the weapon.
     */
    private static int attackCount;
    /**
     * Set by a walking step. It stays set only while jumping or dying, so those phases keep
     * drifting in the facing direction.
     */
    private static boolean walking;
    /**
     * One-frame requests from the key handlers and auto-aim. paint consumes them and clears them.
     */
    private static boolean fireRequested;
    private static boolean weaponRequested;
    private static boolean jumpRequested;
    private static boolean pauseToggled;
    // Bit set of the keys currently held down, see keyToBit
    private static int keyMask = 0;
    /**
     * Rebuilt from keysDown at the start of every play frame. Opposite directions cancel each
     * other.
     */
    private static int direction;
    /**
     * Copy of keyMask taken once per frame, so all the tests in one frame see the same keys.
     */
    private static int keysDown;
    /**
     * Largest scrollX, set from the map width when a stage loads. Reaching it starts the end
     * script.
     */
    static int scrollLimit;
    /**
     * World x of the screen's left edge. During play it only grows, except when the respawn rewind
     * steps it back.
     */
    static int scrollX;
    /**
     * Map drawn by GameScene, stored as 15 bytes per 16-pixel column, so its length / 15 is the
     * column count.
     */
    private static byte[] mapData;
    /**
     * Collision map with the same 15-per-column layout, read by getTile. Movement code treats 1 as
     * floor, 2 as ladder and 0 as empty.
     */
    private static byte[] tileMap;
    /**
     * Index of the next spawn record in mapRows that has not been turned into an effect.
     */
    private static int mapIndex;
    /**
     * Spawn records of four ints each: world x, y, effect type and parameter. spawnMapObjects
     * stops at the first record beyond the right edge, so records must be ordered by x.
     */
    private static int[] mapRows;
    // one slot of six values: active, x, y, type, facing, vertical speed or timer
    private static short[] shot = new short[6];
    /**
     * 0 or 1, since only one shot slot exists.
     */
    private static int shotCount;
    /**
     * 60 effect slots of 8 ints each; slot i starts at i * 8. Field 0 is the type, field 1 the
     * world x compared with scrollX, field 2 y, and fields 3 to 5 per-type counters or variant
     * numbers. Field 6 set to -1 marks a slot free, and field 7 links to the next live slot.
     */
    private static int[] effects = new int[480];
    /**
     * Successor of the slot removed last. List walkers resume there when the slot they stand on
     * was freed during their step.
     */
    private static int removedNext = 0;
    private static int effectCount;
    /**
     * effectHead can be left at -2 after the last slot is removed. That does no harm, because
     * addEffect sets both ends again whenever effectCount is 0.
     */
    private static int effectHead;
    private static int effectTail;
    /**
     * 16 steps of a full turn, scaled so that 256 stands for 1. Effect 9 adds 8 * value / 256 per
     * frame, using index d + 4 for x and d + 8 for y. So d = 0 moves 8 px right, d = 4 moves 8 px
     * up, d = 8 moves left and d = 12 moves down.
     */
    private static short[] sineTable = {
        0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98
    };
    /**
     * Quadrant lookup for angleBetween, indexed by dx + dy * 8 with both values in 0..7. Entries
     * run 0 to 16, and angleBetween mirrors them into a 0..63 range for a full turn.
     */
    private static int[] angleTable = {
        0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 
        11, 12, 12, 13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 
        10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 
        0, 1, 2, 4, 5, 6, 7, 8
    };
    /**
     * Frame position within one ground-spawn period. spawnGroundEffect acts at positions 0, 15 and
     * 25.
     */
    private static int scrollCycle;
    /**
     * Length of that period. It is 128 for the first two stages of a game and never below 64.
     */
    private static int scrollPeriod;
    private static Player musicPlayer;
    /**
     * Track started last, or -1. updateMusic does nothing while it is negative.
     */
    private static int currentTrack;
    /**
     * Track to start at the beginning of the next paint, or -1 when none is queued.
     */
    private static int pendingTrack;
    /**
     * Cleared while a one-shot jingle (tracks 0 to 4) plays and set again when it ends. Several
     * transitions wait for it so they line up with the end of the music.
     */
    private static boolean autoAdvance = true;
    /**
     * Track numbers indexed by stage (0..5). stageTracks is played when a stage loads, and
     * resumeTracks on respawn and on resume from pause.
     */
    private static short[] stageTracks = {
        9, 10, 9, 10, 9, 11
    };
    private static short[] resumeTracks = {
        14, 15, 14, 15, 14, 16
    };
    /**
     * Seven triples of (world x, effect type, parameter), read by the final stage's end script.
     */
    private static int[] bonusTable = {
        5128, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216, 12, 41, 5272, 13, 1, 5304, 14, 0,
        5352, 13, 1
    };
    /**
     * Chunk table of the file opened by loadChunks. It holds chunkCount offsets, and the last one
     * only marks the end, so chunkCount - 1 chunks are usable.
     */
    static int chunkCount;
    /**
     * In streaming mode, one past the last chunk read. getChunk refuses any index below it.
     */
    static int chunkLoaded;
    static int[] chunkOffsets;
    /**
     * Copies of every chunk when loadChunks was asked to cache them; otherwise null.
     */
    static byte[][] levelChunks;
    /**
     * Bytes of the packed file currently opened.
     */
    static byte[] chunkFile;
    /**
     * Cursor image saved by the main menu, so the pause screen can restore it after gameplay has
     * cleared the image slots.
     */
    static Image cursorImage;
    /**
     * Contents of /pic.bin and /data.bin, read once in the loading state. loadChunks opens them
     * again for each image or stage load.
     */
    byte[] picBin;
    byte[] dataBin;
    /**
     * MIDI data of /s0 to /s16, indexed by track number.
     */
    byte[][] soundData = new byte[17][];
    /**
     * Marker drawn on the level progress bar. Its height also sets how much bottom margin the bar
     * needs.
     */
    static Image progressIcon;
    /**
     * Time at which the current frame's repaint was requested. run uses it to pad each frame to 80
     * ms.
     */
    static long frameStartTime;
    /**
     * Number of paints so far. Every 16th paint triggers a garbage collection.
     */
    static int paintCount;
    /**
     * Set for the duration of paint so that a paint starting during another returns at once.
     */
    static boolean painting = false;

    /**
     * Set by the right soft key on the options screen. paint turns it into selecting the fifth
     * item, which saves the settings and goes back.
     */
    boolean         leftPressed = false;
    /**
     * Set by the right soft key in the main menu. paint turns it into selecting the fourth item,
     * which quits.
     */
    boolean         confirmPressed = false;
    
    
    /**
     * Off-screen buffer handed to GameScene for drawing the scrolling map. Its width is a whole
     * number of 16-pixel columns.
     */
    Image backBuffer;
    Graphics backGraphics;
    /**
     * Map renderer. It is built lazily in play and set to null whenever the stage or the state
     * changes, so it is rebuilt for the next stage.
     */
    GameScene scene;
    /**
     * Number of consecutive play frames on which the music player was not started.
     */
    static int musicPollCount;

    /**
     * Draws value right-aligned in digits cells, 7 px wide each, from the digit strip in
     * images[11], where digit d sits at source x 7 * d. Fields of one or two digits keep leading
     * zeros, so 5 lives shows as 05. Wider fields skip leading zeros: 1234 in eight cells fills
     * only the last four, and 0 shows a single 0. Negative values show as 0, and digits must not
     * exceed 8 because of the pow table.
     */
    private static void drawNumber(int value, int x, int y, int digits)
    {
        int[] pow = {
            0, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
        };
        try
        {
            if(value < 0)
            {
                value = 0;
            }
            boolean drawn = false;
            for(int i = digits - 1; i >= 0; i--)
            {
                // Takes digit i of value. For 1234 and i = 2 this is 1234 % 1000 / 100 = 2.
                int digit = i == 0 ? value % 10 : value % pow[i + 1] / pow[i];
                if(digit == 0 && digits <= 2 || digit != 0 || i == 0 || drawn)
                {
                    // The clip limits drawing to one cell, and the strip is shifted left by 7 *
                    // digit so that only this digit shows through.
                    screenGraphics.setClip(offsetX + x + 7 * (digits - 1) - 7 * i, offsetY + y, 7, 7);
                    screenGraphics.drawImage(images[11], offsetX + x + 7 * (digits - 1) - 7 * i - 7 * digit, offsetY + y, Graphics.TOP | Graphics.LEFT);
                    drawn = true;
                }
            }
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Copies a clipWidth by clipHeight region whose top left is (x, y) in the source image to
     * (clipX, clipY) on screen. It does this by clipping to the target and offsetting the whole
     * image. An empty image slot is skipped.
     */
    private static void drawSprite(int imageId, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y)
    {
        int xOfs = 0;
        // During play and pause the horizontal centring offset is cancelled, so the play field
        // starts at the screen's left edge while y still gets offsetY.
        if(gameState == 9 || gameState == 7)
        {
            xOfs = -offsetX;
        }
        if(images[imageId] == null)
        {
            return;
        }
        screenGraphics.setClip(clipX + offsetX + xOfs, clipY + offsetY, clipWidth, clipHeight);
        screenGraphics.drawImage(images[imageId], (clipX + offsetX - x) + xOfs, clipY + offsetY - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same region copy as drawSprite, but always centred with both offsets and with no null check.
     * Menus, text strips and the HUD use it.
     */
    private static void drawImageAt(int imageId, int x, int y, int width, int height, int srcX, int srcY)
    {
        screenGraphics.setClip(x + offsetX, y + offsetY, width, height);
        screenGraphics.drawImage(images[imageId], x + offsetX - srcX, y + offsetY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a rectangle given in design coordinates with a packed 0xRRGGBB colour, after opening
     * the clip to the whole screen.
     */
    private static void fillScreenRect(int color, int x, int y, int width, int height)
    {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Outlines a rectangle given in design coordinates with a packed colour; the HUD uses it as
     * the health bar frame.
     */
    private static void drawScreenRect(int color, int x, int y, int width, int height)
    {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * Fills a rectangle with separate red, green and blue values, clipping to the rectangle
     * itself.
     */
    private static void fillRgbRectClipped(int x, int y, int width, int height, int r, int g, int b)
    {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, width, height);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    private static void fillRgbRect(int x, int y, int width, int height, int r, int g, int b)
    {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, width, height);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * When read is true it returns size bytes at offset,
     * little-endian, or 0 if the record is absent. Bytes 0x34, 0x12 with size 2 read as 4660. When
     * false it writes value the same way and returns it unchanged. A new record is 8 bytes, so
     * offset + size must stay within 8. Any failure is swallowed.
     */
    private int transferIntRecord(boolean read, String key, int value, int offset, int size)
    {
        try
        {
            if(read)
            {
                byte[] data = loadRecord(key);
                value = 0;
                if(data != null)
                {
                    for(int i = 0; i < size; i++)
                    {
                        value |= (data[offset + i] & 0xff) << i * 8;
                    }
                }
            }
            else
            {
                byte[] data;
                if((data = loadRecord(key)) == null)
                {
                    // A fresh record starts all zero, so a field that was never written reads back
                    // as 0. The settings loader relies on this to keep its defaults.
                    data = new byte[8];
                }
                for(int i = 0; i < size; i++)
                {
                    data[offset + i] = (byte)(value >> i * 8 & 0xff);
                }
                // The whole 8-byte record is written back each time, so the high score in bytes 0
                // to 3 and the settings in bytes 4 to 7 survive each other's updates.
                saveRecord(key, data, data.length);
            }
        }
        catch(Exception exception)
        {
        }
        return value;
    }

    /**
     * Decodes picture chunk index + chunkOffset from picBin into images[index] when that slot is
     * empty. The chunk table is reopened and dropped on every call, and each call reads only one
     * chunk, which keeps getChunk's streaming order rule satisfied. Slot 2 only loads on the help
     * screen.
     */
    private void loadImage(int index, int chunkOffset)
    {
        if(index == 2 && gameState != 4)
        {
            return;
        }
        loadChunks("/pic.bin", false, picBin);
        try
        {
            // chunkOffset shifts which chunk feeds a slot. A failed decode leaves the slot null,
            // and drawSprite then skips it.
            if(images[index] == null)
            {
                byte[] data = getChunk(index + chunkOffset);
                images[index] = Image.createImage(data, 0, data.length);
            }
        }
        catch(Exception exception)
        {
        }
        clearChunks();
    }

    /**
     * Each level uses chunks stage + 0, 6 and 12. Any Throwable, including running out of
     * memory, keeps the previous arrays.
     */
    private static void loadDataBlock(int block)
    {
        try
        {
            switch(block)
            {
            case 0:
                mapData = getChunk(stage + 6 * block);
                // Column count times 16 is the map width in pixels. Subtracting one screen width
                // and 1 gives the last left edge: 3000 map bytes are 200 columns, so 3200 - 240 -
                // 1 = 2959 on a 240-wide screen.
                scrollLimit = mapData.length / 15 * 16 - screenWidth - 1;
                break;

            case 1:
                tileMap = getChunk(stage + 6 * block);
                break;

            case 2:
                byte[] data;
                // Spawn data is stored as 16-bit little-endian values; bytes 0x10, 0x01 give 272.
                mapRows = new int[(data = getChunk(stage + 6 * block)).length / 2];
                for(int i = 0; i < data.length / 2; i++)
                {
                    mapRows[i] = ((data[i * 2 + 1] & 0xff) << 8) + (data[i * 2] & 0xff);
                }
                break;
            }
            System.gc();
            return;
        }
        catch(Throwable throwable)
        {
            return;
        }
    }

    /**
     * Respawns the player standing on the ground at x 64, facing right, with full health and no
     * weapon or attack pose, after charging a life when spawnEnabled is set.
     */
    private void resetPlayer()
    {
        // lives counts respawns; when it drops below zero, track 3 is queued and the player
        // is not reset.
        if(spawnEnabled)
        {
            lives--;
        }
        if(lives < 0)
        {
            setPendingTrack(3);
        }
        else
        {
            playerX = 64;
            playerY = 224;
            facing = 0;
            attackFrames = 0;
            actionTimer = 0;
            attackLock = 0;
            // 260 is the spent value of the weapon 2 charge and 180 the normal vulnerable value of
            // invincibleTimer, so a respawn starts without any timed effect running.
            chargeCounter = 260;
            invincibleTimer = 180;
            walking = false;
            attackType = -1;
            attackCount = 0;
            comboReady = true;
            // Health is refilled from maxHealth on every respawn.
            health = maxHealth;
            return;
        }
    }

    /**
     * Returns the tileMap value at pixel (x, y). The column is x / 16 and the row y / 16, so the
     * index is column * 15 + row; x 40 and y 224 give 2 * 15 + 14 = 44. Mode 0 reads that tile,
     * mode 1 reads it only when y lies exactly on a tile boundary, mode 2 reads the tile above,
     * and mode 3 reads the tile below when it is inside the map. Mode 4 returns 0 only on a
     * boundary where the tile is 2 and the one above is 0. Every other case, and any negative
     * coordinate, gives -1.
     */
    private static int getTile(int x, int y, int mode)
    {
        if(x >= 0 && y >= 0)
        {
            if(mode == 0)
            {
                return tileMap[x / 16 * 15 + y / 16];
            }
            if(mode == 1)
            {
                if(y % 16 == 0)
                {
                    return tileMap[x / 16 * 15 + y / 16];
                }
            }
            else
            {
                if(mode == 2)
                {
                    return tileMap[x / 16 * 15 + y / 16 - 1];
                }
                if(mode == 3)
                {
                    // Mode 3 checks the map length because it reads one row further than the
                    // point.
                    if(x / 16 * 15 + y / 16 + 1 < tileMap.length)
                    {
                        return tileMap[x / 16 * 15 + y / 16 + 1];
                    }
                }
                else if(mode == 4 && y % 16 == 0 && tileMap[x / 16 * 15 + y / 16] == 2 && tileMap[x / 16 * 15 + y / 16 - 1] == 0)
                {
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Moves and draws the single player shot, removing it when it leaves the screen or finishes.
     * Afterwards it spawns the next special shot if a special attack is in progress. Shot x is a
     * world coordinate; subtracting scrollX gives the screen position used for drawing and bounds
     * checks.
     */
    private void updateShot()
    {
        for(int i = 0; i < 1 && shotCount > 0; i++)
        {
            if(shot[i * 6] == 1)
            {
                int x = shot[i * 6 + 1] - scrollX;
                short y = shot[i * 6 + 2];
                switch(shot[i * 6 + 3])
                {
                // Type 0 flies straight at 6 px per frame. Its source cell moves 8 px to the right
                // when it faces left.
                case 0:
                    drawSprite(7, x - 4, y - 4, 8, 8, 200 + shot[i * 6 + 4] * 8, 120);
                    // 1 - facing * 2 is +1 when facing right and -1 when facing left.
                    shot[i * 6 + 1] += 6 * (1 - shot[i * 6 + 4] * 2);
                    int bulletX = shot[i * 6 + 1] - scrollX;
                    if(bulletX > -4 && bulletX < screenWidth + 4)
                    {
                        break;
                    }
                    removeShot(i);
                    break;
                case 1:
                    // Type 1 arcs. Its speed in field 5 starts at -8, moving up, and gains 4 every
                    // other frame. On landing, field 4 becomes 2 and a 20-frame explosion plays.
                    if(shot[i * 6 + 4] == 2)
                    {
                        shot[i * 6 + 5]++;
                        if(shot[i * 6 + 5] > 20)
                        {
                            removeShot(i);
                            break;
                        }
                        // Every fourth explosion frame adds a burst near the point, on alternating
                        // sides. Frame 1 is 8 px left and 16 up, frame 5 is 8 right and 8 up, and
                        // frame 9 is 8 left at the point's height.
                        if(shot[i * 6 + 5] % 4 == 1)
                        {
                            //explodes
                            addEffect(5, shot[i * 6 + 1] + (shot[i * 6 + 5] / 4 % 2 * 2 - 1) * 8, shot[i * 6 + 2] + (shot[i * 6 + 5] / 4 % 3 - 2) * 8, 0, 0, 0);
                        }
                        break;
                    }
                    // The flying grenade alternates two sprite rows every two frames.
                    drawSprite(7, x - 4, y - 4, 8, 8, 296, 64 + frameCounter / 2 % 2 * 8);
                    shot[i * 6 + 1] += 6 * (1 - shot[i * 6 + 4] * 2);
                    shot[i * 6 + 2] += shot[i * 6 + 5];
                    int grenadeX = shot[i * 6 + 1] - scrollX;
                    short grenadeY = shot[i * 6 + 2];
                    int tile = -1;
                    // The tile probe is skipped once the shot is past the last screen of the map,
                    // where its column would lie beyond the collision map.
                    if(shot[i * 6 + 1] < scrollLimit + screenWidth)
                    {
                        tile = getTile(scrollX - scrollX % 8 + grenadeX, grenadeY, 0);
                    }
                    // Explodes on reaching the ground row 224, or on a floor tile once it falls
                    // faster than 8 px per frame.
                    if(grenadeY >= 224 || tile == 1 && shot[i * 6 + 5] > 8)
                    {
                        shot[i * 6 + 4] = 2;
                        shot[i * 6 + 5] = 0;
                    }
                    else if(frameCounter % 2 == 0)
                    {
                        shot[i * 6 + 5] += 4;
                    }
                    if(grenadeX <= -4 || grenadeX >= screenWidth + 4)
                    {
                        removeShot(i);
                    }
                    break;
                // Type 2 is the flame. It moves 16 px per frame and is removed after 5 frames or
                // once off screen. While weapon 2 is held, a new flame spawns whenever the last
                // one is gone.
                case 2:
                    drawSprite(7, x - 4, y - 4, 8, 8, 216, 120);
                    shot[i * 6 + 1] += 16 * (1 - shot[i * 6 + 4] * 2);
                    int flameX = shot[i * 6 + 1] - scrollX;
                    shot[i * 6 + 5]++;
                    if(flameX <= -4 || flameX >= screenWidth + 4 || shot[i * 6 + 5] > 5)
                    {
                        removeShot(i);
                    }
                    break;
                }
            }
        }
            // Spawns only when the slot is empty, the player stands, crouches, falls or jumps, a
            // weapon is carried, attackFrames is 2 or more and attackLock is 0. updateShot runs
            // before paint advances attackLock, so a type 0 or 1 special fires on its first frame.
            // Weapon 2 keeps attackFrames at 4 with attackLock 0, so flames repeat from pickup
            // until the weapon runs out.
            if(shotCount < 1 && playerState < 4 && attackType > -1 && attackFrames >= 2 && attackLock == 0)
            {
                int type = attackType;
                // The default muzzle point is 11 px ahead of and 21 px above the feet. The
                // branches below move it for each weapon and stance, lower when crouching (state
                // 1).
                int x = playerX + (1 - facing * 2) * 11;
                int y = playerY - 21;
                if(type == 0)
                {
                    if(playerState == 1)
                    {
                        x = playerX + (1 - facing * 2) * 19;
                        y = playerY - 7;
                    }
                    else if(playerState == 2 || playerState == 3)
                    {
                        y = playerY - 26;
                    }
                }
                else if(type == 1)
                {
                    if(playerState == 1)
                    {
                        y = playerY - 7;
                    }
                    else
                    {
                        x = playerX + (1 - facing * 2) * 4;
                    }
                }
                else if(type == 2)
                {
                    if(playerState == 1)
                    {
                        x = playerX + (1 - facing * 2) * 22;
                        y = playerY - 4;
                    }
                    else
                    {
                        x = playerX + (1 - facing * 2) * 14;
                    }
                }
                // Converts the muzzle point from screen x to world x, the space in which shots are
                // stored.
                x += scrollX;
                if(type == 0)
                {
                    spawnShot(x, y, facing, 0, 0);
                    // Each type 0 or 1 special spends one of attackCount, and spending the last
                    // one drops the weapon.
                    attackCount--;
                    if(attackCount == 0)
                    {
                        attackFrames = 0;
                        attackType = -1;
                        attackLock = 0;
                        return;
                    }
                }
                else if(type == 1)
                {
                    spawnShot(x, y, facing, -8, 1);
                    attackCount--;
                    if(attackCount == 0)
                    {
                        attackFrames = 0;
                        attackType = -1;
                        attackLock = 0;
                        return;
                    }
                }
                else if(type == 2)
                {
                    spawnShot(x, y, facing, 0, 2);
                }
            }
    }

    /**
     * Fills the single shot slot when it is free; otherwise the request is dropped. The slot's
     * field order is active, x, y, type, facing, vertical speed, which differs from the order of
     * the parameters.
     */
    private static void spawnShot(int x, int y, int facing, int speedY, int type)
    {
        if(shotCount < 1)
        {
            for(int i = 0; i < 1; i++)
            {
                if(shot[0] == 0)
                {
                    shot[0] = 1;
                    shot[1] = (short)x;
                    shot[2] = (short)y;
                    shot[4] = (short)facing;
                    shot[5] = (short)speedY;
                    shot[3] = (short)type;
                    shotCount++;
                    return;
                }
            }
        }
    }

    /**
     * Frees the slot and lets the next special start.
     */
    private static void removeShot(int index)
    {
        shot[index * 6 + 0] = 0;
        shotCount--;
        comboReady = true;
    }

    /**
     * Turns each spawn record whose world x has come within the screen's right edge into an
     * effect, advancing mapIndex past it. On stages 1 to 5, types 13 and 15 with parameter 0
     * (moving right) are placed one screen width further left, so they come in from the left side.
     * On stage 3, type 21 also starts with -8 as its horizontal speed.
     */
    private void spawnMapObjects()
    {
        switch(stage)
        {
        case 0:
            // Several records can spawn in one frame when they share an x or when the scroll
            // jumps.
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                mapIndex++;
            }
            break;

        case 1:
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                if((mapRows[mapIndex * 4 + 2] == 13 || mapRows[mapIndex * 4 + 2] == 15) && mapRows[mapIndex * 4 + 3] == 0)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4] - screenWidth, mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                } else
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                }
                mapIndex++;
            }
            break;

        case 2:
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                if((mapRows[mapIndex * 4 + 2] == 13 || mapRows[mapIndex * 4 + 2] == 15) && mapRows[mapIndex * 4 + 3] == 0)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4] - screenWidth, mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                } else
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                }
                mapIndex++;
            }
            break;

        case 3:
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                if((mapRows[mapIndex * 4 + 2] == 13 || mapRows[mapIndex * 4 + 2] == 15) && mapRows[mapIndex * 4 + 3] == 0)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4] - screenWidth, mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                } 
                else if(mapRows[mapIndex * 4 + 2] == 21)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], -8, 0);
                } else
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                }
                mapIndex++;
            }
            break;

        case 4:
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                if((mapRows[mapIndex * 4 + 2] == 13 || mapRows[mapIndex * 4 + 2] == 15) && mapRows[mapIndex * 4 + 3] == 0)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4] - screenWidth, mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                } else
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                }
                mapIndex++;
            }
            break;

        case 5:
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                if((mapRows[mapIndex * 4 + 2] == 13 || mapRows[mapIndex * 4 + 2] == 15) && mapRows[mapIndex * 4 + 3] == 0)
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4] - screenWidth, mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                } else
                {
                    addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                }
                mapIndex++;
            }
            break;
        }
    }


    // 每个特效占 8 个 int：类型、x、y、三个参数、前驱、后继（-1 表示空槽，-2 表示链表端点）
    private static int addEffect(int type, int x, int y, int valueA, int valueB, int valueC) {
        try {
            int slot = 0;
            int found = 0;
            // First-fit search for a free slot. With all 60 slots busy, the effect is dropped and
            // -1 is returned.
            for (int index = 0; index < 60; index++) {
                if (effects[index * 8 + 6] == -1) {
                    slot = index;
                    found = 1;
                    break;
                }
            }
            // At the scroll end during play or pause, an effect placed between 15 px left of the
            // screen and screenWidth - 240 px into it is moved to 16 px left of the screen edge.
            // With a 240-wide screen, that covers x from scrollX - 15 to scrollX.
            if (scrollX == scrollLimit && (gameState == 9 || gameState == 7) && x > scrollX - 16 && x <= scrollX + screenWidth - 240) {
                x = scrollX - 16;
            }
            if (found != 0) {
                effects[slot * 8 + 0] = type;
                effects[slot * 8 + 1] = x;
                effects[slot * 8 + 2] = y;
                effects[slot * 8 + 3] = valueA;
                effects[slot * 8 + 4] = valueB;
                effects[slot * 8 + 5] = valueC;
                // effectHead and effectTail are the list's head and tail, and effectCount is its
                // length. When the list is empty, the new slot becomes both ends.
                if (effectCount == 0) {
                    effectHead = slot;
                    effectTail = slot;
                    // A new only slot gets -2 in both links, the end marker that walkers and
                    // removeEffect never follow as an index.
                    effects[slot * 8 + 6] = -2;
                    effects[slot * 8 + 7] = -2;
                } else {
                    // Appends at the tail, so the list runs in spawn order and later effects are
                    // drawn on top.
                    effects[effectTail * 8 + 7] = slot;
                    effects[slot * 8 + 6] = effectTail;
                    effects[slot * 8 + 7] = -2;
                    effectTail = slot;
                }
                effectCount++;
                return slot;
            }
            return -1;
        } catch (Exception e1) {
            return -1;
        }
    }

    /**
     * Unlinks the slot from the effect list and marks it free, storing its successor in
     * removedNext for list walkers.
     */
    private static void removeEffect(int slot) {
        try {
            // Freeing a slot that is already free changes nothing, so effectCount stays correct.
            if (effects[slot * 8 + 6] != -1) {
                if (effectHead == slot) {
                    effectHead = effects[slot * 8 + 7];
                }

                if (effectTail == slot) {
                    effectTail = effects[slot * 8 + 6];
                }

                // The >= 0 tests skip the -2 end marker, so removing the first or last slot only
                // moves effectHead or effectTail.
                if (effects[slot * 8 + 6] >= 0) {
                    effects[effects[slot * 8 + 6] * 8 + 7] = effects[slot * 8 + 7];
                }

                if (effects[slot * 8 + 7] >= 0) {
                    effects[effects[slot * 8 + 7] * 8 + 6] = effects[slot * 8 + 6];
                }

                removedNext = effects[slot * 8 + 7];
                effects[slot * 8 + 6] = -1;
                effects[slot * 8 + 7] = -1;
                --effectCount;
            }

        } catch (Exception e1) {
        }
    }

    /**
     * Once per frame, draws and then advances every live effect in list order.
     */
    private void updateEffects() {
        int index = effectHead;
        int count = effectCount;

        for (int n = 0; n < count; ++n) {
            this.drawEffect(index);
            this.updateEffect(index);
            // drawEffect or updateEffect may free this slot. Its next link then reads -1, and the
            // walk resumes from the successor removeEffect stored. The walk is bounded by the
            // count taken before the loop, not by the -2 end marker.
            if ((index = effects[8 * index + 7]) == -1) {
                index = removedNext;
            }
        }

    }

    // 玩家 16x16 攻击框是否击中该矩形，返回命中数
    private int attackBoxHits(int x, int y, int width, int height) {
        int hits;
        if (pendingFacing != -1) {
            facing = pendingFacing;
            pendingFacing = -1;
        }

        hits = 0;
        int attackX = 0;
        int attackY = 0;
        if (attackFrames == 1) {
            int baseY;
            int offsetY;
            if (playerState == 1) {
                attackX = playerX + (1 - facing * 2) * 12 - facing * 20;
                baseY = playerY;
                offsetY = 15;
                attackY = baseY - offsetY;
            } else if (playerState < 4) {
                attackX = playerX + (1 - facing * 2) * 4 - facing * 20;
                baseY = playerY;
                offsetY = 23;
                attackY = baseY - offsetY;
            }

            if (facing == 0 && playerX < x || facing == 1 && playerX > x) {
                boolean overlap;
                // rectsOverlap only tests the second rectangle's edges against the first, so the
                // wider rectangle is passed first.
                if (width >= 16) {
                    overlap = rectsOverlap(x, y, width, height, attackX, attackY, 16, 16);
                } else {
                    overlap = rectsOverlap(attackX, attackY, 16, 16, x, y, width, height);
                }

                if (overlap) {
                    ++hits;
                }
            }
        }

        return hits;
    }

    /**
     * Reports whether the single shot hits the given rectangle in world coordinates, returning 1
     * or 0. Mode 1 ignores flames, and in modes 0 and 1 a type 0 shot is not removed by a hit. A
     * grenade counts only while exploding, over an 80 by 48 area centred above its point, on every
     * frame that area overlaps.
     */
    private int shotHits(int x, int y, int width, int height, int mode) {
        int totalDamage = 0;

        for (int i = 0; i < 1; i++) {
            if (shot[i * 6 + 0] == 1) {
                short shotX = shot[i * 6 + 1];
                short shotY = shot[i * 6 + 2];
                short shotType = shot[i * 6 + 3];

                boolean hit = false;

                if (shotType == 1) {
                    if (shot[i * 6 + 4] == 2) {
                        int hitboxX = shotX - 40;    // 80x48攻击框
                        int hitboxY = shotY - 48;
                        int hitboxW = 80;
                        int hitboxH = 48;

                        int aX, aY, aW, aH, bX, bY, bW, bH;
                        if (width >= hitboxW) {
                            aX = x; aY = y; aW = width; aH = height;
                            bX = hitboxX; bY = hitboxY; bW = hitboxW; bH = hitboxH;
                        } else {
                            aX = hitboxX; aY = hitboxY; aW = hitboxW; aH = hitboxH;
                            bX = x; bY = y; bW = width; bH = height;
                        }
                        if (rectsOverlap(aX, aY, aW, aH, bX, bY, bW, bH)) {
                            hit = true;
                        }
                    }
                } else if (shotType == 0) {
                    // The type 0 test is a point-in-rectangle test with inclusive edges.
                    if (shotX >= x && shotX <= x + width && shotY >= y && shotY <= y + height) {
                        // In mode 2, a type 0 shot is consumed: it spawns effect 6 and is
                        // removed.
                        if (mode == 2) {
                            // menuIndex 2 tells the final stage's play code to call
                            // handleEffectEvent(2).
                            menuIndex = 2;
                            addEffect(6, shotX, shotY, 0, 0, 0);
                            removeShot(i);
                        }
                        hit = true;
                    }
                } else if (shotType == 2 && mode != 1) {
                    // A flame is used up by the first rectangle it hits.
                    if (shotX >= x && shotX <= x + width && shotY >= y && shotY <= y + height) {
                        removeShot(i);
                        hit = true;
                    }
                }

                if (hit) totalDamage++;
            }
        }

        return totalDamage;
    }

    /**
     * Body overlap only, with no damage or auto-aim. Pickups use it.
     */
    private boolean overlapsRect(int x, int y, int width, int height) {
        return checkPlayerCollision(x, y, width, height, false, false);
    }

    /**
     * Body overlap that can damage the player and also drives auto-aim. Enemy bodies use it.
     */
    private boolean hitsPlayerRect(int x, int y, int width, int height, boolean bHit) {
        return checkPlayerCollision(x, y, width, height, bHit, true);
    }

    /**
     * Tests the rectangle against the player's body box in screen coordinates. The box is 8 by 20
     * above the feet when standing, 20 by 8 when crouching, and raised 4 px on a ladder. Bullets
     * call it directly with bAutoAim false, so they can hurt without triggering auto-aim. A dying
     * or dead player (state 5 or 6) never collides.
     */
    private boolean checkPlayerCollision(int enemyX, int enemyY, int enemyW, int enemyH,
                                         boolean bHit, boolean bAutoAim) {
        int boxW = 8;
        int boxX = playerX - 4;
        int boxH;
        int boxY;

        // 玩家碰撞盒参数
        if (playerState == 1) {
            boxW = 20; boxH = 8; boxX = playerX - 10; boxY = playerY - 8;
        } else if (playerState == 4) {
            boxH = 20; boxY = playerY - 24;
        } else {
            boxH = 20; boxY = playerY - 20;
        }

        if (playerState < 5) {
            boolean bodyHit, nearHit;

            // 身体碰撞
            if (enemyW >= boxW) {
                bodyHit = rectsOverlap(enemyX, enemyY, enemyW, enemyH, boxX, boxY, boxW, boxH);
            } else {
                bodyHit = rectsOverlap(boxX, boxY, boxW, boxH, enemyX, enemyY, enemyW, enemyH);
            }
            // Damage needs bHit, invincibleTimer 180 and hurtTimer 0. It costs 3 health on difficulty 2
            // and 2 otherwise, and hurtTimer 5 blocks repeat damage while it is nonzero.
            if (bodyHit && bHit && invincibleTimer == 180) {
                if (hurtTimer == 0) {
                    health -= (difficulty == 2) ? 3 : 2;
                    hurtTimer = 5;
                }
                // Death is checked on every qualifying hit, even when hurtTimer blocked the
                // damage.
                if (health <= 0) {
                    playerState = 5;
                    actionTimer = 1;
                }
            }

            // 扩大的范围：用于自动转向
            if (enemyW >= boxW + 50) {
                nearHit = rectsOverlap(enemyX, enemyY, enemyW, enemyH,
                        boxX - 25, boxY - 5, boxW + 50, boxH + 5);
            } else {
                nearHit = rectsOverlap(boxX - 25, boxY - 5, boxW + 50, boxH + 5,
                        enemyX, enemyY, enemyW, enemyH);
            }

            // Auto-aim acts only while the player is vulnerable. Difficulty 0 turns toward the
            // enemy on either side. Difficulty 1 never turns and only attacks an enemy on the side
            // already faced. Difficulty 2 leaves correctFacing at -1. The turn is queued in
            // pendingFacing and the attack through fireRequested.
            if (nearHit && bAutoAim && autoAim && invincibleTimer == 180) {
                int correctFacing = -1;
                if (difficulty == 0 && boxX <= enemyX || difficulty == 1 && boxX <= enemyX && facing == 0) {
                    correctFacing = 0;
                } else if (difficulty == 0 && boxX > enemyX || difficulty == 1 && boxX >= enemyX && facing == 1) {
                    correctFacing = 1;
                }
                if (correctFacing != -1) {
                    pendingFacing = correctFacing;
                    fireRequested = true;
                }
            }
            return bodyHit;
        }
        return false;
    }

    /**
     * True when b's left or right edge lies within a's horizontal span and b's top or bottom lies
     * within a's vertical span, edges inclusive. It is also true when one of b's edges is inside
     * horizontally and b covers a from top to bottom. It is not symmetric: a (0, 0, 16, 16) with b
     * (4, 4, 4, 4) gives true, but swapped it gives false, which is why callers pass the wider
     * rectangle as a.
     */
    private static boolean rectsOverlap(int aX, int aY, int aWidth, int aHeight, int bx, int by, int bwidth, int bheight) {
        if ((bx >= aX && bx <= aX + aWidth || bx + bwidth >= aX && bx + bwidth <= aX + aWidth)
                && (by >= aY && by <= aY + aHeight || by + bheight >= aY && by + bheight <= aY + aHeight)) {
            return true;
        }
        if ((bx >= aX && bx <= aX + aWidth || bx + bwidth >= aX && bx + bwidth <= aX + aWidth) && by <= aY && by + bheight >= aY + aHeight) {
            return true;
        }
        return false;
    }

    /**
     * Aims at 12 px above the player's feet.
     */
    private int angleToPlayer(int x, int y) {
        return angleBetween(x, y, playerX, playerY - 12);
    }

    // 将差值缩小到 8x8 范围内后查表求方向
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        // Halving both differences until each lies within -7..7 keeps their ratio roughly and fits
        // the table. dx 8, dy 8 becomes 4, 4 and reads angleTable[36] = 8, halfway through a
        // 16-step quarter turn.
        int dx = x2 - x1;
        int dy = y2 - y1;

        for (; dy >= 8 || dy <= -8; dy /= 2) {
            dx /= 2;
        }

        if (0 <= dx) {
            for (; 8 <= dx; dy /= 2) {
                dx /= 2;
            }

            // The quadrants mirror the table into a 64-step turn. With dx >= 0 and dy >= 0 the
            // entry t is used directly, dx >= 0 and dy < 0 gives 32 - t, dx < 0 and dy < 0 gives
            // 32 + t, and dx < 0 and dy >= 0 gives 64 - t.
            if (0 <= dy) {
                return angleTable[dx + dy * 8];
            } else {
                return 32 - angleTable[dx - dy * 8];
            }
        } else {
            for (; -8 >= dx; dy /= 2) {
                dx /= 2;
            }

            if (0 <= dy) {
                return 64 - angleTable[-dx + dy * 8];
            } else {
                return 32 + angleTable[-dx - dy * 8];
            }
        }
    }

    /**
     * Applies an event to every live effect. Event 2 knocks down enemies near the final stage's
     * target. Any other event removes every effect except type 6; deaths, stage ends and the
     * ending use it to clear the field.
     */
    private void handleEffectEvent(int event) {
        int index = effectHead;
        int count = effectCount;

        for (int n = 0; n < count; ++n) {
            if (event == 2) {
                // Event 2 affects only effects from screen centre + 8 to the right edge + 8, and
                // only when stage is 5. Each effect is switched to state 2 once.
                if (stage == 5 && effects[index * 8 + 1] >= scrollX + screenWidth / 2 + 8 && effects[index * 8 + 1] <= scrollX + screenWidth + 8) {
                    if (effects[index * 8 + 0] == 14) {
                        if (effects[index * 8 + 4] != 2) {
                            effects[index * 8 + 4] = 2;
                            effects[index * 8 + 5] = 40;
                        }
                    } else if (effects[index * 8 + 0] >= 12 && effects[index * 8 + 0] <= 13 && effects[index * 8 + 4] != 2) {
                        effects[index * 8 + 4] = 2;
                        effects[index * 8 + 5] = 0;
                    }
                }
            } else if (effects[index * 8 + 0] != 6) {
                // Removing while walking is allowed because the step below follows removedNext
                // when the current slot's link reads -1.
                removeEffect(index);
            }

            if ((index = effects[8 * index + 7]) == -1) {
                index = removedNext;
            }
        }

    }

    /**
     * Feeds walking enemies (effect 12) from the ground while the map scrolls. At position 0 of
     * each scrollCycle period one enters at the right edge, and at positions 15 and 25 one at the
     * left edge. The column at that edge is scanned top to bottom for floor tiles, and the first
     * floor at the player's row or below is used. Nothing spawns once the scroll has reached its
     * end.
     */
    private void spawnGroundEffect() {
        int[] groundRow = new int[15];
        int groundCount = 0;

        int effectX;
        int i;
        if (scrollX != scrollLimit) {
            if (scrollCycle == 0) {
                for(i = 0; i < 15; ++i) {
                    // The column just beyond the right screen edge, 15 rows from the top.
                    if (tileMap[(scrollX + screenWidth) / 16 * 15 + i] == 1) {
                        groundRow[groundCount++] = i;
                    }
                }

                for(i = 0; i < groundCount; ++i) {
                    if (groundRow[i] >= playerY / 16) {
                        // The enemy's x is the screen's right edge plus 8, using scrollX rounded
                        // down to a tile.
                        effectX = scrollX - scrollX % 16 + (screenWidth + 8);
                        int effectY = groundRow[i] * 16;
                        // Under effect 12's digit scheme, parameter 31 means facing left (ones
                        // digit 1) at 3 px per frame (tens digit 3).
                        addEffect(12, effectX, effectY, 31, 0, 0);
                        return;
                    }
                }
            } else if (scrollCycle == 15 || scrollCycle == 25) {
                for(i = 0; i < 15; ++i) {
                    if (tileMap[scrollX / 16 * 15 + i] == 1) {
                        groundRow[groundCount++] = i;
                    }
                }

                for(i = 0; i < groundCount; ++i) {
                    if (groundRow[i] >= playerY / 16) {
                        effectX = scrollX - scrollX % 16 - 8;
                        int effectY = groundRow[i] * 16;
                        // The parameter is 40 at position 15 and 50 at position 25: facing right,
                        // at 4 or 5 px per frame.
                        addEffect(12, effectX, effectY, (4 + scrollCycle / 25) * 10 + 0, 0, 0);
                        return;
                    }
                }
            }

        }
    }

    /**
     * Called when the canvas is hidden. It stops the music and asks for the pause screen if the
     * stage is in play, not ending, and the player is alive or has lives left. It also forces the
     * next paint to take a new Graphics. Clearing keyMask keeps keys that were held when the
     * screen was hidden from sticking.
     */
    public final void reset() {
        this.updateMusic();
        if (gameState != 0 && gameState == 9 && (lives > 0 || playerState < 5) && !levelComplete) {
            pauseToggled = true;
        }

        autoAdvance = true;
        graphicsReady = true;
        keyMask = 0;
    }

    /**
     * Opens a packed file. Two little-endian bytes give the table size n, then come n four-byte
     * little-endian offsets, then the chunk data; chunk i spans offsets i to i + 1, so there are n
     * - 1 chunks. With n = 3 the data begins at byte 2 + 3 * 4 = 14. With cacheAll every chunk is
     * copied out at once; otherwise getChunk copies chunks from data on demand. A header too short
     * for its table makes it return false.
     */
    private static boolean loadChunks(String name, boolean cacheAll, byte[] data) {
        clearChunks();

        try {
            chunkFile = data;
            int pos = 0;
            chunkCount = data[pos++] & 255;
            chunkCount += (data[pos++] & 255) << 8;

            chunkOffsets = new int[chunkCount];
            for(int i = 0; i < chunkCount; ++i) {
                chunkOffsets[i] = data[pos++] & 255;
                chunkOffsets[i] += (data[pos++] & 255) << 8;
                chunkOffsets[i] += (data[pos++] & 255) << 16;
                chunkOffsets[i] += (data[pos++] & 255) << 24;
            }
            if (cacheAll) {
                levelChunks = new byte[chunkCount][];
                // The last table entry only marks the end, so the loop stops one short of
                // chunkCount, and empty chunks stay null.
                for (int i = 0; i < chunkCount - 1; i++) {
                    int chunkSize = chunkOffsets[i + 1] - chunkOffsets[i];
                    if (chunkSize > 0) {
                        levelChunks[i] = new byte[chunkSize];
                        System.arraycopy(data, pos, levelChunks[i], 0, chunkSize);
                        pos += chunkSize;
                    }
                }
                System.gc();
            } else {
                // Streaming mode copies nothing yet, and getChunk may start from chunk 0.
                chunkLoaded = 0;
            }

        } catch (Exception e1) {
            return false;
        }
        System.gc();
        return true;
    }

    /**
     * Drops the chunk table and the cache. With chunkCount 0, every getChunk returns null until
     * the next loadChunks.
     */
    private static void clearChunks() {
        chunkOffsets = null;
        levelChunks = null;
        chunkCount = 0;
        System.gc();
    }

    /**
     * Returns chunk index, or null for an index outside 0 to chunkCount - 2, for an empty chunk,
     * or in streaming mode for an index below one already read. Streaming callers must therefore
     * ask in ascending order after each loadChunks, as loadDataBlock does with stage, stage + 6
     * and stage + 12. Each streamed call returns a new copy.
     */
    private static byte[] getChunk(int index) {
        byte[] result = null;
        if (index >= 0 && index < chunkCount - 1) {
            int size = chunkOffsets[index + 1] - chunkOffsets[index];
            if (size == 0) return null;

            if (levelChunks == null) {
                // 流式模式：按需从 chunkFile 读取
                try {
                    if (index < chunkLoaded) return null;  // 已读过的块跳过
                    // The data starts after the 2-byte count and the 4-byte offsets, and the
                    // offsets are relative to that point.
                    int start = chunkCount * 4 + 2 + chunkOffsets[index];
                    result = new byte[size];
                    System.arraycopy(chunkFile, start, result, 0, size);
                    // Records the position, so neither this chunk nor an earlier one can be read
                    // again until the table is reopened.
                    chunkLoaded = index + 1;
                } catch (Exception e) {
                }
                System.gc();
                return result;
            }
            // 缓存模式：直接取
            result = levelChunks[index];
            return result;
        }
        return null;
    }


    /**
     * Picks the sprite region for one effect from its type and per-type state fields, with x
     * converted to screen space, and draws it once at the end. Some types draw extra parts first.
     * States with no sprite return without drawing.
     */
    private void drawEffect(int index) {
        int type = effects[index * 8 + 0];
        int cameraX = effects[index * 8 + 1] - scrollX;
        int y = effects[index * 8 + 2];
        int image;
        int x;
        int y2;
        int width;
        int height;
        int srcX;
        int srcY;
        switch (type) {
            // Type 0, the story vehicle, draws a still body, a middle strip cycling four frames
            // and a front piece cycling two.
            case 0:
                    drawSprite(5, cameraX - 44, y - 8, 7 * 8, 2 * 8, 0, 0);
                    drawSprite(5, cameraX - 44, y - 16, 6 * 8, 1 * 8, 0, 16 + frameCounter % 4 * 8);
                    image = 5;
                    x = cameraX + 12;
                    y2 = y - 16;
                    width = 8;
                    height = 2 * 8;
                    srcX = 6 * 8;
                    srcY = 16 + frameCounter % 2 * 16;
                break;
            case 1:
                {
                    // Type 1 is drawn larger as y grows, from an 8 by 8 cell above y 60 to 48 by
                    // 80 between 172 and 223. At exactly 224 it switches to a 16 by 32 walking
                    // frame chosen by field 3.
                    if (y < 60) {
                        image = 5;
                        x = cameraX - 4;
                        y2 = y - 8;
                        width = 8;
                        height = 8;
                        srcX = 80 - 24;
                        srcY = 80 - 40;
                    } else {
                        if (y >= 60 && y < 92) {
                            image = 5;
                            x = cameraX - 8;
                            y2 = y - 24;
                            width = 2 * 8;
                            height = 3 * 8;
                            srcX = 80 - 32;
                            srcY = 80 - 32;
                        } else {
                            if (y >= 92 && y < 124) {
                                image = 5;
                                x = cameraX - 8;
                                y2 = y - 32;
                                width = 2 * 8;
                                height = 4 * 8;
                                srcX = 80 - 16;
                                srcY = 80 - 40;
                            } else {
                                if (y >= 124 && y < 148) {
                                    image = 5;
                                    x = cameraX - 12;
                                    y2 = y - 40;
                                    width = 3 * 8;
                                    height = 5 * 8;
                                    srcX = 80 - 24;
                                    srcY = 80 - 80;
                                } else {
                                    if (y >= 148 && y < 172) {
                                        image = 5;
                                        x = cameraX - 16;
                                        y2 = y - 56;
                                        width = 4 * 8;
                                        height = 7 * 8;
                                        srcX = 80 - 32;
                                        srcY = 80 - 8;
                                    } else {
                                        if (y >= 172 && y < 224) {
                                            image = 5;
                                            x = cameraX - 24;
                                            y2 = y - 80;
                                            width = 6 * 8;
                                            height = 10 * 8;
                                            srcX = 80 - 80;
                                            srcY = 80 - 32;
                                        } else {
                                            if (y == 224) {
                                                image = 7;
                                                x = cameraX - 8;
                                                y2 = y - 31;
                                                width = 2 * 8;
                                                height = 4 * 8;
                                                srcX = 16 + effects[index * 8 + 3] * 32;
                                                srcY = 0;
                                            } else {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                {
                    // Type 2 picks a pose for each leg of the path its update follows: walking
                    // along y 232, diagonal steps, a vertical climb at x 192, and the final arc.
                    // Field 3 animates the walk and the climb.
                    if (cameraX < 168 && y == 232) {
                        image = 7;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        srcX = 16 + effects[index * 8 + 3] % 3 * 32;
                        srcY = 0;
                    } else {
                        if (cameraX < 192) {
                            image = 7;
                            x = cameraX - 12;
                            y2 = y - 23;
                            width = 3 * 8;
                            height = 3 * 8;
                            srcX = 200;
                            srcY = 96;
                        } else {
                            if (y > 128 && cameraX == 192) {
                                image = 7;
                                x = cameraX - 8;
                                y2 = y - 39;
                                width = 2 * 8;
                                height = 5 * 8;
                                srcX = 0;
                                srcY = effects[index * 8 + 3] % 2 * 40;
                            } else {
                                if (y == 128) {
                                    image = 7;
                                    x = cameraX - 12;
                                    y2 = y - 23;
                                    width = 3 * 8;
                                    height = 3 * 8;
                                    srcX = 200;
                                    srcY = 96;
                                } else {
                                    if (y < 128 && cameraX < 216) {
                                        image = 7;
                                        x = cameraX - 12;
                                        y2 = y - 31;
                                        width = 3 * 8;
                                        height = 4 * 8;
                                        srcX = 176;
                                        srcY = 96;
                                    } else {
                                        if (cameraX < 252) {
                                            image = 7;
                                            x = cameraX - 12;
                                            y2 = y - 23;
                                            width = 3 * 8;
                                            height = 3 * 8;
                                            srcX = 200;
                                            srcY = 96;
                                        } else {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                {
                    // Type 3 changes sprite through y bands starting at 168, and field 3 / 2
                    // alternates two frames every two steps.
                    if (y >= 168 && y < 176) {
                        image = 9;
                        x = cameraX - 4;
                        y2 = y - 6;
                        width = 8;
                        height = 8;
                        srcX = 32 + effects[index * 8 + 3] / 2 % 2 * 8;
                        srcY = 256;
                    } else {
                        if (y >= 176 && y < 188) {
                            image = 9;
                            x = cameraX - 4;
                            y2 = y - 14;
                            width = 8;
                            height = 2 * 8;
                            srcX = 32 + effects[index * 8 + 3] / 2 % 2 * 8;
                            srcY = 256 + 8;
                        } else {
                            if (y >= 188 && y < 200) {
                                image = 9;
                                x = cameraX - 8;
                                y2 = y - 14;
                                width = 2 * 8;
                                height = 2 * 8;
                                srcX = 24 * 8 + effects[index * 8 + 3] / 2 % 2 * 16;
                                srcY = 216;
                            } else {
                                if (y >= 200 && y < 208) {
                                    image = 9;
                                    x = cameraX - 8;
                                    y2 = y - 22;
                                    width = 2 * 8;
                                    height = 3 * 8;
                                    srcX = 0;
                                    srcY = effects[index * 8 + 3] / 2 % 2 * 24;
                                } else {
                                    if (y >= 208 && y < 216) {
                                        image = 9;
                                        x = cameraX - 8;
                                        y2 = y - 30;
                                        width = 2 * 8;
                                        height = 4 * 8;
                                        srcX = 0;
                                        srcY = 48 + effects[index * 8 + 3] / 2 % 2 * 32;
                                    } else {
                                        if (y >= 216 && y < 224) {
                                            image = 9;
                                            x = cameraX - 8;
                                            y2 = y - 30;
                                            width = 2 * 8;
                                            height = 4 * 8;
                                            srcX = 0;
                                            srcY = 112 + effects[index * 8 + 3] / 2 % 2 * 32;
                                        } else {
                                            if (y >= 224) {
                                                image = 9;
                                                x = cameraX - 16;
                                                y2 = y - 38;
                                                width = 4 * 8;
                                                height = 5 * 8;
                                                srcX = 192;
                                                srcY = 176;
                                            } else {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
                {
                    // Type 4 plays a scripted picture on its timer in field 3. A backdrop shows
                    // until 141, panels swap at 69, 87, 105, 123 and 132, and a sprite grows from
                    // 30 to 42 before looping three frames.
                    if (effects[index * 8 + 3] < 141) {
                        drawSprite(9, 40, 80, 192, 80, 0, 176);
                    }
                    if (effects[index * 8 + 3] >= 69 && effects[index * 8 + 3] < 87) {
                        drawSprite(9, 96, 80, 64, 80, 4 * 8 * 8, 0);
                    } else {
                        if (effects[index * 8 + 3] >= 87 && effects[index * 8 + 3] < 105) {
                            drawSprite(9, 96, 80, 64, 80, 4 * 8 * 8, 80);
                        } else {
                            if (effects[index * 8 + 3] >= 105 && effects[index * 8 + 3] < 123) {
                                drawSprite(9, 96, 80, 64, 80, 5 * 8 * 8, 0);
                            } else {
                                if (effects[index * 8 + 3] >= 123 && effects[index * 8 + 3] < 132) {
                                    drawSprite(9, 96, 80, 64, 80, 5 * 8 * 8, 80);
                                } else {
                                    if (effects[index * 8 + 3] >= 132 && effects[index * 8 + 3] < 141) {
                                        drawSprite(9, 32, 80, 128, 80, 32 * 8, 160);
                                    }
                                }
                            }
                        }
                    }

                    if (effects[index * 8 + 3] >= 30 && effects[index * 8 + 3] < 33) {
                        image = 9;
                        x = cameraX - 8;
                        y2 = y - 32;
                        width = 2 * 8;
                        height = 2 * 8;
                        srcX = 32;
                        srcY = 256 + 3 * 8;
                    } else {
                        if (effects[index * 8 + 3] >= 33 && effects[index * 8 + 3] < 36) {
                            image = 9;
                            x = cameraX - 16;
                            y2 = y - 32;
                            width = 4 * 8;
                            height = 3 * 8;
                            srcX = 28 * 8;
                            srcY = 216 + 0 * 8;
                        } else {
                            if (effects[index * 8 + 3] >= 36 && effects[index * 8 + 3] < 39) {
                                image = 9;
                                x = cameraX - 24;
                                y2 = y - 44;
                                width = 6 * 8;
                                height = 6 * 8;
                                srcX = 12 * 8;
                                srcY = 256;
                            } else {
                                if (effects[index * 8 + 3] >= 39 && effects[index * 8 + 3] < 42) {
                                    image = 9;
                                    x = cameraX - 24;
                                    y2 = y - 44;
                                    width = 6 * 8;
                                    height = 6 * 8;
                                    srcX = 18 * 8;
                                    srcY = 256;
                                } else {
                                    if (effects[index * 8 + 3] >= 42) {
                                        image = 9;
                                        x = cameraX - 32;
                                        y2 = y - 60;
                                        width = 8 * 8;
                                        height = 8 * 8;
                                        srcX = 24 * 8 + (effects[index * 8 + 3] - 30 - 12) / 3 % 3 * 64;
                                        srcY = 256 - 16;
                                    } else {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Type 5, the burst, alternates two frames every two steps over its 6-frame life.
            case 5:
                image = 7;
                x = cameraX - 8;
                y2 = y - 8;
                width = 2 * 8;
                height = 2 * 8;
                srcX = 34 * 8;
                srcY = 12 * 8 + effects[index * 8 + 3] / 2 % 2 * 16;
                break;
            case 6:
                {
                    // Type 6 moves through five positions around its point, one per frame: centre,
                    // up, left, down, right.
                    if (effects[index * 8 + 3] % 5 == 0) {
                        image = 7;
                        x = cameraX - 8;
                        y2 = y - 8;
                        width = 2 * 8;
                        height = 2 * 8;
                        srcX = 272;
                        srcY = 14 * 8;
                    } else {
                        if (effects[index * 8 + 3] % 5 == 1) {
                            image = 7;
                            x = cameraX - 8;
                            y2 = y - 16;
                            width = 2 * 8;
                            height = 2 * 8;
                            srcX = 272;
                            srcY = 14 * 8;
                        } else {
                            if (effects[index * 8 + 3] % 5 == 2) {
                                image = 7;
                                x = cameraX - 16;
                                y2 = y - 8;
                                width = 2 * 8;
                                height = 2 * 8;
                                srcX = 272;
                                srcY = 14 * 8;
                            } else {
                                if (effects[index * 8 + 3] % 5 == 3) {
                                    image = 7;
                                    x = cameraX - 8;
                                    y2 = y;
                                    width = 2 * 8;
                                    height = 2 * 8;
                                    srcX = 272;
                                    srcY = 14 * 8;
                                } else {
                                    if (effects[index * 8 + 3] % 5 == 4) {
                                        image = 7;
                                        x = cameraX;
                                        y2 = y - 8;
                                        width = 2 * 8;
                                        height = 2 * 8;
                                        srcX = 272;
                                        srcY = 14 * 8;
                                    } else {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 7:
                {
                    // In the ending, type 7 starts with field 3 at -2, so its first two frames are
                    // drawn small. From 0 on it alternates every two frames between 16 by 16 and
                    // 32 by 32.
                    if (effects[index * 8 + 3] < 0) {
                        image = 7;
                        x = cameraX - 8;
                        y2 = y - 8;
                        width = 2 * 8;
                        height = 2 * 8;
                        srcX = 34 * 8;
                        srcY = 12 * 8;
                    } else {
                        image = 7;
                        x = cameraX - 8 - effects[index * 8 + 3] / 2 % 2 * 8;
                        y2 = y - 8 - effects[index * 8 + 3] / 2 % 2 * 8;
                        width = 2 * 8 + effects[index * 8 + 3] / 2 % 2 * 16;
                        height = 2 * 8 + effects[index * 8 + 3] / 2 % 2 * 16;
                        srcX = 34 * 8 - effects[index * 8 + 3] / 2 % 2 * 8;
                        srcY = 14 * 8 - effects[index * 8 + 3] / 2 % 2 * 48;
                    }
                }
                break;
            case 8:
                {
                    // Type 8, the pickup, shows icon 0 to 3 from field 3, which is also the item
                    // it gives; icon 3 flickers with frameCounter.
                    if (effects[index * 8 + 3] == 0) {
                        image = 7;
                        x = cameraX - 16;
                        y2 = y - 8;
                        width = 4 * 8;
                        height = 2 * 8;
                        srcX = 28 * 8;
                        srcY = 14 * 8;
                    } else {
                        if (effects[index * 8 + 3] == 1) {
                            image = 7;
                            x = cameraX - 4;
                            y2 = y - 4;
                            width = 8;
                            height = 8;
                            srcX = 296;
                            srcY = 64;
                        } else {
                            if (effects[index * 8 + 3] == 2) {
                                image = 7;
                                x = cameraX - 8;
                                y2 = y - 4;
                                width = 2 * 8;
                                height = 8;
                                srcX = 256;
                                srcY = 96;
                            } else {
                                if (effects[index * 8 + 3] == 3) {
                                    image = 7;
                                    x = cameraX - 8;
                                    y2 = y - 8;
                                    width = 2 * 8;
                                    height = 2 * 8;
                                    srcX = 288;
                                    srcY = 96 + frameCounter % 2 * 16;
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 9:
                image = 7;
                x = cameraX - 4;
                y2 = y - 4;
                width = 8;
                height = 8;
                srcX = 27 * 8;
                srcY = 15 * 8;
                break;
            case 10:
                image = 7;
                x = cameraX - 4;
                y2 = y - 4;
                width = 8;
                height = 8;
                srcX = 296;
                srcY = 8 * 8;
                break;
            case 11:
                image = 7;
                x = cameraX - 8;
                y2 = y - 4;
                width = 2 * 8;
                height = 8;
                srcX = 32 * 8;
                // Type 11 uses field 5, which cycles 0 to 2, as the row of its three-frame
                // animation.
                srcY = 13 * 8 + effects[index * 8 + 5] * 8;
                break;
            case 12:
                {
                    // Types 12, 13 and 15 share one layout. Field 4 is the state (0 walk, 1 fall,
                    // 2 knocked back, with 3 and 4 used by some), the walk frame comes from field
                    // 5 % 3, and the row from the facing in field 3 % 10, 32 px per row. The
                    // knocked-back frame is drawn 8 px further left when facing left.
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        srcX = effects[index * 8 + 5] % 3 * 16;
                        srcY = effects[index * 8 + 3] % 10 * 32;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 8;
                            y2 = y - 31;
                            width = 2 * 8;
                            height = 4 * 8;
                            srcX = 2 * 8;
                            srcY = effects[index * 8 + 3] % 10 * 32;
                        } else {
                            if (effects[index * 8 + 4] == 2) {
                                image = 13;
                                x = cameraX - 8 - effects[index * 8 + 3] % 10 * 8;
                                y2 = y - 31;
                                width = 3 * 8;
                                height = 4 * 8;
                                srcX = 6 * 8;
                                srcY = effects[index * 8 + 3] % 10 * 32;
                            } else {
                                return;
                            }
                        }
                    }
                }
                break;
            case 13:
                {
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        srcX = 9 * 8 + effects[index * 8 + 5] % 3 * 16;
                        srcY = effects[index * 8 + 3] % 10 * 32;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 8;
                            y2 = y - 31;
                            width = 2 * 8;
                            height = 4 * 8;
                            srcX = 11 * 8;
                            srcY = effects[index * 8 + 3] % 10 * 32;
                        } else {
                            if (effects[index * 8 + 4] == 2) {
                                image = 13;
                                x = cameraX - 8 - effects[index * 8 + 3] % 10 * 8;
                                y2 = y - 31;
                                width = 3 * 8;
                                height = 4 * 8;
                                srcX = 15 * 8;
                                srcY = effects[index * 8 + 3] % 10 * 32;
                            } else {
                                // Type 13 state 3 is the jump attack, 32 px wide and drawn 16 px
                                // further left when facing left.
                                if (effects[index * 8 + 4] == 3) {
                                    image = 13;
                                    x = cameraX - 8 - effects[index * 8 + 3] % 10 * 16;
                                    y2 = y - 31;
                                    width = 4 * 8;
                                    height = 4 * 8;
                                    srcX = 18 * 8;
                                    srcY = effects[index * 8 + 3] % 10 * 32;
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 14:
                {
                    // Type 14 uses its walk, fall and knocked-back frames only once field 5
                    // reaches 40. Before that it draws a 32 by 16 sprite.
                    if (effects[index * 8 + 5] >= 40) {
                        if (effects[index * 8 + 4] == 0) {
                            image = 7;
                            x = cameraX - 8;
                            y2 = y - 31;
                            width = 2 * 8;
                            height = 4 * 8;
                            srcX = 4 * 8 + effects[index * 8 + 5] % 3 * 32;
                            srcY = 4 * 8;
                        } else {
                            if (effects[index * 8 + 4] == 1) {
                                image = 7;
                                x = cameraX - 8;
                                y2 = y - 31;
                                width = 2 * 8;
                                height = 4 * 8;
                                srcX = 32;
                                srcY = 4 * 8;
                            } else {
                                if (effects[index * 8 + 4] == 2) {
                                    image = 7;
                                    x = cameraX - 16;
                                    y2 = y - 31;
                                    width = 3 * 8;
                                    height = 4 * 8;
                                    srcX = 280;
                                    srcY = 32;
                                } else {
                                    return;
                                }
                            }
                        }
                    } else {
                        image = 7;
                        x = cameraX - 16;
                        y2 = y - 16;
                        width = 4 * 8;
                        height = 2 * 8;
                        srcX = 144;
                        srcY = 14 * 8;
                    }
                }
                break;
            case 15:
                {
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        srcX = effects[index * 8 + 5] % 3 * 16;
                        srcY = 8 * 8 + effects[index * 8 + 3] % 10 * 32;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 8;
                            y2 = y - 31;
                            width = 2 * 8;
                            height = 4 * 8;
                            srcX = 2 * 8;
                            srcY = 8 * 8 + effects[index * 8 + 3] % 10 * 32;
                        } else {
                            if (effects[index * 8 + 4] == 2) {
                                image = 13;
                                x = cameraX - 8 - effects[index * 8 + 3] % 10 * 8;
                                y2 = y - 31;
                                width = 3 * 8;
                                height = 4 * 8;
                                srcX = 6 * 8;
                                srcY = 8 * 8 + effects[index * 8 + 3] % 10 * 32;
                            } else {
                                // Type 15 state 3 is climbing, alternating two rows with field 5,
                                // and state 4 is the 24-pixel shooting pose.
                                if (effects[index * 8 + 4] == 3) {
                                    image = 13;
                                    x = cameraX - 8;
                                    y2 = y - 31;
                                    width = 2 * 8;
                                    height = 4 * 8;
                                    srcX = 12 * 8;
                                    srcY = 8 * 8 + effects[index * 8 + 5] % 2 * 32;
                                } else {
                                    if (effects[index * 8 + 4] == 4) {
                                        image = 13;
                                        x = cameraX - 12;
                                        y2 = y - 31;
                                        width = 3 * 8;
                                        height = 4 * 8;
                                        srcX = 9 * 8;
                                        srcY = 8 * 8 + effects[index * 8 + 3] % 10 * 32;
                                    } else {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 16:
                image = 12;
                x = cameraX - 8;
                y2 = y - 16;
                width = 2 * 8;
                height = 2 * 8;
                // Type 16 picks its column by field 3, its facing.
                srcX = (3 + effects[index * 8 + 3]) * 16;
                srcY = 10 * 16;
                break;
            case 17:
                image = 13;
                // Type 17 is 32 by 32 with a two-frame cycle from field 5, and is drawn 16 px
                // further left when field 3 is 0.
                x = cameraX - 8 - (1 - effects[index * 8 + 3]) * 16;
                y2 = y - 16;
                width = 2 * 16;
                height = 2 * 16;
                srcX = 14 * 8 + effects[index * 8 + 5] % 2 * 32;
                srcY = 8 * 8 + effects[index * 8 + 3] * 32;
                break;
            case 18:
                {
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 16;
                        y2 = y - 16;
                        width = 4 * 8;
                        height = 2 * 8;
                        // Type 18 runs a three-frame cycle over a 2 by 2 grid of 32-pixel cells,
                        // and field 3 picks the row pair.
                        srcX = 14 * 8 + effects[index * 8 + 5] % 3 % 2 * 32;
                        srcY = 8 * 8 + effects[index * 8 + 5] % 3 / 2 * 32 + effects[index * 8 + 3] * 2 * 8;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 16;
                            y2 = y - 16;
                            width = 4 * 8;
                            height = 2 * 8;
                            srcX = 18 * 8;
                            srcY = 12 * 8 + effects[index * 8 + 3] * 2 * 8;
                        } else {
                            return;
                        }
                    }
                }
                break;
            case 19:
                {
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 16;
                        width = 2 * 8;
                        height = 2 * 8;
                        srcX = 20 * 8;
                        srcY = 18 * 8 + effects[index * 8 + 3] * 2 * 8;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 8 - effects[index * 8 + 3] * 8;
                            y2 = y - 31;
                            width = 3 * 8;
                            height = 4 * 8;
                            srcX = 6 * 8;
                            srcY = effects[index * 8 + 3] * 32;
                        } else {
                            return;
                        }
                    }
                }
                break;
            case 20:
                image = 13;
                x = cameraX - 4;
                y2 = y - 4;
                width = 8;
                height = 8;
                srcX = 20 * 8;
                srcY = 16 * 8;
                break;
            case 21:
                {
                    // Type 21 keeps its state in the ones digit of field 5. 0 draws the body plus
                    // a 48 by 48 part above it, and 1 draws the knocked-back frame.
                    if (effects[index * 8 + 5] % 10 == 0) {
                        drawSprite(13, cameraX - 24, y - 79, 6 * 8, 6 * 8, 14 * 8, 8 * 8);
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        srcX = 20 * 8;
                        srcY = 8 * 8 + effects[index * 8 + 3] * 32;
                    } else {
                        if (effects[index * 8 + 5] % 10 == 1) {
                            image = 13;
                            x = cameraX - 8 - effects[index * 8 + 3] * 8;
                            y2 = y - 31;
                            width = 3 * 8;
                            height = 4 * 8;
                            srcX = 6 * 8;
                            srcY = 8 * 8 + effects[index * 8 + 3] * 32;
                        } else {
                            return;
                        }
                    }
                }
                break;
            case 22:
                {
                    // Type 22 draws by the ones digit of field 4, its phase 0 to 3, plus a 4-frame
                    // strip from field 5. In the descending phases 1 and 3, the tens digit, which
                    // counts the steps, swaps the strip once it passes 3.
                    if (effects[index * 8 + 4] % 10 == 0) {
                        drawSprite(13, cameraX - 20, y - 32, 6 * 8, 1 * 8, 8 * 8, 16 * 8 + effects[index * 8 + 5] % 4 * 8);
                        image = 13;
                        x = cameraX - 20;
                        y2 = y - 24;
                        width = 5 * 8;
                        height = 3 * 8;
                        srcX = 0;
                        srcY = 19 * 8;
                    } else {
                        if (effects[index * 8 + 4] % 10 == 1) {
                            if ((effects[index * 8 + 4] / 10) <= 3) {
                                drawSprite(13, cameraX - 17, y - 32, 6 * 8, 1 * 8, 14 * 8, 18 * 8 + effects[index * 8 + 5] % 4 * 8);
                                image = 13;
                                x = cameraX - 12;
                                y2 = y - 24;
                                width = 3 * 8;
                                height = 3 * 8;
                                srcX = 5 * 8;
                                srcY = 19 * 8;
                            } else {
                                drawSprite(13, cameraX - 31, y - 32, 6 * 8, 1 * 8, 14 * 8, 14 * 8 + effects[index * 8 + 5] % 4 * 8);
                                image = 13;
                                x = cameraX - 12;
                                y2 = y - 24;
                                width = 3 * 8;
                                height = 3 * 8;
                                srcX = 5 * 8;
                                srcY = 16 * 8;
                            }
                        } else {
                            if (effects[index * 8 + 4] % 10 == 2) {
                                drawSprite(13, cameraX - 30, y - 32, 6 * 8, 1 * 8, 8 * 8, 16 * 8 + effects[index * 8 + 5] % 4 * 8);
                                image = 13;
                                x = cameraX - 20;
                                y2 = y - 24;
                                width = 5 * 8;
                                height = 3 * 8;
                                srcX = 0;
                                srcY = 16 * 8;
                            } else {
                                if (effects[index * 8 + 4] % 10 == 3) {
                                    if ((effects[index * 8 + 4] / 10) <= 3) {
                                        drawSprite(13, cameraX - 31, y - 32, 6 * 8, 1 * 8, 14 * 8, 14 * 8 + effects[index * 8 + 5] % 4 * 8);
                                        image = 13;
                                        x = cameraX - 12;
                                        y2 = y - 24;
                                        width = 3 * 8;
                                        height = 3 * 8;
                                        srcX = 5 * 8;
                                        srcY = 16 * 8;
                                    } else {
                                        drawSprite(13, cameraX - 17, y - 32, 6 * 8, 1 * 8, 14 * 8, 18 * 8 + effects[index * 8 + 5] % 4 * 8);
                                        image = 13;
                                        x = cameraX - 12;
                                        y2 = y - 24;
                                        width = 3 * 8;
                                        height = 3 * 8;
                                        srcX = 5 * 8;
                                        srcY = 19 * 8;
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case 23:
                image = 13;
                x = cameraX - 4;
                y2 = y - 8;
                width = 8;
                height = 2 * 8;
                // Type 23 picks one of five 8-pixel columns by its drift value, 1 to 5, in field
                // 3.
                srcX = (14 + (effects[index * 8 + 3] - 1)) * 8;
                srcY = 8 * 8;
                break;
            case 24:
                {
                    // Type 24 shows a different cell for field 4 values 0, 1 and anything else.
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 8;
                        width = 2 * 8;
                        height = 2 * 8;
                        srcX = 14 * 8;
                        srcY = 10 * 8;
                    } else {
                        if (effects[index * 8 + 4] == 1) {
                            image = 13;
                            x = cameraX - 8;
                            y2 = y - 8;
                            width = 2 * 8;
                            height = 2 * 8;
                            srcX = 16 * 8;
                            srcY = 10 * 8;
                        } else {
                            image = 13;
                            x = cameraX - 8;
                            y2 = y - 8;
                            width = 2 * 8;
                            height = 2 * 8;
                            srcX = 18 * 8;
                            srcY = 10 * 8;
                        }
                    }
                }
                break;
            default:
                return;
        }
        // Every branch that did not return reaches this point with one region to copy.
        drawSprite(image, x, y2, width, height, srcX, srcY);
    }

   // Each effect takes 8 ints in effects: [0] type, [1] world x, [2] y, [3..5] per-type state.
   private void updateEffect(int slot) {
      // Screen x is compared with the player and the screen edges, which are in screen space,
      // while shots and tiles use world x; y is the same in both. Most tests use these positions
      // from before this frame's move.
      int screenX = effects[slot * 8 + 1] - scrollX;
      int screenY = effects[slot * 8 + 2];
      int worldX = effects[slot * 8 + 1];
      int worldY = effects[slot * 8 + 2];
      int tile;
      int hits;
      int angle;
      switch(effects[slot * 8 + 0]) {
      // Type 0 crosses the story screen leftward at 3 px per frame. The first time its screen x is
      // 120 or less, it drops effect 1 below itself, and field 3 records that this has happened.
      // It is removed 20 px past the left edge.
      case 0:
         effects[slot * 8 + 1] = effects[slot * 8 + 1] - 3;
         if (screenX <= 120 && effects[slot * 8 + 3] == 0) {
            effects[slot * 8 + 3] = 1;
            this.addEffect(1, screenX, screenY + 8, 0, 0, 0);
         }

         if (screenX <= -20) {
            this.removeEffect(slot);
         }
         break;
      // Type 1 falls 4 px per frame to the ground at 224 and then walks right to 248. Once there,
      // and once the story jingle has ended, the game moves to the stage load.
      case 1:
         effects[slot * 8 + 2] += 4;
         if (effects[slot * 8 + 2] >= 224) {
            effects[slot * 8 + 2] = 224;
         }

         if (effects[slot * 8 + 2] == 224) {
            effects[slot * 8 + 1] += 4;
            if (effects[slot * 8 + 1] >= 248) {
               effects[slot * 8 + 1] = 248;
            }
         }

         effects[slot * 8 + 3] = (effects[slot * 8 + 3] + 1) % 3;
         if (screenX >= 248 && autoAdvance) {
            gameState = 8;
            enteringState = true;
            this.removeEffect(slot);
         }
         break;
      // Type 2 follows a fixed path from (-8, 232): right to 168, up-right to (192, 208), straight
      // up to 128, up-right to 216, then right along a falling arc as field 4 grows by 2 per
      // frame. Reaching 252 after the jingle ends moves on to the next stage.
      case 2:
         if (effects[slot * 8 + 1] < 168 && effects[slot * 8 + 2] == 232) {
            effects[slot * 8 + 1] += 4;
         } else if (effects[slot * 8 + 1] < 192) {
            effects[slot * 8 + 1] += 4;
            effects[slot * 8 + 2] -= 4;
         } else if (effects[slot * 8 + 2] > 128 && effects[slot * 8 + 1] == 192) {
            effects[slot * 8 + 2] -= 4;
         } else if (effects[slot * 8 + 1] < 216) {
            effects[slot * 8 + 1] += 4;
            effects[slot * 8 + 2] -= 4;
         } else if (effects[slot * 8 + 1] < 252) {
            effects[slot * 8 + 1] += 4;
            effects[slot * 8 + 4] += 2;
            effects[slot * 8 + 2] += effects[slot * 8 + 4];
         }

         effects[slot * 8 + 3] = (effects[slot * 8 + 3] + 1) % 48;
         if (screenX >= 252 && autoAdvance) {
            gameState = 8;
            enteringState = true;
            // spawnEnabled false makes the coming stage load keep lives unchanged.
            spawnEnabled = false;
            lives = lives + 1;
            // lives is capped at 99, and stage cycles 0..5, so 5 wraps to 0.
            if (lives > 99) {
               lives = 99;
            }

            stage = (stage + 1) % 6;
            stagesCleared = stagesCleared + 1;
            this.removeEffect(slot);
         }
         break;
      // Type 3 sinks 4 px every fourth frame, down to 224.
      case 3:
         if (effects[slot * 8 + 3] % 4 == 1) {
            effects[slot * 8 + 2] += 4;
            if (effects[slot * 8 + 2] >= 224) {
               effects[slot * 8 + 2] = 224;
            }
         }

         effects[slot * 8 + 3] += 1;
         break;
      // Type 4 drives the ending on its timer. It queues track 6 at 30 and adds effect 3 at 36. At
      // 141, once the music allows, menuIndex 1 and counter 0 start the closing text on the
      // between-stage screen.
      case 4:
         effects[slot * 8 + 3] += 1;
         if (effects[slot * 8 + 3] == 30) {
            setPendingTrack(6);
         } else if (effects[slot * 8 + 3] == 36) {
            this.addEffect(3, 144, 168, 0, 0, 0);
         } else if (effects[slot * 8 + 3] >= 141 && autoAdvance) {
            menuIndex = 1;
            counter = 0;
            this.removeEffect(slot);
         }
         break;
      // Type 5 lives 6 frames and type 6 lives 10. Type 7 only animates and stays until the field
      // is cleared.
      case 5:
         effects[slot * 8 + 3] += 1;
         if (effects[slot * 8 + 3] == 6) {
            this.removeEffect(slot);
         }
         break;
      case 6:
         effects[slot * 8 + 3] += 1;
         if (effects[slot * 8 + 3] == 10) {
            this.removeEffect(slot);
         }
         break;
      case 7:
         effects[slot * 8 + 3] += 1;
         break;
      case 8:
         // Type 8 is a pickup. Field 4 is its direction (0 right, 1 left, 2 landed) and field 5
         // its vertical speed, which starts at -8 when a type 14 enemy drops it and gains 4 every
         // third frame up to 8. Icon 0 turns back at the right edge.
         if (effects[slot * 8 + 4] != 2) {
            // On stage 5 from end step 1 on, pickups move 8 px per frame instead of 4.
            if (stage == 5 && endStep >= 1) {
               effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 8;
            } else {
               effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 4;
            }

            effects[slot * 8 + 2] += effects[slot * 8 + 5];
            if (effects[slot * 8 + 3] == 0 && screenX >= screenWidth - 16) {
               effects[slot * 8 + 4] = 1;
            }

            // It lands only while moving down, either on a floor tile 16 px below or at y 208.
            if (effects[slot * 8 + 5] > 0 && (getTile(worldX, worldY + 16, 1) == 1 || screenY >= 208)) {
               effects[slot * 8 + 4] = 2;
            }

            if (frameCounter % 3 == 0) {
               effects[slot * 8 + 5] += 4;
               if (effects[slot * 8 + 5] > 8) {
                  effects[slot * 8 + 5] = 8;
               }
            }
         }

         if (this.overlapsRect(screenX - 4, screenY - 4, 8, 8)) {
            score += 100;
            // [3] picks the effect. 3 sets invincibleTimer to 0; any other value becomes attackType, and
            // 2 also resets the charge and gives 4 attack frames.
            if (effects[slot * 8 + 3] == 3) {
               invincibleTimer = 0;
            } else {
               attackType = effects[slot * 8 + 3];
               if (effects[slot * 8 + 3] == 2) {
                  chargeCounter = 0;
                  attackCount = 0;
                  attackFrames = 4;
               } else {
                  attackCount = 3;
               }
            }

            // During the final stage's end script, a collected pickup lowers counter, floored at
            // 0, so the next wave of 7 - counter bonus enemies has one more.
            if (stage == 5 && endStep >= 1) {
               counter = counter - 1;
               if (counter <= 0) {
                  counter = 0;
               }
            }

            this.removeEffect(slot);
         } else if (screenX <= -16) {
            this.removeEffect(slot);
         }
         break;
      case 9:
         // Type 9 is an enemy bullet moving 8 px per frame in the sineTable direction in field 3.
         // It is removed when it leaves the screen, above y 0 or from y 232 down, or when it
         // touches the player, who may lose health.
         effects[slot * 8 + 1] += 8 * sineTable[(4 + effects[slot * 8 + 3]) % 16] / 256;
         effects[slot * 8 + 2] += 8 * sineTable[(8 + effects[slot * 8 + 3]) % 16] / 256;
         if (screenX > 0 && screenX < screenWidth && screenY > 0 && screenY < 232) {
            if (this.checkPlayerCollision(screenX - 3, screenY - 2, 6, 4, true, false)) {
               this.removeEffect(slot);
            }
         } else {
            this.removeEffect(slot);
         }
         break;
      case 10:
         // Type 10 is a lobbed bomb. It moves 2 px per frame sideways in the field 4 direction,
         // and its vertical speed in field 5 starts at the spawn value and gains 8 per frame up to
         // 16. Once falling, it bursts on a floor, on the ground or on the player.
         effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 2;
         effects[slot * 8 + 2] += effects[slot * 8 + 5];
         if (effects[slot * 8 + 5] > 0 && (getTile(worldX, worldY, 1) == 1 || screenY >= 224 || this.checkPlayerCollision(screenX - 4, screenY - 4, 8, 8, true, false))) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }

         effects[slot * 8 + 5] += 8;
         if (effects[slot * 8 + 5] > 16) {
            effects[slot * 8 + 5] = 16;
         }

         if (screenX < 0 || screenX > screenWidth) {
            this.removeEffect(slot);
         }
         break;
      case 11:
         // enemyHits counts the player's shot hitting this effect, in mode 1, which ignores
         // flames.
         int enemyHits = this.shotHits(worldX - 6, worldY - 10, 12, 14, 1);
         boolean touching = this.checkPlayerCollision(screenX - 3, screenY - 10, 6, 14, true, false);
         // A touch while invincibleTimer is 180 only bursts it, with no score. An enemy hit, or a touch
         // with invincibleTimer below 180, scores 500.
         if (touching && invincibleTimer == 180) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         } else if (enemyHits > 0 || touching && invincibleTimer < 180) {
            score += 500;
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }

         effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 3;
         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 12:
         // Type 12, the walker. In field 3, the ones digit is its facing, the tens digit its
         // speed, and a hundreds digit of 1 marks it as counted by the end script; field 4 is the
         // state and field 5 a step counter. In state 0 it walks, and it starts to fall when the
         // tile at its feet is empty while it is on screen.
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * (effects[slot * 8 + 3] % 100 / 10);
            if (screenX < screenWidth && getTile(worldX, worldY, 0) == 0) {
               effects[slot * 8 + 4] = 1;
            }

            effects[slot * 8 + 5] += 1;
         } else if (effects[slot * 8 + 4] == 1) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            // While falling it keeps moving forward 4 px and drops 8 px per frame until a floor
            // tile lies exactly at its feet.
            if (getTile(worldX, worldY, 1) == 1) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            } else {
               effects[slot * 8 + 2] += 8;
            }
         } else if (effects[slot * 8 + 4] == 2) {
            if (effects[slot * 8 + 5] <= 3) {
               if (effects[slot * 8 + 5] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 5] > 7) {
                  if (effects[slot * 8 + 3] / 100 == 1) {
                     counter = counter + 1;
                  }

                  this.removeEffect(slot);
                  break;
               }
            }

            effects[slot * 8 + 5] += 1;
         }

         // && binds tighter than ||. A hit from shotHits or attackBoxHits always counts;
         // a touch counts only while invincibleTimer is below 180.
         if (effects[slot * 8 + 4] != 2 && (this.shotHits(worldX - 8, worldY - 24, 16, 24, 0) + this.attackBoxHits(screenX - 8, screenY - 24, 16, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true) && invincibleTimer < 180)) {
            score += 200;
            effects[slot * 8 + 4] = 2;
            effects[slot * 8 + 5] = 0;
         }

         // Leaving the screen on the side it walks toward also counts it for the end script.
         if (screenX >= screenWidth + 8 && effects[slot * 8 + 3] % 10 == 0 || screenX <= -8 && effects[slot * 8 + 3] % 10 == 1) {
            if (effects[slot * 8 + 3] / 100 == 1) {
               counter = counter + 1;
            }

            this.removeEffect(slot);
         }
         break;
      case 13:
         // Type 13 is a walker that jumps at the player. When it is level with the player's feet
         // and the player is within 52 px ahead, it enters state 3: it rises 8 px at once and 8
         // more on each of the next three steps, then falls until it lands. Its counted flag is
         // the tens digit of field 3, unlike type 12's hundreds digit.
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            if (playerY <= screenY && playerY >= screenY - 24 && (effects[slot * 8 + 3] % 10 == 0 && playerX - screenX <= 52 && playerX > screenX || effects[slot * 8 + 3] % 10 == 1 && screenX - playerX <= 52 && screenX > playerX)) {
               effects[slot * 8 + 4] = 3;
               effects[slot * 8 + 5] = 0;
               effects[slot * 8 + 2] -= 8;
               break;
            } else {
               if (screenX < screenWidth && getTile(worldX, worldY, 0) == 0) {
                  effects[slot * 8 + 4] = 1;
               }

               effects[slot * 8 + 5] += 1;
            }
         } else if (effects[slot * 8 + 4] == 1) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            if (getTile(worldX, worldY, 1) == 1) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            } else {
               effects[slot * 8 + 2] += 8;
            }
         } else if (effects[slot * 8 + 4] == 2) {
            if (effects[slot * 8 + 5] <= 3) {
               if (effects[slot * 8 + 5] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 5] > 7) {
                  if (effects[slot * 8 + 3] / 10 == 1) {
                     counter = counter + 1;
                  }

                  this.removeEffect(slot);
                  break;
               }
            }

            effects[slot * 8 + 5] += 1;
         } else if (effects[slot * 8 + 4] == 3) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            if (effects[slot * 8 + 5] <= 4) {
               if (effects[slot * 8 + 5] < 3) {
                  effects[slot * 8 + 2] -= 8;
               }

               effects[slot * 8 + 5] += 1;
            } else if (screenX < screenWidth && getTile(worldX, worldY, 1) == 1) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            } else {
               effects[slot * 8 + 2] += 8;
            }
         }

         if (effects[slot * 8 + 4] == 3 && effects[slot * 8 + 5] > 4) {
            // During the jump the hit box is 24 px wide and taller, shifted toward the facing
            // side.
            if (this.shotHits(worldX - 8 - effects[slot * 8 + 3] % 10 * 8, worldY - 32, 24, 32, 0) + this.attackBoxHits(screenX - 8 - effects[slot * 8 + 3] % 10 * 8, screenY - 28, 24, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 24, 8, 16, true) && invincibleTimer < 180) {
               score += 1000;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 0;
            }
         } else if (effects[slot * 8 + 4] != 2 && (this.shotHits(worldX - 8, worldY - 24, 16, 24, 0) + this.attackBoxHits(screenX - 8, screenY - 24, 16, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true) && invincibleTimer < 180)) {
            score += 1000;
            effects[slot * 8 + 4] = 2;
            effects[slot * 8 + 5] = 0;
         }

         if (screenX >= screenWidth + 8 && effects[slot * 8 + 3] % 10 == 0 || screenX <= -8 && effects[slot * 8 + 3] % 10 == 1) {
            if (effects[slot * 8 + 3] / 10 == 1) {
               counter = counter + 1;
            }

            this.removeEffect(slot);
         }
         break;
      // Type 14 uses field 5 as its age. For the first 40 frames it only counts up and uses
      // smaller, lower hit boxes; from 40 on it walks left 3 px per frame. A knock-down restarts
      // field 5 at 40, so its hop runs from 40 to 48.
      case 14:
         if (effects[slot * 8 + 5] >= 40) {
            if (effects[slot * 8 + 4] == 0) {
               effects[slot * 8 + 1] -= 3;
               if (screenX < screenWidth && getTile(worldX, worldY, 0) == 0) {
                  effects[slot * 8 + 4] = 1;
               }
            } else if (effects[slot * 8 + 4] == 1) {
               effects[slot * 8 + 1] -= 4;
               if (getTile(worldX, worldY, 1) == 1) {
                  effects[slot * 8 + 4] = 0;
                  effects[slot * 8 + 5] = 40;
               } else {
                  effects[slot * 8 + 2] += 8;
               }
            } else if (effects[slot * 8 + 4] == 2) {
               if (effects[slot * 8 + 5] <= 43) {
                  if (effects[slot * 8 + 5] < 42) {
                     effects[slot * 8 + 2] -= 8;
                  }
               } else {
                  effects[slot * 8 + 2] += 8;
                  if (effects[slot * 8 + 5] > 47) {
                     this.removeEffect(slot);
                     break;
                  }
               }
            }
         }

         effects[slot * 8 + 5] += 1;
         if (effects[slot * 8 + 4] != 2) {
            if (effects[slot * 8 + 5] >= 40) {
               // Touching the player skips the hit tests for this frame.
               if (this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true)) {
                  break;
               }

               hits = this.attackBoxHits(screenX - 8, screenY - 24, 16, 24);
            } else {
               if (this.hitsPlayerRect(screenX - 8, screenY - 10, 16, 8, true)) {
                  break;
               }

               hits = this.attackBoxHits(screenX - 16, screenY - 12, 32, 12);
            }

            // A melee hit removes it at once and drops a pickup that carries its field 3 as the
            // item. During the final stage's end script it also raises counter, capped at 7. A
            // shot only knocks it down, with no drop.
            if (hits > 0) {
               score += 100;
               this.addEffect(8, worldX, worldY - 8, effects[slot * 8 + 3], 0, -8);
               if (stage == 5 && endStep >= 1) {
                  counter = counter + 1;
                  if (counter >= 7) {
                     counter = 7;
                  }
               }

               this.removeEffect(slot);
               break;
            }

            if (this.shotHits(worldX - 8, worldY - 24, 16, 24, 0) > 0) {
               score += 100;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 40;
            }
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      // Type 15 walks, climbs ladders toward the player's level and sometimes shoots. In state 0,
      // when it is level with the player, a random draw of about 1 in 30 per frame starts
      // shooting. Otherwise a ladder below or above, while the player is lower or higher, puts it
      // in state 3 and adds 10 (down) or 20 (up) to field 3.
      case 15:
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            worldX = effects[slot * 8 + 1];
            if (playerY <= screenY && playerY >= screenY - 24 && Math.abs(random.nextInt()) % 30 == 13) {
               effects[slot * 8 + 4] = 4;
               effects[slot * 8 + 5] = 0;
               break;
            } else {
               if (screenX < screenWidth) {
                  if (playerY > screenY) {
                     if (getTile(worldX, worldY, 3) == 2) {
                        effects[slot * 8 + 4] = 3;
                        effects[slot * 8 + 3] += 10;
                        break;
                     }
                  } else if (playerY < screenY - 24 && getTile(worldX, worldY, 2) == 2) {
                     effects[slot * 8 + 4] = 3;
                     effects[slot * 8 + 3] += 20;
                     break;
                  }

                  if (getTile(worldX, worldY, 0) == 0) {
                     effects[slot * 8 + 4] = 1;
                  }
               }

               effects[slot * 8 + 5] += 1;
            }
         } else if (effects[slot * 8 + 4] == 1) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            worldX = effects[slot * 8 + 1];
            if (getTile(worldX, worldY, 1) == 1) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            } else {
               effects[slot * 8 + 2] += 8;
            }
         } else if (effects[slot * 8 + 4] == 2) {
            if (effects[slot * 8 + 5] <= 3) {
               if (effects[slot * 8 + 5] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 5] > 7) {
                  if (effects[slot * 8 + 3] / 100 == 1) {
                     counter = counter + 1;
                  }

                  this.removeEffect(slot);
                  break;
               }
            }

            effects[slot * 8 + 5] += 1;
         } else if (effects[slot * 8 + 4] == 3) {
            // Climbing down ends on a floor tile and climbing up ends where probe 4 finds the
            // ladder top. Either way it turns to face the player again and keeps its hundreds
            // digit.
            if (effects[slot * 8 + 3] % 100 / 10 == 1) {
               if ((tile = getTile(worldX, worldY, 0)) == 1) {
                  effects[slot * 8 + 4] = 0;
                  if (screenX <= playerX) {
                     effects[slot * 8 + 3] = 0 + effects[slot * 8 + 3] / 100 * 100;
                  } else {
                     effects[slot * 8 + 3] = 1 + effects[slot * 8 + 3] / 100 * 100;
                  }

                  effects[slot * 8 + 5] = 0;
               } else if (tile == 2) {
                  effects[slot * 8 + 2] += 4;
               }
            } else if (effects[slot * 8 + 3] % 100 / 10 == 2) {
               if (getTile(worldX, worldY, 4) == 0) {
                  effects[slot * 8 + 4] = 0;
                  if (screenX <= playerX) {
                     effects[slot * 8 + 3] = 0 + effects[slot * 8 + 3] / 100 * 100;
                  } else {
                     effects[slot * 8 + 3] = 1 + effects[slot * 8 + 3] / 100 * 100;
                  }

                  effects[slot * 8 + 5] = 0;
               } else {
                  effects[slot * 8 + 2] -= 4;
               }
            }

            effects[slot * 8 + 5] += 1;
         } else if (effects[slot * 8 + 4] == 4) {
            // State 4 fires one bullet on its third step, in sineTable direction 0 or 8 for facing
            // right or left, and goes back to walking on its seventh step.
            if (effects[slot * 8 + 5] == 2) {
               this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] % 10 * 2) * 14, worldY - 20, effects[slot * 8 + 3] % 10 * 8, 0, 0);
            } else if (effects[slot * 8 + 5] == 6) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            }

            effects[slot * 8 + 5] += 1;
         }

         if (effects[slot * 8 + 4] == 4) {
            if (this.shotHits(worldX - 12, worldY - 24, 24, 24, 0) + this.attackBoxHits(screenX - 12, screenY - 24, 24, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true) && invincibleTimer < 180) {
               score += 500;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 0;
            }
         } else if (effects[slot * 8 + 4] != 2 && (this.shotHits(worldX - 8, worldY - 24, 16, 24, 0) + this.attackBoxHits(screenX - 8, screenY - 24, 16, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true) && invincibleTimer < 180)) {
            score += 500;
            effects[slot * 8 + 4] = 2;
            effects[slot * 8 + 5] = 0;
         }

         if (screenX >= screenWidth - 8 && effects[slot * 8 + 3] % 10 == 0 || screenX <= 8 && effects[slot * 8 + 3] % 10 == 1) {
            // turn around, keeping the climbing mode kept in the tens digit
            int tens = effects[slot * 8 + 3] / 10;
            effects[slot * 8 + 3] %= 10;
            effects[slot * 8 + 3] = (effects[slot * 8 + 3] + 1) % 2;
            effects[slot * 8 + 3] += tens * 10;
         }
         break;
      case 16:
         // Type 16 is a turret that turns toward the player and is removed 8 px past the left
         // edge.
         if (playerX <= screenX) {
            effects[slot * 8 + 3] = 1;
         } else {
            effects[slot * 8 + 3] = 0;
         }

         if (screenX > 0 && screenX < screenWidth) {
            // Fires on step 5 of each 30-frame cycle, only while on screen, playerState is below 5
            // and invincibleTimer is exactly 180.
            effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 30;
            if (playerState < 5 && invincibleTimer == 180 && effects[slot * 8 + 5] == 5) {
               // The player's angle plus 48, modulo 64, is sorted into sectors. Angles 34 to 45
               // fire directions 9 to 11 from 5 px to the left, angles 51 to 62 fire directions 13
               // to 15 from 5 px to the right, and other angles hold fire.
               if ((angle = (angleToPlayer(screenX, screenY) + 48) % 64) >= 34 && angle < 38) {
                  this.addEffect(9, worldX - 5, worldY, 9, 0, 0);
               } else if (angle >= 38 && angle < 42) {
                  this.addEffect(9, worldX - 5, worldY, 10, 0, 0);
               } else if (angle >= 42 && angle < 46) {
                  this.addEffect(9, worldX - 5, worldY, 11, 0, 0);
               } else if (angle > 50 && angle <= 54) {
                  this.addEffect(9, worldX + 5, worldY, 13, 0, 0);
               } else if (angle > 54 && angle <= 58) {
                  this.addEffect(9, worldX + 5, worldY, 14, 0, 0);
               } else if (angle > 58 && angle <= 62) {
                  this.addEffect(9, worldX + 5, worldY, 15, 0, 0);
               }
            }
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 17:
         // Type 17 patrols between screen x 24 and 216 at 5 px per frame. Each patrol frame has
         // about a 1 in 40 chance to start a dive at 16 px per frame down to y 184, drifting back
         // 4 px per frame; there it waits 20 frames and then climbs back to 72. While patrolling,
         // it drops effect 10 whenever field 5 % 60 is 13.
         if (screenX <= 24) {
            effects[slot * 8 + 3] = 0;
         } else if (screenX >= 216) {
            effects[slot * 8 + 3] = 1;
         }

         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] * 2) * 5;
            if (Math.abs(random.nextInt()) % 40 == 23) {
               effects[slot * 8 + 4] = 1;
            }

            if (effects[slot * 8 + 5] % 60 == 13) {
               this.addEffect(10, worldX, worldY, 0, effects[slot * 8 + 3], -16);
            }
         } else if (effects[slot * 8 + 4] == 1) {
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] * 2 - 1) * 4;
            effects[slot * 8 + 2] += 16;
            if (effects[slot * 8 + 2] >= 184) {
               effects[slot * 8 + 2] = 184;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 0;
            }
         } else if (effects[slot * 8 + 4] == 2) {
            if (effects[slot * 8 + 5] >= 20) {
               effects[slot * 8 + 4] = 3;
            }
         } else if (effects[slot * 8 + 4] == 3) {
            effects[slot * 8 + 2] -= 16;
            if (effects[slot * 8 + 2] <= 72) {
               effects[slot * 8 + 2] = 72;
               effects[slot * 8 + 4] = 0;
            }
         }

         effects[slot * 8 + 5] += 1;
         // A kill scores 2000 and adds to counter.
         if (this.shotHits(worldX - 8, worldY - 16, 16, 40, 0) + this.attackBoxHits(screenX - 8, screenY - 8, 16, 16) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 8, 8, 16, true) && invincibleTimer < 180) {
            score += 2000;
            counter = counter + 1;
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }
         break;
      case 18:
         // Type 18 dashes 10 px per frame in its field 3 direction. A hit knocks it down and adds
         // to counter. It is removed after the hop, or once past the screen edge it runs toward.
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] * 2) * 10;
         } else if (effects[slot * 8 + 4] == 1) {
            if (effects[slot * 8 + 5] <= 3) {
               if (effects[slot * 8 + 5] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 5] > 7) {
                  this.removeEffect(slot);
                  break;
               }
            }
         }

         effects[slot * 8 + 5] += 1;
         if (effects[slot * 8 + 4] == 0 && (this.shotHits(worldX - 12, worldY - 16, 24, 16, 0) + this.attackBoxHits(screenX - 12, screenY - 16, 24, 16) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 16, 8, 16, true) && invincibleTimer < 180)) {
            score += 1000;
            counter = counter + 1;
            effects[slot * 8 + 4] = 1;
            effects[slot * 8 + 5] = 0;
         }

         if (screenX >= screenWidth + 16 && effects[slot * 8 + 3] == 0 || screenX <= -16 && effects[slot * 8 + 3] == 1) {
            this.removeEffect(slot);
         }
         break;
      case 19:
         // Type 19 turns toward the player. Only when the player is more than 32 px away does it
         // fire effect 20, on step 5 of each 30-frame cycle, with an upward speed of 20.
         if (effects[slot * 8 + 4] == 0) {
            if (playerX <= screenX) {
               effects[slot * 8 + 3] = 1;
            } else {
               effects[slot * 8 + 3] = 0;
            }

            if (Math.abs(screenX - playerX) > 32) {
               effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 30;
               if (playerState < 5 && invincibleTimer == 180 && effects[slot * 8 + 5] == 5) {
                  this.addEffect(20, worldX + (1 - effects[slot * 8 + 3] * 2) * 7, worldY - 11, effects[slot * 8 + 3], -20, 0);
               }
            }
         } else if (effects[slot * 8 + 4] == 1) {
            if (effects[slot * 8 + 5] <= 3) {
               if (effects[slot * 8 + 5] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 5] > 7) {
                  this.removeEffect(slot);
                  break;
               }
            }

            effects[slot * 8 + 5] += 1;
         }

         if (effects[slot * 8 + 4] == 0 && (this.shotHits(worldX - 8, worldY - 16, 16, 32, 0) + this.attackBoxHits(screenX - 8, screenY - 16, 16, 16) > 0 || this.hitsPlayerRect(screenX - 8, screenY - 8, 16, 8, true) && invincibleTimer < 180)) {
            score += 200;
            effects[slot * 8 + 4] = 1;
            effects[slot * 8 + 5] = 0;
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 20:
         // Type 20 is a lobbed shot. It moves 4 px per frame sideways, and field 4, its vertical
         // speed, grows by 4 on every other frame up to 32. Once falling, it bursts on the ground
         // or on the player.
         effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] * 2) * 4;
         effects[slot * 8 + 2] += effects[slot * 8 + 4];
         if (effects[slot * 8 + 4] > 0 && (screenY >= 224 || this.checkPlayerCollision(screenX - 4, screenY - 4, 8, 8, true, false))) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }

         if (effects[slot * 8 + 5] % 2 == 1) {
            effects[slot * 8 + 4] += 4;
            if (effects[slot * 8 + 4] > 32) {
               effects[slot * 8 + 4] = 32;
            }
         }

         effects[slot * 8 + 5] += 1;
         if (screenX <= -4 || screenX >= screenWidth + 4) {
            this.removeEffect(slot);
         }
         break;
      case 21:
         // Type 21 keeps three values in field 5: the ones digit is the state (0 active, 1
         // knocked), the tens digit is the counted flag, and the value / 100 is a step count,
         // raised by 100 on each active frame. While active it turns toward the player, moves by
         // its horizontal speed in field 4 and sinks 4 px per frame. On landing it becomes effect
         // 15 with parameter facing + 100, which is counted.
         if (effects[slot * 8 + 5] % 10 == 0) {
            if (playerX <= screenX) {
               effects[slot * 8 + 3] = 1;
            } else {
               effects[slot * 8 + 3] = 0;
            }

            effects[slot * 8 + 1] += effects[slot * 8 + 4];
            effects[slot * 8 + 2] += 4;
            // Beyond the map's right edge the tile probe is skipped and reads as -1.
            if (effects[slot * 8 + 4] > 0 && ((worldX >= scrollLimit + screenWidth ? -1 : getTile(worldX, worldY, 1)) > 0 || screenY >= 224)) {
               this.addEffect(15, worldX, worldY, effects[slot * 8 + 3] + 100, 0, 0);
               this.removeEffect(slot);
               break;
            }

            // Fires at the player every 15th step, picking one of 16 sineTable directions from
            // 4-unit sectors of the rotated angle. Angles above 62 or up to 2 use direction 0.
            if (playerState < 5 && invincibleTimer == 180 && effects[slot * 8 + 5] / 100 % 15 == 0) {
               if ((angle = (angleToPlayer(screenX, screenY - 16) + 48) % 64) > 2 && angle <= 6) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 1, 0, 0);
               } else if (angle > 6 && angle <= 10) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 2, 0, 0);
               } else if (angle > 10 && angle <= 14) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 3, 0, 0);
               } else if (angle > 14 && angle <= 18) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 4, 0, 0);
               } else if (angle > 18 && angle <= 22) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 5, 0, 0);
               } else if (angle > 22 && angle <= 26) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 6, 0, 0);
               } else if (angle > 26 && angle <= 30) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 7, 0, 0);
               } else if (angle > 30 && angle <= 34) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 8, 0, 0);
               } else if (angle > 34 && angle <= 38) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 9, 0, 0);
               } else if (angle > 38 && angle <= 42) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 10, 0, 0);
               } else if (angle > 42 && angle <= 46) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 11, 0, 0);
               } else if (angle > 46 && angle <= 50) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 12, 0, 0);
               } else if (angle > 50 && angle <= 54) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 13, 0, 0);
               } else if (angle > 54 && angle <= 58) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 14, 0, 0);
               } else if (angle > 58 && angle <= 62) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 15, 0, 0);
               } else if (angle > 62 || angle <= 2) {
                  this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] * 2) * 8, worldY - 13, 0, 0, 0);
               }
            }

            // The speed in field 4 grows by 4, up to 8, on each step where step % (4 + tens digit)
            // is 3. With tens digit 1 and a start of -12, that happens at steps 3, 8, 13, 18 and
            // 23, giving -8, -4, 0, 4 and 8.
            if (effects[slot * 8 + 5] / 100 % (4 + effects[slot * 8 + 5] % 100 / 10) == 3) {
               effects[slot * 8 + 4] += 4;
               if (effects[slot * 8 + 4] > 8) {
                  effects[slot * 8 + 4] = 8;
               }
            }

            effects[slot * 8 + 5] += 100;
         } else if (effects[slot * 8 + 5] % 10 == 1) {
            // The knocked state reuses field 4 as its hop counter and runs the same 8-frame hop as
            // the other types.
            if (effects[slot * 8 + 4] <= 3) {
               if (effects[slot * 8 + 4] < 2) {
                  effects[slot * 8 + 2] -= 8;
               }
            } else {
               effects[slot * 8 + 2] += 8;
               if (effects[slot * 8 + 4] > 7) {
                  this.removeEffect(slot);
                  break;
               }
            }

            effects[slot * 8 + 4] += 1;
         }

         // A hit scores 3000 and knocks it down, and a counted one adds to counter. Either way
         // field 5 becomes 1: the knocked state with the flag cleared.
         if (effects[slot * 8 + 5] % 10 == 0 && (this.shotHits(worldX - 8, worldY - 31, 16, 32, 0) + this.attackBoxHits(screenX - 8, screenY - 24, 16, 24) > 0 || this.hitsPlayerRect(screenX - 4, screenY - 18, 8, 16, true) && invincibleTimer < 180)) {
            score += 3000;
            effects[slot * 8 + 4] = 0;
            if (effects[slot * 8 + 5] % 100 / 10 == 1) {
               counter = counter + 1;
               effects[slot * 8 + 5] = 1;
            } else {
               effects[slot * 8 + 5] = 1;
            }
         }
         break;
      case 22:
         // Type 22 paces the screen. It moves left to screen x 20, drops 24 px in six 4-pixel
         // steps counted by the tens digit of field 4, moves right to 220, drops again and
         // repeats, switching its facing in field 3 after each descent. It drops effect 10
         // whenever field 5 % 40 is 13.
         if (effects[slot * 8 + 4] % 10 == 0) {
            effects[slot * 8 + 1] -= 4;
            screenX = effects[slot * 8 + 1] - scrollX;
            if (screenX <= 20) {
               effects[slot * 8 + 1] = 20 + scrollX;
               effects[slot * 8 + 4] = 1;
            }
         } else if (effects[slot * 8 + 4] % 10 == 1) {
            effects[slot * 8 + 2] += 4;
            effects[slot * 8 + 4] += 10;
            // The tens digit goes 1 to 6 over six frames, and reaching 6 starts the next phase.
            if (effects[slot * 8 + 4] / 10 == 6) {
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 3] = 0;
            }
         } else if (effects[slot * 8 + 4] % 10 == 2) {
            effects[slot * 8 + 1] += 4;
            screenX = effects[slot * 8 + 1] - scrollX;
            if (screenX >= 220) {
               effects[slot * 8 + 1] = 220 + scrollX;
               effects[slot * 8 + 4] = 3;
            }
         } else if (effects[slot * 8 + 4] % 10 == 3) {
            effects[slot * 8 + 2] += 4;
            effects[slot * 8 + 4] += 10;
            if (effects[slot * 8 + 4] / 10 == 6) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 3] = 1;
            }
         }

         if (effects[slot * 8 + 5] % 40 == 13) {
            this.addEffect(10, worldX, worldY - 20, 0, effects[slot * 8 + 3], -16);
         }

         effects[slot * 8 + 5] = effects[slot * 8 + 5] + 1;
         // Its hit box is 40 px wide. A kill scores 4000 and adds to counter.
         if (this.shotHits(worldX - 20, worldY - 24, 40, 32, 0) + this.attackBoxHits(screenX - 20, screenY - 24, 40, 24) > 0 || this.hitsPlayerRect(screenX - 16, screenY - 24, 32, 24, true) && invincibleTimer < 180) {
            score += 4000;
            counter = counter + 1;
            this.addEffect(5, worldX, worldY - 16, 0, 0, 0);
            this.removeEffect(slot);
         }
         break;
      case 23:
         int drift;
         // Type 23 falls 16 px per frame and drifts by its field 3 value, 1 to 5. 1 moves 6 px
         // left, 2 moves 4 left, 3 falls straight, 4 moves 4 right and 5 moves 6 right.
         if ((drift = Math.abs(effects[slot * 8 + 3] - 3)) == 2) {
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] - 3) * 3;
         } else if (drift == 1) {
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] - 3) * 4;
         }

         effects[slot * 8 + 2] += 16;
         if (screenX > -4 && screenX < screenWidth + 4) {
            if (screenY >= 224 || this.checkPlayerCollision(screenX - 4, screenY - 8, 8, 16, true, false)) {
               this.addEffect(5, worldX, worldY, 0, 0, 0);
               this.removeEffect(slot);
            }
         } else {
            this.removeEffect(slot);
         }
         break;
      case 24:
         // Type 24 drops bombs. On step 2 of each 10-frame cycle it aims by the distance to the
         // player: 3 within 16 px, 2 or 4 within 48, and 1 or 5 within 80, depending on the side.
         // Beyond 80 px it leaves the aim unchanged. A set aim spawns effect 23 one frame later
         // and is cleared after 8 frames.
         effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 10;
         if (playerState < 5 && invincibleTimer == 180 && effects[slot * 8 + 5] == 2) {
            if (Math.abs(screenX - playerX) <= 16) {
               effects[slot * 8 + 3] = 3;
            } else if (Math.abs(screenX - playerX) > 16 && Math.abs(screenX - playerX) <= 48) {
               if (screenX > playerX) {
                  effects[slot * 8 + 3] = 2;
               } else if (screenX < playerX) {
                  effects[slot * 8 + 3] = 4;
               }
            } else if (Math.abs(screenX - playerX) > 48 && Math.abs(screenX - playerX) <= 80) {
               if (screenX > playerX) {
                  effects[slot * 8 + 3] = 1;
               } else if (screenX < playerX) {
                  effects[slot * 8 + 3] = 5;
               }
            }
         }

         if (effects[slot * 8 + 3] > 0) {
            effects[slot * 8 + 4] += 1;
            if (effects[slot * 8 + 4] == 2) {
               this.addEffect(23, worldX, worldY, effects[slot * 8 + 3], 0, 0);
            }

            if (effects[slot * 8 + 4] == 8) {
               effects[slot * 8 + 3] = 0;
               effects[slot * 8 + 4] = 0;
            }
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 25:
         // Type 25, the final stage's target, counts the frames on which the player's shot hits
         // the 136-pixel column above it in mode 2. After 12 it scores 10000 and completes the
         // stage.
         if (this.shotHits(worldX - 8, worldY - 136, 16, 136, 2) > 0) {
            effects[slot * 8 + 5] = effects[slot * 8 + 5] + 1;
            if (effects[slot * 8 + 5] >= 12) {
               score += 10000;
               levelComplete = true;
               levelCompleteTimer = 0;
               this.removeEffect(slot);
            }
         }
      }

   }


	/**
	 * Only queues the track. paint starts it at the beginning of the next frame.
	 */
	private static void setPendingTrack(int track) {
		pendingTrack = track;
	}

	/**
	 * Does nothing until a player has been created, because currentTrack stays -1 before that.
	 */
	private void updateMusic() {
		if(currentTrack >= 0) {
			updatePlayer();
		}

	}

	/**
	 * Stops the current player if it is running. It does not close the player; playTrack closes
	 * and replaces it.
	 */
	private static void updatePlayer() {
		if(musicPlayer == null) {
			return;
		}

		try {
			// A started track is stopped, and a realized one is advanced to prefetched.
			if(musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
				return;
			}

			if(musicPlayer.getState() == Player.REALIZED) {
				musicPlayer.prefetch();
			}
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Replaces the player with a new MIDI player for soundData[track] and starts it. Tracks 7 to
	 * 11 get the end-of-media listener for chaining, tracks 12 to 16 loop forever, and tracks 0 to
	 * 4 are one-shot jingles that clear autoAdvance until they end. Each step sits in its own try,
	 * so a failure skips only that step.
	 */
	private void playTrack(int track) {
		try {
			// With sound at 0 no track is created and any pending track is dropped.
			if(sound <= 0) {
				pendingTrack = -1;
				return;
			}

			try {
				if(musicPlayer != null) {
					// A running player is stopped and deallocated before closing; any other is
					// just closed. Either way the reference is dropped before the new player is
					// created.
					if(musicPlayer.getState() == Player.STARTED) {
						musicPlayer.stop();
						musicPlayer.deallocate();
						musicPlayer.close();
						musicPlayer = null;
					} else {
						musicPlayer.close();
						musicPlayer = null;
					}
				}
			} catch (Exception e) {
			}

			try {
				InputStream stream;
				// The stream wraps the whole track. The player is realized while the stream is
				// open, and only then is the stream closed.
				musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(soundData[track]), "audio/midi");
				musicPlayer.realize();
				stream.close();
				System.gc();
			} catch (Exception e) {
			}

			try {
				if(track >= 7 && track <= 11) {
					musicPlayer.addPlayerListener(this);
				} else if(track >= 12 && track <= 16) {
					musicPlayer.setLoopCount(-1);
				} else if(track >= 0 && track <= 4) {
					musicPlayer.addPlayerListener(this);
					autoAdvance = false;
				}
			} catch (Exception e) {
			}

			try {
				if(musicPlayer != null) {
					musicPlayer.prefetch();
				}
			} catch (Exception e) {
			}

			try {
				if(musicPlayer != null) {
					musicPlayer.start();
				}
			} catch (Exception e) {
			}

			// paint always passes pendingTrack as track, so this records the track just started.
			currentTrack = pendingTrack;
			pendingTrack = -1;
		} catch (Exception e) {
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if(player == musicPlayer && event == PlayerListener.END_OF_MEDIA) {
			// End-of-media chaining only queues a track while in state 9 with nothing already
			// pending: 9 to 11 continue from resumeTracks[stage], 7 leads to 12 and 8 to 13.
			if(currentTrack >= 9 && currentTrack <= 11 && pendingTrack == -1 && gameState == 9) {
				setPendingTrack(resumeTracks[stage]);
			} else if(currentTrack == 7 && pendingTrack == -1 && gameState == 9) {
				setPendingTrack(12);
			} else if(currentTrack == 8 && pendingTrack == -1 && gameState == 9) {
				setPendingTrack(13);
			} else if(currentTrack >= 0 && currentTrack <= 4) {
				autoAdvance = true;
			}
		}

	}

	/**
	 * Measures the screen, works out the centring offsets, seeds random and allocates the back
	 * buffer for the map.
	 */
	public GameScreen(GreenBeret beret) {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		offsetX = screenWidth >= 240?(screenWidth - 240) / 2:0;
		offsetY = screenHeight >= 240?(screenHeight - 240) / 2:0;
		graphicsReady = true;
		starting = true;
		random = new Random(lastTick);

		// One spare 16-pixel column beyond the visible width
		int tileColumns = (screenWidth + 16 - 1) / 16 + 1;
		// For a 240-wide screen: (240 + 15) / 16 + 1 = 16 columns, so the buffer is 256 by 224.
		this.backBuffer = Image.createImage(tileColumns * 16, 224);
		this.backGraphics = this.backBuffer.getGraphics();
		// The game quits unless the descriptor carries the expected properties
		if(GreenBeret.midlet.getAppProperty("Media-Price") == null) {
			dirty = true;
		}

		if(GreenBeret.midlet.getAppProperty("MIDlet-Vendor") == null || !GreenBeret.midlet.getAppProperty("MIDlet-Vendor").trim().equals("SAMPLESOFT".trim())) {
			dirty = true;
		}

	}

	/**
	 * Starts the state machine at the first splash screen (50) with cleared counters and no music.
	 * It uses screenGraphics, so it runs from paint after the Graphics has been stored.
	 */
	private static void resetState() {
		gameState = 50;
		counter = 0;
		frameCounter = 0;
		menuIndex = 0;
		currentTrack = -1;
		pendingTrack = -1;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Game loop. While dirty is clear, it requests a repaint and sleeps for the rest of an 80 ms
	 * frame, about 12 frames per second. repaint only queues the paint, so the measured time is
	 * usually small and the sleep close to 80 ms.
	 */
	public final void run() {
		while(true) {
			if(!dirty) {
				frameStartTime = System.currentTimeMillis();
				this.repaint();
				long elapsed;
				if((elapsed = System.currentTimeMillis() - frameStartTime) < 80L) {
					try {
						Thread.sleep(80L - elapsed);
					} catch (InterruptedException e) {
					}
				}

				Thread.yield();
				continue;
			}

			// Once dirty is set, the MIDlet is destroyed and the thread ends.
			GreenBeret.midlet.destroyApp(true);
			return;
		}
	}

	/**
	 * Losing the screen goes through reset, which stops the music and requests a pause during
	 * play.
	 */
	public final void hideNotify() {
		reset();
	}

	/**
	 * Maps key presses to requests for the current state. Soft keys act at once, through flags.
	 * Every other key is recorded in keyMask and may also move a menu cursor or request a jump or
	 * a selection.
	 */
	protected final void keyPressed(int keyCode) {
		if(gameState == 9 && !enteringState) {
			// -6 and -7 are the left and right soft keys; no input is taken while enteringState is set.
			if(keyCode == -6) {
				if(playerState < 5 && !levelComplete) {
					pauseToggled = true;
				}
			} else if(keyCode == -7) {
				weaponRequested = true;
			}
		} else if(gameState == 7 && !enteringState) {
			if(keyCode == -6) {
				if(menuIndex == 0) {
					pauseToggled = true;
				} else if(menuIndex == 1) {
					// On the return item, the left soft key goes straight back to the main menu.
					this.returnToMenu();
				}
			} else if(keyCode == -7) {
				pauseToggled = true;
			}
		} else if(gameState == 2 && !enteringState) {
			if(keyCode == -6) {
				fireRequested = true;
			} else if(keyCode == -7) {
				confirmPressed = true;
			}
		} else if(gameState == 3 && !enteringState) {
			if(keyCode == -6) {
				fireRequested = true;
			} else if(keyCode == -7) {
				this.leftPressed = true;
			}
		} else if(gameState == 4 && keyCode == -7) {
			fireRequested = true;
		}

		// Soft keys never enter keyMask. Key 0 is recorded as bit 1 directly, without a
		// game-action lookup.
		if(keyCode != -7 && keyCode != -6) {
			int gameAction = 0;
			if(keyCode == KEY_NUM0) {
				keyMask |= 1;
			} else {
				keyMask |= this.keyToBit(keyCode);
				gameAction = this.getGameAction(keyCode);
			}

			if(gameState == 9 && !enteringState) {
				// Up, 2, 1 and 3 request a jump. The diagonal keys also steer through keyMask.
				if(gameAction == UP || keyCode == KEY_NUM2 || keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
					jumpRequested = true;
				}
			} else if(gameState == 7 && !enteringState) {
				// The pause menu has two items, so up and down both just flip the cursor.
				if(gameAction == UP || keyCode == KEY_NUM2) {
					menuIndex = (menuIndex + 1) % 2;
					return;
				}

				if(gameAction == DOWN || keyCode == KEY_NUM8) {
					menuIndex = (menuIndex + 1) % 2;
					return;
				}

				if(gameAction == FIRE || keyCode == KEY_NUM5) {
					if(menuIndex == 0) {
						pauseToggled = true;
						return;
					}

					if(menuIndex == 1) {
						this.returnToMenu();
						return;
					}
				}
			} else {
				boolean confirm;
				if(gameState == 2 && !enteringState) {
					if(gameAction != FIRE && keyCode != KEY_NUM5) {
						// While a new game is starting (fireRequested still set), the cursor is
						// frozen so the choice cannot change.
						if(!fireRequested) {
							if(keyCode == KEY_NUM2 || gameAction == UP) {
								// Adding 3 modulo 4 moves up with wrap-around: 0 goes to 3.
								menuIndex = (menuIndex + 3) % 4;
								return;
							}

							if(keyCode == KEY_NUM8 || gameAction == DOWN) {
								menuIndex = (menuIndex + 1) % 4;
								return;
							}
						}

						return;
					}

					confirm = true;
				} else if(gameState == 3 && !enteringState) {
					if(gameAction != FIRE && keyCode != KEY_NUM5) {
						if(keyCode == KEY_NUM2 || gameAction == UP) {
							// Adding 4 modulo 5 moves up through the five option items with
							// wrap-around.
							menuIndex = (menuIndex + 4) % 5;
							return;
						}

						if(keyCode == KEY_NUM8 || gameAction == DOWN) {
							menuIndex = (menuIndex + 1) % 5;
							return;
						}

						return;
					}

					confirm = true;
				} else {
					// On the help screen only fire or 5 count. In every other state the key only
					// updates keyMask.
					if(gameState != 4 || gameAction != FIRE && keyCode != KEY_NUM5) {
						return;
					}

					confirm = true;
				}

				fireRequested = confirm;
			}

		}
	}

	/**
	 * Clears the key's bit from keyMask using the same mapping as keyPressed, so each press and
	 * release match. -2 is every bit except bit 1, the bit that key 0 sets.
	 */
	protected final void keyReleased(int keyCode) {
		int keepBits;
		if(keyCode == KEY_NUM0) {
			keepBits = -2;
		} else {
			keepBits = ~this.keyToBit(keyCode);
		}

		keyMask &= keepBits;
	}

	/**
	 * Returns one bit per key: 1 to 512 for keys 0 to 9, 4096 to 65536 for up, left, right, down
	 * and fire, 131072 for star and 262144 for pound. The game action is checked first, so a
	 * number key that the device maps to a game action gets the action's bit instead of its own;
	 * gameplay tests both bits for each direction. Negative codes are negated before the
	 * number-key match, and unknown keys give 0.
	 */
	private int keyToBit(int keyCode) {
		switch(this.getGameAction(keyCode)) {
		case UP:
			return 4096;
		case LEFT:
			return 8192;
		case RIGHT:
			return 16384;
		case DOWN:
			return 32768;
		case FIRE:
			return 65536;
		default:
			if(keyCode < 0) {
				keyCode = -keyCode;
			}

			switch(keyCode) {
			case KEY_POUND:
				return 262144;
			case KEY_STAR:
				return 131072;
			case KEY_NUM0:
				return 1;
			case KEY_NUM1:
				return 2;
			case KEY_NUM2:
				return 4;
			case KEY_NUM3:
				return 8;
			case KEY_NUM4:
				return 16;
			case KEY_NUM5:
				return 32;
			case KEY_NUM6:
				return 64;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 256;
			case KEY_NUM9:
				return 512;
			default:
				return 0;
			}
		}
	}

	/**
	 * Leaves the pause menu for the main menu and drops the map renderer.
	 */
	private void returnToMenu() {
		gameState = 2;
		paused = false;
		enteringState = true;
		menuIndex = 0;
		this.scene = null;
		System.gc();
	}

	/**
	 * Draws the text twice, blue (0x0000FF) at the point and white 1 px up and to the left, giving
	 * a blue shadow.
	 */
	private static void drawShadowText(String text, int x, int y, int anchor) {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(255);
		screenGraphics.drawString(text, x + offsetX, y + offsetY, anchor);
		screenGraphics.setColor(16777215);
		screenGraphics.drawString(text, x + offsetX - 1, y + offsetY - 1, anchor);
	}

	/**
	 * During play on screens 128 px tall or less, the labels are not drawn.
	 */
	private void drawSoftKeyLabels(String leftLabel, String rightLabel) {
		if(gameState != 9 || screenHeight > 128) {
			// drawShadowText adds offsetX and offsetY again, so on a 320 by 320 screen the labels
			// land at 4 and 316 across, bottom-anchored at 316.
			drawShadowText(leftLabel, 4 - offsetX, 236 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
			drawShadowText(rightLabel, 236 + offsetX, 236 + offsetY, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Writes data as record 1 of the named store, adding it when the store is empty and replacing
	 * it otherwise. Returns false if any step fails, including closing the store.
	 */
	private static boolean saveRecord(String name, byte[] data, int length) {
		RecordStore store = null;

		boolean saved;
		try {
			try {
				RecordStore.listRecordStores();
				store = RecordStore.openRecordStore(name, true);
				if(store.getNumRecords() == 0) {
					store.addRecord(data, 0, length);
				} else {
					store.setRecord(1, data, 0, length);
				}

				saved = true;
			} catch (Exception e) {
				saved = false;
			}
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
				saved = false;
			}

		}

		return saved;
	}

	/**
	 * Reads record 1 of the named store, or returns null on any failure. Opening with create set
	 * makes a missing store exist afterwards, empty, so getRecord fails and null is returned.
	 */
	private static byte[] loadRecord(String name) {
		RecordStore store = null;

		byte[] record;
		try {
			try {
				store = RecordStore.openRecordStore(name, true);
				record = store.getRecord(1);
			} catch (Exception e) {
				record = null;
			}
		} finally {
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}

		}

		return record;
	}

    /**
     * Runs one frame. It stores the Graphics on first use, runs one-time setup, starts any queued
     * track and clears the screen unless paused. Then it advances and draws the current state,
     * masks the margins, draws the soft key labels and checks the music. State changes made during
     * a frame take effect on the next paint.
     */
    public final void paint(Graphics graphics) {
        // Re-entry guard: a paint that starts while the previous one is still running returns
        // without drawing. painting is set here and cleared at the very end.
        if (painting) {
            return;
        }
        painting = true;
        
        graphics.setFont(smallFont);
        
        try {
            if (graphicsReady) {
                screenGraphics = graphics;

                graphicsReady = false;
            }
            
            if (starting) {
                resetState();

                starting = false;
            }
            // Music queued during the previous frame starts here, after the old player is stopped.
            if (pendingTrack >= 0) {
                updateMusic();
                playTrack(pendingTrack);
            }
            if (!paused) {
                // Splash and logo states use a white background and everything else black. The
                // clear is skipped while paused.
                if (gameState != 1 && gameState != 50 && gameState != 51) {
                    screenGraphics.setColor(0, 0, 0);
                } else {
                    screenGraphics.setColor(0xff, 0xff, 0xff);
                }
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(
                        0,
                        0,
                        screenWidth,
                        screenHeight);
            }
            
            switch (gameState) {
                case 0:
                    // Loading screen. A three-image animation runs while counter steps through
                    // reading all resources (0), creating the first music player (1), and reading
                    // the saved settings and high score (2), after which the main menu starts.
                    try {
                        if (images[4] == null) {
                            images[4] = Image.createImage("/ld0.png");
                        }
                        if (images[5] == null) {
                            images[5] = Image.createImage("/ld1.png");
                        }
                        if (images[6] == null) {
                            images[6] = Image.createImage("/ld2.png");
                        }
                        // frameCounter cycles 0, 1, 2 to pick the animation image, drawn centred 4
                        // px above the bottom margin.
                        frameCounter = (frameCounter + 1) % 3;
                        screenGraphics.drawImage(images[4 + frameCounter],
                                screenWidth / 2,
                                screenHeight - offsetY - images[4 + frameCounter].getHeight() - 4,
                                Graphics.TOP | Graphics.HCENTER);
                        if (counter == 0) {
                            try {
                                // Each file is read, in as many read calls as its stream needs,
                                // into the shared 100000-byte buffer and copied into an array of
                                // exactly the length read. A failure is swallowed and counter
                                // still advances.
                                byte[] buf = new byte[100000];
                                InputStream is = getClass().getResourceAsStream("/pic.bin");
                                int len = 0;
                                int n;
                                while ((n = is.read(buf, len, buf.length - len)) > 0) {
                                    len += n;
                                }
                                picBin = new byte[len];
                                System.arraycopy(buf, 0, picBin, 0, len);
                                is.close();
                                is = getClass().getResourceAsStream("/data.bin");
                                len = 0;
                                while ((n = is.read(buf, len, buf.length - len)) > 0) {
                                    len += n;
                                }
                                dataBin = new byte[len];
                                System.arraycopy(buf, 0, dataBin, 0, len);
                                is.close();
                                // The sound files /s0 to /s16 fill soundData in track order.
                                for (int idx = 0; idx < 17; idx++) {
                                    is = getClass().getResourceAsStream("/s" + idx);
                                    len = 0;
                                    while ((n = is.read(buf, len, buf.length - len)) > 0) {
                                        len += n;
                                    }
                                    soundData[idx] = new byte[len];
                                    System.arraycopy(buf, 0, soundData[idx], 0, len);
                                    is.close();
                                }
                                System.gc();
                            } catch (Exception ex) {
                            }
                            try {
                                progressIcon = Image.createImage("/p.png");
                            } catch (Exception ex) {
                            }
                            counter++;
                        } else if (counter == 1) {
                            try {
                                // soundData[0] is the MIDI data. counter only advances when player
                                // creation succeeds, so a failure retries on every frame.
                                ByteArrayInputStream bais = new ByteArrayInputStream(soundData[0]);
                                musicPlayer = Manager.createPlayer(bais, "audio/midi");
                                currentTrack = 0;
                                bais.close();
                                System.gc();
                                counter++;
                            } catch (Exception ex) {
                            }
                        } else if (counter == 2) {
                            // The stored high score is in hundreds, so a stored 1234 becomes
                            // 123400. A missing record reads 0 and is raised to the 20000 floor.
                            hiScore = transferIntRecord(true, "RUSH1", 0, 0, 4);
                            hiScore *= 100;
                            System.out.println("hiscore: " + hiScore);
                            if (hiScore < 20000) {
                                hiScore = 20000;
                            }
                            int settings;
                            // The settings int holds four bytes: bits 0-7 sound, 8-15 difficulty,
                            // 16-23 maxHealth, 24-31 autoAim (1 = on). Example: sound 1,
                            // difficulty 0, maxHealth 6, autoAim on gives 0x01060001. Zero
                            // means nothing was stored, so the field defaults are kept. A written
                            // value is never zero because maxHealth is at least 3.
                            if ((settings = transferIntRecord(true, "RUSH1", 0, 4, 4)) != 0) {
                                sound = (byte) (settings & 0xff);
                                difficulty = (byte) ((settings >> 8) & 0xff);
                                maxHealth = (byte) ((settings >> 16) & 0xff);
                                autoAim = ((settings >> 24) & 0xff) == 1;
                            }
                            // Entering the menu with enteringState set runs its one-time setup. The
                            // loading-animation images are released first.
                            gameState = 2;
                            enteringState = true;
                            images[4] = null;
                            images[5] = null;
                            images[6] = null;
                            counter = 0;
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 1:
                    try {
                        // LOGO SPLASH SCREEN
                        if (images[4] == null) {
                            images[4] = Image.createImage("/l0.png");
                        }
                        if (images[5] == null) {
                            images[5] = Image.createImage("/l1.png");
                        }
                        if (images[6] == null) {
                            images[6] = Image.createImage("/l2.png");
                        }
                        if (images[7] == null) {
                            images[7] = Image.createImage("/l3.png");
                        }
                        // The logo images in slots 4 to 7 appear at counter 2, 4, 6 and 8, with
                        // frameCounter as the slot index. At 24 the state moves to loading.
                        if (counter == 2) {
                            frameCounter = 4;
                        } else if (counter == 4) {
                            frameCounter = 5;
                        } else if (counter == 6) {
                            frameCounter = 6;
                        } else if (counter == 8) {
                            frameCounter = 7;
                        }
                        screenGraphics.setColor(0xff, 0xff, 0xff);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                        if (counter >= 2) {
                            screenGraphics.drawImage(images[frameCounter], offsetX + 36, offsetY + 103, Graphics.TOP | Graphics.LEFT);
                        }
                        counter++;
                        if (counter == 24) {
                            gameState = 0;
                            images[4] = null;
                            images[5] = null;
                            images[6] = null;
                            images[7] = null;
                            counter = 0;
                            screenGraphics.setColor(0, 0, 0);
                            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 2:
                    // MAIN MENU
                    if (enteringState) {
                        // Entering the menu drops every image from slot 4 up and loads the menu
                        // pictures 0 to 3. It resets the run to stage 0 with 5 lives and score 0,
                        // and saves the high score.
                        for (int idx = 4; idx < 14; idx++) {
                            images[idx] = null;
                        }
                        System.gc();
                        for (int idx = 0; idx <= 3; idx++) {
                            loadImage(idx, 0);
                        }
                        menuIndex = 0;
                        stagesCleared = 0;
                        stage = 0;
                        lives = 5;
                        spawnEnabled = true;
                        score = 0;
                        // The save divides by 100 and multiplies back, so a high score of 123400
                        // is stored as 1234.
                        hiScore /= 100;
                        transferIntRecord(false, "RUSH1", hiScore, 0, 4);
                        hiScore *= 100;

                        frameCounter = 0;
                        counter = 0;
                        fireRequested = false;
                        enteringState = false;

                        scene = null;
                    }
                    screenGraphics.drawImage(images[0], offsetX + 15, offsetY + 41, Graphics.TOP | Graphics.LEFT);

                    int red, green, blue;
                    // The cursor background cycles white, salmon and cyan, one frame each.
                    if (frameCounter % 3 == 0) {
                        red = 255;
                        green = 255;
                        blue = 255;
                    } else if (frameCounter % 3 == 1) {
                        red = 255;
                        green = 119;
                        blue = 99;
                    } else {
                        red = 0;
                        green = 235;
                        blue = 219;
                    }
                    // Items sit 19 px apart starting at y 130, and the cursor is drawn over a
                    // coloured box of the same size.
                    fillRgbRect(72, 130 + 19 * menuIndex, 29, 10, red, green, blue);
                    drawImageAt(1, 72, 130 + 19 * menuIndex, 29, 10, 0, 0);
                    // While a start is pending, the first label blinks, hidden for 3 frames out of
                    // every 6.
                    if (!fireRequested || menuIndex != 0 || (frameCounter / 3) % 2 == 0) {
                        drawImageAt(3, 104, 128, 32, 13, 0, 0);
                    }
                    drawImageAt(3, 104, 147, 32, 13, 32, 0);
                    drawImageAt(3, 104, 166, 32, 13, 64, 0);
                    drawImageAt(3, 104, 185, 32, 13, 96, 0);
                    // Saved here so the pause menu can draw the cursor after gameplay has nulled
                    // slot 1.
                    cursorImage = images[1];
                    if (confirmPressed) {
                        confirmPressed = false;
                        fireRequested = true;
                        menuIndex = 3;
                    }

                    if (fireRequested) {
                        if (menuIndex == 0) {
                            if (counter == 0) {
                                setPendingTrack(0);
                            }
                            if ((autoAdvance && counter > 2) || counter > 100) {
                                for (int idx = 0; idx <= 3; idx++) {
                                    images[idx] = null;
                                }
                                System.gc();
                                gameState = 5;

                                enteringState = true;
                                fireRequested = false;
                            }
                        } else if (menuIndex == 1) {
                            gameState = 3;

                            enteringState = true;
                            fireRequested = false;
                        } else if (menuIndex == 2) {
                            gameState = 4;

                            enteringState = true;
                            fireRequested = false;
                        } else if (menuIndex == 3) {
                            updateMusic();
                            dirty = true;
                            fireRequested = false;
                        }
                        counter++;
                    }
                    frameCounter = (frameCounter + 1) % 48;
                    break;
                case 3:
                    if (enteringState) {
                        menuIndex = 0;
                        enteringState = false;
                        loadImage(11, 0);
                    }
                    if (frameCounter % 3 == 0) {
                        red = 255;
                        green = 255;
                        blue = 255;
                    } else if (frameCounter % 3 == 1) {
                        red = 255;
                        green = 119;
                        blue = 99;
                    } else {
                        red = 0;
                        green = 235;
                        blue = 219;
                    }
                    fillRgbRect(30, 96 + 16 * menuIndex, 29, 10, red, green, blue);
                    drawImageAt(1, 30, 96 + 16 * menuIndex, 29, 10, 0, 0);
                    drawImageAt(3, 105, 46, 32, 13, 80, 13);
                    drawImageAt(3, 62, 94, 32, 13, 16, 13);
                    // sound is 0 or 1 and picks the label row: 1 uses source y 0, 0 uses y 13. It
                    // also gates the music restart check at the end of paint.
                    drawImageAt(3, 161, 94, 16, 13, 0, 13 * (1 - sound));
                    drawImageAt(3, 62, 110, 32, 13, 0, 26);
                    drawImageAt(3, 161, 110, 32, 13, 32 + difficulty * 32, 26);
                    drawImageAt(3, 62, 126, 32, 13, 0, 39);
                    drawNumber(maxHealth, 164, 129, 1);
                    drawImageAt(3, 62, 142, 64, 13, 32, 39);
                    drawImageAt(3, 161, 142, 16, 13,
                            0, 13 * (1 - (autoAim ? 1 : 0)));
                    drawImageAt(3, 62, 158, 32, 13, 48, 13);
                    if (leftPressed) {
                        leftPressed = false;
                        fireRequested = true;
                        menuIndex = 4;
                    }
                    if (fireRequested) {
                        if (menuIndex == 0) {
                            sound = (sound + 1) % 2;
                            if (sound == 0) {
                                updateMusic();
                                autoAdvance = true;
                            }
                        } else if (menuIndex == 1) {
                            difficulty = (difficulty + 1) % 3;
                            if (difficulty == 0) {
                                autoAim = true;
                            }
                            if (difficulty == 2) {
                                autoAim = false;
                            }
                        } else if (menuIndex == 2) {
                            // maxHealth cycles within 3..11 as x % 9 + 3. From the default 6
                            // it goes 6, 9, 3, 6. It is the divisor of the health bar width in
                            // the HUD, so this formula never makes it zero.
                            maxHealth = maxHealth % 9 + 3;
                        } else if (menuIndex == 3) {
                            if (difficulty == 1) {
                                autoAim = !autoAim;
                            }
                        } else {
                            gameState = 2;

                            enteringState = true;
                            images[11] = null;
                            byte[] bytes = new byte[4];
                            bytes[0] = (byte) sound;
                            bytes[1] = (byte) difficulty;
                            bytes[2] = (byte) maxHealth;
                            bytes[3] = (byte) (autoAim ? 1 : 0);
                            // Builds the same layout read back while loading. Each mask keeps its byte in
                            // its own eight-bit lane of the int.
                            transferIntRecord(
                                    false,
                                    "RUSH1",
                                    bytes[0] & 255 |
                                            ((bytes[1] << 8) & 65280) |
                                            ((bytes[2] << 16) & 16711680) |
                                            (((bytes[3] << 24)) & 0xFF000000),
                                    4,
                                    4);
                        }
                        fireRequested = false;
                    }
                    frameCounter = (frameCounter + 1) % 48;
                    break;
                case 4:
                    if (enteringState) {
                        counter = 0;
                        menuIndex = 0;
                        enteringState = false;
                    }
                    keysDown = keyMask;
                    if (images[2] == null) {
                        loadImage(2, menuIndex == 0 ? 0 : 22);
                    }
                    screenGraphics.drawImage(images[2], offsetX + 0, offsetY + counter, Graphics.TOP | Graphics.LEFT);
                    if (
                            ((keysDown & 0x1000) == 0 && (keysDown & 4) == 0) ||
                                    (keysDown & 0x8000) != 0 ||
                                    (keysDown & 0x100) != 0) {
                        if (((keysDown & 0x8000) != 0 || (keysDown & 0x100) != 0) &&
                                (keysDown & 0x1000) == 0 && (keysDown & 4) == 0 &&
                                counter > screenHeight - images[2].getHeight()) {
                            counter -= 2;
                        }
                    } else if (counter < 0) {
                        counter += 2;
                    }
                    if ((menuIndex == 0 && ((keysDown & 0x4000) != 0 || (keysDown & 0x40) != 0)) ||
                            (menuIndex == 1 && ((keysDown & 0x2000) != 0 || (keysDown & 0x10) != 0))) {
                        menuIndex = 1 - menuIndex;
                        images[2] = null;
                        System.gc();
                        counter = 0;
                    }
                    if (fireRequested) {
                        gameState = 2;

                        enteringState = true;
                        fireRequested = false;
                        images[2] = null;
                        System.gc();
                    }
                    break;
                case 5:
                    // LEVEL STORY SEQUENCE
                    if (enteringState) {
                        setPendingTrack(4);
                        for (int idx = 4; idx <= 7; idx++) {
                            loadImage(idx, 0);
                        }
                        for (int idx = 0; idx < 60; idx++) {
                            // Marks all 60 effect slots free. effectCount (live count) is set to 0
                            // and effectHead / effectTail to -1, which leaves the effect list empty
                            // before the first addEffect.
                            effects[idx * 8 + 6] = -1;
                        }
                        effectCount = 0;
                        effectHead = -1;
                        effectTail = -1;
                        addEffect(0, 332, 24, 0, 0, 0);
                        scrollX = 0;
                        counter = 0;
                        enteringState = false;
                    }
                    screenGraphics.drawImage(images[4], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
                    if (counter >= 70 && counter < 75) {
                        drawImageAt(6, 36, 39, 15 + (counter - 70) * 15, 15, 0, 0);
                    } else if (counter >= 75 && counter < 85) {
                        drawImageAt(6, 36, 39, 75, 15, 0, 0);
                        drawImageAt(6, 66, 59, 15 + (counter - 70 - 5) * 15, 15, 75, 0);
                    } else if (counter >= 85 && counter < 89) {
                        drawImageAt(6, 36, 39, 75, 15, 0, 0);
                        drawImageAt(6, 66, 59, 150, 15, 75, 0);
                        drawImageAt(6, 95, 132, 15 + (counter - 70 - 15) * 15, 15, 225, 0);
                    } else if (counter >= 89) {
                        drawImageAt(6, 36, 39, 75, 15, 0, 0);
                        drawImageAt(6, 66, 59, 150, 15, 75, 0);
                        drawImageAt(6, 95, 132, 60, 15, 225, 0);
                    }
                    updateEffects();
                    counter++;
                    frameCounter = (frameCounter + 1) % 48;
                    break;
                case 6:
                    // STAGE INTRO, RESPAWN AND GAME OVER
                    if (enteringState) {
                        for (int idx = 12; idx <= 13; idx++) {
                            images[idx] = null;
                        }

                        scene = null;
                        System.gc();
                        // stage 5 is the final stage and shows the ending here instead of the
                        // stage intro.
                        if (stage == 5) {
                            images[7] = null;
                            System.gc();
                            loadImage(9, 0);
                            addEffect(4, 124, 160, 0, 0, 0);
                        } else {
                            loadImage(8, 0);
                            addEffect(2, -8, 232, 0, 0, 0);
                            setPendingTrack(2);
                        }
                        scrollX = 0;
                        frameCounter = 0;
                        counter = 0;
                        menuIndex = 0;
                        enteringState = false;
                    }
                    if (playerState == 6) {
                        // lives is the count shown in the HUD. Below zero, this screen shows
                        // the game-over image and returns to the main menu.
                        if (lives < 0) {
                            drawImageAt(10, 83, 113, 64, 13, 64, 0);
                            if (autoAdvance || counter > 150) {
                                gameState = 2;
                                enteringState = true;
                                scene = null;
                            }
                        } else if (counter > 10) {
                            menuIndex = scrollX;
                            while (scrollX > menuIndex - 13 * 64 && scrollX >= 0) {
                                while (mapIndex > 0 && mapRows[mapIndex * 4] >= scrollX + 320) {
                                    mapIndex--;
                                }
                                scrollX -= 16;
                                if (scrollX < 0) {
                                    scrollX = 0;
                                    break;
                                }
                            }
                            playerState = 0;
                            endStep = -1;
                            counter = 0;
                            menuIndex = 0;
                            clearInput = true;
                            levelCompleteTimer = 0;
                            scrollCycle = 1;
                            mapIndex++;
                            gameState = 9;

                            if (scene != null) {
                                scene.needsRedraw = true;
                            }
                            setPendingTrack(resumeTracks[stage]);
                        }
                    } else {
                        if (stage == 5) {
                            images[7] = null;
                            fillRgbRectClipped(0, 0, 240, 64, 219, 43, 0);
                            drawSprite(9, 0, 64, 240, 176, 16, 0);
                            if (menuIndex == 1) {
                                if (counter >= 5 && counter < 16) {
                                    drawImageAt(6, 44, 33, 15 + (counter - 5) * 15, 15, 0, 30);
                                } else if (counter >= 16 && counter < 26) {
                                    drawImageAt(6, 44, 33, 165, 15, 0, 30);
                                    drawImageAt(6, 49, 52, 15 + (counter - 5 - 11) * 15, 15, 165, 30);
                                } else if (counter >= 17) {
                                    drawImageAt(6, 44, 33, 165, 15, 0, 30);
                                    drawImageAt(6, 49, 52, 150, 15, 165, 30);
                                }
                                if (counter >= 41) {
                                    gameState = 8;

                                    enteringState = true;
                                    spawnEnabled = false;
                                    // Completing the final stage wraps stage back to 0 and adds
                                    // one to lives, capped at 99. It also increments
                                    // stagesCleared, which shortens scrollPeriod at the next stage load.
                                    lives++;
                                    if (lives > 99) {
                                        lives = 99;
                                    }
                                    stage = (stage + 1) % 6;
                                    stagesCleared++;
                                    handleEffectEvent(0);
                                }
                            }
                        } else {
                            drawSprite(8, 0, 96, 240, 144, 0, 16);
                            drawSprite(8, 48, 80, 16, 16, 16 + ((frameCounter / 2) % 3) * 16, 0);
                            drawImageAt(11, 22, 9, 7, 7, 119, 0);
                            drawImageAt(11, 31, 9, 7, 7, 112, 0);
                            drawNumber(lives, 40, 9, 2);
                            drawImageAt(11, 181, 9, 21, 7, 84, 0);
                            drawImageAt(11, 203, 9, 7, 7, 105, 0);
                            drawNumber(attackCount, 211, 9, 1);
                            drawNumber(score, 9, 20, 8);
                            drawImageAt(11, 160, 20, 14, 7, 70, 0);
                            drawNumber(hiScore, 178, 20, 8);
                            if (stage == 4) {
                                if (counter < 20 || counter >= 24) {
                                    if (counter < 24 || counter >= 37) {
                                        if (counter >= 37 && counter < 44) {
                                            drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                            drawImageAt(6, 37, 51, 195, 15, 60, 15);
                                            // The stage digit comes from a 15-px cell at x 285 +
                                            // stage * 15.
                                            drawImageAt(6, 52, 51, 15, 15, 285 + stage * 15, 0);
                                            drawImageAt(6, 77, 69, 15 + (counter - 20 - 17) * 15, 15, 255, 15);
                                        } else if (counter >= 44) {
                                            drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                            drawImageAt(6, 37, 51, 195, 15, 60, 15);
                                            drawImageAt(6, 52, 51, 15, 15, 285 + stage * 15, 0);
                                            drawImageAt(6, 77, 69, 105, 15, 255, 15);
                                        }
                                    } else {
                                        drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                        drawImageAt(6, 37, 51, 15 + (counter - 20 - 4) * 15, 15, 60, 15);
                                        if (counter >= 25) {
                                            drawImageAt(6, 52, 51, 15, 15, 285 + stage * 15, 0);
                                        }
                                    }
                                } else {
                                    drawImageAt(6, 93, 33, 15 + (counter - 20) * 15, 15, 0, 15);
                                }
                            } else if (counter >= 20 && counter < 24) {
                                drawImageAt(6, 93, 33, 15 + (counter - 20) * 15, 15, 0, 15);
                            } else if (counter >= 24 && counter < 32) {
                                drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                drawImageAt(6, 65, 51, 15 + (counter - 20 - 4) * 15, 15, 60, 15);
                                if (counter >= 25) {
                                    drawImageAt(6, 80, 51, 15, 15, 285 + stage * 15, 0);
                                }
                            } else if (counter >= 32) {
                                drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                drawImageAt(6, 65, 51, 120, 15, 60, 15);
                                drawImageAt(6, 80, 51, 15, 15, 285 + stage * 15, 0);
                            }
                        }
                        updateEffects();
                        frameCounter = (frameCounter + 1) % 48;
                    }
                    counter++;
                    break;
                case 7:
                    // PAUSE MENU
                    if (images[1] == null) {
                        // Restores the cursor image saved by the main menu, since the image slots are
                        // cleared on the way into gameplay.
                        images[1] = cursorImage;
                    }
                    if (++frameCounter % 3 == 0) {
                        red = 255;
                        green = 255;
                        blue = 255;
                    } else if (frameCounter % 3 == 1) {
                        red = 255;
                        green = 119;
                        blue = 99;
                    } else {
                        red = 0;
                        green = 235;
                        blue = 219;
                    }
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    fillRgbRect(47, 80 + 36 * menuIndex, 29, 10, red, green, blue);
                    drawImageAt(1, 47, 80 + 36 * menuIndex, 29, 10, 0, 0);
                    drawShadowText("继续游戏", 80, 80, 0);
                    drawShadowText("回到主菜单", 80, 80 + 36, 0);
                    drawSoftKeyLabels("确定", "返回");
                    if (pauseToggled) {
                        // Resuming picks the music by context: tracks 7 or 12 resume as 12, tracks
                        // 8 or 13 as 13, and anything else restarts the stage track from
                        // resumeTracks. Tracks 7 and 8 are the ones started when the scroll end is
                        // reached.
                        setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12 :
                                (currentTrack == 8 || currentTrack == 13 ? 13 : resumeTracks[stage]));
                        gameState = 9;

                        // Clearing paused re-enables the full-screen clear at the top of paint.
                        // Clearing keyMask drops keys that were held while paused.
                        paused = false;
                        pauseToggled = false;
                        keyMask = 0;
                        menuIndex = 0;
                    }
                    break;
                case 8:
                    if (enteringState) {
                        try {
                            // Menu and story images and the previous map are released before the
                            // stage data is loaded, to limit peak memory. Images 12-13 are loaded
                            // per stage with stage * 2.
                            for (int idx = 0; idx <= 5; idx++) {
                                images[idx] = null;
                            }
                            for (int idx = 8; idx <= 9; idx++) {
                                images[idx] = null;
                            }
                            mapData = null;
                            tileMap = null;
                            System.gc();

                            loadChunks("/data.bin", false, dataBin);
                            loadDataBlock(0);
                            loadDataBlock(1);
                            loadDataBlock(2);
                            clearChunks();
                            for (int idx = 6; idx <= 7; idx++) {
                                loadImage(idx, 0);
                            }
                            for (int idx = 10; idx <= 11; idx++) {
                                loadImage(idx, 0);
                            }
                            for (int idx = 12; idx <= 13; idx++) {
                                loadImage(idx, stage * 2);
                            }
                        } catch (Exception ex) {
                        }
                        playerState = 0;
                        endStep = -1;
                        counter = 0;
                        menuIndex = 0;
                        clearInput = true;
                        scrollX = 0;
                        mapIndex = 0;
                        resetPlayer();
                        shotCount = 0;
                        for (int idx = 0; idx < 1; idx++) {
                            shot[0] = 0;
                        }
                        for (int idx = 0; idx < 60; idx++) {
                            effects[idx * 8 + 6] = -1;
                        }
                        effectCount = 0;
                        effectHead = -1;
                        effectTail = -1;
                        scrollCycle = 0;
                        // The scroll period shrinks by 8 for every two cleared stages and is
                        // floored at 64. For example, stagesCleared 0-1 gives 128, 4 gives 112, and 16
                        // or more gives 64. The floor also keeps the scrollCycle modulo in
                        // play away from zero.
                        scrollPeriod = 128 - (stagesCleared / 2) * 8;
                        if (scrollPeriod < 64) {
                            scrollPeriod = 64;
                        }
                        levelComplete = false;
                        levelCompleteTimer = 0;
                        setPendingTrack(stageTracks[stage]);
                        frameCounter = 0;
                        fireRequested = false;
                        weaponRequested = false;
                        pauseToggled = false;
                        paused = false;
                        enteringState = false;
                    }
                    gameState = 9;
                    if (scene != null) {
                        scene.needsRedraw = true;
                    }
                    break;
                case 9:
                    // GAMEPLAY
                    if (clearInput) {
                        keyMask = 0;
                        pauseToggled = false;
                        jumpRequested = false;
                        weaponRequested = false;
                        fireRequested = false;
                        walking = false;
                        clearInput = false;
                    }
                    // direction bits: 1 = left, 2 = up, 4 = right, 8 = down
                    direction = 0;
                    keysDown = keyMask;
                    if ((keysDown & 4) != 0 || (keysDown & 0x1000) != 0) {
                        direction |= 2;
                    }
                    if ((keysDown & 0x10) != 0 || (keysDown & 0x2000) != 0) {
                        direction |= 1;
                    }
                    if ((keysDown & 0x40) != 0 || (keysDown & 0x4000) != 0) {
                        direction |= 4;
                    }
                    if ((keysDown & 0x100) != 0 || (keysDown & 0x8000) != 0) {
                        direction |= 8;
                    }
                    if ((keysDown & 2) != 0) {
                        direction |= 2;
                        direction |= 1;
                    }
                    if ((keysDown & 8) != 0) {
                        direction |= 2;
                        direction |= 4;
                    }
                    if ((keysDown & 0x80) != 0 || (keysDown & 0x20000) != 0) {
                        direction |= 8;
                        direction |= 1;
                    }
                    if ((keysDown & 0x200) != 0 || (keysDown & 0x40000) != 0) {
                        direction |= 8;
                        direction |= 4;
                    }
                    // Bit 0x10 marks fire. Keys 0x20000 and 0x40000 both add a diagonal and
                    // request fire, and keys 0x80 and 0x200 add a diagonal and set weaponRequested.
                    if ((keysDown & 0x20) != 0 || (keysDown & 0x10000) != 0) {
                        direction |= 0x10;
                    }
                    if ((keysDown & 0x20) != 0 || (keysDown & 0x10000) != 0 ||
                            (keysDown & 0x20000) != 0 || (keysDown & 0x40000) != 0) {
                        fireRequested = true;
                    }
                    if ((keysDown & 1) != 0 || (keysDown & 0x80) != 0 ||
                            (keysDown & 0x200) != 0) {
                        weaponRequested = true;
                    }
                    if ((direction & 2) != 0 && (direction & 8) != 0) {
                        direction &= ~2;
                        direction &= ~8;
                    }
                    if ((direction & 1) != 0 && (direction & 4) != 0) {
                        direction &= ~1;
                        direction &= ~4;
                    }

                    // 0 = player standing
                    // 1 = player crouching
                    // 2 = player falling
                    // 3 = player jumping
                    // 4 = player on ladder
                    // 5 = player dying
                    // 6 = player dead

                    int v;
                    if (playerState == 2) {
                        // FALLING CHECK
                        if ((v = getTile(
                                scrollX - (scrollX % 8) + playerX,
                                playerY,
                                1)) == 1) {
                            playerState = 0;
                        } else if (v == 2) {
                            playerState = 4;
                        } else {
                            playerY += 8;
                            if (facing == 1) {
                                if (playerX > 16) {
                                    playerX -= 4;
                                }
                            } else if (playerX < screenWidth / 2) {
                                playerX += 4;
                            } else if (scrollX < scrollLimit) {
                                scrollX += 4;
                                if (scrollX > scrollLimit) {
                                    scrollX = scrollLimit;
                                }
                            } else if (playerX < screenWidth - 16) {
                                playerX += 4;
                            }
                        }
                    } else if (playerState == 3) {
                        // JUMP: grab a ladder, or rise and then fall until landing
                        if ((v = getTile(
                                scrollX - (scrollX % 8) + playerX,
                                playerY,
                                1)) == 2 &&
                                getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        4) != 0) {
                            playerState = 4;
                        } else {
                            if (actionTimer <= 8) {
                                if (actionTimer < 7) {
                                    playerY -= 4;
                                }
                                actionTimer++;
                            } else {
                                int v2;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        1)) != 1 &&
                                        getTile(
                                                scrollX - (scrollX % 8) + playerX,
                                                playerY,
                                                4) != 0) {

                                    playerY += 8;
                                } else {
                                    playerState = 0;
                                }
                            }
                            // While jumping, walking carries on in the facing direction, so the jump
                            // keeps moving sideways.
                            if (walking && playerState == 3) {
                                if (facing == 1) {
                                    if (playerX > 16) {
                                        playerX -= 4;
                                    }
                                } else if (playerX < screenWidth / 2) {
                                    playerX += 4;
                                } else {
                                    if (scrollX < scrollLimit) {
                                        scrollX += 4;
                                        if (scrollX > scrollLimit) {
                                            scrollX = scrollLimit;
                                        }
                                    } else if (playerX < screenWidth - 16) {
                                        playerX += 4;
                                    }
                                }
                            }
                        }
                    } else if (playerState == 5) {
                        // DYING: bounce up, then drop to the bottom
                        if (walking) {
                            if (facing == 1) {
                                if (playerX > 16) {
                                    playerX -= 4;
                                }
                            } else if (playerX >= screenWidth / 2) {
                                if (scrollX < scrollLimit) {
                                    scrollX += 4;
                                    if (scrollX > scrollLimit) {
                                        scrollX = scrollLimit;
                                    }
                                } else if (playerX < screenWidth - 16) {
                                    playerX += 4;
                                }
                            } else {
                                playerX += 4;
                            }
                        }
                        if (actionTimer == 1) {
                            setPendingTrack(1);
                            pauseToggled = false;
                        }
                        if (actionTimer <= 4) {
                            if (actionTimer < 3) {
                                playerY -= 8;
                            }
                            actionTimer++;
                        } else {
                            if (playerY >= 224) {
                                playerState = 6;
                                actionTimer = 1;
                            } else {
                                playerY += 8;
                            }
                        }
                    } else if (playerState == 6) {
                        // DEAD: wait, then go to the respawn screen
                        actionTimer++;
                        if (actionTimer > 10 && autoAdvance) {
                            gameState = 6;

                            counter = 0;
                            mapIndex--;
                            handleEffectEvent(0);
                            spawnEnabled = true;
                            resetPlayer();
                            break;
                        }
                    }
                    if (playerState != 5 && playerState != 3) {
                        walking = false;
                    }
                    boolean climbing = false;
                    if (playerState < 5 && !levelComplete) {
                        // A shot needs attackFrames at 0 or 4. attackLock 4 makes it last two
                        // frames: the attack pose is drawn on the first, and the reset further down
                        // happens on the second.
                        if (fireRequested && playerState < 4 && attackFrames % 4 == 0) {
                            attackFrames = 1;
                            attackLock = 4;
                        }
                        // The special move needs comboReady and a weapon (attackType -1 means
                        // none). It sets attackFrames to 2 + attackType, so type 2 gives 4, which
                        // falls outside the 1..3 reset range further down.
                        if (weaponRequested && comboReady && playerState < 4 && attackFrames == 0 && attackType > -1) {
                            attackFrames = 2 + attackType;
                            comboReady = false;
                        }
                        fireRequested = false;
                        weaponRequested = false;
                        int v2;
                        // Crouching lasts only one frame and is set again below while down is
                        // held.
                        if (playerState == 1) {
                            playerState = 0;
                        }
                        if ((direction & 1) != 0) {
                            // MOVE LEFT
                            facing = 1;
                            if (playerState == 0 && attackFrames % 4 == 0 &&
                                    (direction & 8) == 0) {
                                walking = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        0)) == 0) {
                                    playerState = 2;
                                }
                                if (playerX > 16) {
                                    playerX -= 4;
                                }
                            }
                        } else if ((direction & 4) != 0) {
                            // MOVE RIGHT
                            facing = 0;
                            if (playerState == 0 && attackFrames % 4 == 0 &&
                                    (direction & 8) == 0) {
                                walking = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        0)) == 0) {
                                    playerState = 2;
                                }
                                if (playerX >= screenWidth / 2) {
                                    if (scrollX < scrollLimit) {
                                        scrollX += 4;
                                        if (scrollX > scrollLimit) {
                                            scrollX = scrollLimit;
                                        }
                                    } else if (playerX < screenWidth - 16) {
                                        playerX += 4;
                                    }
                                } else {
                                    playerX += 4;
                                }
                            }
                        }

                        if ((direction & 8) != 0) {
                            // CROUCH OR CLIMB DOWN
                            if (playerState == 0) {
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        3)) == 2) {
                                    climbing = true;
                                    playerState = 4;
                                } else {
                                    playerState = 1;
                                }
                            } else if (playerState == 4) {
                                climbing = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        0)) == 1) {
                                    playerState = 0;
                                } else if (v2 == 2) {
                                    playerY += 4;
                                }
                            }
                        } else if ((direction & 2) != 0) {
                            // CLIMB UP
                            if (playerState == 0) {
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        2)) == 2) {
                                    playerState = 4;
                                }
                            } else if (playerState == 4) {
                                climbing = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        4)) == 0) {
                                    playerState = 0;
                                } else {
                                    playerY -= 4;
                                }
                            }
                        }
                        if (jumpRequested && playerState == 0) {
                            // jumpRequested starts a jump from standing, except when probe 0
                            // returns 2 and probe 4 is nonzero.
                            if (getTile(
                                    scrollX - (scrollX % 8) + playerX,
                                    playerY,
                                    0) != 2 ||
                                    getTile(
                                            scrollX - (scrollX % 8) + playerX,
                                            playerY,
                                            4) == 0) {
                                playerState = 3;
                                actionTimer = 1;
                            }
                        }
                        jumpRequested = false;
                    }
                    // The HUD and scene stay visible until the level-complete timer passes 24, or
                    // 74 on stage 5 (stage / 5 is 1 only there).
                    if (!levelComplete || levelCompleteTimer <= 24 + (stage / 5) * 50) {
                        int topY = 9 - (offsetY * 2) / 3;
                        int lowerY = 20 - offsetY / 3;
                        drawImageAt(11, 22, topY, 7, 7, 119, 0);
                        drawImageAt(11, 31, topY, 7, 7, 112, 0);
                        drawNumber(lives, 40, topY, 2);
                        drawImageAt(11, 181, topY, 21, 7, 84, 0);
                        drawImageAt(11, 203, topY, 7, 7, 105, 0);
                        drawNumber(attackCount, 211, topY, 1);
                        drawNumber(score, 9, lowerY, 8);
                        drawImageAt(11, 160, lowerY, 14, 7, 70, 0);
                        drawNumber(hiScore, 178, lowerY, 8);
                        drawImageAt(11, 70, topY, 7, 7, 70, 0);
                        drawImageAt(11, 77, topY, 7, 7, 84, 0);
                        if (gameState == 9 || gameState == 7) {
                            // Health bar width is 70 * health / maxHealth. For example, 5
                            // health at maxHealth 6 gives 58 px. The bar is full at 70 px
                            // when health equals maxHealth.
                            fillScreenRect(
                                    16711680,
                                    86,
                                    topY - 1,
                                    (70 * health) / maxHealth,
                                    9);
                            drawScreenRect(
                                    16777215,
                                    86,
                                    topY - 1,
                                    69,
                                    8);
                        }
                        if (scene == null) {
                            int tileRows = mapData.length / 15;
                            scene = new GameScene(
                                    backGraphics,
                                    backBuffer,
                                    12,
                                    images,
                                    tileRows,
                                    15,
                                    mapData);
                            scene.needsRedraw = true;
                        }
                        scene.scrollTo(scrollX, 32);
                        scene.draw(screenGraphics, 0, 32 + offsetY);
                    }
                    if (levelComplete) {
                        if (levelCompleteTimer == 0) {
                            pauseToggled = false;
                            if (stage == 5) {
                                setPendingTrack(5);
                                handleEffectEvent(0);
                            }
                        } else if (levelCompleteTimer != 23 &&
                                (levelCompleteTimer >= 24 + (stage / 5) * 50 ||
                                        autoAdvance && stage == 5) &&
                                playerState < 5) {
                            gameState = 6;
                            enteringState = true;
                            handleEffectEvent(0);
                        }
                        if (stage == 5) {
                            if (levelCompleteTimer == 4) {
                                addEffect(7, scrollX + 184, 200, -2, 0, 0);
                            } else if (levelCompleteTimer == 10) {
                                addEffect(7, scrollX + 160, 188, -2, 0, 0);
                            } else if (levelCompleteTimer == 15) {
                                addEffect(7, scrollX + 184, 152, -2, 0, 0);
                            } else if (levelCompleteTimer == 20) {
                                addEffect(7, scrollX + 176, 140, -2, 0, 0);
                            } else if (levelCompleteTimer == 26) {
                                addEffect(7, scrollX + 184, 124, -2, 0, 0);
                            } else if (levelCompleteTimer == 31) {
                                addEffect(7, scrollX + 172, 108, -2, 0, 0);
                            } else if (levelCompleteTimer == 37) {
                                addEffect(7, scrollX + 168, 92, -2, 0, 0);
                            } else if (levelCompleteTimer == 42) {
                                addEffect(7, scrollX + 176, 76, -2, 0, 0);
                            }
                        }
                        levelCompleteTimer++;
                    }
                    spawnMapObjects();
                    spawnGroundEffect();
                    updateEffects();
                    updateShot();
                    int px = 0;
                    int py = 0;
                    int spriteW = 16;
                    int spriteH = 32;
                    int srcX = 16;
                    int srcY = 0;
                    if (playerState == 0) {
                        if (attackFrames == 0 && attackType == 0) {
                            spriteW = 32;
                            srcX = 48;
                            srcY = 64;
                            px = -8;
                        } else if (attackFrames == 1) {
                            if (attackLock < 5) {
                                spriteW = 32;
                                srcX = 184;
                                px = -8 + (1 - facing * 2) * 5;
                            }
                        } else if (attackFrames == 2) {
                            spriteW = 32;
                            srcY = 64;
                            px = -8;
                        } else if (attackFrames == 4 || (attackFrames == 0 && attackType == 2)) {
                            spriteW = 24;
                            srcX = 112;
                            px = -4;
                        }
                        if (walking) {
                            if (attackType == 0) {
                                srcX += (frameCounter % 2) * spriteW;
                            } else if (attackType == 2) {
                                srcX += (frameCounter % 3) * spriteW;
                            } else {
                                srcX += (frameCounter % 3) * spriteW * 2;
                            }
                        }
                    } else if (playerState == 1) {
                        spriteW = 32;
                        spriteH = 16;
                        srcX = 112;
                        srcY = 96;
                        px = -8;
                        py = 16;
                        if (attackFrames == 0 && attackType == 0) {
                            srcX = 152;
                            srcY = 64;
                        } else if (attackFrames == 1) {
                            if (attackLock < 5) {
                                spriteW = 40;
                                srcX = 184;
                                srcY = 64;
                                px = -8 - (facing * 8);
                            }
                        } else if (attackFrames == 4 || (attackFrames == 0 && attackType == 2)) {
                            spriteW = 40;
                            srcY = 64;
                            px = -8 - (facing * 8);
                        }
                    } else if (playerState == 2 || playerState == 3) {
                        if (attackFrames == 1) {
                            if (attackLock < 5) {
                                spriteW = 32;
                                srcX = 184;
                                px = -8 + (1 - facing * 2) * 5;
                            }
                        } else if (attackType == 0) {
                            spriteW = 32;
                            srcX = 48;
                            srcY = 64;
                            px = -8;
                        } else if (attackFrames == 4 || (attackFrames == 0 && attackType == 2)) {
                            spriteW = 24;
                            srcX = 112;
                            px = -4;
                        }
                    } else if (playerState == 4) {
                        srcX = 248;
                        if (climbing) {
                            srcY = ((frameCounter / 2) % 2) * 32;
                        }
                    } else if (playerState == 6) {
                        if (actionTimer <= 5) {
                            spriteH = 24;
                            srcX = 0;
                            srcY = 80;
                            py = 16;
                        } else {
                            spriteW = 32;
                            spriteH = 8;
                            srcX = 224;
                            srcY = 96;
                            px = -8;
                            py = 32;
                        }
                    }
                    if (facing == 1 && !climbing) {
                        srcY += spriteH;
                    }
                    // While invincibleTimer counts up toward 180, the sprite alternates every frame with
                    // the next cell to the right.
                    if (invincibleTimer < 180) {
                        srcX += (1 - frameCounter % 2) * spriteW;
                    }
                    if (!levelComplete || levelCompleteTimer <= 24 + (stage / 5) * 50) {
                        drawSprite(
                                7,
                                playerX - 8 + px,
                                playerY - 31 + py,
                                spriteW,
                                spriteH,
                                srcX,
                                srcY);
                    }
                    if (attackType == 2 && playerState < 5) {
                        if (chargeCounter < 260) {
                            chargeCounter++;
                        } else {
                            attackFrames = 0;
                            attackType = -1;
                            chargeCounter = 260;
                        }
                    }
                    if (attackFrames > 0 && attackFrames < 4) {
                        if (attackLock < 5) {
                            attackLock++;
                        } else {
                            attackFrames = (attackType == 2 ? 4 : 0);
                            attackLock = 0;
                        }
                    }
                    if (invincibleTimer < 180) {
                        invincibleTimer++;
                    }
                    if (hurtTimer > 0) {
                        hurtTimer--;
                    }
                    if (score > 99999900) {
                        score = 99999900;
                    }
                    if (score > hiScore) {
                        hiScore = score;
                    }
                    // Fires once, when the scroll first reaches scrollLimit. endStep == -1 means the
                    // end sequence has not started. It switches to track 7 (8 on stage 5), starts
                    // the scripted sequence at step 0 and resets counter.
                    if (scrollX == scrollLimit && endStep == -1 && playerState < 5) {
                        setPendingTrack(stage == 5 ? 8 : 7);
                        endStep = 0;
                        counter = 0;
                        // Walks the live effect list from its head (effectHead) for effectCount
                        // entries, following the next link in field 7. A link of -1 continues at
                        // removedNext. Effects whose x (field 1) lies 16 px or more left of scrollX
                        // are removed.
                        v = effectHead;
                        for (int count = effectCount, idx = 0; idx < count; idx++) {
                            int dist;
                            if ((dist = effects[v * 8 + 1] - scrollX) <= -16) {
                                removeEffect(v);
                            }
                            if ((v = effects[v * 8 + 7]) == -1) {
                                v = removedNext;
                            }
                        }
                    }
                    if (endStep >= 0 && !levelComplete) {
                        levelCompleteTimer++;
                    }
                    // Per-stage end script: endStep is the current step, and each step fires when
                    // levelCompleteTimer hits an exact value. Steps that test counter wait for it
                    // to reach that value; the start of the script resets counter to 0. The last
                    // step sets levelComplete.
                    if (stage == 0) {
                        if (endStep == 0 && levelCompleteTimer == 40) {
                            endStep = 1;
                            addEffect(13, 2824, 224, 11, 0, 0);
                            addEffect(13, 2872, 224, 11, 0, 0);
                            addEffect(13, 2936, 224, 11, 0, 0);
                            addEffect(13, 2952, 224, 11, 0, 0);
                            addEffect(12, 2992, 224, 141, 0, 0);
                        } else if (endStep == 1 && levelCompleteTimer == 120) {
                            endStep = 2;
                            addEffect(13, 2824, 224, 11, 0, 0);
                            addEffect(13, 2856, 224, 11, 0, 0);
                            addEffect(13, 2880, 224, 11, 0, 0);
                            addEffect(12, 2896, 224, 141, 0, 0);
                        } else if (endStep == 2 && levelCompleteTimer == 200) {
                            endStep = 3;
                            addEffect(12, 2824, 224, 141, 0, 0);
                            addEffect(13, 2856, 224, 11, 0, 0);
                            addEffect(13, 2872, 224, 11, 0, 0);
                            addEffect(13, 2896, 224, 11, 0, 0);
                            addEffect(13, 2920, 224, 11, 0, 0);
                        } else if (endStep == 3 && counter == 14) {
                            endStep = 4;
                            levelCompleteTimer = 0;
                        } else if (endStep == 4 && levelCompleteTimer >= 20) {
                            endStep = 5;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (stage == 1) {
                        if (endStep == 0 && levelCompleteTimer == 20) {
                            endStep = 1;
                            addEffect(17, 3840, 72, 1, 0, 0);
                        } else if (endStep == 1 && levelCompleteTimer == 40) {
                            endStep = 2;
                            addEffect(17, 3568, 72, 0, 0, 0);
                        } else if (endStep == 2 && levelCompleteTimer == 60) {
                            endStep = 3;
                            addEffect(17, 3840, 72, 1, 0, 0);
                            addEffect(12, 3576, 224, 140, 0, 0);
                        } else if (endStep == 3 && levelCompleteTimer == 80) {
                            endStep = 4;
                            addEffect(12, 3832, 224, 141, 0, 0);
                            addEffect(12, 3864, 224, 151, 0, 0);
                        } else if (endStep == 4 && counter == 6) {
                            endStep = 5;
                            levelCompleteTimer = 0;
                        } else if (endStep == 5 && levelCompleteTimer >= 20) {
                            endStep = 6;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (stage == 2) {
                        if (endStep == 0 && levelCompleteTimer == 60) {
                            endStep = 1;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 1 && levelCompleteTimer == 80) {
                            endStep = 2;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 2 && levelCompleteTimer == 100) {
                            endStep = 3;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 3 && levelCompleteTimer == 120) {
                            endStep = 4;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 4 && levelCompleteTimer == 140) {
                            endStep = 5;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 5 && levelCompleteTimer == 160) {
                            endStep = 6;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 6 && levelCompleteTimer == 190) {
                            endStep = 7;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 7 && levelCompleteTimer == 210) {
                            endStep = 8;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 8 && levelCompleteTimer == 230) {
                            endStep = 9;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 9 && levelCompleteTimer == 250) {
                            endStep = 10;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 10 && levelCompleteTimer == 270) {
                            endStep = 11;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 11 && levelCompleteTimer == 290) {
                            endStep = 12;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 12 && levelCompleteTimer == 320) {
                            endStep = 13;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 13 && levelCompleteTimer == 340) {
                            endStep = 14;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 14 && levelCompleteTimer == 360) {
                            endStep = 15;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 15 && levelCompleteTimer == 380) {
                            endStep = 16;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 16 && levelCompleteTimer == 400) {
                            endStep = 17;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 17 && levelCompleteTimer == 420) {
                            endStep = 18;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 18 && levelCompleteTimer == 450) {
                            endStep = 19;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 19 && levelCompleteTimer == 470) {
                            endStep = 20;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 20 && levelCompleteTimer == 490) {
                            endStep = 21;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 21 && levelCompleteTimer == 510) {
                            endStep = 22;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 22 && levelCompleteTimer == 530) {
                            endStep = 23;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 23 && levelCompleteTimer == 550) {
                            endStep = 24;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 24 && levelCompleteTimer == 580) {
                            endStep = 25;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 25 && levelCompleteTimer == 600) {
                            endStep = 26;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 26 && levelCompleteTimer == 620) {
                            endStep = 27;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 27 && levelCompleteTimer == 640) {
                            endStep = 28;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 28 && levelCompleteTimer == 660) {
                            endStep = 29;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (endStep == 29 && levelCompleteTimer == 680) {
                            endStep = 30;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (endStep == 30) {
                            endStep = 31;
                            levelCompleteTimer = 0;
                        } else if (endStep == 31 && levelCompleteTimer >= 30) {
                            endStep = 32;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (stage == 3) {
                        if (endStep == 0 && levelCompleteTimer == 60) {
                            endStep = 1;
                            addEffect(22, 3860, 96, 1, 0, 0);
                        } else if (endStep == 1 && levelCompleteTimer == 100) {
                            endStep = 2;
                            addEffect(22, 3860, 96, 1, 0, 0);
                        } else if (endStep == 2 && levelCompleteTimer == 140) {
                            endStep = 3;
                            addEffect(22, 3860, 96, 1, 0, 0);
                            addEffect(12, 3848, 224, 141, 0, 0);
                        } else if (endStep == 3 && levelCompleteTimer == 180) {
                            endStep = 4;
                            addEffect(12, 3592, 224, 140, 0, 0);
                            addEffect(12, 3592, 224, 140, 0, 0);
                        } else if (endStep == 4 && levelCompleteTimer == 200) {
                            endStep = 5;
                            addEffect(12, 3592, 224, 150, 0, 0);
                        } else if (endStep == 5 && levelCompleteTimer == 220) {
                            endStep = 6;
                            addEffect(12, 3848, 224, 151, 0, 0);
                        } else if (endStep == 6 && levelCompleteTimer == 260) {
                            endStep = 7;
                            addEffect(12, 3848, 224, 151, 0, 0);
                        } else if (endStep == 7 && levelCompleteTimer == 280) {
                            endStep = 8;
                            addEffect(12, 3592, 224, 140, 0, 0);
                        } else if (endStep == 8 && counter == 10) {
                            endStep = 9;
                            levelCompleteTimer = 0;
                        } else if (endStep == 9 && levelCompleteTimer >= 20) {
                            endStep = 10;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (stage == 4) {
                        if (endStep == 0 && levelCompleteTimer == 60) {
                            endStep = 1;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (endStep == 1 && levelCompleteTimer == 80) {
                            endStep = 2;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (endStep == 2 && levelCompleteTimer == 100) {
                            endStep = 3;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (endStep == 3 && counter == 3) {
                            endStep = 4;
                            levelCompleteTimer = 0;
                        } else if (endStep == 4 && levelCompleteTimer >= 20) {
                            endStep = 5;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (stage == 5) {
                        if (endStep == 0) {
                            endStep = 1;
                            addEffect(25, 5056, 224, 0, 0, 0);
                        } else if (endStep == 1 && !levelComplete && levelCompleteTimer == 60) {
                            endStep = 2;
                            levelCompleteTimer = 0;
                            for (int idx = 0; idx < 7 - counter; idx++) {
                                addEffect(bonusTable[idx * 3 + 1], bonusTable[idx * 3 + 0],
                                        224, bonusTable[idx * 3 + 2], 0,
                                        (bonusTable[idx * 3 + 1] / 14) * 40);
                            }
                        } else if (endStep == 2 && !levelComplete && levelCompleteTimer % 120 == 0) {
                            for (int idx = 0; idx < 7 - counter; idx++) {
                                addEffect(bonusTable[idx * 3 + 1], bonusTable[idx * 3 + 0],
                                        224, bonusTable[idx * 3 + 2], 0,
                                        (bonusTable[idx * 3 + 1] / 14) * 40);
                            }
                        }
                        if (menuIndex == 2 && !levelComplete) {
                            handleEffectEvent(2);
                            menuIndex = 0;
                        }
                    }
                    // scrollPeriod is at least 64 here (see the stage load), so the modulo never divides by
                    // zero.
                    scrollCycle = (scrollCycle + 1) % scrollPeriod;
                    frameCounter = (frameCounter + 1) % 48;
                    if (pauseToggled) {
                        updateMusic();
                        gameState = 7;

                        // paused suppresses the full-screen clear at the top of paint for as long
                        // as the pause screen is up.
                        paused = true;
                        menuIndex = 0;
                        pauseToggled = false;
                    }
                    int showBar = 1;
                    int height = progressIcon.getHeight();
                    if (offsetY < (height < 18 ? 18 : height) + smallFont.getHeight()) {
                        showBar = 0;
                    }
                    if (gameState == 9) {
                        int barW;
                        int barY;
                        // level progress bar below the play field
                        if (showBar > 0) {
                            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            barW = screenWidth - 2 - 2;
                            barY = offsetY + 240 + height / 2 - 2;

                            screenGraphics.setColor(0x4a4a4a);
                            screenGraphics.fillRect(2, barY, barW, 4);
                            screenGraphics.setColor(0x000000);
                            screenGraphics.fillRect(3, barY + 1, barW - 2, 2);
                            int fillW = (barW - progressIcon.getWidth()) * scrollX / scrollLimit;
                            screenGraphics.setColor(0xf8f800);
                            screenGraphics.fillRect(3, barY + 1, fillW - 2, 2);
                            screenGraphics.drawImage(progressIcon, fillW, barY - progressIcon.getHeight() / 2 + 2, 0);
                        }
                        drawSoftKeyLabels("菜单", "副武器");
                    }
                    break;
                case 50:
                    try {
                        if (images[4] == null) {
                            images[4] = Image.createImage("/sp0.png");
                        }
                        frameCounter = 4;
                        screenGraphics.setColor(0xff, 0xff, 0xff);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                        if (counter >= 2)
                            screenGraphics.drawImage(images[frameCounter],
                                    screenWidth / 2,
                                    (screenHeight - images[frameCounter].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        counter++;
                        if (counter == 24) {
                            gameState = 51;

                            images[4] = null;
                            counter = 0;
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 51:
                    try {
                        
                        if (images[4] == null) {
                            images[4] = Image.createImage("/sp.png");
                        }
                        frameCounter = 4;
                        screenGraphics.setColor(0xff, 0xff, 0xff);
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

                        if (counter >= 2)
                            screenGraphics.drawImage(images[frameCounter],
                                    screenWidth / 2,
                                    (screenHeight - images[frameCounter].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        counter++;
                        if (counter == 24) {
                            gameState = 1;

                            images[4] = null;
                            counter = 0;
                        }
                    } catch (Exception ex) {
                    }
                    break;
            }

            screenGraphics.setColor(0, 0, 0);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            
            if (gameState != 9 && gameState != 7 && gameState != 50 && gameState != 51 && gameState != 1) {
                screenGraphics.fillRect(0,
                        0,
                        offsetX,
                        screenHeight + 1);
                screenGraphics.fillRect(offsetX + 240,
                        0,
                        offsetX,
                        screenHeight + 1);
                if (gameState != 6) {
                    screenGraphics.fillRect(0,
                            0,
                            screenWidth,
                            offsetY);
                    screenGraphics.fillRect(0,
                            offsetY + 240,
                            screenWidth,
                            offsetY + 1);
                }
            }
            if (gameState == 2 && !enteringState) {
                drawSoftKeyLabels("确定", "退出");
            }
            if (gameState == 3 && !enteringState) {
                drawSoftKeyLabels("确定", "返回");
            }
            if (gameState == 4 && !enteringState && offsetY >= 20) {
                drawSoftKeyLabels("", "返回");
            }
            if (gameState == 9 && sound > 0 && currentTrack > 0 && musicPlayer != null) {
                // restart the track if the player has stopped for a while
                if (musicPlayer.getState() != Player.STARTED) {
                    musicPollCount++;
                } else {
                    musicPollCount = 0;
                }
                if (musicPollCount > 15) {
                    setPendingTrack(currentTrack);
                }
            } else {
                musicPollCount = 0;
            }
        } catch (Exception ex) {
        }
        // Only the low four bits of paintCount are tested, so System.gc() runs on every 16th paint
        // (0, 16, 32, ...).
        if ((paintCount++ & 0xf) == 0) {
            System.gc();
        }
        painting = false;
    }
    }
