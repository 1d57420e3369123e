import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener {
    /**
     * Monospace face (32), plain style (0), small size (8).
     */
    private static Font smallFont = Font.getFont(32, 0, 8);
    private static boolean firstPaint = true;
    private static boolean _flag = true;
    private static Graphics screenGraphics;
    static int screenWidth;
    static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean pending = false;
    private static boolean dirty = false;
    private static Image[] images = new Image[14];
    private static int score;
    private static int hiScore;
    private static int gameState;
    private static int menuIndex;
    private static int difficulty = 0;
    private static boolean autoAim = true;
    private static int difficultyLevel = 6;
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
    private static short[] enemies = new short[6];
    private static int objectCount;
    /**
     * 60 effect slots of 8 ints each. Field 6 set to -1 marks a slot free, field 7 links to the
     * next live slot, and field 1 holds the world x compared with scrollX.
     */
    private static int[] effects = new int[480];
    private static int bufferPos = 0;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int scrollCycle;
    private static int scrollPeriod;
    private static Player musicPlayer;
    private static int currentTrack;
    private static int musicLoop;
    private static boolean autoAdvance = true;
    /**
     * Track numbers indexed by dataBase (0..5). frameSeqA is played when a stage loads, and
     * frameSeqB on respawn and on resume from pause.
     */
    private static short[] frameSeqA = {9, 10, 9, 10, 9, 11};
    private static short[] frameSeqB = {14, 15, 14, 15, 14, 16};
    /**
     * Seven triples of (world x, effect type, parameter), read by the final-stage spawn at 1553.
     */
    private static int[] bonusTable = {5128, 14, 0, 5160, 13, 1, 5208, 13, 1, 5216, 12, 41, 5272, 13, 1, 5304, 14, 0,
            5352, 13, 1};
    static int chunkCount;
    static int chunkLoaded;
    static int[] bonusFrames;
    static byte[][] levelChunks;
    static Image logoImage;
    byte[] fontData;
    byte[] dataBin;
    byte[][] imageData = new byte[17][];
    static Image backgroundImage;
    static int loadState;
    static boolean loading = false;
    boolean leftPressed = false;
    boolean confirmPressed = false;
    Image backBuffer;
    Graphics backGraphics;
    GameScene scene;
    static int musicPollCount;

    public final void paint(Graphics graphics) {
        // Re-entry guard: a paint that starts while the previous one is still running returns
        // without drawing. loading is set here and cleared at the very end.
        if (loading) {
            return;
        }
        loading = true;
        
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        
        graphics.setFont(smallFont);
        
        try {
            // The first Graphics passed in is kept and all drawing goes through it.
            if (firstPaint) {
                screenGraphics = graphics;

                firstPaint = false;
            }
            
            if (_flag) {
                resetState();

                _flag = false;
            }
            if (musicLoop >= 0) {
                updateMusic();
                playTrack(musicLoop);
            }
            if (!pending) {
                // Splash and logo states use a white background and everything else black. pending
                // skips this clear while paused.
                if (gameState != 1 && gameState != 50 && gameState != 51) {
                    screenGraphics.setColor(0, 0, 0);
                } else {
                    screenGraphics.setColor(0xff, 0xff, 0xff);
                }
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                // offsetX + (0 - offsetX) is 0, so the fill always starts at the screen origin.
                screenGraphics.fillRect(
                        offsetX + (0 - offsetX),
                        offsetY + (0 - offsetY),
                        screenWidth,
                        screenHeight);
            }
            
            // Flow: 50 -> 51 -> 1 -> 0 -> 2 (menu). From the menu: 3 options, 4 help pages, 5
            // story, 8 stage load, 9 play, 7 pause, 6 stage intro / respawn / ending.
            switch (gameState) {
                case 0:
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
                        frameCounter = (frameCounter + 1) % 3;
                        screenGraphics.drawImage(images[4 + frameCounter],
                                screenWidth / 2,
                                screenHeight - offsetY - images[4 + frameCounter].getHeight() - 4,
                                17);
                        // Loading is spread over three paints by counter: 0 reads the resource
                        // files, 1 creates the music player, and 2 reads the saved records and
                        // goes to the menu.
                        if (counter == 0) {
                            try {
                                // Each file is read with a single read call into the shared
                                // 100000-byte buffer and copied into an array of exactly the
                                // returned length. A failure is swallowed and counter still
                                // advances.
                                byte[] buf = new byte[100000];
                                InputStream is = getClass().getResourceAsStream("/pic.bin");
                                int len = is.read(buf);
                                fontData = new byte[len];
                                System.arraycopy(buf, 0, fontData, 0, len);
                                is.close();
                                is = getClass().getResourceAsStream("/data.bin");
                                len = is.read(buf);
                                dataBin = new byte[len];
                                System.arraycopy(buf, 0, dataBin, 0, len);
                                is.close();
                                for (int idx = 0; idx < 17; idx++) {
                                    is = getClass().getResourceAsStream("/s" + idx);
                                    len = is.read(buf);
                                    imageData[idx] = new byte[len];
                                    System.arraycopy(buf, 0, imageData[idx], 0, len);
                                    is.close();
                                }
                                System.gc();
                            } catch (Exception ex) {
                            }
                            try {
                                backgroundImage = Image.createImage("/p.png");
                            } catch (Exception ex) {
                            }
                            counter++;
                        } else if (counter == 1) {
                            try {
                                // imageData[0] is the MIDI data. counter only advances when player
                                // creation succeeds, so a failure retries on every frame.
                                ByteArrayInputStream bais = new ByteArrayInputStream(imageData[0]);
                                musicPlayer = Manager.createPlayer(bais, "audio/midi");
                                currentTrack = 0;
                                bais.close();
                                System.gc();
                                counter++;
                            } catch (Exception ex) {
                            }
                        } else if (counter == 2) {
                            hiScore = 0;
                            // The stored high score is multiplied by 100, and anything below 20000
                            // (including an empty record) is raised to 20000.
                            hiScore = transferIntRecord(true, "RUSH1", 0, 0, 4);
                            hiScore *= 100;
                            System.out.println("hiscore: " + hiScore);
                            if (hiScore < 20000) {
                                hiScore = 20000;
                            }
                            int settings;
                            // The settings int holds four bytes: bits 0-7 level, 8-15 difficulty,
                            // 16-23 difficultyLevel, 24-31 autoAim (1 = on). Example: level 1,
                            // difficulty 0, difficultyLevel 6, autoAim on gives 0x01060001. Zero
                            // means nothing was stored, so the field defaults are kept. A written
                            // value is never zero because difficultyLevel is at least 3.
                            if ((settings = transferIntRecord(true, "RUSH1", 0, 4, 4)) != 0) {
                                level = (byte) (settings & 0xff);
                                difficulty = (byte) ((settings >> 8) & 0xff);
                                difficultyLevel = (byte) ((settings >> 16) & 0xff);
                                autoAim = ((settings >> 24) & 0xff) == 1;
                            }
                            // Entering the menu with bouncing set runs its one-time setup. The
                            // loading-animation images are released first.
                            gameState = 2;
                            bouncing = true;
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
                        // Logo frames switch to images 4-7 at counter 2, 4, 6 and 8. Nothing is
                        // drawn before counter 2, and the logo moves on to loading after 24
                        // frames.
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
                            // Here frameCounter is an image index (4..7), not the 0..47 tick used
                            // elsewhere.
                            screenGraphics.drawImage(images[frameCounter], offsetX + 36, offsetY + 103, 20);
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
                    if (bouncing) {
                        // Releases the game images before loading the menu set, which keeps peak
                        // image memory down.
                        for (int idx = 4; idx < 14; idx++) {
                            images[idx] = null;
                        }
                        System.gc();
                        for (int idx = 0; idx <= 3; idx++) {
                            loadImage(idx, 0);
                        }
                        menuIndex = 0;
                        hitCount = 0;
                        dataBase = 0;
                        enemiesLeft = 5;
                        spawnEnabled = true;
                        score = 0;
                        // The high score is stored in hundreds and multiplied back, so only whole
                        // hundreds survive. For example, 23456 is written as 234 and comes back as
                        // 23400.
                        hiScore /= 100;
                        transferIntRecord(false, "RUSH1", hiScore, 0, 4);
                        hiScore *= 100;

                        frameCounter = 0;
                        counter = 0;
                        fireRequested = false;
                        bouncing = false;

                        scene = null;
                    }
                    screenGraphics.drawImage(images[0], offsetX + 15, offsetY + 41, 20);

                    int red, green, blue;
                    // The highlight colour cycles every frame through white, salmon and cyan.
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
                    // Menu rows are 19 px apart starting at y 130. For example, item 3 sits at
                    // 187.
                    fillRgbRect(72, 130 + 19 * menuIndex, 29, 10, red, green, blue);
                    drawImageAt(1, 72, 130 + 19 * menuIndex, 29, 10, 0, 0);
                    // After Start is chosen, its label blinks 3 frames on, 3 off, while the start
                    // delay runs.
                    if (!fireRequested || menuIndex != 0 || (frameCounter / 3) % 2 == 0) {
                        drawImageAt(3, 104, 128, 32, 13, 0, 0);
                    }
                    drawImageAt(3, 104, 147, 32, 13, 32, 0);
                    drawImageAt(3, 104, 166, 32, 13, 64, 0);
                    drawImageAt(3, 104, 185, 32, 13, 96, 0);
                    // Keeps a reference to images[1] so the pause menu (state 7) can restore it
                    // after gameplay setup has nulled the slot.
                    logoImage = images[1];
                    // confirmPressed acts as selecting item 3.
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
                            // Start plays track 0 on the first frame, then leaves after more than
                            // 2 frames with autoAdvance, or after more than 100 frames without it.
                            if ((autoAdvance && counter > 2) || counter > 100) {
                                for (int idx = 0; idx <= 3; idx++) {
                                    images[idx] = null;
                                }
                                System.gc();
                                gameState = 5;

                                bouncing = true;
                                fireRequested = false;
                            }
                        } else if (menuIndex == 1) {
                            gameState = 3;

                            bouncing = true;
                            fireRequested = false;
                        } else if (menuIndex == 2) {
                            gameState = 4;

                            bouncing = true;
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
                    if (bouncing) {
                        menuIndex = 0;
                        bouncing = false;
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
                    // level is 0 or 1 and picks the label row: 1 uses source y 0, 0 uses y 13. It
                    // also gates the music restart check at 1689.
                    drawImageAt(3, 161, 94, 16, 13, 0, 13 * (1 - level));
                    drawImageAt(3, 62, 110, 32, 13, 0, 26);
                    drawImageAt(3, 161, 110, 32, 13, 32 + difficulty * 32, 26);
                    drawImageAt(3, 62, 126, 32, 13, 0, 39);
                    drawNumber(difficultyLevel, 164, 129, 1);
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
                            level = (level + 1) % 2;
                            if (level == 0) {
                                updateMusic();
                                autoAdvance = true;
                            }
                        } else if (menuIndex == 1) {
                            // difficulty cycles 0..2. At 0 autoAim is forced on and at 2 forced
                            // off, so only at 1 can item 3 toggle it.
                            difficulty = (difficulty + 1) % 3;
                            if (difficulty == 0) {
                                autoAim = true;
                            }
                            if (difficulty == 2) {
                                autoAim = false;
                            }
                        } else if (menuIndex == 2) {
                            // difficultyLevel cycles within 3..11 as x % 9 + 3. From the default 6
                            // it goes 6, 9, 3, 6. It is the divisor of the health bar width at
                            // 1116, so this formula never makes it zero.
                            difficultyLevel = difficultyLevel % 9 + 3;
                        } else if (menuIndex == 3) {
                            if (difficulty == 1) {
                                autoAim = !autoAim;
                            }
                        } else {
                            gameState = 2;

                            bouncing = true;
                            images[11] = null;
                            byte[] bytes = new byte[4];
                            bytes[0] = (byte) level;
                            bytes[1] = (byte) difficulty;
                            bytes[2] = (byte) difficultyLevel;
                            bytes[3] = (byte) (autoAim ? 1 : 0);
                            // Builds the same layout read back at 214. Each mask keeps its byte in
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
                    if (bouncing) {
                        counter = 0;
                        menuIndex = 0;
                        bouncing = false;
                    }
                    keysDown = keyMask;
                    if (images[2] == null) {
                        loadImage(2, menuIndex == 0 ? 0 : 22);
                    }
                    screenGraphics.drawImage(images[2], offsetX + 0, offsetY + counter, 20);
                    // counter is the vertical image offset, kept between screenHeight - image
                    // height and 0, moving 2 px per frame. Up keys move toward 0 and down keys
                    // toward the bottom. Pressing both does nothing.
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
                    // Left or right switches between the two pages. Page 1 is loaded with 22
                    // instead of 0, and the scroll restarts at the top.
                    if ((menuIndex == 0 && ((keysDown & 0x4000) != 0 || (keysDown & 0x40) != 0)) ||
                            (menuIndex == 1 && ((keysDown & 0x2000) != 0 || (keysDown & 0x10) != 0))) {
                        menuIndex = 1 - menuIndex;
                        images[2] = null;
                        System.gc();
                        counter = 0;
                    }
                    if (fireRequested) {
                        gameState = 2;

                        bouncing = true;
                        fireRequested = false;
                        images[2] = null;
                        System.gc();
                    }
                    break;
                case 5:
                    // LEVEL STORY SEQUENCE
                    if (bouncing) {
                        setPendingTrack(4);
                        for (int idx = 4; idx <= 7; idx++) {
                            loadImage(idx, 0);
                        }
                        for (int idx = 0; idx < 60; idx++) {
                            // Marks all 60 effect slots free. dirtyLeft (live count) is set to 0
                            // and dirtyTop / dirtyRight to -1, which leaves the effect list empty
                            // before the first addEffect.
                            effects[idx * 8 + 6] = -1;
                        }
                        dirtyLeft = 0;
                        dirtyTop = -1;
                        dirtyRight = -1;
                        addEffect(0, 332, 24, 0, 0, 0);
                        scrollX = 0;
                        counter = 0;
                        bouncing = false;
                    }
                    screenGraphics.drawImage(images[4], offsetX + 0, offsetY + 0, 20);
                    // Text reveal: each frame widens the visible strip by 15 px. For example,
                    // counter 72 shows 45 px of the first line. Lines start at counters 70, 75 and
                    // 85.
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
                    if (bouncing) {
                        for (int idx = 12; idx <= 13; idx++) {
                            images[idx] = null;
                        }

                        scene = null;
                        System.gc();
                        // dataBase 5 is the final stage and shows the ending here instead of the
                        // stage intro.
                        if (dataBase == 5) {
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
                        bouncing = false;
                    }
                    if (playerState == 6) {
                        // enemiesLeft is the count shown in the HUD. Below zero, this screen shows
                        // the game-over image and returns to the main menu.
                        if (enemiesLeft < 0) {
                            drawImageAt(10, 83, 113, 64, 13, 64, 0);
                            if (autoAdvance || counter > 150) {
                                gameState = 2;
                                bouncing = true;
                                scene = null;
                            }
                        } else if (counter > 10) {
                            menuIndex = scrollX;
                            // Respawn rewinds the scroll by up to 13 * 64 = 832 px in 16 px steps,
                            // clamped at 0. For example, scrollX 1000 ends at 168. mapIndex is
                            // also stepped back past rows whose first value lies at or beyond the
                            // right edge (scrollX + 320).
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
                            coins = -1;
                            counter = 0;
                            menuIndex = 0;
                            jumping = true;
                            levelCompleteTimer = 0;
                            scrollCycle = 1;
                            // mapIndex moves one row forward after the rewind loop.
                            mapIndex++;
                            gameState = 9;

                            if (scene != null) {
                                scene.needsRedraw = true;
                            }
                            setPendingTrack(frameSeqB[dataBase]);
                        }
                    } else {
                        if (dataBase == 5) {
                            images[7] = null;
                            fillPanel(0, 0, 240, 64, 219, 43, 0);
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
                                // After 41 frames the ending proceeds to loading the next cycle
                                // (state 8).
                                if (counter >= 41) {
                                    gameState = 8;

                                    bouncing = true;
                                    spawnEnabled = false;
                                    // Completing the final stage wraps dataBase back to 0 and adds
                                    // one to enemiesLeft, capped at 99. It also increments
                                    // hitCount, which shortens scrollPeriod at 758.
                                    enemiesLeft++;
                                    if (enemiesLeft > 99) {
                                        enemiesLeft = 99;
                                    }
                                    dataBase = (dataBase + 1) % 6;
                                    hitCount++;
                                    handleEffectEvent(0);
                                }
                            }
                        } else {
                            drawSprite(8, 0, 96, 240, 144, 0, 16);
                            drawSprite(8, 48, 80, 16, 16, 16 + ((frameCounter / 2) % 3) * 16, 0);
                            drawImageAt(11, 22, 9, 7, 7, 119, 0);
                            drawImageAt(11, 31, 9, 7, 7, 112, 0);
                            drawNumber(enemiesLeft, 40, 9, 2);
                            drawImageAt(11, 181, 9, 21, 7, 84, 0);
                            drawImageAt(11, 203, 9, 7, 7, 105, 0);
                            drawNumber(attackCount, 211, 9, 1);
                            drawNumber(score, 9, 20, 8);
                            drawImageAt(11, 160, 20, 14, 7, 70, 0);
                            drawNumber(hiScore, 178, 20, 8);
                            if (dataBase == 4) {
                                if (counter < 20 || counter >= 24) {
                                    if (counter < 24 || counter >= 37) {
                                        if (counter >= 37 && counter < 44) {
                                            drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                            drawImageAt(6, 37, 51, 195, 15, 60, 15);
                                            // The stage digit comes from a 15-px cell at x 285 +
                                            // dataBase * 15.
                                            drawImageAt(6, 52, 51, 15, 15, 285 + dataBase * 15, 0);
                                            drawImageAt(6, 77, 69, 15 + (counter - 20 - 17) * 15, 15, 255, 15);
                                        } else if (counter >= 44) {
                                            drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                            drawImageAt(6, 37, 51, 195, 15, 60, 15);
                                            drawImageAt(6, 52, 51, 15, 15, 285 + dataBase * 15, 0);
                                            drawImageAt(6, 77, 69, 105, 15, 255, 15);
                                        }
                                    } else {
                                        drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                        drawImageAt(6, 37, 51, 15 + (counter - 20 - 4) * 15, 15, 60, 15);
                                        if (counter >= 25) {
                                            drawImageAt(6, 52, 51, 15, 15, 285 + dataBase * 15, 0);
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
                                    drawImageAt(6, 80, 51, 15, 15, 285 + dataBase * 15, 0);
                                }
                            } else if (counter >= 32) {
                                drawImageAt(6, 93, 33, 60, 15, 0, 15);
                                drawImageAt(6, 65, 51, 120, 15, 60, 15);
                                drawImageAt(6, 80, 51, 15, 15, 285 + dataBase * 15, 0);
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
                        // Restores the cursor image saved at 327, since the image slots are
                        // cleared on the way into gameplay.
                        images[1] = logoImage;
                    }
                    // Pause advances frameCounter itself because the gameplay tick that normally
                    // advances it does not run in this state.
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
                    if (leftSoftPressed) {
                        // Resuming picks the music by context: tracks 7 or 12 resume as 12, tracks
                        // 8 or 13 as 13, and anything else restarts the stage track from
                        // frameSeqB. Tracks 7 and 8 are the ones started at 1325 when the scroll
                        // end is reached.
                        setPendingTrack(currentTrack == 7 || currentTrack == 12 ? 12 :
                                (currentTrack == 8 || currentTrack == 13 ? 13 : frameSeqB[dataBase]));
                        gameState = 9;

                        // Clearing pending re-enables the full-screen clear at the top of paint.
                        // Clearing keyMask drops keys that were held while paused.
                        pending = false;
                        leftSoftPressed = false;
                        keyMask = 0;
                        menuIndex = 0;
                    }
                    break;
                case 8:
                    if (bouncing) {
                        try {
                            // Menu and story images and the previous map are released before the
                            // stage data is loaded, to limit peak memory. Images 12-13 are loaded
                            // per stage with dataBase * 2.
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
                            new StringBuffer().append("/bg").append(dataBase + 1).toString();
                            loadDataBlock(0);
                            new StringBuffer().append("/pz").append(dataBase + 1).toString();
                            loadDataBlock(1);
                            new StringBuffer().append("/be").append(dataBase + 1).toString();
                            loadDataBlock(2);
                            clearChunks();
                            for (int idx = 6; idx <= 7; idx++) {
                                loadImage(idx, 0);
                            }
                            for (int idx = 10; idx <= 11; idx++) {
                                loadImage(idx, 0);
                            }
                            for (int idx = 12; idx <= 13; idx++) {
                                loadImage(idx, dataBase * 2);
                            }
                        } catch (Exception ex) {
                        }
                        playerState = 0;
                        coins = -1;
                        counter = 0;
                        menuIndex = 0;
                        jumping = true;
                        scrollX = 0;
                        mapIndex = 0;
                        resetPlayer();
                        objectCount = 0;
                        for (int idx = 0; idx < 1; idx++) {
                            enemies[0] = 0;
                        }
                        for (int idx = 0; idx < 60; idx++) {
                            effects[idx * 8 + 6] = -1;
                        }
                        dirtyLeft = 0;
                        dirtyTop = -1;
                        dirtyRight = -1;
                        scrollCycle = 0;
                        // The scroll period shrinks by 8 for every two cleared stages and is
                        // floored at 64. For example, hitCount 0-1 gives 128, 4 gives 112, and 16
                        // or more gives 64. The floor also keeps the modulo at 1570 away from
                        // zero.
                        scrollPeriod = 128 - (hitCount / 2) * 8;
                        if (scrollPeriod < 64) {
                            scrollPeriod = 64;
                        }
                        levelComplete = false;
                        levelCompleteTimer = 0;
                        setPendingTrack(frameSeqA[dataBase]);
                        frameCounter = 0;
                        fireRequested = false;
                        jumpRequested = false;
                        leftSoftPressed = false;
                        pending = false;
                        bouncing = false;
                    }
                    // State 8 always falls through to gameplay on the next frame, and needsRedraw
                    // forces a full scene redraw.
                    gameState = 9;
                    if (scene != null) {
                        scene.needsRedraw = true;
                    }
                    break;
                case 9:
                    // GAMEPLAY
                    if (jumping) {
                        keyMask = 0;
                        leftSoftPressed = false;
                        dodgeRequested = false;
                        jumpRequested = false;
                        fireRequested = false;
                        attacking = false;
                        jumping = false;
                    }
                    // direction bits: 1 = left, 2 = up, 4 = right, 8 = down
                    cameraOffset = 0;
                    keysDown = keyMask;
                    if ((keysDown & 4) != 0 || (keysDown & 0x1000) != 0) {
                        cameraOffset |= 2;
                    }
                    if ((keysDown & 0x10) != 0 || (keysDown & 0x2000) != 0) {
                        cameraOffset |= 1;
                    }
                    if ((keysDown & 0x40) != 0 || (keysDown & 0x4000) != 0) {
                        cameraOffset |= 4;
                    }
                    if ((keysDown & 0x100) != 0 || (keysDown & 0x8000) != 0) {
                        cameraOffset |= 8;
                    }
                    if ((keysDown & 2) != 0) {
                        cameraOffset |= 2;
                        cameraOffset |= 1;
                    }
                    if ((keysDown & 8) != 0) {
                        cameraOffset |= 2;
                        cameraOffset |= 4;
                    }
                    if ((keysDown & 0x80) != 0 || (keysDown & 0x20000) != 0) {
                        cameraOffset |= 8;
                        cameraOffset |= 1;
                    }
                    if ((keysDown & 0x200) != 0 || (keysDown & 0x40000) != 0) {
                        cameraOffset |= 8;
                        cameraOffset |= 4;
                    }
                    // Bit 0x10 marks fire. Keys 0x20000 and 0x40000 both add a diagonal and
                    // request fire, and keys 0x80 and 0x200 add a diagonal and set jumpRequested.
                    if ((keysDown & 0x20) != 0 || (keysDown & 0x10000) != 0) {
                        cameraOffset |= 0x10;
                    }
                    if ((keysDown & 0x20) != 0 || (keysDown & 0x10000) != 0 ||
                            (keysDown & 0x20000) != 0 || (keysDown & 0x40000) != 0) {
                        fireRequested = true;
                    }
                    if ((keysDown & 1) != 0 || (keysDown & 0x80) != 0 ||
                            (keysDown & 0x200) != 0) {
                        jumpRequested = true;
                    }
                    // Opposite directions cancel: up with down clears both, and left with right
                    // clears both.
                    if ((cameraOffset & 2) != 0 && (cameraOffset & 8) != 0) {
                        cameraOffset &= ~2;
                        cameraOffset &= ~8;
                    }
                    if ((cameraOffset & 1) != 0 && (cameraOffset & 4) != 0) {
                        cameraOffset &= ~1;
                        cameraOffset &= ~4;
                    }

                    // 0 = player standing
                    // 1 = player crouching
                    // 2 = player falling
                    // 3 = player jumping
                    // 4 = player on ladder
                    // 5 = player dying
                    // 6 = player dead

                    int spare4 = 0;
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
                            // Jump arc with actionTimer starting at 1: frames 1-6 rise 4 px each
                            // (24 px), frames 7-8 hover, and from frame 9 the player falls 8 px
                            // per frame until probe 1 finds ground or probe 4 returns 0.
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
                            // While jumping, attacking carries the walking direction, so the jump
                            // keeps moving sideways.
                            if (attacking && playerState == 3) {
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
                        if (attacking) {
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
                        // Death: track 1 starts on the first frame, the player rises 8 px on
                        // frames 1-2 and pauses through frame 4, then drops 8 px per frame to y
                        // 224. There the player enters state 6 with the timer reset to 1.
                        if (actionTimer == 1) {
                            setPendingTrack(1);
                            leftSoftPressed = false;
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
                        // When autoAdvance is set, the game moves to the respawn screen once the
                        // player has been dead for more than 10 frames. The break skips the rest
                        // of this frame's gameplay drawing.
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
                        attacking = false;
                    }
                    boolean attackFlag = false;
                    if (playerState < 5 && !levelComplete) {
                        // A shot needs attackFrames at 0 or 4. attackLock 4 makes it last two
                        // frames: the attack pose is drawn on the first, and the reset happens at
                        // 1304 on the second.
                        if (fireRequested && playerState < 4 && attackFrames % 4 == 0) {
                            attackFrames = 1;
                            attackLock = 4;
                        }
                        // The special move needs comboReady and a weapon (attackType -1 means
                        // none). It sets attackFrames to 2 + attackType, so type 2 gives 4, which
                        // falls outside the 1..3 reset range at 1304.
                        if (jumpRequested && comboReady && playerState < 4 && attackFrames == 0 && attackType > -1) {
                            attackFrames = (2 + attackType);
                            comboReady = false;
                        }
                        fireRequested = false;
                        jumpRequested = false;
                        int v2;
                        // Crouching lasts only one frame and is set again at 1050 while down is
                        // held.
                        if (playerState == 1) {
                            playerState = 0;
                        }
                        if ((cameraOffset & 1) != 0) {
                            // MOVE LEFT
                            facing = 1;
                            // Walking is allowed only while standing, with attackFrames at 0 or 4,
                            // and with down not held. Probe 0 returning 0 means no floor
                            // underfoot, so the player starts falling.
                            if (playerState == 0 && attackFrames % 4 == 0 &&
                                    (cameraOffset & 8) == 0) {
                                attacking = true;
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
                        } else if ((cameraOffset & 4) != 0) {
                            // MOVE RIGHT
                            facing = 0;
                            if (playerState == 0 && attackFrames % 4 == 0 &&
                                    (cameraOffset & 8) == 0) {
                                attacking = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        0)) == 0) {
                                    playerState = 2;
                                }
                                // Moving right walks the player to mid-screen, then scrolls the
                                // world until scrollLimit, then walks the player to screenWidth -
                                // 16. Moving left only walks, down to x 16.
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

                        if ((cameraOffset & 8) != 0) {
                            // CROUCH OR CLIMB DOWN
                            if (playerState == 0) {
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        3)) == 2) {
                                    attackFlag = true;
                                    playerState = 4;
                                } else {
                                    playerState = 1;
                                }
                            } else if (playerState == 4) {
                                attackFlag = true;
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        0)) == 1) {
                                    playerState = 0;
                                } else if (v2 == 2) {
                                    playerY += 4;
                                }
                            }
                        } else if ((cameraOffset & 2) != 0) {
                            // CLIMB UP
                            if (playerState == 0) {
                                if ((v2 = getTile(
                                        scrollX - (scrollX % 8) + playerX,
                                        playerY,
                                        2)) == 2) {
                                    playerState = 4;
                                }
                            } else if (playerState == 4) {
                                attackFlag = true;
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
                        if (dodgeRequested && playerState == 0) {
                            // dodgeRequested starts a jump from standing, except when probe 0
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
                        dodgeRequested = false;
                    }
                    // The HUD and scene stay visible until the level-complete timer passes 24, or
                    // 74 on stage 5 (dataBase / 5 is 1 only there).
                    if (!levelComplete || levelCompleteTimer <= 24 + (dataBase / 5) * 50) {
                        // HUD rows move up as offsetY grows. For example, offsetY 30 gives topY
                        // -11 and lowerY 10.
                        int topY = 9 - (offsetY * 2) / 3;
                        int lowerY = 20 - offsetY / 3;
                        drawImageAt(11, 22, topY, 7, 7, 119, 0);
                        drawImageAt(11, 31, topY, 7, 7, 112, 0);
                        drawNumber(enemiesLeft, 40, topY, 2);
                        drawImageAt(11, 181, topY, 21, 7, 84, 0);
                        drawImageAt(11, 203, topY, 7, 7, 105, 0);
                        drawNumber(attackCount, 211, topY, 1);
                        drawNumber(score, 9, lowerY, 8);
                        drawImageAt(11, 160, lowerY, 14, 7, 70, 0);
                        drawNumber(hiScore, 178, lowerY, 8);
                        drawImageAt(11, 70, topY, 7, 7, 70, 0);
                        drawImageAt(11, 77, topY, 7, 7, 84, 0);
                        if (gameState == 9 || gameState == 7) {
                            int healthIntervalIndex = 0;
                            int healthLevelLimit = 0;
                            // Health bar width is 70 * lives / difficultyLevel. For example, 5
                            // lives at difficultyLevel 6 gives 58 px. The bar is full at 70 px
                            // when lives equals difficultyLevel.
                            fillScreenRect(
                                    16711680,
                                    86,
                                    topY - 1,
                                    (70 * lives) / difficultyLevel,
                                    9);
                            drawScreenRect(
                                    16777215,
                                    86,
                                    topY - 1,
                                    69,
                                    8);
                        }
                        if (scene == null) {
                            // mapData holds rows of 15 entries, and a trailing partial row is
                            // dropped by the division. The scene is rebuilt whenever it has been
                            // set to null on leaving a stage.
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
                            leftSoftPressed = false;
                            if (dataBase == 5) {
                                setPendingTrack(5);
                                handleEffectEvent(0);
                            }
                        } else if (levelCompleteTimer != 23 &&
                                (levelCompleteTimer >= 24 + (dataBase / 5) * 50 ||
                                        autoAdvance && dataBase == 5) &&
                                playerState < 5) {
                            gameState = 6;
                            bouncing = true;
                            handleEffectEvent(0);
                        }
                        if (dataBase == 5) {
                            // On the final stage, eight effects are added at fixed timer ticks
                            // relative to the current scroll position.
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
                    // Objects and effects are drawn before the player sprite so the player is
                    // drawn over them.
                    drawObjects();
                    spawnGroundEffect();
                    updateEffects();
                    updateSprites();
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
                        if (attacking) {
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
                        if (attackFlag) {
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
                    // Facing left uses the row below the right-facing cell, except while climbing.
                    if (facing == 1 && !attackFlag) {
                        srcY += spriteH;
                    }
                    // While aimAngle counts up toward 180, the sprite alternates every frame with
                    // the next cell to the right.
                    if (aimAngle < 180) {
                        srcX += (1 - frameCounter % 2) * spriteW;
                    }
                    if (!levelComplete || levelCompleteTimer <= 24 + (dataBase / 5) * 50) {
                        drawSprite(
                                7,
                                playerX - 8 + px,
                                playerY - 31 + py,
                                spriteW,
                                spriteH,
                                srcX,
                                srcY);
                    }
                    // Weapon type 2 runs out after chargeCounter reaches 260. Its frames are then
                    // cleared and attackType becomes -1.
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
                    if (aimAngle < 180) {
                        aimAngle++;
                    }
                    if (comboCount > 0) {
                        comboCount--;
                    }
                    // Caps the score so it fits the eight digits drawn by drawNumber.
                    if (score > 99999900) {
                        score = 99999900;
                    }
                    if (score > hiScore) {
                        hiScore = score;
                    }
                    // Fires once, when the scroll first reaches scrollLimit. coins == -1 means the
                    // end sequence has not started. It switches to track 7 (8 on stage 5), starts
                    // the scripted sequence at step 0 and resets counter.
                    if (scrollX == scrollLimit && coins == -1 && playerState < 5) {
                        setPendingTrack((dataBase == 5 ? 8 : 7));
                        coins = 0;
                        counter = 0;
                        // Walks the live effect list from its head (dirtyTop) for dirtyLeft
                        // entries, following the next link in field 7. A link of -1 continues at
                        // bufferPos. Effects whose x (field 1) lies 16 px or more left of scrollX
                        // are removed.
                        v = dirtyTop;
                        for (int count = dirtyLeft, idx = 0; idx < count; idx++) {
                            int dist;
                            if ((dist = effects[v * 8 + 1] - scrollX) <= -16) {
                                removeEffect(v);
                            }
                            if ((v = effects[v * 8 + 7]) == -1) {
                                v = bufferPos;
                            }
                        }
                    }
                    if (coins >= 0 && !levelComplete) {
                        levelCompleteTimer++;
                    }
                    // Per-stage end script: coins is the current step, and each step fires when
                    // levelCompleteTimer hits an exact value. Steps that test counter wait for it
                    // to reach that value; this case only resets counter to 0, at 1327. The last
                    // step sets levelComplete.
                    if (dataBase == 0) {
                        if (coins == 0 && levelCompleteTimer == 40) {
                            coins = 1;
                            addEffect(13, 2824, 224, 11, 0, 0);
                            addEffect(13, 2872, 224, 11, 0, 0);
                            addEffect(13, 2936, 224, 11, 0, 0);
                            addEffect(13, 2952, 224, 11, 0, 0);
                            addEffect(12, 2992, 224, 141, 0, 0);
                        } else if (coins == 1 && levelCompleteTimer == 120) {
                            coins = 2;
                            addEffect(13, 2824, 224, 11, 0, 0);
                            addEffect(13, 2856, 224, 11, 0, 0);
                            addEffect(13, 2880, 224, 11, 0, 0);
                            addEffect(12, 2896, 224, 141, 0, 0);
                        } else if (coins == 2 && levelCompleteTimer == 200) {
                            coins = 3;
                            addEffect(12, 2824, 224, 141, 0, 0);
                            addEffect(13, 2856, 224, 11, 0, 0);
                            addEffect(13, 2872, 224, 11, 0, 0);
                            addEffect(13, 2896, 224, 11, 0, 0);
                            addEffect(13, 2920, 224, 11, 0, 0);
                        } else if (coins == 3 && counter == 14) {
                            coins = 4;
                            levelCompleteTimer = 0;
                        } else if (coins == 4 && levelCompleteTimer >= 20) {
                            coins = 5;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (dataBase == 1) {
                        if (coins == 0 && levelCompleteTimer == 20) {
                            coins = 1;
                            addEffect(17, 3840, 72, 1, 0, 0);
                        } else if (coins == 1 && levelCompleteTimer == 40) {
                            coins = 2;
                            addEffect(17, 3568, 72, 0, 0, 0);
                        } else if (coins == 2 && levelCompleteTimer == 60) {
                            coins = 3;
                            addEffect(17, 3840, 72, 1, 0, 0);
                            addEffect(12, 3576, 224, 140, 0, 0);
                        } else if (coins == 3 && levelCompleteTimer == 80) {
                            coins = 4;
                            addEffect(12, 3832, 224, 141, 0, 0);
                            addEffect(12, 3864, 224, 151, 0, 0);
                        } else if (coins == 4 && counter == 6) {
                            coins = 5;
                            levelCompleteTimer = 0;
                        } else if (coins == 5 && levelCompleteTimer >= 20) {
                            coins = 6;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (dataBase == 2) {
                        if (coins == 0 && levelCompleteTimer == 60) {
                            coins = 1;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 1 && levelCompleteTimer == 80) {
                            coins = 2;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 2 && levelCompleteTimer == 100) {
                            coins = 3;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 3 && levelCompleteTimer == 120) {
                            coins = 4;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 4 && levelCompleteTimer == 140) {
                            coins = 5;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 5 && levelCompleteTimer == 160) {
                            coins = 6;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 6 && levelCompleteTimer == 190) {
                            coins = 7;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 7 && levelCompleteTimer == 210) {
                            coins = 8;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 8 && levelCompleteTimer == 230) {
                            coins = 9;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 9 && levelCompleteTimer == 250) {
                            coins = 10;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 10 && levelCompleteTimer == 270) {
                            coins = 11;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 11 && levelCompleteTimer == 290) {
                            coins = 12;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 12 && levelCompleteTimer == 320) {
                            coins = 13;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 13 && levelCompleteTimer == 340) {
                            coins = 14;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 14 && levelCompleteTimer == 360) {
                            coins = 15;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 15 && levelCompleteTimer == 380) {
                            coins = 16;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 16 && levelCompleteTimer == 400) {
                            coins = 17;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 17 && levelCompleteTimer == 420) {
                            coins = 18;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 18 && levelCompleteTimer == 450) {
                            coins = 19;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 19 && levelCompleteTimer == 470) {
                            coins = 20;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 20 && levelCompleteTimer == 490) {
                            coins = 21;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 21 && levelCompleteTimer == 510) {
                            coins = 22;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 22 && levelCompleteTimer == 530) {
                            coins = 23;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 23 && levelCompleteTimer == 550) {
                            coins = 24;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 24 && levelCompleteTimer == 580) {
                            coins = 25;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 25 && levelCompleteTimer == 600) {
                            coins = 26;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 26 && levelCompleteTimer == 620) {
                            coins = 27;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 27 && levelCompleteTimer == 640) {
                            coins = 28;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 28 && levelCompleteTimer == 660) {
                            coins = 29;
                            addEffect(18, 3504, 224, 1, 0, 0);
                        } else if (coins == 29 && levelCompleteTimer == 680) {
                            coins = 30;
                            addEffect(18, 3232, 224, 0, 0, 0);
                        } else if (coins == 30) {
                            coins = 31;
                            levelCompleteTimer = 0;
                        } else if (coins == 31 && levelCompleteTimer >= 30) {
                            coins = 32;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (dataBase == 3) {
                        if (coins == 0 && levelCompleteTimer == 60) {
                            coins = 1;
                            addEffect(22, 3860, 96, 1, 0, 0);
                        } else if (coins == 1 && levelCompleteTimer == 100) {
                            coins = 2;
                            addEffect(22, 3860, 96, 1, 0, 0);
                        } else if (coins == 2 && levelCompleteTimer == 140) {
                            coins = 3;
                            addEffect(22, 3860, 96, 1, 0, 0);
                            addEffect(12, 3848, 224, 141, 0, 0);
                        } else if (coins == 3 && levelCompleteTimer == 180) {
                            coins = 4;
                            addEffect(12, 3592, 224, 140, 0, 0);
                            addEffect(12, 3592, 224, 140, 0, 0);
                        } else if (coins == 4 && levelCompleteTimer == 200) {
                            coins = 5;
                            addEffect(12, 3592, 224, 150, 0, 0);
                        } else if (coins == 5 && levelCompleteTimer == 220) {
                            coins = 6;
                            addEffect(12, 3848, 224, 151, 0, 0);
                        } else if (coins == 6 && levelCompleteTimer == 260) {
                            coins = 7;
                            addEffect(12, 3848, 224, 151, 0, 0);
                        } else if (coins == 7 && levelCompleteTimer == 280) {
                            coins = 8;
                            addEffect(12, 3592, 224, 140, 0, 0);
                        } else if (coins == 8 && counter == 10) {
                            coins = 9;
                            levelCompleteTimer = 0;
                        } else if (coins == 9 && levelCompleteTimer >= 20) {
                            coins = 10;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (dataBase == 4) {
                        if (coins == 0 && levelCompleteTimer == 60) {
                            coins = 1;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (coins == 1 && levelCompleteTimer == 80) {
                            coins = 2;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (coins == 2 && levelCompleteTimer == 100) {
                            coins = 3;
                            addEffect(21, 4504, 96, 1, -12, 10);
                        } else if (coins == 3 && counter == 3) {
                            coins = 4;
                            levelCompleteTimer = 0;
                        } else if (coins == 4 && levelCompleteTimer >= 20) {
                            coins = 5;
                            levelComplete = true;
                            levelCompleteTimer = 0;
                        }
                    } else if (dataBase == 5) {
                        if (coins == 0) {
                            coins = 1;
                            addEffect(25, 5056, 224, 0, 0, 0);
                        } else if (coins == 1 && !levelComplete && levelCompleteTimer == 60) {
                            coins = 2;
                            levelCompleteTimer = 0;
                            // Spawns 7 - counter entries from bonusTable, so fewer appear as
                            // counter grows and none once it reaches 7. Each entry's last argument
                            // is (type / 14) * 40: type 14 gives 40, while types 12 and 13 give 0.
                            for (int idx = 0; idx < 7 - counter; idx++) {
                                addEffect(bonusTable[idx * 3 + 1], bonusTable[idx * 3 + 0],
                                        224, bonusTable[idx * 3 + 2], 0,
                                        (bonusTable[idx * 3 + 1] / 14) * 40);
                            }
                        } else if (coins == 2 && !levelComplete && levelCompleteTimer % 120 == 0) {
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
                    // scrollPeriod is at least 64 here (see 758), so the modulo never divides by
                    // zero.
                    scrollCycle = (scrollCycle + 1) % scrollPeriod;
                    frameCounter = (frameCounter + 1) % 48;
                    if (leftSoftPressed) {
                        updateMusic();
                        gameState = 7;

                        // pending suppresses the full-screen clear at the top of paint for as long
                        // as the pause screen is up.
                        pending = true;
                        menuIndex = 0;
                        leftSoftPressed = false;
                    }
                    int showBar = 1;
                    int height = backgroundImage.getHeight();
                    // The progress bar is shown only when the bottom margin is at least max(icon
                    // height, 18) plus the font height.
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
                            // Fill width scales with scrollX / scrollLimit, leaving room for the
                            // icon. For example, on a 240-wide screen barW is 236, and a 12-px
                            // icon at half way gives (224 * scrollX) / scrollLimit = 112.
                            int fillW = ((barW - (backgroundImage.getWidth())) * scrollX) / (scrollLimit);
                            screenGraphics.setColor(0xf8f800);
                            screenGraphics.fillRect(3, barY + 1, fillW - 2, 2);
                            screenGraphics.drawImage(backgroundImage, fillW, barY - backgroundImage.getHeight() / 2 + 2, 0);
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
                                    (screenHeight - images[frameCounter].getHeight()) / 2, 17);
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
                                    (screenHeight - images[frameCounter].getHeight()) / 2, 17);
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
            
            // Blacks out the margins around the 240 x 240 play area at (offsetX, offsetY).
            // Full-screen states skip this, and state 6 keeps its top and bottom bands.
            if (gameState != 9 && gameState != 7 && gameState != 50 && gameState != 51 && gameState != 1) {
                screenGraphics.fillRect(offsetX + (0 - offsetX),
                        offsetY + (0 - offsetY),
                        offsetX,
                        screenHeight + 1);
                screenGraphics.fillRect(offsetX + 240,
                        offsetY + (0 - offsetY),
                        offsetX,
                        screenHeight + 1);
                if (gameState != 6) {
                    screenGraphics.fillRect(offsetX + (0 - offsetX),
                            offsetY + (0 - offsetY),
                            screenWidth,
                            offsetY);
                    screenGraphics.fillRect(offsetX + (0 - offsetX),
                            offsetY + 240,
                            screenWidth,
                            offsetY + 1);
                }
            }
            if (gameState == 2 && !bouncing) {
                drawSoftKeyLabels("确定", "退出");
            }
            if (gameState == 3 && !bouncing) {
                drawSoftKeyLabels("确定", "返回");
            }
            if (gameState == 4 && !bouncing && offsetY >= 20) {
                drawSoftKeyLabels("", "返回");
            }
            if (gameState == 9 && level > 0 && currentTrack > 0 && musicPlayer != null) {
                // restart the track if the player has stopped for a while
                if (musicPlayer.getState() != 400) {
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
        // Only the low four bits of loadState are tested, so System.gc() runs on every 16th paint
        // (0, 16, 32, ...).
        if ((loadState++ & 0xf) == 0) {
            System.gc();
        }
        loading = false;
    }
}
