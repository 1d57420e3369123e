import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.media.PlayerListener;

final class GameScreen extends FullCanvas implements Runnable, PlayerListener {
   static int screenWidth;
   static int screenHeight;
   private static Random random;
   private static int score;
   private static int gameState;
   private static int menuIndex;
   private static boolean bouncing;
   private static int counter;
   static int frameCounter;
   private static boolean levelComplete;
   private static int levelCompleteTimer;
   private static int coins;
   static int dataBase;
   private static int hitCount;
   private static boolean spawnEnabled;
   private static int enemiesLeft;
   private static int playerX;
   private static int playerY;
   private static int playerState;
   private static int attackFrames;
   private static int chargeCounter;
   private static int attackType;
   private static int aimAngle;
   private static int attackCount;
   static int scrollLimit;
   static int scrollX;
   /**
    * 60 slots of 8 ints each.
    */
   private static int[] effects = new int[480];
   /**
    * One full turn in 16 steps, scaled so that 256 means 1.0; index 4 is the peak.
    */
   private static short[] sineTable = new short[]{0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
   private static boolean autoAdvance = true;
   static int chunkCount;
   static int chunkLoaded;

   // Each effect takes 8 ints in effects: [0] type, [1] world x, [2] y, [3..5] per-type state.
   private void updateEffect(int slot) {
      // screenX, worldX and worldY hold the position from before this frame's move. Most cases
      // test against them.
      int screenX = effects[slot * 8 + 1] - scrollX;
      int screenY = effects[slot * 8 + 2];
      int worldX = effects[slot * 8 + 1];
      int worldY = effects[slot * 8 + 2];
      int tile;
      int hits;
      int angle;
      switch(effects[slot * 8 + 0]) {
      case 0:
         effects[slot * 8 + 1] = effects[slot * 8 + 1] - 3;
         // [3] is a one-shot flag, so the type 1 effect spawns only once, as this passes screen x
         // 120.
         if (screenX <= 120 && effects[slot * 8 + 3] == 0) {
            effects[slot * 8 + 3] = 1;
            this.addEffect(1, screenX, screenY + 8, 0, 0, 0);
         }

         if (screenX <= -20) {
            this.removeEffect(slot);
         }
         break;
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
         // Without autoAdvance it stays at the edge and keeps updating.
         if (screenX >= 248 && autoAdvance) {
            gameState = 8;
            bouncing = true;
            this.removeEffect(slot);
         }
         break;
      case 2:
         // The first leg runs only while y is exactly 232; a start at another y goes straight to
         // the diagonal climb.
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
            bouncing = true;
            spawnEnabled = false;
            enemiesLeft = enemiesLeft + 1;
            // enemiesLeft is capped at 99, and dataBase cycles 0..5, so 5 wraps to 0.
            if (enemiesLeft > 99) {
               enemiesLeft = 99;
            }

            dataBase = (dataBase + 1) % 6;
            hitCount = hitCount + 1;
            this.removeEffect(slot);
         }
         break;
      case 3:
         // Falls only on every fourth frame, when [3] % 4 is 1.
         if (effects[slot * 8 + 3] % 4 == 1) {
            effects[slot * 8 + 2] += 4;
            if (effects[slot * 8 + 2] >= 224) {
               effects[slot * 8 + 2] = 224;
            }
         }

         effects[slot * 8 + 3] += 1;
         break;
      case 4:
         effects[slot * 8 + 3] += 1;
         // [3] is a frame clock, so each == test fires once as it passes. Without autoAdvance it
         // keeps counting past 141.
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
         if (effects[slot * 8 + 4] != 2) {
            // With dataBase 5 and at least one coin, pickups move 8 px per frame instead of 4.
            if (dataBase == 5 && coins >= 1) {
               effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 8;
            } else {
               effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 4;
            }

            effects[slot * 8 + 2] += effects[slot * 8 + 5];
            // Only a [3] of 0 turns left at the right edge.
            if (effects[slot * 8 + 3] == 0 && screenX >= screenWidth - 16) {
               effects[slot * 8 + 4] = 1;
            }

            // Stops moving once it falls onto a getTile mode 1 tile 16 px below, or reaches screen
            // y 208.
            if (effects[slot * 8 + 5] > 0 && (getTile(worldX, worldY + 16, 1) == 1 || screenY >= 208)) {
               effects[slot * 8 + 4] = 2;
            }

            // Gravity adds 4 every third frame, capped at 8.
            if (frameCounter % 3 == 0) {
               effects[slot * 8 + 5] += 4;
               if (effects[slot * 8 + 5] > 8) {
                  effects[slot * 8 + 5] = 8;
               }
            }
         }

         if (this.overlapsRect(screenX - 4, screenY - 4, 8, 8)) {
            score += 100;
            // [3] picks the effect. 3 sets aimAngle to 0; any other value becomes attackType, and
            // 2 also resets the charge and gives 4 attack frames.
            if (effects[slot * 8 + 3] == 3) {
               aimAngle = 0;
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

            if (dataBase == 5 && coins >= 1) {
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
         // Direction [3] runs 0..15 in steps of 22.5 degrees. Index +4 gives the cosine for x and
         // index +8 the negated sine for y, so direction 4 points up on screen. Division truncates
         // toward zero: direction 0 moves (+8, 0), direction 2 moves (+5, -5) since 8*181/256 = 5,
         // and direction 12 moves (0, +8).
         effects[slot * 8 + 1] += 8 * sineTable[(4 + effects[slot * 8 + 3]) % 16] / 256;
         effects[slot * 8 + 2] += 8 * sineTable[(8 + effects[slot * 8 + 3]) % 16] / 256;
         if (screenX > 0 && screenX < screenWidth && screenY > 0 && screenY < 232) {
            if (this.hitsPlayerRect(screenX - 3, screenY - 2, 6, 4, true, false)) {
               this.removeEffect(slot);
            }
         } else {
            this.removeEffect(slot);
         }
         break;
      case 10:
         effects[slot * 8 + 1] += (1 - effects[slot * 8 + 4] * 2) * 2;
         effects[slot * 8 + 2] += effects[slot * 8 + 5];
         // Impact is tested only while falling.
         if (effects[slot * 8 + 5] > 0 && (getTile(worldX, worldY, 1) == 1 || screenY >= 224 || this.hitsPlayerRect(screenX - 4, screenY - 4, 8, 8, true, false))) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }

         // Vertical speed grows 8 per frame, capped at 16. From -16 it moves up 16, then 8, holds
         // one frame, then falls 8 and 16.
         effects[slot * 8 + 5] += 8;
         if (effects[slot * 8 + 5] > 16) {
            effects[slot * 8 + 5] = 16;
         }

         if (screenX < 0 || screenX > screenWidth) {
            this.removeEffect(slot);
         }
         break;
      case 11:
         int enemyHits = this.checkEnemyHits(worldX - 6, worldY - 10, 12, 14, 1);
         boolean touching = this.hitsPlayerRect(screenX - 3, screenY - 10, 6, 14, true, false);
         // A touch while aimAngle is 180 only bursts it, with no score. An enemy hit, or a touch
         // with aimAngle below 180, scores 500.
         if (touching && aimAngle == 180) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         } else if (enemyHits > 0 || touching && aimAngle < 180) {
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
         if (effects[slot * 8 + 4] == 0) {
            // [3] packs three digits: ones is the direction (0 right, 1 left), tens the walking
            // speed, and hundreds 1 bumps counter on leaving or when the hop ends. 1 - dir*2 gives
            // +1 or -1, so [3] = 131 walks left 3 per frame.
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * (effects[slot * 8 + 3] % 100 / 10);
            if (screenX < screenWidth && getTile(worldX, worldY, 0) == 0) {
               effects[slot * 8 + 4] = 1;
            }

            effects[slot * 8 + 5] += 1;
         } else if (effects[slot * 8 + 4] == 1) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            if (getTile(worldX, worldY, 1) == 1) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            } else {
               effects[slot * 8 + 2] += 8;
            }
         } else if (effects[slot * 8 + 4] == 2) {
            // Defeat hop, with the same shape in the other walkers. Counting [5] from 0, it rises
            // 8 on 0 and 1, holds on 2 and 3, drops 8 on 4 through 8, and is removed at 8, ending
            // 24 below where it was hit.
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
                  // Breaking right after removeEffect keeps the hit and exit checks below from
                  // running on the removed slot.
                  break;
               }
            }

            effects[slot * 8 + 5] += 1;
         }

         // && binds tighter than ||. A hit from checkEnemyHits or collideWithPlayer always counts;
         // a touch counts only while aimAngle is below 180.
         if (effects[slot * 8 + 4] != 2 && (this.checkEnemyHits(worldX - 8, worldY - 24, 16, 24, 0) + this.collideWithPlayer(screenX - 8, screenY - 24, 16, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true) && aimAngle < 180)) {
            score += 200;
            effects[slot * 8 + 4] = 2;
            effects[slot * 8 + 5] = 0;
         }

         // Removed only after leaving by the edge it walks toward: the right edge when moving
         // right, the left edge when moving left.
         if (screenX >= screenWidth + 8 && effects[slot * 8 + 3] % 10 == 0 || screenX <= -8 && effects[slot * 8 + 3] % 10 == 1) {
            if (effects[slot * 8 + 3] / 100 == 1) {
               counter = counter + 1;
            }

            this.removeEffect(slot);
         }
         break;
      case 13:
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            // Lunges when the player is within 52 px ahead on its facing side and between its y
            // and 24 px above it.
            if (playerY <= screenY && playerY >= screenY - 24 && (effects[slot * 8 + 3] % 10 == 0 && playerX - screenX <= 52 && playerX > screenX || effects[slot * 8 + 3] % 10 == 1 && screenX - playerX <= 52 && screenX > playerX)) {
               // State 3 moves forward, rises 8 for three frames, holds while [5] is 3 or 4, then
               // falls until getTile mode 1 returns 1. The break skips this frame's hit and exit
               // checks.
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
            // The lunge hit box is 24 wide and shifted toward the facing side: x-8 to x+16 facing
            // right, x-16 to x+8 facing left.
            if (this.checkEnemyHits(worldX - 8 - effects[slot * 8 + 3] % 10 * 8, worldY - 32, 24, 32, 0) + this.collideWithPlayer(screenX - 8 - effects[slot * 8 + 3] % 10 * 8, screenY - 28, 24, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 24, 8, 16, true) && aimAngle < 180) {
               score += 1000;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 0;
            }
         } else if (effects[slot * 8 + 4] != 2 && (this.checkEnemyHits(worldX - 8, worldY - 24, 16, 24, 0) + this.collideWithPlayer(screenX - 8, screenY - 24, 16, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true) && aimAngle < 180)) {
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
      case 14:
         // Below 40, [5] is a lead-in with no movement and a low, wide hit box. The walk and the
         // hop keep [5] at 40 or more, so this hop reads 40..47 where other walkers read 0..7.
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
               // A touch from the player in either phase ends the update early, skipping the hit
               // tests and the off-screen removal for this frame.
               if (this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true)) {
                  break;
               }

               hits = this.collideWithPlayer(screenX - 8, screenY - 24, 16, 24);
            } else {
               if (this.touchesPlayer(screenX - 8, screenY - 10, 16, 8, true)) {
                  break;
               }

               hits = this.collideWithPlayer(screenX - 16, screenY - 12, 32, 12);
            }

            if (hits > 0) {
               score += 100;
               // The dropped type 8 takes [3] as its kind and starts with vertical speed -8, so it
               // rises first.
               this.addEffect(8, worldX, worldY - 8, effects[slot * 8 + 3], 0, -8);
               if (dataBase == 5 && coins >= 1) {
                  counter = counter + 1;
                  // Here counter is capped at 7.
                  if (counter >= 7) {
                     counter = 7;
                  }
               }

               this.removeEffect(slot);
               break;
            }

            if (this.checkEnemyHits(worldX - 8, worldY - 24, 16, 24, 0) > 0) {
               score += 100;
               effects[slot * 8 + 4] = 2;
               // An enemy hit skips the drop and starts the hop at offset 40.
               effects[slot * 8 + 5] = 40;
            }
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 15:
         // [3] holds the direction in the ones digit, the climb mode in the tens (1 down, 2 up),
         // and a counted flag in the hundreds, read when the hop ends.
         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] % 10 * 2) * 4;
            // worldX is refreshed after the move so the tile checks below use the new position.
            worldX = effects[slot * 8 + 1];
            // About one frame in 30 starts a shot while the player is within 24 px above. Math.abs
            // of Integer.MIN_VALUE stays negative and its remainder is never 13, so that value
            // does not trigger.
            if (playerY <= screenY && playerY >= screenY - 24 && Math.abs(random.nextInt()) % 30 == 13) {
               effects[slot * 8 + 4] = 4;
               effects[slot * 8 + 5] = 0;
               break;
            } else {
               if (screenX < screenWidth) {
                  if (playerY > screenY) {
                     // A climb starts only toward the player: down when the player is lower (mode
                     // 3 tile 2), up when the player is more than 24 px higher (mode 2 tile 2).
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
            if (effects[slot * 8 + 3] % 100 / 10 == 1) {
               if ((tile = getTile(worldX, worldY, 0)) == 1) {
                  effects[slot * 8 + 4] = 0;
                  if (screenX <= playerX) {
                     // Leaving the climb turns it to face the player and clears the tens digit
                     // while keeping the hundreds, so 121 becomes 100 or 101.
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
            if (effects[slot * 8 + 5] == 2) {
               // The shot starts 14 px ahead and 20 up. Direction 0 or 8 of the 16-step table is
               // straight right or straight left.
               this.addEffect(9, worldX + (1 - effects[slot * 8 + 3] % 10 * 2) * 14, worldY - 20, effects[slot * 8 + 3] % 10 * 8, 0, 0);
            } else if (effects[slot * 8 + 5] == 6) {
               effects[slot * 8 + 4] = 0;
               effects[slot * 8 + 5] = 0;
            }

            effects[slot * 8 + 5] += 1;
         }

         if (effects[slot * 8 + 4] == 4) {
            if (this.checkEnemyHits(worldX - 12, worldY - 24, 24, 24, 0) + this.collideWithPlayer(screenX - 12, screenY - 24, 24, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true) && aimAngle < 180) {
               score += 500;
               effects[slot * 8 + 4] = 2;
               effects[slot * 8 + 5] = 0;
            }
         } else if (effects[slot * 8 + 4] != 2 && (this.checkEnemyHits(worldX - 8, worldY - 24, 16, 24, 0) + this.collideWithPlayer(screenX - 8, screenY - 24, 16, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true) && aimAngle < 180)) {
            score += 500;
            effects[slot * 8 + 4] = 2;
            effects[slot * 8 + 5] = 0;
         }

         // Turns around 8 px inside each screen edge instead of leaving the screen.
         if (screenX >= screenWidth - 8 && effects[slot * 8 + 3] % 10 == 0 || screenX <= 8 && effects[slot * 8 + 3] % 10 == 1) {
            // turn around, keeping the climbing mode kept in the tens digit
            int tens = effects[slot * 8 + 3] / 10;
            effects[slot * 8 + 3] %= 10;
            effects[slot * 8 + 3] = (effects[slot * 8 + 3] + 1) % 2;
            effects[slot * 8 + 3] += tens * 10;
         }
         break;
      case 16:
         if (playerX <= screenX) {
            effects[slot * 8 + 3] = 1;
         } else {
            effects[slot * 8 + 3] = 0;
         }

         if (screenX > 0 && screenX < screenWidth) {
            // Fires on step 5 of each 30-frame cycle, only while on screen, playerState is below 5
            // and aimAngle is exactly 180.
            effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 30;
            if (playerState < 5 && aimAngle == 180 && effects[slot * 8 + 5] == 5) {
               // Only buckets 34..46 (directions 9 to 11, fired 5 px left) and 50..62 (directions
               // 13 to 15, fired 5 px right) shoot. Other angles, including straight down, fire
               // nothing.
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
         if (screenX <= 24) {
            effects[slot * 8 + 3] = 0;
         } else if (screenX >= 216) {
            effects[slot * 8 + 3] = 1;
         }

         if (effects[slot * 8 + 4] == 0) {
            effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] * 2) * 5;
            // About one frame in 40 starts a dive.
            if (Math.abs(random.nextInt()) % 40 == 23) {
               effects[slot * 8 + 4] = 1;
            }

            // In patrol, drops a type 10 bomb every 60 frames, with upward speed -16 and its own
            // facing.
            if (effects[slot * 8 + 5] % 60 == 13) {
               this.addEffect(10, worldX, worldY, 0, effects[slot * 8 + 3], -16);
            }
         } else if (effects[slot * 8 + 4] == 1) {
            // During the dive it drifts opposite to its patrol direction.
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] * 2 - 1) * 4;
            effects[slot * 8 + 2] += 16;
            if (effects[slot * 8 + 2] >= 184) {
               effects[slot * 8 + 2] = 184;
               // Lands at y 184, waits until [5] reaches 20 from the landing reset, then climbs
               // back to 72.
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
         if (this.checkEnemyHits(worldX - 8, worldY - 16, 16, 40, 0) + this.collideWithPlayer(screenX - 8, screenY - 8, 16, 16) > 0 || this.touchesPlayer(screenX - 4, screenY - 8, 8, 16, true) && aimAngle < 180) {
            score += 2000;
            counter = counter + 1;
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }
         break;
      case 18:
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
         // Only the moving state can be hit. A hit scores and bumps counter at once, then plays
         // the hop.
         if (effects[slot * 8 + 4] == 0 && (this.checkEnemyHits(worldX - 12, worldY - 16, 24, 16, 0) + this.collideWithPlayer(screenX - 12, screenY - 16, 24, 16) > 0 || this.touchesPlayer(screenX - 4, screenY - 16, 8, 16, true) && aimAngle < 180)) {
            score += 1000;
            counter = counter + 1;
            effects[slot * 8 + 4] = 1;
            effects[slot * 8 + 5] = 0;
         }

         // Removed only after passing 16 px beyond the edge it moves toward.
         if (screenX >= screenWidth + 16 && effects[slot * 8 + 3] == 0 || screenX <= -16 && effects[slot * 8 + 3] == 1) {
            this.removeEffect(slot);
         }
         break;
      case 19:
         if (effects[slot * 8 + 4] == 0) {
            if (playerX <= screenX) {
               effects[slot * 8 + 3] = 1;
            } else {
               effects[slot * 8 + 3] = 0;
            }

            // Fires only when more than 32 px away horizontally; the fire cycle pauses while
            // closer.
            if (Math.abs(screenX - playerX) > 32) {
               effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 30;
               if (playerState < 5 && aimAngle == 180 && effects[slot * 8 + 5] == 5) {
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

         if (effects[slot * 8 + 4] == 0 && (this.checkEnemyHits(worldX - 8, worldY - 16, 16, 32, 0) + this.collideWithPlayer(screenX - 8, screenY - 16, 16, 16) > 0 || this.touchesPlayer(screenX - 8, screenY - 8, 16, 8, true) && aimAngle < 180)) {
            score += 200;
            effects[slot * 8 + 4] = 1;
            effects[slot * 8 + 5] = 0;
         }

         if (screenX <= -8) {
            this.removeEffect(slot);
         }
         break;
      case 20:
         effects[slot * 8 + 1] += (1 - effects[slot * 8 + 3] * 2) * 4;
         effects[slot * 8 + 2] += effects[slot * 8 + 4];
         if (effects[slot * 8 + 4] > 0 && (screenY >= 224 || this.hitsPlayerRect(screenX - 4, screenY - 4, 8, 8, true, false))) {
            this.addEffect(5, worldX, worldY, 0, 0, 0);
            this.removeEffect(slot);
         }

         if (effects[slot * 8 + 5] % 2 == 1) {
            // Vertical speed [4] grows by 4 every other frame, capped at 32. A shot fired with -20
            // rises 20, 20, 16, 16, 12 and so on.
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
         // [5] packs three fields. The ones digit is the state (0 active, 1 hop), the tens digit
         // sets the counted flag and the speed-up period, and [5]/100 counts active frames. Adding
         // 100 per frame leaves the low digits intact, so 310 becomes 410.
         if (effects[slot * 8 + 5] % 10 == 0) {
            if (playerX <= screenX) {
               effects[slot * 8 + 3] = 1;
            } else {
               effects[slot * 8 + 3] = 0;
            }

            effects[slot * 8 + 1] += effects[slot * 8 + 4];
            effects[slot * 8 + 2] += 4;
            // Beyond scrollLimit + screenWidth, -1 replaces the tile lookup, so only reaching
            // screen y 224 ends the fall there.
            if (effects[slot * 8 + 4] > 0 && ((worldX >= scrollLimit + screenWidth ? -1 : getTile(worldX, worldY, 1)) > 0 || screenY >= 224)) {
               // Adding 100 to [3] sets the hundreds digit of the new type 15, so it counts when
               // its hop ends.
               this.addEffect(15, worldX, worldY, effects[slot * 8 + 3] + 100, 0, 0);
               this.removeEffect(slot);
               break;
            }

            if (playerState < 5 && aimAngle == 180 && effects[slot * 8 + 5] / 100 % 15 == 0) {
               // (angle + 48) % 64 turns the 64-step angle into 4-wide buckets, one per shot
               // direction. The bucket above 62 or at most 2 wraps to direction 0.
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

            // Speed [4] grows by 4 on each frame where the frame count modulo (4 + tens) is 3,
            // capped at 8. With tens 0 that is frames 3, 7, 11 and so on.
            if (effects[slot * 8 + 5] / 100 % (4 + effects[slot * 8 + 5] % 100 / 10) == 3) {
               effects[slot * 8 + 4] += 4;
               if (effects[slot * 8 + 4] > 8) {
                  effects[slot * 8 + 4] = 8;
               }
            }

            effects[slot * 8 + 5] += 100;
         } else if (effects[slot * 8 + 5] % 10 == 1) {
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

         if (effects[slot * 8 + 5] % 10 == 0 && (this.checkEnemyHits(worldX - 8, worldY - 31, 16, 32, 0) + this.collideWithPlayer(screenX - 8, screenY - 24, 16, 24) > 0 || this.touchesPlayer(screenX - 4, screenY - 18, 8, 16, true) && aimAngle < 180)) {
            score += 3000;
            effects[slot * 8 + 4] = 0;
            if (effects[slot * 8 + 5] % 100 / 10 == 1) {
               counter = counter + 1;
               // Setting [5] to 1 switches to the hop state and clears the frame count and tens
               // digit. From here [4] serves as the hop counter.
               effects[slot * 8 + 5] = 1;
            } else {
               effects[slot * 8 + 5] = 1;
            }
         }
         break;
      case 22:
         // The ones digit of [4] is the leg (0 left, 1 drop, 2 right, 3 drop) and the tens digit
         // counts drop frames. Each drop lasts 6 frames of 4 px, 24 px in all, then flips the
         // facing [3].
         if (effects[slot * 8 + 4] % 10 == 0) {
            effects[slot * 8 + 1] -= 4;
            // screenX is recomputed after the move so the pin at 20 uses the new position. x is
            // pinned relative to scrollX.
            screenX = effects[slot * 8 + 1] - scrollX;
            if (screenX <= 20) {
               effects[slot * 8 + 1] = 20 + scrollX;
               effects[slot * 8 + 4] = 1;
            }
         } else if (effects[slot * 8 + 4] % 10 == 1) {
            effects[slot * 8 + 2] += 4;
            effects[slot * 8 + 4] += 10;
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

         // Drops a type 10 bomb every 40 frames from 20 px above its position.
         if (effects[slot * 8 + 5] % 40 == 13) {
            this.addEffect(10, worldX, worldY - 20, 0, effects[slot * 8 + 3], -16);
         }

         effects[slot * 8 + 5] = effects[slot * 8 + 5] + 1;
         if (this.checkEnemyHits(worldX - 20, worldY - 24, 40, 32, 0) + this.collideWithPlayer(screenX - 20, screenY - 24, 40, 24) > 0 || this.touchesPlayer(screenX - 16, screenY - 24, 32, 24, true) && aimAngle < 180) {
            score += 4000;
            counter = counter + 1;
            this.addEffect(5, worldX, worldY - 16, 0, 0, 0);
            this.removeEffect(slot);
         }
         break;
      case 23:
         int drift;
         // [3] is 1..5, with 3 straight down. The distance from 3 picks the drift: 1 and 5 move 6
         // px sideways per frame, 2 and 4 move 4, and all fall 16.
         if ((drift = Math.abs(effects[slot * 8 + 3] - 3)) == 2) {
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] - 3) * 3;
         } else if (drift == 1) {
            effects[slot * 8 + 1] += (effects[slot * 8 + 3] - 3) * 4;
         }

         effects[slot * 8 + 2] += 16;
         if (screenX > -4 && screenX < screenWidth + 4) {
            if (screenY >= 224 || this.hitsPlayerRect(screenX - 4, screenY - 8, 8, 16, true, false)) {
               this.addEffect(5, worldX, worldY, 0, 0, 0);
               this.removeEffect(slot);
            }
         } else {
            this.removeEffect(slot);
         }
         break;
      case 24:
         effects[slot * 8 + 5] = (effects[slot * 8 + 5] + 1) % 10;
         if (playerState < 5 && aimAngle == 180 && effects[slot * 8 + 5] == 2) {
            // Horizontal distance picks the shot: up to 16 gives straight down (3), up to 48 a
            // near angle (2 or 4), up to 80 a far one (1 or 5), and beyond 80 no shot.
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

         // The sequence lasts 8 frames and spawns on its second. It ends before the next aim in
         // the 10-frame cycle, so [3] is not replaced mid-sequence.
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
         // Counts frames of overlap with a 136-tall column above it. [5] is never reset, so the 12
         // frames need not be consecutive.
         if (this.checkEnemyHits(worldX - 8, worldY - 136, 16, 136, 2) > 0) {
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

}
