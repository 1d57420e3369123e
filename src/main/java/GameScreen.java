import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener
{
    private static Font smallFont = Font.getFont(32, 0, 8);
    private static long lastTick;
    private static boolean graphicsReady = true;
    private static boolean animating = true;
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean pending = false;
    private static boolean dirty = false;
    private static Image[] images = new Image[14];
    private static Random random;
    private static int score;
    private static int hiScore;
    private static int gameState;
    private static int menuIndex;
    private static int difficulty = 0;
    private static boolean autoAim = true;
    private static int difficultyLevel = 6;
    private static int cursor = -1;
    private static int lives = 5;
    private static boolean bouncing;
    private static int counter;
    static int frameCounter;
    private static boolean jumping;
    private static boolean levelComplete;
    private static int levelCompleteTimer;
    private static int coins;
    private static int level = 1;
    static int dataBase;
    private static int hitCount;
    private static boolean spawnEnabled;
    private static int enemiesLeft;
    private static int playerX;
    private static int playerY;
    private static int playerState;
    private static int facing;
    private static int attackFrames;
    private static int actionTimer;
    private static int attackLock;
    private static int chargeCounter;
    private static int attackType;
    private static int aimAngle;
    private static int comboCount;
    private static boolean comboReady;
    private static int attackCount;
    private static boolean attacking;
    private static boolean fireRequested;
    private static boolean jumpRequested;
    private static boolean dodgeRequested;
    private static boolean leftSoftPressed;
    private static int keyMask = 0;
    private static int cameraOffset;
    private static int keysDown;
    static int scrollLimit;
    static int scrollX;
    private static byte[] mapData;
    private static byte[] tileMap;
    private static int mapIndex;
    private static int[] mapRows;
    // one slot of six values: active, x, y, type, facing, vertical speed or timer
    private static short[] enemies = new short[6];
    private static int objectCount;
    private static int[] effects = new int[480];
    private static int bufferPos = 0;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static short[] sineTable = {
        0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98
    };
    private static int[] jumpTable = {
        0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 
        11, 12, 12, 13, 0, 3, 5, 8, 9, 10, 11, 11, 0, 2, 4, 6, 8, 9, 
        10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 
        0, 1, 2, 4, 5, 6, 7, 8
    };
    private static int scrollCycle;
    private static int scrollPeriod;
    private static Player musicPlayer;
    private static int currentTrack;
    private static int musicLoop;
    private static boolean autoAdvance = true;
    private static short[] frameSeqA = {
        9, 10, 9, 10, 9, 11
    };
    private static short[] frameSeqB = {
        14, 15, 14, 15, 14, 16
    };
    private static int[] bonusTable = {
        5128, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216, 12, 41, 5272, 13, 1, 5304, 14, 0,
        5352, 13, 1
    };
    static int chunkCount;
    static int chunkLoaded;
    static int[] bonusFrames;
    static byte[][] levelChunks;
    static byte[] buffer;
    static Image logoImage;
    byte[] fontData;
    byte[] dataBin;
    byte[][] imageData = new byte[17][];
    static Image backgroundImage;
    static long frameStartTime;
    static int loadState;
    static boolean loading = false;

    boolean         leftPressed = false;
    boolean         confirmPressed = false;
    
    
    Image backBuffer;
    Graphics backGraphics;
    GameScene scene;
    static int musicPollCount;

    /**
     * Draws value right-aligned in a field of digits cells, each 7 px wide. Leading zeros are left
     * blank when digits is above 2, and the ones digit is always drawn. For example, 305 in 4
     * cells leaves the first cell empty and shows 3, 0, 5. pow only reaches 10^8, so digits above
     * 8 throws, and the catch ends drawing early.
     */
    private static void drawNumber(int value, int x, int y, int digits)
    {
        int n1 = 0;
        int n2 = 0;
        int[] pow = {
            0, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
        };
        try
        {
            // Negative values show as 0 rather than a minus sign.
            if(value < 0)
            {
                value = 0;
            }
            boolean flag = false;
            for(int i = digits - 1; i >= 0; i--)
            {
                int digit = i == 0 ? value % 10 : value % pow[i + 1] / pow[i];
                if(digit == 0 && digits <= 2 || digit != 0 || i == 0 || flag)
                {
                    // The 7x7 clip shows one cell. Shifting images[11] left by 7 * digit places
                    // that digit's glyph in the cell, so the strip must hold 0 to 9 side by side.
                    screenGraphics.setClip(offsetX + x + 7 * (digits - 1) - 7 * i, offsetY + y, 7, 7);
                    int a1 = (offsetX + x + 7 * (digits - 1)) - 7 * i - 7 * digit;
                    screenGraphics.drawImage(images[11], a1, offsetY + y, 20);
                    flag = true;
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
     * clipX/clipY and clipWidth/clipHeight give the screen rectangle; x and y are the source
     * position in the sheet. A slot whose image failed to load is skipped.
     */
    private static void drawSprite(int imageId, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y)
    {
        int xOfs = 0;
        // In states 9 and 7 the horizontal screen offset is cancelled, so sprites are placed from
        // the screen's left edge.
        if(gameState == 9 || gameState == 7)
        {
            xOfs = -offsetX;
        }
        if(images[imageId] == null)
        {
            return;
        }
        screenGraphics.setClip(clipX + offsetX + xOfs, clipY + offsetY, clipWidth, clipHeight);
        screenGraphics.drawImage(images[imageId], (clipX + offsetX - x) + xOfs, clipY + offsetY - y, 20);
    }

    /**
     * Despite the names, the third and fourth arguments are the clip size and the last two are the
     * source offset in the image.
     */
    private static void drawImageAt(int imageId, int x, int y, int clipX, int clipY, int width, int height)
    {
        screenGraphics.setClip(x + offsetX, y + offsetY, clipX, clipY);
        screenGraphics.drawImage(images[imageId], x + offsetX - width, y + offsetY - height, 20);
    }

    private static void fillScreenRect(int color, int x, int y, int width, int height)
    {
        screenGraphics.setColor(color);
        // The clip is reset to the full screen first, otherwise a clip left by an earlier sprite
        // would cut the fill.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    private static void drawScreenRect(int color, int x, int y, int width, int height)
    {
        screenGraphics.setColor(color);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawRect(x + offsetX, y + offsetY, width, height);
    }

    private static void fillRgbRectClipped(int x, int y, int width, int height, int r, int g, int b)
    {
        screenGraphics.setColor(r, g, b);
        (x != -offsetX && width != screenWidth ? screenGraphics : screenGraphics).setClip(x + offsetX, y + offsetY, width, height);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    private static void fillRgbRect(int x, int y, int width, int height, int r, int g, int b)
    {
        screenGraphics.setColor(r, g, b);
        screenGraphics.setClip(x + offsetX, y + offsetY, width, height);
        screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
    }

    /**
     * When the flag is true this reads, not removes: it returns size bytes at offset,
     * little-endian, or 0 if the record is absent. Bytes 0x34, 0x12 with size 2 read as 4660. When
     * false it writes value the same way and returns it unchanged. A new record is 8 bytes, so
     * offset + size must stay within 8. Any failure is swallowed.
     */
    private int transferIntRecord(boolean remove, String key, int value, int offset, int size)
    {
        try
        {
            if(remove)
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
                    data = new byte[8];
                }
                for(int i = 0; i < size; i++)
                {
                    data[offset + i] = (byte)(value >> i * 8 & 0xff);
                }
                saveRecord(key, data, data.length);
            }
        }
        catch(Exception exception)
        {
        }
        return value;
    }

    private void loadImage(int index, int play)
    {
        if(index == 2 && gameState != 4)
        {
            return;
        }
        // pic.bin is opened on every call, even when the image is already cached; clearChunks
        // below releases it again.
        loadChunks("/pic.bin", false, fontData);
        try
        {
            // play shifts which chunk feeds a slot. A failed decode leaves the slot null, and
            // drawSprite then skips it.
            int chunkIndex = index + play;
            if(images[index] == null)
            {
                byte[] data = getChunk(chunkIndex);
                images[index] = Image.createImage(data, 0, data.length);
            }
        }
        catch(Exception exception)
        {
        }
        clearChunks();
    }

    /**
     * Each level uses chunks dataBase + 0, 6 and 12. Any Throwable, including running out of
     * memory, keeps the previous arrays.
     */
    private static void loadDataBlock(int block)
    {
        try
        {
            switch(block)
            {
            case 0:
                mapData = getChunk(dataBase + 6 * block);
                // Map data has 15 bytes per 16 px column. For example, 300 bytes gives 20 columns,
                // or 320 px; with a 128 px screen the scroll stops at 191.
                scrollLimit = mapData.length / 15 * 16 - screenWidth - 1;
                break;

            case 1:
                tileMap = getChunk(dataBase + 6 * block);
                break;

            case 2:
                byte[] data;
                mapRows = new int[(data = getChunk(dataBase + 6 * block)).length / 2];
                for(int i = 0; i < data.length / 2; i++)
                {
                    // Entries are little-endian 16-bit values; an odd trailing byte is ignored.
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

    private void resetPlayer()
    {
        // enemiesLeft counts respawns; when it drops below zero, track 3 is queued and the player
        // is not reset.
        if(spawnEnabled)
        {
            enemiesLeft--;
        }
        if(enemiesLeft < 0)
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
            chargeCounter = 260;
            aimAngle = 180;
            attacking = false;
            attackType = -1;
            attackCount = 0;
            comboReady = true;
            // Health is refilled from difficultyLevel on every respawn.
            lives = difficultyLevel;
            return;
        }
    }

    /**
     * tileMap is stored column by column, 15 tiles of 16 px each. Point (40, 100) reads index 2 *
     * 15 + 6 = 36. Negative coordinates give -1. Mode 1 answers only on an exact tile boundary, 2
     * reads the tile above, 3 reads the tile below if it exists, and 4 returns 0 only for a tile 2
     * with tile 0 above it.
     */
    private static int getTile(int mode, int y, int xMode)
    {
        if(mode >= 0 && y >= 0)
        {
            if(xMode == 0)
            {
                return tileMap[mode / 16 * 15 + y / 16];
            }
            if(xMode == 1)
            {
                if(y % 16 == 0)
                {
                    return tileMap[mode / 16 * 15 + y / 16];
                }
            }
            else
            {
                if(xMode == 2)
                {
                    return tileMap[mode / 16 * 15 + y / 16 - 1];
                }
                if(xMode == 3)
                {
                    if(mode / 16 * 15 + y / 16 + 1 < tileMap.length)
                    {
                        return tileMap[mode / 16 * 15 + y / 16 + 1];
                    }
                }
                else if(xMode == 4 && y % 16 == 0 && tileMap[mode / 16 * 15 + y / 16] == 2 && tileMap[mode / 16 * 15 + y / 16 - 1] == 0)
                {
                    return 0;
                }
            }
            return -1;
        }
        return -1;
    }

    private void updateSprites()
    {
        // Only one shot can exist at a time, in slot 0.
        for(int i = 0; i < 1 && objectCount > 0; i++)
        {
            if(enemies[i * 6] == 1)
            {
                int x = enemies[i * 6 + 1] - scrollX;
                short y = enemies[i * 6 + 2];
                switch(enemies[i * 6 + 3])
                {
                case 0: // '\0'
                    drawSprite(7, x - 4, y - 4, 8, 8, 200 + enemies[i * 6 + 4] * 8, 120);
                    // Facing 0 moves right and facing 1 moves left, 6 px per frame.
                    enemies[i * 6 + 1] += 6 * (1 - enemies[i * 6 + 4] * 2);
                    int bulletX = enemies[i * 6 + 1] - scrollX;
                    if(bulletX > -4 && bulletX < screenWidth + 4)
                    {
                        break;
                    }
                    removeSprite(i);
                    break;
                case 1: // '\001'
                    // Facing value 2 marks an exploding grenade, and slot 5 then counts its 20
                    // frames. It returns before the movement code, so the direction formula never
                    // sees 2.
                    if(enemies[i * 6 + 4] == 2)
                    {
                        enemies[i * 6 + 5]++;
                        if(enemies[i * 6 + 5] > 20)
                        {
                            removeSprite(i);
                            break;
                        }
                        if(enemies[i * 6 + 5] % 4 == 1)
                        {
                            //explodes
                            addEffect(5, enemies[i * 6 + 1] + (enemies[i * 6 + 5] / 4 % 2 * 2 - 1) * 8, enemies[i * 6 + 2] + (enemies[i * 6 + 5] / 4 % 3 - 2) * 8, 0, 0, 0);
                        }
                        break;
                    }
                    drawSprite(7, x - 4, y - 4, 8, 8, 296, 64 + frameCounter / 2 % 2 * 8);
                    enemies[i * 6 + 1] += 6 * (1 - enemies[i * 6 + 4] * 2);
                    enemies[i * 6 + 2] += enemies[i * 6 + 5];
                    int grenadeX = enemies[i * 6 + 1] - scrollX;
                    short grenadeY = enemies[i * 6 + 2];
                    int tile = -1;
                    // Tile lookups happen only inside the scrollable map, so the index stays
                    // within tileMap.
                    if(enemies[i * 6 + 1] < scrollLimit + screenWidth)
                    {
                        tile = getTile(scrollX - scrollX % 8 + grenadeX, grenadeY, 0);
                    }
                    // A grenade bursts on reaching the ground line at 224, or on landing on tile 1
                    // once its fall speed passes 8, so it can rise through tiles after the throw.
                    if(grenadeY >= 224 || tile == 1 && enemies[i * 6 + 5] > 8)
                    {
                        enemies[i * 6 + 4] = 2;
                        enemies[i * 6 + 5] = 0;
                    }
                    else if(frameCounter % 2 == 0)
                    {
                        // Gravity adds 4 every other frame. Starting at -8 from the spawn, it
                        // rises for four frames before it falls.
                        enemies[i * 6 + 5] += 4;
                    }
                    if(grenadeX <= -4 || grenadeX >= screenWidth + 4)
                    {
                        removeSprite(i);
                    }
                    break;
                case 2: // '\002'
                    drawSprite(7, x - 4, y - 4, 8, 8, 216, 120);
                    enemies[i * 6 + 1] += 16 * (1 - enemies[i * 6 + 4] * 2);
                    int flameX = enemies[i * 6 + 1] - scrollX;
                    enemies[i * 6 + 5]++;
                    // The flame lasts at most 5 frames at 16 px per frame.
                    if(flameX <= -4 || flameX >= screenWidth + 4 || enemies[i * 6 + 5] > 5)
                    {
                        removeSprite(i);
                    }
                    break;
                }
            }
        }
            // A shot leaves only when the slot is free, the player is in a state below 4, and the
            // attack has run 2 frames without a lock.
            if(objectCount < 1 && playerState < 4 && attackType > -1 && attackFrames >= 2 && attackLock == 0)
            {
                int type = attackType;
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
                // Muzzle positions are screen-relative; adding scrollX stores the shot in map
                // coordinates.
                x += scrollX;
                if(type == 0)
                {
                    spawnSprite(x, y, facing, 0, 0);
                    // Types 0 and 1 use a fixed number of shots; type 2 keeps firing whenever the
                    // slot frees.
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
                    spawnSprite(x, y, facing, -8, 1);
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
                    spawnSprite(x, y, facing, 0, 2);
                }
            }
    }

    private static void spawnSprite(int x, int y, int facing, int anim, int type)
    {
        if(objectCount < 1)
        {
            for(int i = 0; i < 1; i++)
            {
                if(enemies[0] == 0)
                {
                    enemies[0] = 1;
                    enemies[1] = (short)x;
                    enemies[2] = (short)y;
                    enemies[4] = (short)facing;
                    enemies[5] = (short)anim;
                    enemies[3] = (short)type;
                    objectCount++;
                    return;
                }
            }
        }
    }

    private static void removeSprite(int index)
    {
        enemies[index * 6 + 0] = 0;
        objectCount--;
        // Freeing the slot re-arms the combo.
        comboReady = true;
    }

    private void drawObjects()
    {
        switch(dataBase)
        {
        case 0: // '\0'
            // mapRows holds 4 ints per object: x, y, kind and parameter. Objects are added once
            // their x reaches the right screen edge. mapIndex only moves forward, so rows must be
            // sorted by x.
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                addEffect(mapRows[mapIndex * 4 + 2], mapRows[mapIndex * 4], mapRows[mapIndex * 4 + 1], mapRows[mapIndex * 4 + 3], 0, 0);
                mapIndex++;
            }
            break;

        case 1: // '\001'
            while(mapIndex < mapRows.length / 4 && mapRows[mapIndex * 4] <= scrollX + screenWidth) 
            {
                // Kinds 13 and 15 with parameter 0 are placed one screen width further left than
                // their map x.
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

        case 2: // '\002'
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

        case 3: // '\003'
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

        case 4: // '\004'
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

        case 5: // '\005'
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

    }
