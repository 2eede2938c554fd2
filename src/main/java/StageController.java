/*
 * Runs one shooting stage: a crosshair the player steers, bullets that climb from the bottom edge
 * toward it, and a main target plus bystanders walking the field. initGame or loadState prepares
 * the static state, then updateGame and renderFrame are called once per frame. updateGame moves
 * bullets, then enemies, then runs a state machine (0 intro, 1 play, 2 cleared, 3 lost, 4 between
 * stages, 5 game over, 6 sequence end) that calls setupStage to build each new stage. Positions
 * are fixed point with 10 fractional bits (1024 is one pixel), and each timer drops by 67 ms per
 * update. saveState and loadState must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class StageController {
   /**
    * Per-frame crosshair step in fixed point, about screenWidth/22 pixels: with screenWidth 176 it
    * is 176*2^20/22528 = 8192, which is 8 px. slowStep divides by 91136 instead, about
    * screenWidth/89 pixels (2024, just under 2 px, at the same width), and is the enemy walking
    * speed per axis.
    */
   private static final int moveStep = (GameCanvas.screenWidth << 10 << 10) / 22528;
   private static final int slowStep = (GameCanvas.screenWidth << 10 << 10) / 91136;
   /**
    * Stage state read by updateGame and renderFrame: 0 waits for the intro timer, 1 is play, 2 and
    * 3 settle a clear or a loss, 4 waits to build the next stage, and 5 and 6 wait to leave.
    */
   private static int state;
   public static int playerSprite;
   private static int lives = 3;
   public static int level;
   private static int difficulty;
   private static int bonusClears;
   private static int killCount;
   /**
    * When set, setupStage reads difficulty and timing from levelConfigs[level] instead of deriving
    * them from level; the demo forces it on.
    */
   private static boolean bonusLevel;
   private static boolean stageCleared;
   /**
    * Ends play in state 1 once hit animations finish. It is set both when killCount reaches the
    * quota and when a bullet lands with no ammo left.
    */
   private static boolean quotaReached = false;
   private static boolean bystanderHit = false;
   /**
    * Set when the main target stays down one kill short of the quota; the next shot then fires
    * three bullets.
    */
   private static boolean spawnBurst = false;
   public static int score = 0;
   /**
    * Crosshair centre in fixed point, before the wobble offset is added to the sprite position.
    */
   private static int playerX;
   private static int playerY;
   /**
    * Wobble phases fed to GameStage.cosTable; each play frame adds animStepX/Y and subtracts 1000
    * once a phase passes 1000.
    */
   private static int animPhaseX;
   private static int animPhaseY;
   private static int animStepX;
   private static int animStepY;
   private static final int maxX;
   private static final int maxY;
   private static int ammo;
   /**
    * Sprite index of each bullet in flight, -1 when the slot is free; bulletTargetX/Y hold the
    * fixed-point point it flies toward.
    */
   private static int[] bulletSlots = new int[3];
   private static int[] bulletAux = new int[3];
   private static int[] bulletTargetX = new int[3];
   private static int[] bulletTargetY = new int[3];
   /**
    * Enemy timing in ms: a walk lasts waitMin plus randomBelow(waitRange), and a pause lasts
    * idleMin plus randomBelow(idleRange).
    */
   private static int idleMin;
   private static int idleRange;
   private static int waitMin;
   private static int waitRange;
   private static int flashTimer;
   /**
    * Per enemy slot: 0 walking, 1 standing, 2 showing a hit for enemyTimer ms, 3 down for good.
    * Slot 0 holds the main target and slots 1 to 3 bystanders; enemySprite is -1 for an empty
    * slot.
    */
   private static int[] enemyState = new int[4];
   private static int[] enemyTimer = new int[4];
   private static int[] enemySprite = new int[4];
   /**
    * Scratch marks for findEnemyAt: slots that are empty or already tested.
    */
   private static boolean[] slotTaken = new boolean[4];
   /**
    * Sprite types a bystander is spawned as; typeHitFlags is parallel and picks the hit sound.
    */
   private static final int[] enemyTypes = new int[]{33};
   private static final boolean[] typeHitFlags = new boolean[1];
   /**
    * Tables indexed by difficulty 0 to 9: starting ammo, kills needed, bystander count, and X and
    * Y wobble steps. Difficulty 0 gives 50 shots, 5 kills, no bystanders and no wobble.
    */
   private static final int[] ammoStart = new int[]{50, 45, 40, 35, 35, 35, 35, 35, 35, 35};
   private static final int[] killQuota = new int[]{5, 8, 10, 12, 15, 18, 20, 23, 28, 32};
   private static final int[] enemyCount = new int[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
   private static final int[] animStepTable = new int[]{0, 2, 2, 3, 3, 4, 4, 5, 5, 6};
   private static final int[] stepTable = new int[]{0, 3, 3, 4, 5, 6, 6, 7, 8, 9};
   private static final int[] dirVelX;
   private static final int[] dirVelY;
   private static final int[] turnLeft;
   private static final int[] turnRight;
   private static final int[] turnUp;
   private static final int[] turnDown;
   /**
    * Countdowns that toggle the ammo and quota readouts. They run only while ammo is 10 or less or
    * the quota is one kill away, reload to 1000 below zero, and show the blink above 500.
    */
   private static int ammoBlinkTimer;
   private static int quotaBlinkTimer;
   /**
    * Counts down during play; renderFrame keeps the title bar up until it runs out.
    */
   private static int titleBarTimer;
   private static int popupX;
   private static int popupY;
   /**
    * Largest popup position in pixels: 45 px from the right edge and 35 px above hudTop.
    */
   private static final int popupMaxX;
   private static final int popupMaxY;
   /**
    * Title bar drawn a quarter of the way down to hudTop.
    */
   public static final int titleBarY;
   /**
    * Rows for bonus stages 0 to 4: difficulty, idleMin, idleRange, waitMin, waitRange, animStepX,
    * animStepY.
    */
   private static final int[][] levelConfigs;

   /**
    * setupStage treats -1 as an empty slot. Until this runs, the static arrays hold 0, which would
    * be read as sprite index 0.
    */
   public StageController() {
      for(int slot = 0; slot < 3; ++slot) {
         bulletSlots[slot] = -1;
      }

      for(int enemy = 0; enemy < 4; ++enemy) {
         enemySprite[enemy] = -1;
      }

   }

   /**
    * With newGame set, starts a run: it resets lives, score and enemy timing, adds the crosshair
    * sprite at the screen centre and builds the first stage. The demo plays bonus stage 3. In both
    * cases it then applies the HUD and colour settings. Returns false when the crosshair sprite
    * index is below 0.
    */
   public static final boolean initGame(boolean newGame, boolean bonus) {
      GameStage.depthSort = true;
      if(newGame) {
         lives = 3;
         bonusClears = 0;
         score = 0;
         if(GameCanvas.isDemo) {
            bonusLevel = true;
            level = 3;
         } else {
            bonusLevel = bonus;
            level = 0;
         }

         idleMin = 500;
         idleRange = 1000;
         waitMin = 1000;
         waitRange = 2000;
         GameStage.resetSprites();
         playerSprite = GameStage.addSprite(35, GameCanvas.centerX, GameCanvas.centerY, 0, 1, 0);
         playerX = GameStage.spriteX[playerSprite];
         playerY = GameStage.spriteY[playerSprite];
         setupStage(newGame, true);
         GameStage.startTimer(87, -1, 2);
      }

      GameCanvas.commandLabelIndex[1] = 49;
      GameStage.setLivesShown(bonusLevel);
      GameStage.setIconState(true, 4);
      GameStage.setColors(2132000, 65280, 16711680);
      GameStage.setToggleState(false, 10);
      GameStage.setRect(2132000, 16772096, -1, 16711680);
      return playerSprite >= 0;
   }

   /**
    * Builds a stage: it picks difficulty and timings, refills ammo, removes old bullets and
    * enemies, spawns new ones and recentres the crosshair. A retry after a loss passes false for
    * both flags and keeps the same level. advanced is also set for a new game; it allows the
    * speed-up and saves progress.
    */
   private static void setupStage(boolean newGame, boolean advanced) {
      if(newGame) {
         GameStage.startTimer(87, -1, 2);
      } else if(advanced) {
         GameStage.startTimer(92, -1, 2);
      }

      state = 0;
      quotaReached = false;
      spawnBurst = false;
      if(bonusLevel) {
         difficulty = levelConfigs[level][0];
         idleMin = levelConfigs[level][1];
         idleRange = levelConfigs[level][2];
         waitMin = levelConfigs[level][3];
         waitRange = levelConfigs[level][4];
         animStepX = levelConfigs[level][5];
         animStepY = levelConfigs[level][6];
      } else {
         // Levels past the tenth reuse the difficulty-9 tables.
         difficulty = level;
         if(difficulty > 9) {
            difficulty = 9;
         }

         // every fifth level the enemies get faster
         if(advanced && (level + 1) % 5 == 0) {
            // Applies at level indexes 4, 9, 14 and so on. Each value shrinks by 50 only while
            // above its floor, so idleMin goes 500, 450 and so on down to 100, and waitMin stops
            // at 50.
            if(idleMin > 100) {
               idleMin -= 50;
            }

            if(idleRange > 100) {
               idleRange -= 50;
            }

            if(waitMin > 50) {
               waitMin -= 50;
            }

            if(waitRange > 50) {
               waitRange -= 50;
            }
         }

         animStepX = animStepTable[difficulty];
         animStepY = stepTable[difficulty];
      }

      killCount = 0;
      bystanderHit = false;
      ammo = ammoStart[difficulty];
      titleBarTimer = 2000;
      flashTimer = 0;

      // Old sprites get flag bit 4 and their indexes are dropped; GameStage.updateSprites then
      // runs before any new sprite is added.
      for(int slot = 0; slot < 3; ++slot) {
         if(bulletSlots[slot] != -1) {
            int[] flags = GameStage.spriteFlags;
            flags[bulletSlots[slot]] |= 4;
            bulletSlots[slot] = -1;
         }
      }

      for(int enemy = 0; enemy < 4; ++enemy) {
         if(enemySprite[enemy] != -1) {
            int[] flags = GameStage.spriteFlags;
            flags[enemySprite[enemy]] |= 4;
            enemySprite[enemy] = -1;
         }
      }

      GameStage.updateSprites();
      // Main target: sprite type 32 at a random x, at a y from 56 px down to screenHeight, with a
      // random group from 100 to 103 (group minus 100 is the walk direction). It walks for waitMin
      // plus a random part of waitRange before its first pause.
      enemySprite[0] = GameStage.addSprite(32, GameCanvas.randomBelow(GameCanvas.screenWidth), 56 + GameCanvas.randomBelow(GameCanvas.screenHeight - 56), 100 + GameCanvas.randomBelow(4), 0, 0);
      enemyState[0] = 0;
      enemyTimer[0] = waitMin + GameCanvas.randomBelow(waitRange);

      // Bystanders fill slots 1 to enemyCount[difficulty]: none at difficulty 0, three at
      // difficulty 9.
      for(int enemy = 1; enemy < enemyCount[difficulty] + 1; ++enemy) {
         int type = enemyTypes[GameCanvas.randomBelow(1)];
         enemySprite[enemy] = GameStage.addSprite(type, GameCanvas.randomBelow(GameCanvas.screenWidth), 56 + GameCanvas.randomBelow(GameCanvas.screenHeight - 56), 100 + GameCanvas.randomBelow(4), 0, 0);
         enemyState[enemy] = 0;
         enemyTimer[enemy] = waitMin + GameCanvas.randomBelow(waitRange);
      }

      // The sprite sits at the centre plus cosTable(phase) shifted left by 3, starting from phase
      // -64 on both axes.
      animPhaseY = -64;
      animPhaseX = -64;
      playerX = GameCanvas.centerX << 10;
      playerY = GameCanvas.centerY << 10;
      GameStage.spriteX[playerSprite] = playerX + (GameStage.cosTable(animPhaseX) << 3);
      GameStage.spriteY[playerSprite] = playerY + (GameStage.cosTable(animPhaseY) << 3);
      GameCanvas.setHudValue(0, level + 1);
      GameCanvas.setHudValue(1, score);
      // Progress is saved only when a stage is built after a clear or for a new game.
      if(advanced) {
         GameCanvas.saveAll();
      }

   }

   /**
    * Draws background frame 37 over the play band from y 20 to hudTop, then the sprites clipped to
    * that band. It adds the head-shot popup while flashTimer runs, the title bar and the HUD. When
    * a GameStage timer is running it also draws the timer and sets needsFlush.
    */
   public static final void renderFrame(Graphics graphics) {
      GameStage.drawFrame(graphics, 37, 0, 0, 20, 20, true, 0, 20, GameCanvas.screenWidth, GameCanvas.hudTop - 20);
      GameStage.setClipRect(0, 20, GameCanvas.screenWidth, GameCanvas.hudTop - 20);
      GameStage.drawSprites(graphics);
      GameStage.setClipRect(GameStage.noClip, GameStage.noClip, GameStage.noClip, GameStage.noClip);
      if(flashTimer > 0) {
         GameStage.drawFrame(graphics, 36, 0, popupX, popupY, 20, true, 0, 20, GameCanvas.screenWidth, GameCanvas.hudTop - 20);
      }

      // Reads as state 0, or state 1 while titleBarTimer still runs.
      if(state == 0 || state == 1 && titleBarTimer > 0) {
         GameStage.drawTitleBar(graphics, titleBarY, !bonusLevel);
      }

      GameStage.drawHud(graphics);
      if(GameStage.isTimerRunning()) {
         GameStage.needsFlush = true;
         GameStage.drawTimer(graphics);
      }

   }

   /**
    * Advances one 67 ms frame. It moves bullets and resolves hits, steps each enemy through
    * walking, pausing and hit states, runs the stage state machine, then refreshes the bar with
    * lives, score, ammo and quota. States 5 and 6 return early once their timer ends, so the bar
    * is skipped on that frame.
    */
   public static final void updateGame() {
      if(flashTimer > 0) {
         flashTimer -= 67;
      }

      for(int slot = 0; slot < 3; ++slot) {
         if(bulletSlots[slot] >= 0) {
            int bullet = bulletSlots[slot];
            // the bullet closes half of the remaining distance each frame
            int stepY = bulletTargetY[slot] - GameStage.spriteY[bullet] >> 1;
            GameStage.spriteY[bullet] += stepY;
            // Lands once a step is under about two pixels. A 100 px climb, for example, moves
            // about 50, 25, 12, 6 and 3 px and lands on the next frame. Hits count only in state
            // 1.
            if(Math.abs(stepY >> 10) <= 1) {
               int target = state == 1 ? findEnemyAt(GameStage.spriteX[bullet], GameStage.spriteY[bullet]) : -1;
               boolean headShot = false;
               if(target != -1) {
                  // Head shot when the bullet is more than 28 px above the enemy's base y, which
                  // is the upper half of the 56 px hit box used by findEnemyAt.
                  headShot = GameStage.spriteY[enemySprite[target]] - 28672 > GameStage.spriteY[bullet];
                  SoundPlayer player;
                  byte sound;
                  // Any slot other than 0 is a bystander. Hitting one sets bystanderHit, which
                  // blocks further shots and makes the stage end as lost.
                  if(target != 0) {
                     bystanderHit = true;
                     boolean hitFlag = false;

                     // The flag of the bystander's sprite type picks sound 10 instead of 11.
                     for(int type = 0; type < 1; ++type) {
                        if(enemyTypes[type] == GameStage.spriteType[enemySprite[target]]) {
                           hitFlag = typeHitFlags[type];
                        }
                     }

                     player = GameCanvas.soundPlayer;
                     sound = hitFlag ? (byte)10 : (byte)11;
                  } else {
                     if(headShot) {
                        flashTimer = 2000;
                        // The popup sits 17 px left of and 81 px above the target's base, clamped
                        // to 10..popupMaxX and 30..popupMaxY.
                        popupX = (GameStage.spriteX[enemySprite[target]] >> 10) - 17;
                        popupY = (GameStage.spriteY[enemySprite[target]] >> 10) - 81;
                        popupX = Math.max(Math.min(popupX, popupMaxX), 10);
                        popupY = Math.max(Math.min(popupY, popupMaxY), 30);
                        score += 1000;
                        // A head shot refunds one bullet only while 10 or fewer remain.
                        if(ammo <= 10) {
                           ++ammo;
                        }
                     } else {
                        score += 250;
                     }

                     // Head shots count twice, and killCount is clamped to the quota: 4 of 5 plus
                     // a head shot gives 5, not 6.
                     killCount += headShot ? 2 : 1;
                     if(killCount >= killQuota[difficulty]) {
                        killCount = killQuota[difficulty];
                        quotaReached = true;
                     }

                     player = GameCanvas.soundPlayer;
                     sound = 9;
                  }

                  player.play(sound, 128, 1);
                  // A hit enemy shows frame 104, or keeps 105 if it is already down, and holds
                  // state 2 for 2000 ms. While the main target is in state 2, firing is blocked.
                  GameStage.setSpriteFrame(enemySprite[target], GameStage.spriteGroup[enemySprite[target]] == 105 ? 105 : 104, 0, true);
                  enemyState[target] = 2;
                  enemyTimer[target] = 2000;
               }

               // A miss shows frame 95 at the landing point. A hit shows 93 or 94 moved onto the
               // target, one fixed-point unit below its base.
               if(target == -1) {
                  GameStage.setSpriteFrame(bullet, 95, 0, false);
               } else {
                  GameStage.setSpriteFrame(bullet, headShot ? 93 : 94, 0, false);
                  GameStage.spriteX[bullet] = GameStage.spriteX[enemySprite[target]];
                  GameStage.spriteY[bullet] = GameStage.spriteY[enemySprite[target]] + 1;
               }

               // An empty magazine ends play like a full quota; state 1 later tells the two apart
               // by killCount.
               if(ammo <= 0) {
                  quotaReached = true;
               }

               bulletSlots[slot] = -1;
            } else {
               // pick the bullet frame by how far it has travelled
               int third = ((GameCanvas.screenHeight << 10) - bulletTargetY[slot]) / 3;
               int travelled = (GameCanvas.screenHeight << 10) - GameStage.spriteY[bullet];
               int frame;
               // Climbing 90 px, for example, the bullet shows frame 0 for the first 30 px, 91 up
               // to 60 px, then 92.
               if(travelled < third) {
                  frame = 0;
               } else if(travelled < third << 1) {
                  frame = 91;
               } else {
                  frame = 92;
               }

               GameStage.setSpriteFrame(bullet, frame, 0, false);
            }
         }
      }

      for(int enemy = 0; enemy < 4; ++enemy) {
         if(enemySprite[enemy] != -1) {
            int sprite = enemySprite[enemy];
            switch(enemyState[enemy]) {
            case 0:
               int turn = -1;
               // The walk direction is stored as the sprite group, 100 to 103.
               int direction = GameStage.spriteGroup[sprite] - 100;
               if(GameStage.spriteX[sprite] < 0) {
                  turn = turnLeft[direction];
               } else if(GameStage.spriteX[sprite] > GameCanvas.screenWidth << 10) {
                  turn = turnRight[direction];
               }

               // A vertical bounce overrides a horizontal one found on the same frame. 57344 is 56
               // px, the same line enemies spawn below.
               if(GameStage.spriteY[sprite] < 57344) {
                  turn = turnUp[direction];
               } else if(GameStage.spriteY[sprite] > GameCanvas.screenHeight << 10) {
                  turn = turnDown[direction];
               }

               // A bounce also restarts the walk timer.
               if(turn != -1) {
                  GameStage.setSpriteFrame(sprite, 100 + turn, 0, false);
                  direction = turn;
                  enemyTimer[enemy] = waitMin + GameCanvas.randomBelow(waitRange);
               }

               GameStage.spriteVelX[sprite] = dirVelX[direction];
               GameStage.spriteVelY[sprite] = dirVelY[direction];
               enemyTimer[enemy] -= 67;
               if(enemyTimer[enemy] <= 0) {
                  // Standing frames are 96 to 99, one per direction.
                  GameStage.setSpriteFrame(sprite, 96 + direction, 0, false);
                  enemyState[enemy] = 1;
                  enemyTimer[enemy] = idleMin + GameCanvas.randomBelow(idleRange);
               }
               break;
            case 1:
               GameStage.spriteVelX[sprite] = 0;
               GameStage.spriteVelY[sprite] = 0;
               enemyTimer[enemy] -= 67;
               if(enemyTimer[enemy] <= 0) {
                  // Resumes walking in a random direction.
                  GameStage.setSpriteFrame(sprite, 100 + GameCanvas.randomBelow(4), 0, false);
                  enemyState[enemy] = 0;
                  enemyTimer[enemy] = waitMin + GameCanvas.randomBelow(waitRange);
               }
               break;
            case 2:
               GameStage.spriteVelX[sprite] = 0;
               GameStage.spriteVelY[sprite] = 0;
               enemyTimer[enemy] -= 67;
               if(enemyTimer[enemy] <= 0) {
                  // near the quota the main target stays down and enables burst fire
                  if(enemy == 0 && killQuota[difficulty] - killCount <= 1) {
                     GameStage.setSpriteFrame(sprite, 105, 0, false);
                     enemyState[enemy] = 3;
                     enemyTimer[enemy] = 0;
                     spawnBurst = true;
                  } else {
                     GameStage.setSpriteFrame(sprite, 100 + GameCanvas.randomBelow(4), 0, false);
                     enemyState[enemy] = 0;
                     enemyTimer[enemy] = waitMin + GameCanvas.randomBelow(waitRange);
                  }
               }
               break;
            default:
               break;
            }
         }
      }

      switch(state) {
      case 0:
         // Play starts once the intro or stage timer ends.
         if(!GameStage.isTimerRunning()) {
            state = 1;
         }
         break;
      case 1:
         // One step per axis per frame; the key bit that lowers a coordinate wins over its
         // opposite.
         if((GameCanvas.heldKeys & 4096) != 0) {
            playerX -= moveStep;
         } else if((GameCanvas.heldKeys & 8192) != 0) {
            playerX += moveStep;
         }

         if((GameCanvas.heldKeys & 1024) != 0) {
            playerY -= moveStep;
         } else if((GameCanvas.heldKeys & 2048) != 0) {
            playerY += moveStep;
         }

         // Keeps the crosshair centre inside 0..screenWidth and 20 px..hudTop, the band
         // renderFrame draws.
         if(playerX < 0) {
            playerX = 0;
         } else if(playerX > maxX) {
            playerX = maxX;
         }

         if(playerY < 20480) {
            playerY = 20480;
         } else if(playerY > maxY) {
            playerY = maxY;
         }

         GameStage.spriteX[playerSprite] = playerX + (GameStage.cosTable(animPhaseX) << 3);
         GameStage.spriteY[playerSprite] = playerY + (GameStage.cosTable(animPhaseY) << 3);
         animPhaseX += animStepX;
         animPhaseY += animStepY;
         if(animPhaseX > 1000) {
            animPhaseX -= 1000;
         }

         if(animPhaseY > 1000) {
            animPhaseY -= 1000;
         }

         if((GameCanvas.heldKeys & 147456) != 0) {
            GameCanvas.queueKeys(147456);
            int freeSlot;
            // A shot needs no bystander hit, ammo left, the main target not in state 2, and no
            // bullet in flight.
            if(!bystanderHit && ammo > 0 && enemyState[0] != 2 && (freeSlot = findFreeBulletSlot()) >= 0) {
               // Burst: three bullets, each aimed at a random point within 20 px of the crosshair
               // on both axes, for one ammo.
               if(spawnBurst) {
                  for(int slot = 0; slot < 3; ++slot) {
                     int targetX = GameStage.spriteX[playerSprite] + (-20 + GameCanvas.randomBelow(40) << 10);
                     int targetY = GameStage.spriteY[playerSprite] + (-20 + GameCanvas.randomBelow(40) << 10);
                     bulletSlots[slot] = GameStage.addSprite(34, targetX >> 10, GameCanvas.screenHeight, 0, 1, 0);
                     bulletAux[slot] = 0;
                     bulletTargetX[slot] = targetX;
                     bulletTargetY[slot] = targetY;
                  }

                  if(!PlayMenu.infiniteResources) {
                     --ammo;
                  }
               } else {
                  // A bullet starts at the bottom edge under the crosshair and climbs to the
                  // crosshair's y.
                  bulletSlots[freeSlot] = GameStage.addSprite(34, GameStage.spriteX[playerSprite] >> 10, GameCanvas.screenHeight, 0, 1, 0);
                  // Ammo is spent only when the sprite was allocated, and not at all while
                  // PlayMenu.infiniteResources is set.
                  if(bulletSlots[freeSlot] >= 0) {
                     if(!PlayMenu.infiniteResources) {
                        --ammo;
                     }

                     bulletAux[freeSlot] = 0;
                     bulletTargetX[freeSlot] = GameStage.spriteX[playerSprite];
                     bulletTargetY[freeSlot] = GameStage.spriteY[playerSprite];
                  }
               }
            }
         }

         if(titleBarTimer > 0) {
            titleBarTimer -= 67;
         }

         // Play goes on until quotaReached or bystanderHit is set.
         if(!quotaReached && !bystanderHit) {
            // With PlayMenu.instantClear set, key bit 32768 clears the stage at once with the normal
            // clear bonus.
            if(PlayMenu.instantClear && (GameCanvas.heldKeys & 32768) != 0) {
               GameCanvas.queueKeys(-1);
               state = 2;
               // Clear bonus: 2500 plus 200 per unused bullet, so 12 left gives 4900.
               score += 2500;
               score += 200 * ammo;
            }
            break;
         }

         // wait until every hit animation has finished
         boolean hitPending = false;

         for(int enemy = 0; enemy < 4; ++enemy) {
            if(enemySprite[enemy] != -1 && enemyState[enemy] == 2 && enemyTimer[enemy] > 0) {
               hitPending = true;
            }
         }

         // Once settled, a bystander hit loses and a full quota clears. Any other case means the
         // ammo ran out, which also loses.
         if(!hitPending && flashTimer <= 0) {
            if(bystanderHit) {
               state = 3;
               break;
            }

            if(killCount >= killQuota[difficulty]) {
               state = 2;
               score += 2500;
               score += 200 * ammo;
               break;
            }

            state = 3;
         }
         break;
      case 2:
         // The demo ends after one clear.
         if(GameCanvas.isDemo) {
            state = 6;
            break;
         }

         if(bonusLevel) {
            // In bonus mode bonusClears counts cleared stages. The fifth ends the run before level
            // is advanced, which keeps level inside the five levelConfigs rows.
            ++bonusClears;
            if(bonusClears >= 5) {
               GameStage.startTimer(93, -1, 2);
               state = 6;
               PlayMenu.unlockedMaskB |= 8;
               break;
            }
         }

         // State 4 builds the next stage; stageCleared makes setupStage advance.
         ++level;
         state = 4;
         stageCleared = true;
         break;
      case 3:
         // With PlayMenu.infiniteLives set a lost stage costs no life.
         if(!PlayMenu.infiniteLives) {
            --lives;
            if(lives <= 0) {
               GameStage.startTimer(94, -1, 1);
               state = 5;
               break;
            }
         }

         // A lost stage shows message 88 after a bystander hit, otherwise one of 89 to 91, with
         // timer mode 3 or 0 at random.
         int timerMode = (GameCanvas.randomBelow(1000) & 1) == 0 ? 3 : 0;
         int message = bystanderHit ? 88 : 89 + GameCanvas.randomBelow(3);
         GameStage.startTimer(message, -1, timerMode);
         state = 4;
         stageCleared = false;
         break;
      case 4:
         // setupStage sets state back to 0, which leaves this state.
         if(!GameStage.isTimerRunning()) {
            setupStage(false, stageCleared);
         }
         break;
      case 5:
         if(!GameStage.isTimerRunning()) {
            // After a game over, bonus mode returns to the menu; otherwise PlayMenu.startChallenge
            // is called.
            if(bonusLevel) {
               GameCanvas.gameLoaded = false;
               PlayMenu.returnToState(-1, -1);
               return;
            }

            PlayMenu.startChallenge(98, 63, true);
            return;
         }
         break;
      case 6:
         if(!GameStage.isTimerRunning()) {
            GameStage.advanceSequence();
            return;
         }
         break;
      default:
         break;
      }

      boolean ammoBlink = false;
      boolean quotaBlink = false;
      if(ammo <= 10) {
         ammoBlinkTimer -= 67;
         if(ammoBlinkTimer < 0) {
            ammoBlinkTimer = 1000;
         }

         ammoBlink = ammoBlinkTimer > 500;
      }

      if(killQuota[difficulty] - killCount <= 1) {
         quotaBlinkTimer -= 67;
         if(quotaBlinkTimer < 0) {
            quotaBlinkTimer = 1000;
         }

         quotaBlink = quotaBlinkTimer > 500;
      }

      // The bar receives lives - 1, which is 2 at the start of a run.
      GameStage.updateBar(lives - 1, score, ammoStart[difficulty], ammo, ammoBlink, killQuota[difficulty], killCount, quotaBlink);
   }

   // returns a free bullet slot, or -1 while a bullet is still in flight
   private static final int findFreeBulletSlot() {
      // Counts used slots and remembers the last free one, so with none in use it returns 2. Any
      // bullet in flight, including one from a burst, yields -1.
      int used = 0;
      int freeSlot = -1;

      for(int slot = 0; slot < 3; ++slot) {
         if(bulletSlots[slot] == -1) {
            freeSlot = slot;
         } else {
            ++used;
         }
      }

      if(used >= 1) {
         return -1;
      } else {
         return freeSlot;
      }
   }

   // checks the enemies front to back and returns the first one under the given point
   private static final int findEnemyAt(int x, int y) {
      for(int enemy = 0; enemy < 4; ++enemy) {
         // Empty slots start out as already tested.
         slotTaken[enemy] = enemySprite[enemy] < 0;
      }

      // One pass per spawned enemy, the main target plus bystanders. Each pass takes the untested
      // enemy with the largest y, the one nearest the bottom.
      for(int pass = 0; pass < enemyCount[difficulty] + 1; ++pass) {
         int frontY = -999999;
         int front = -1;

         for(int enemy = 0; enemy < 4; ++enemy) {
            if(!slotTaken[enemy]) {
               int sprite = enemySprite[enemy];
               if(GameStage.spriteY[sprite] > frontY) {
                  frontY = GameStage.spriteY[sprite];
                  front = enemy;
               }
            }
         }

         if(front <= -1) {
            return -1;
         }

         int sprite = enemySprite[front];
         slotTaken[front] = true;
         int distanceX = Math.abs(GameStage.spriteX[sprite] - x) >> 10;
         // Hit box: under 20 px horizontally from the enemy, with the point inside the 56 px above
         // its base y. A nearer enemy therefore covers one behind it.
         if(distanceX < 20 && GameStage.spriteY[sprite] > y && GameStage.spriteY[sprite] - 57344 < y) {
            return front;
         }
      }

      return -1;
   }

   /**
    * Writes the sprites first, then the stage fields. loadState reads the same fields in the same
    * order, so a field added to one must go at the same place in the other. A null stream writes
    * nothing.
    */
   public static final void saveState(DataOutputStream stream) throws Exception {
      if(stream != null) {
         GameStage.saveSprites(stream);
         stream.writeInt(state);
         stream.writeBoolean(bonusLevel);
         stream.writeBoolean(stageCleared);
         stream.writeBoolean(quotaReached);
         stream.writeBoolean(bystanderHit);
         stream.writeBoolean(spawnBurst);
         stream.writeInt(playerSprite);
         stream.writeInt(lives);
         stream.writeInt(level);
         stream.writeInt(difficulty);
         stream.writeInt(bonusClears);
         stream.writeInt(killCount);
         stream.writeInt(score);
         stream.writeInt(playerX);
         stream.writeInt(playerY);
         stream.writeInt(animPhaseX);
         stream.writeInt(animPhaseY);
         stream.writeInt(animStepX);
         stream.writeInt(animStepY);
         stream.writeInt(ammo);

         for(int slot = 0; slot < 3; ++slot) {
            stream.writeInt(bulletSlots[slot]);
            stream.writeInt(bulletAux[slot]);
            stream.writeInt(bulletTargetX[slot]);
            stream.writeInt(bulletTargetY[slot]);
         }

         stream.writeInt(idleMin);
         stream.writeInt(idleRange);
         stream.writeInt(waitMin);
         stream.writeInt(waitRange);
         stream.writeInt(flashTimer);
         stream.writeInt(popupX);
         stream.writeInt(popupY);

         for(int enemy = 0; enemy < 4; ++enemy) {
            stream.writeInt(enemyState[enemy]);
            stream.writeInt(enemyTimer[enemy]);
            stream.writeInt(enemySprite[enemy]);
         }

         stream.writeInt(ammoBlinkTimer);
         stream.writeInt(quotaBlinkTimer);
         stream.writeInt(titleBarTimer);
      }

   }

   /**
    * Restores what saveState wrote, then reapplies the HUD settings that initGame sets and redraws
    * the bar with blinking off. Those last steps run even for a null stream.
    */
   public static final void loadState(DataInputStream stream) throws Exception {
      if(stream != null) {
         GameStage.loadSprites(stream);
         state = stream.readInt();
         bonusLevel = stream.readBoolean();
         stageCleared = stream.readBoolean();
         quotaReached = stream.readBoolean();
         bystanderHit = stream.readBoolean();
         spawnBurst = stream.readBoolean();
         playerSprite = stream.readInt();
         lives = stream.readInt();
         level = stream.readInt();
         difficulty = stream.readInt();
         bonusClears = stream.readInt();
         killCount = stream.readInt();
         score = stream.readInt();
         playerX = stream.readInt();
         playerY = stream.readInt();
         animPhaseX = stream.readInt();
         animPhaseY = stream.readInt();
         animStepX = stream.readInt();
         animStepY = stream.readInt();
         ammo = stream.readInt();

         for(int slot = 0; slot < 3; ++slot) {
            bulletSlots[slot] = stream.readInt();
            bulletAux[slot] = stream.readInt();
            bulletTargetX[slot] = stream.readInt();
            bulletTargetY[slot] = stream.readInt();
         }

         idleMin = stream.readInt();
         idleRange = stream.readInt();
         waitMin = stream.readInt();
         waitRange = stream.readInt();
         flashTimer = stream.readInt();
         popupX = stream.readInt();
         popupY = stream.readInt();

         for(int enemy = 0; enemy < 4; ++enemy) {
            enemyState[enemy] = stream.readInt();
            enemyTimer[enemy] = stream.readInt();
            enemySprite[enemy] = stream.readInt();
         }

         ammoBlinkTimer = stream.readInt();
         quotaBlinkTimer = stream.readInt();
         titleBarTimer = stream.readInt();
      }

      GameCanvas.commandLabelIndex[1] = 49;
      GameStage.setLivesShown(bonusLevel);
      GameStage.setIconState(true, 4);
      GameStage.setColors(2132000, 65280, 16711680);
      GameStage.setToggleState(false, 10);
      GameStage.setRect(2132000, 16772096, -1, 16711680);
      GameCanvas.setHudValue(0, level + 1);
      GameCanvas.setHudValue(1, score);
      GameStage.depthSort = true;
      GameStage.updateBar(lives - 1, score, ammoStart[difficulty], ammo, false, killQuota[difficulty], killCount, false);
   }

   static {
      // Crosshair limits in fixed point: screenWidth and hudTop in pixels.
      maxX = GameCanvas.screenWidth << 10;
      maxY = GameCanvas.hudTop << 10;
      // Directions 0 to 3 move up-right, up-left, down-right and down-left, with screen y growing
      // downward.
      dirVelX = new int[]{slowStep, -slowStep, slowStep, -slowStep};
      dirVelY = new int[]{-slowStep, -slowStep, slowStep, slowStep};
      // Bounce tables indexed by direction, where -1 keeps going. turnLeft turns leftward walks
      // right past the left edge (1 to 0, 3 to 2), and turnRight does the reverse. turnUp turns
      // upward walks down above 56 px (0 to 2, 1 to 3), and turnDown does the reverse.
      turnLeft = new int[]{-1, 0, -1, 2};
      turnRight = new int[]{1, -1, 3, -1};
      turnUp = new int[]{2, 3, -1, -1};
      turnDown = new int[]{-1, -1, 0, 1};
      ammoBlinkTimer = 1000;
      quotaBlinkTimer = 1000;
      titleBarTimer = 2000;
      popupX = 0;
      popupY = 0;
      popupMaxX = GameCanvas.screenWidth - 10 - 35;
      popupMaxY = GameCanvas.hudTop - 10 - 25;
      titleBarY = GameCanvas.hudTop >> 2;
      levelConfigs = new int[][]{{0, 500, 1000, 1000, 2000, 0, 0}, {1, 450, 900, 900, 1800, 2, 3}, {3, 400, 800, 800, 1600, 3, 4}, {5, 350, 700, 700, 1400, 3, 4}, {7, 300, 600, 600, 1200, 4, 5}};
   }
}
