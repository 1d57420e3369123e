import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that also runs as a thread body and receives media player events. Its state
 * fields are static, so they are shared across instances.
 */
final class GameScreen extends FullCanvas implements Runnable, PlayerListener {

    /**
     * Screen size as stored here; it is not used while drawing effects.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Global tick count used for animations that do not depend on any record's own counter.
     */
    static int frameCounter;
    /**
     * Horizontal view offset, subtracted from each record's world x before drawing.
     */
    static int scrollX;
    /**
     * Holds 60 records of 8 ints each; record i starts at i * 8. As read here, slot 0 is the type,
     * slot 1 is the world x, slot 2 is y, and slots 3 to 5 are per-type counters or variant
     * numbers.
     */
    private static int[] effects = new int[60 * 8];

    /**
     * Draws one record of the effects table. Each case picks one source rectangle and a screen
     * position, and the single drawSprite call at the end draws it. Any value outside a case's
     * handled ranges returns early, so nothing is drawn. Every path that reaches the final call
     * must assign all seven locals, or Java's definite-assignment rule rejects the method.
     * Removing an early return therefore breaks compilation instead of drawing garbage. index must
     * be 0 to 59, since the reads go up to index * 8 + 5 in a 480-int array.
     */
    private void drawEntity(int index) {
        int type = effects[index * 8 + 0];
        // Converts world x to screen x by subtracting the scroll offset. y is used as stored, so
        // vertical position does not scroll.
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
            case 0:
                    // frameCounter modulo 4 steps the strip through rows 16, 24, 32 and 40. The
                    // final frame alternates between rows 16 and 32 on frameCounter modulo 2.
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
                    // The y bands are contiguous and each one selects a taller frame anchored on
                    // its bottom edge. For example, y = 100 falls in 92..123 and draws a 16x32
                    // frame from (64,40) at (cameraX - 8, 68). Any y above 224 draws nothing.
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
                                            // This needs y to be exactly 224. With height 32, the
                                            // offset of 31 puts the frame's last row on y itself,
                                            // one row lower than the other bands. Slot 3 picks a
                                            // 32-pixel column; for example, 2 gives srcX 80.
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
                    // These tests use the screen x (world x minus scrollX), so which frame shows
                    // depends on where the view is scrolled, not only on the record. Order
                    // matters: every branch after the first else-if is reached only with cameraX
                    // of 192 or more. The 24x24 frame at (200,96) is shared by three branches.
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
                            // This needs cameraX to be exactly 192 and y above 128. Any other
                            // cameraX from 192 to 251 falls through to the y tests below.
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
                                        // Once the screen x reaches 252, this type is not drawn at
                                        // all.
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
                    // Slot 3 divided by 2, modulo 2, flips the animation frame every two ticks.
                    // Counters 0 and 1 give srcX 32, and 2 and 3 give 40. Any y below 168 draws
                    // nothing.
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
                                            // Every y of 224 or more shows the same still 32x40
                                            // frame.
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
                    // The 192x80 panel and the 64x80 overlays use fixed screen coordinates that
                    // ignore cameraX and scrollX, so they stay put while the view scrolls. They
                    // are drawn before the entity-relative frame below. That frame's early return
                    // therefore still leaves the panel visible: for a counter below 30, only the
                    // panel shows.
                    if (effects[index * 8 + 3] < 141) {
                        drawSprite(9, 40, 80, 192, 80, 0, 176);
                    }
                    // The overlay frame changes every 18 ticks from 69 onward, except the last two
                    // steps, which last 9 ticks each. From 132 to 140 a wider 128-pixel frame at x
                    // 32 replaces it.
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

                    // The entity-relative frame starts at a counter of 30 and grows in 3-tick
                    // steps up to 41. After that it falls into the looping frames below.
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
                                        // From a counter of 42 on, this loops through three
                                        // 64-pixel columns, changing every 3 ticks. For example,
                                        // 42..44 give 192, 45..47 give 256, 48..50 give 320, and
                                        // 51 wraps back to 192.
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
                    // Slot 3 modulo 5 picks one of five placements of the same 16x16 frame:
                    // centred, 8 up, 8 left, 8 down, 8 right. Java's % keeps the sign of the
                    // dividend, so a negative counter matches none of the branches and draws
                    // nothing.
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
                    // A negative counter shows the small frame without the size pulse.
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
                        // Slot 3 divided by 2, modulo 2, switches every two ticks between a 16x16
                        // frame at (272,112) and a 32x32 frame at (264,64). Both stay centred on
                        // the same point. For example, a counter of 2 gives x = cameraX - 16, y2 =
                        // y - 16, size 32x32, source (264,64).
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
                    // Only values 0 to 3 in slot 3 draw. Value 3 animates on the global
                    // frameCounter rather than on the record.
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
                // Slot 5 picks an 8-pixel row below 104. For example, 2 gives srcY 120.
                srcY = 13 * 8 + effects[index * 8 + 5] * 8;
                break;
            case 12:
                {
                    if (effects[index * 8 + 4] == 0) {
                        image = 13;
                        x = cameraX - 8;
                        y2 = y - 31;
                        width = 2 * 8;
                        height = 4 * 8;
                        // Slot 3 modulo 10 picks a 32-pixel row, and slot 5 modulo 3 cycles one of
                        // three 16-pixel columns. For example, slot 3 = 11 with slot 5 = 5 reads
                        // (32,32). With height 32, y - 31 puts the last row on y.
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
                                // The wider pose moves 8 pixels further left for each row step.
                                // For example, slot 3 = 11 gives x = cameraX - 16.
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
                                if (effects[index * 8 + 4] == 3) {
                                    image = 13;
                                    // This 32-wide pose moves 16 pixels left per row step, twice
                                    // the shift of the 24-wide pose above.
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
                    // Below 40 on slot 5, a fixed 32x16 frame is drawn whatever the pose. From 40
                    // on, slot 4 picks the pose. For pose 0, slot 5 modulo 3 animates the column:
                    // for example, 40 gives 40 % 3 = 1, so srcX is 64.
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
                                if (effects[index * 8 + 4] == 3) {
                                    image = 13;
                                    x = cameraX - 8;
                                    y2 = y - 31;
                                    width = 2 * 8;
                                    height = 4 * 8;
                                    srcX = 12 * 8;
                                    // Unlike the other poses, this one animates on slot 5 modulo
                                    // 2, not on the slot 3 row.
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
                // Slot 3 picks a 16-pixel column from 48 onward. For example, 1 gives srcX 64.
                srcX = (3 + effects[index * 8 + 3]) * 16;
                srcY = 10 * 16;
                break;
            case 17:
                image = 13;
                // Slot 3 is expected to be 0 or 1. At 0, the 32-pixel frame sits 24 pixels left of
                // cameraX and reads row 64. At 1, it sits 8 pixels left and reads row 96.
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
                        // Slot 5 modulo 3 picks a cell in a 2x2 grid of 32-pixel steps: modulo 2
                        // gives the column and divided by 2 gives the row. So 0 gives (112,64), 1
                        // gives (144,64) and 2 gives (112,96). Slot 3 then adds 16 pixels per step
                        // to srcY.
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
                    // Pose 0 is a 16x16 frame stepped down 16 pixels per slot 3 value. Pose 1
                    // shifts left 8 pixels per slot 3 value.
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
                    // Only when slot 5 modulo 10 is 0 is an extra 48x48 sprite drawn, 79 pixels
                    // above y. It goes in before the body frame, so the body is drawn over it.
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
                    if (effects[index * 8 + 4] % 10 == 0) {
                        // The 48x8 strip drawn first animates on slot 5 modulo 4, one 8-pixel row
                        // per step.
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
                            // Slot 4 packs two values: the ones digit picks the pose, and the tens
                            // part picks one of two layouts. For example, 41 is pose 1 with tens
                            // part 4, so it takes the second layout. Poses 1 and 3 use the same
                            // two layouts in swapped order. A negative slot 4 leaves a negative
                            // remainder and draws nothing.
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
                // Slot 3 counts from 1. For example, 1 gives srcX 112 and 3 gives 128. A 0 reads
                // the column just before.
                srcX = (14 + (effects[index * 8 + 3] - 1)) * 8;
                srcY = 8 * 8;
                break;
            case 24:
                {
                    // Values 0 and 1 have their own frames. Every other value, including
                    // negatives, falls to the third frame, so this type never returns early.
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
            // Types outside 0 to 24 draw nothing.
            default:
                return;
        }
        // Draws the one rectangle chosen above. The extra drawSprite calls inside some cases run
        // earlier, so this one lands on top of them.
        drawSprite(image, x, y2, width, height, srcX, srcY);
    }
}
