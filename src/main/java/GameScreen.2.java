import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener {
    private static boolean graphicsReady = true;
    static int screenWidth;
    static int screenHeight;

    private static int gameState;
    private static int menuIndex;
    private static int difficulty = 0;
    private static boolean autoAim = true;
    private static int pendingFacing = -1;
    private static int lives = 5;
    static int frameCounter;
    private static boolean levelComplete;
    static int dataBase;
    private static int enemiesLeft;

    private static int playerX;
    private static int playerY;
    private static int playerState;
    private static int facing;
    private static int attackFrames;
    private static int actionTimer;
    private static int aimAngle;
    private static int comboCount;

    private static boolean fireRequested;
    private static boolean leftSoftPressed;
    private static int keyMask = 0;

    static int scrollLimit;
    static int scrollX;
    private static byte[] tileMap;

    private static short[] enemies = new short[6];
    private static int[] effects = new int[480];
    private static int bufferPos = 0;
    private static int dirtyLeft;
    private static int dirtyTop;
    private static int dirtyRight;
    private static int scrollCycle;
    private static boolean autoAdvance = true;

    static int chunkCount;
    static int chunkLoaded;

    static int[] bonusFrames;
    static byte[][] levelChunks;
    static byte[] buffer;

    // 每个特效占 8 个 int：类型、x、y、三个参数、前驱、后继（-1 表示空槽，-2 表示链表端点）
    private static int addEffect(int type, int x, int y, int valueA, int valueB, int valueC) {
        try {
            // A slot is free when its predecessor field is -1. The list head holds -2 there, so it
            // is never taken as free. Returns the slot index, or -1 when all 60 slots (480 / 8)
            // are in use.
            int slot = 0;
            int found = 0;
            for (int index = 0; index < 60; index++) {
                if (effects[index * 8 + 6] == -1) {
                    slot = index;
                    found = 1;
                    break;
                }
            }
            // When scrolling has reached its limit in state 9 or 7, effects spawned in this window
            // are moved 16 px left of the view. The window is empty unless screenWidth exceeds
            // 224.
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
                // dirtyTop and dirtyRight are the list's head and tail, and dirtyLeft is its
                // length. When the list is empty, the new slot becomes both ends.
                if (dirtyLeft == 0) {
                    dirtyTop = slot;
                    dirtyRight = slot;
                    effects[slot * 8 + 6] = -2;
                    effects[slot * 8 + 7] = -2;
                } else {
                    effects[dirtyRight * 8 + 7] = slot;
                    effects[slot * 8 + 6] = dirtyRight;
                    effects[slot * 8 + 7] = -2;
                    dirtyRight = slot;
                }
                dirtyLeft++;
                return slot;
            }
            return -1;
        } catch (Exception e1) {
            return -1;
        }
    }

    private static void removeEffect(int slot) {
        try {
            // Freeing a slot that is already free changes nothing, so dirtyLeft stays correct.
            if (effects[slot * 8 + 6] != -1) {
                // When the last node is removed, head and tail both become -2.
                if (dirtyTop == slot) {
                    dirtyTop = effects[slot * 8 + 7];
                }

                if (dirtyRight == slot) {
                    dirtyRight = effects[slot * 8 + 6];
                }

                if (effects[slot * 8 + 6] >= 0) {
                    effects[effects[slot * 8 + 6] * 8 + 7] = effects[slot * 8 + 7];
                }

                if (effects[slot * 8 + 7] >= 0) {
                    effects[effects[slot * 8 + 7] * 8 + 6] = effects[slot * 8 + 6];
                }

                // The links of the freed slot are reset to -1 below. A list walk that removes the
                // current node reads this saved successor instead.
                bufferPos = effects[slot * 8 + 7];
                effects[slot * 8 + 6] = -1;
                effects[slot * 8 + 7] = -1;
                --dirtyLeft;
            }

        } catch (Exception e1) {
        }
    }

    private void updateEffects() {
        int index = dirtyTop;
        int count = dirtyLeft;

        for (int n = 0; n < count; ++n) {
            this.drawEntity(index);
            this.updateEntity(index);
            // drawEntity or updateEntity may free this slot. Its next link then reads -1, and the
            // walk resumes from the successor removeEffect stored. The walk is bounded by the
            // count taken before the loop, not by the -2 end marker.
            if ((index = effects[8 * index + 7]) == -1) {
                index = bufferPos;
            }
        }

    }

    // 玩家 16x16 攻击框是否击中该矩形，返回命中数
    private int collideWithPlayer(int x, int y, int width, int height) {
        int hits;
        // A turn requested by auto-aim in checkPlayerCollision takes effect here, before the
        // attack box is placed.
        if (pendingFacing != -1) {
            facing = pendingFacing;
            pendingFacing = -1;
        }

        hits = 0;
        int attackX = 0;
        int attackY = 0;
        // Hits are counted only on attack frame 1, and only for targets on the side the player
        // faces.
        if (attackFrames == 1) {
            int baseY;
            int offsetY;
            if (playerState == 1) {
                // Facing 0 gives attackX = playerX + 12. Facing 1 gives playerX - 12 - 20 =
                // playerX - 32, so the 16 px box lies just beyond the player on either side.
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

    private int checkEnemyHits(int x, int y, int width, int height, int mode) {
        int totalDamage = 0;
        int hitIndex = 0;
        int scoreAdded = 0;

        // Only the first six-short record is checked.
        for (int i = 0; i < 1; i++) {
            if (enemies[i * 6 + 0] == 1) {
                short enemyX = enemies[i * 6 + 1];
                short enemyY = enemies[i * 6 + 2];
                short enemyType = enemies[i * 6 + 3];

                boolean hit = false;

                if (enemyType == 1) {
                    if (enemies[i * 6 + 4] == 2) {
                        int hitboxX = enemyX - 40;    // 80x48攻击框
                        int hitboxY = enemyY - 48;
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
                } else if (enemyType == 0) {
                    if (enemyX >= x && enemyX <= x + width && enemyY >= y && enemyY <= y + height) {
                        // In mode 2, a type 0 enemy is consumed: it spawns effect 6 and is
                        // removed.
                        if (mode == 2) {
                            menuIndex = 2;
                            addEffect(6, enemyX, enemyY, 0, 0, 0);
                            removeSprite(i);
                        }
                        hit = true;
                    }
                } else if (enemyType == 2 && mode != 1) {
                    if (enemyX >= x && enemyX <= x + width && enemyY >= y && enemyY <= y + height) {
                        removeSprite(i);
                        hit = true;
                    }
                }

                if (hit) totalDamage++;
            }
        }

        return totalDamage;
    }

    private boolean overlapsRect(int x, int y, int width, int height) {
        return checkPlayerCollision(x, y, width, height, false, false);
    }

    private boolean hitsPlayerRect(int x, int y, int width, int height, boolean bHit) {
        return checkPlayerCollision(x, y, width, height, bHit, true);
    }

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

        // In state 5 and above nothing collides, so a dead player takes no further hits.
        if (playerState < 5) {
            boolean bodyHit, nearHit;

            // 身体碰撞
            if (enemyW >= boxW) {
                bodyHit = rectsOverlap(enemyX, enemyY, enemyW, enemyH, boxX, boxY, boxW, boxH);
            } else {
                bodyHit = rectsOverlap(boxX, boxY, boxW, boxH, enemyX, enemyY, enemyW, enemyH);
            }
            // Damage needs bHit, aimAngle 180 and comboCount 0. It costs 3 lives on difficulty 2
            // and 2 otherwise, and comboCount 5 blocks repeat damage while it is nonzero.
            if (bodyHit && bHit && aimAngle == 180) {
                if (comboCount == 0) {
                    lives -= (difficulty == 2) ? 3 : 2;
                    comboCount = 5;
                }
                // Death is checked on every qualifying hit, even when comboCount blocked the
                // damage.
                if (lives <= 0) {
                    playerState = 5;
                    actionTimer = 1;
                }
            }

            // 扩大的范围：用于自动转向
            if (enemyW >= boxW + 50) {
                // The zone reaches 25 px past each side and 5 px higher. In the default state that
                // is playerX - 29 to playerX + 29.
                nearHit = rectsOverlap(enemyX, enemyY, enemyW, enemyH,
                        boxX - 25, boxY - 5, boxW + 50, boxH + 5);
            } else {
                nearHit = rectsOverlap(boxX - 25, boxY - 5, boxW + 50, boxH + 5,
                        enemyX, enemyY, enemyW, enemyH);
            }

            if (nearHit && bAutoAim && autoAim && aimAngle == 180) {
                int correctFacing = -1;
                // Difficulty 0 always turns toward the enemy. Difficulty 1 fires only when already
                // facing it, and other difficulties never auto-aim.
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
     * Only b's left and right edges are tested against a's horizontal span. A b that is wider than
     * a and covers it returns false, so callers pass the wider box as a. Edges are inclusive, so
     * touching rectangles count as overlapping.
     */
    private static boolean rectsOverlap(int aX, int aY, int aWidth, int aHeight, int bx, int by, int bwidth, int bheight) {
        if ((bx >= aX && bx <= aX + aWidth || bx + bwidth >= aX && bx + bwidth <= aX + aWidth)
                && (by >= aY && by <= aY + aHeight || by + bheight >= aY && by + bheight <= aY + aHeight)) {
            return true;
        }
        // Vertically, a b that spans all of a is accepted here. Horizontally there is no such
        // case, which is why callers order the arguments by width.
        if ((bx >= aX && bx <= aX + aWidth || bx + bwidth >= aX && bx + bwidth <= aX + aWidth) && by <= aY && by + bheight >= aY + aHeight) {
            return true;
        }
        return false;
    }

    private int angleToPlayer(int x, int y) {
        return angleBetween(x, y, playerX, playerY - 12);
    }

    // 将差值缩小到 8x8 范围内后查表求方向
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        // Halving both deltas together keeps their ratio roughly while shrinking them to table
        // indices 0..7. For example, (40, 20) → (20, 10) → (10, 5) → (5, 2), giving index 21.
        for (; dy >= 8 || dy <= -8; dy /= 2) {
            dx /= 2;
        }

        if (0 <= dx) {
            for (; 8 <= dx; dy /= 2) {
                dx /= 2;
            }

            // The other quadrants reuse the same table through the reflections 32 - t, 64 - t and
            // 32 + t.
            if (0 <= dy) {
                return jumpTable[dx + dy * 8];
            } else {
                return 32 - jumpTable[dx - dy * 8];
            }
        } else {
            for (; -8 >= dx; dy /= 2) {
                dx /= 2;
            }

            if (0 <= dy) {
                return 64 - jumpTable[-dx + dy * 8];
            } else {
                return 32 + jumpTable[-dx - dy * 8];
            }
        }
    }

    private void handleEffectEvent(int event) {
        int index = dirtyTop;
        int count = dirtyLeft;

        for (int n = 0; n < count; ++n) {
            if (event == 2) {
                // Event 2 affects only effects from screen centre + 8 to the right edge + 8, and
                // only when dataBase is 5. Each effect is switched to state 2 once.
                if (dataBase == 5 && effects[index * 8 + 1] >= scrollX + screenWidth / 2 + 8 && effects[index * 8 + 1] <= scrollX + screenWidth + 8) {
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
                removeEffect(index);
            }

            if ((index = effects[8 * index + 7]) == -1) {
                index = bufferPos;
            }
        }

    }

    private void spawnGroundEffect() {
        int[] groundRow = new int[15];
        int groundCount = 0;

        int effectX;
        int i;
        // Nothing spawns once scrolling has reached its limit.
        if (scrollX != scrollLimit) {
            if (scrollCycle == 0) {
                for(i = 0; i < 15; ++i) {
                    // tileMap is stored column by column, 15 rows each. The scan runs top to
                    // bottom, and the first ground tile at or below the player's row is used.
                    if (tileMap[(scrollX + screenWidth) / 16 * 15 + i] == 1) {
                        groundRow[groundCount++] = i;
                    }
                }

                for(i = 0; i < groundCount; ++i) {
                    if (groundRow[i] >= playerY / 16) {
                        // The x value is snapped to the 16 px tile grid, then placed 8 px beyond
                        // the right edge.
                        effectX = scrollX - scrollX % 16 + (screenWidth + 8);
                        int effectY = groundRow[i] * 16;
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
                        // A scrollCycle of 15 gives a valueA of 40, and 25 gives 50.
                        addEffect(12, effectX, effectY, (4 + scrollCycle / 25) * 10 + 0, 0, 0);
                        return;
                    }
                }
            }

        }
    }

    public final void reset() {
        this.updateMusic();
        // This is set only in state 9 while the level is unfinished and enemies remain or the
        // player is alive.
        if (gameState != 0 && gameState == 9 && (enemiesLeft > 0 || playerState < 5) && !levelComplete) {
            leftSoftPressed = true;
        }

        autoAdvance = true;
        graphicsReady = true;
        // Every held-key bit is dropped.
        keyMask = 0;
    }

    private static boolean loadChunks(String name, boolean cacheAll, byte[] data) {
        clearChunks();

        try {
            buffer = data;
            int pos = 0;
            // The layout is a 2-byte little-endian count, then that many 4-byte little-endian
            // offsets, then the chunk data. The last offset only marks the end, so there are
            // chunkCount - 1 chunks.
            chunkCount = data[pos++] & 255;
            chunkCount += (data[pos++] & 255) << 8;

            bonusFrames = new int[chunkCount];
            for(int i = 0; i < chunkCount; ++i) {
                bonusFrames[i] = data[pos++] & 255;
                bonusFrames[i] += (data[pos++] & 255) << 8;
                bonusFrames[i] += (data[pos++] & 255) << 16;
                bonusFrames[i] += (data[pos++] & 255) << 24;
            }
            if (cacheAll) {
                levelChunks = new byte[chunkCount][];
                for (int i = 0; i < chunkCount - 1; i++) {
                    int chunkSize = bonusFrames[i + 1] - bonusFrames[i];
                    if (chunkSize > 0) {
                        levelChunks[i] = new byte[chunkSize];
                        // Cached chunks are copied back to back from just after the header.
                        // Zero-size chunks stay null.
                        System.arraycopy(data, pos, levelChunks[i], 0, chunkSize);
                        pos += chunkSize;
                    }
                }
                System.gc();
            } else {
                chunkLoaded = 0;
            }

        } catch (Exception e1) {
            return false;
        }
        System.gc();
        return true;
    }

    private static void clearChunks() {
        bonusFrames = null;
        levelChunks = null;
        chunkCount = 0;
        System.gc();
    }

    private static byte[] getChunk(int index) {
        byte[] result = null;
        if (index >= 0 && index < chunkCount - 1) {
            int size = bonusFrames[index + 1] - bonusFrames[index];
            if (size == 0) return null;

            if (levelChunks == null) {
                // 流式模式：按需从 buffer 读取
                try {
                    // Streaming only moves forward: a chunk below the last one read returns null.
                    if (index < chunkLoaded) return null;  // 已读过的块跳过
                    // The header is skipped first. For example, 3 offsets mean 2 + 12 = 14 bytes.
                    int start = chunkCount * 4 + 2 + bonusFrames[index];
                    result = new byte[size];
                    System.arraycopy(buffer, start, result, 0, size);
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

}
