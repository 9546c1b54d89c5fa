import javax.microedition.lcdui.Graphics;

public final class SoundSettings extends BaseCanvas implements GameConstants {
   public static SoundInfo[] fonts;
   public static boolean musicOn;
   public static boolean soundOn;
   public static int bonusPoints;
   public static int gameMode;
   public static String levelName;
   public static int currentLevel;
   public static int hudY;
   public static int[] startPos;
   public static int[] savedStats;
   public static int extraLevel;
   static int[] cameraRect;
   public static SoundPlayer hudSprite2;
   public static int pendingPopupCount;
   public static int autoExitTicks;
   public static boolean autoExit;
   public static boolean exitRequested;
   public static int loadStepLimit;
   public static int elapsedTime;
   public static int initItem;

   public static int baseTime;
   public static boolean followingTarget;
   public static int lastTargetX;
   public static int lastTargetY;
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static byte[] fileBuffer;
   public static int hudTimer;
   static int dirtyFlags;
   public static int introTicks;
   public static boolean introActive;

   public static int animTick;
   public static int aimTimer;
   static int lastTileX;
   public static int levelIndex;
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   public static int ammoType = -1;
   public static boolean paused2 = false;
   public static int menuIndex;
   public static int menuOffset;
   public static int[] slotValues = new int[8];
   public static int scrollX;
   public static final int[] slotCodes = {66, 39, 38, 41, 45, 46, 48, 51};
   public static final int[] slotLimits;
   static int transitionTicks;
   static int popupTimer;
   public static int flags;
   public static int lastMessageTime;
   public static boolean gameOver;
   static int regionX;
   static int regionY;
   static int regionWidth;
   static int regionHeight;
   static int regionStep;
   static int regionCount;
   static int regionIndex;
   static int[] regionData;
   public static int displayScore;
   public static int displayTime;
   public static int displayLives;
   public static boolean cameraLocked;
   public static int checksum;
   public static int blink;
   public static boolean shortText;
   public static int hudX;
   public static int attackDelay;
   public static boolean forceBusy;
   public static int cinematicStage;
   public static int prevPhase;
   public static boolean showFps;
   public static int scaledX;
   public static int scaledY;
   public static GameObject camera;
   public static GameObject currentGame;
   public static GameObject activeEntity;
   public static boolean blinkOn;
   public static byte[] saveData;
   public static int loadStep;
   public static int loadSubStep;
   public static String currentText;
   public static short[] textGlyphs;
   public static int progressStep;
   public static int subPhase;
   public static int animPos;
   public static short[] textLayout;
   public static int frameAccum;
   public static int[][] levelTable2;
   public static int[] fontHeights;
   public static int levelCount;
   public static String textPath;
   public static GameObject mainActor;
   public static SoundPlayer helpSprite;
   public static SoundPlayer menuSprite;
   public static short[] menuText;
   public static String fullText;
   public static short[][] lineData;
   public static short[] fullTextData;
   public static int idleTicks;
   public static int randomDelay;
   public static final int[][] completionTable;

   static void updateSprite(int objectId, int animation, int loop, int extra) {
      GameObject target;
      // Nothing happens when no object has this id.
      if((target = GameObject.findById(objectId)) != null) {
         target.setAnimation(animation, loop);
      }

   }

   private void drawFrame() throws Exception {
      graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
      // A busy phase or states[21] == 1 skips the HUD here and sets all redraw bits, so it is
      // drawn in full later.
      if(!isBusyState() && currentGame.states[21] != 1) {
         drawHud();
      } else {
         flags = -1;
      }

      GameObject.drawObjects();
      int i;
      if(dirtyFlags > 0) {
         drawBorder(graphics);
         --dirtyFlags;
      }

      matchSequences();

      graphics.setClip(0, 0, BaseCanvas.screenWidth(), 131);
      graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
      paintMenu(graphics);
      GameObject.drawOverlays();
      // In this state the HUD is drawn over the objects instead of under them.
      if(currentGame.states[21] == 1) {
         drawHud();
         if((flags & 2) > 0) {
            drawHud();
         }

         paintHud((BaseCanvas.screenWidth() >> 1) + GameObject.offsetX, (BaseCanvas.screenHeight() >> 1) + GameObject.offsetY);
      }

      if(introActive && introTicks == 0) {
         paintHud(BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1);
      }

      if(hudSprite2 != null && autoExit) {
         clearScreen();
         currentGame.sprite.facing = currentGame.facing;
         // The costume's units digit picks the variant and the tens the frame set. Frame sets 3
         // higher are used while music is off.
         GameObject.animations[currentGame.typeId].variant = currentGame.costume % 10;
         i = currentGame.costume / 10;
         if(!musicOn) {
            i += 3;
         }

         currentGame.sprite.animation.setFrameSet(i);
         currentGame.sprite.update();
         // The popup sprite sits 96 px above the actor.
         hudSprite2.setPosition(currentGame.pixelX, currentGame.pixelY - 96);
         hudSprite2.advance(BaseCanvas.frameTime);
         hudSprite2.draw();
         // While autoExit shows the popup every frame, the timed popup below is cancelled.
         popupTimer = 0;
      }

      if(hudSprite2 != null && popupTimer > 0) {
         popupTimer -= BaseCanvas.frameTime;
         hudSprite2.setPosition(currentGame.pixelX, currentGame.pixelY - 96);
         hudSprite2.advance(BaseCanvas.frameTime);
         hudSprite2.draw();
      }

      if(loadStep < loadSubStep) {
         drawLoadProgress();
      }

   }

   /**
    * One logic step runs per 66 ms of accumulated frame time. The remainder is kept, so frameTime
    * 100 leaves 34, but any backlog beyond one step is dropped.
    */
   private static void tick() throws Exception {
      // Also true when animTick is 0.
      if(animTick % 1000 == 0) {
         System.gc();
         Thread.sleep(10L);
      }

      int key_code = BaseCanvas.lastKey();
      // Only the key numbered 6 + autoExitTicks ends the auto exit.
      if(autoExitTicks > 0 && key_code == 6 + autoExitTicks) {
         exitRequested = true;
         autoExit = false;
      }

      boolean updateLogic = false;
      frameAccum += BaseCanvas.frameTime;
      if(frameAccum >= 66) {
         frameAccum %= 66;
         updateLogic = true;
      }

      switch(cinematicStage) {
      case 0:
         if(gameMode == 2) {
            if(randomDelay > 0) {
               --randomDelay;
            } else {
               randomDelay = BaseCanvas.random(50, 150);
            }
         }

         if(updateLogic) {
            if(key_code == 17) {
               blinkOn = !blinkOn;
            }

            stopFinishedCinematics();
         }
         break;
      case 1:
         switch(subPhase) {
         case 0:
            // Key 11 or 5 advances one page. Past the end, step back one page, force a full HUD
            // redraw and return to the saved phase.
            if(BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) {
               loadStep += progressStep;
            }

            if(loadStep >= loadSubStep) {
               loadStep -= progressStep;
               flags = -1;
               setPhase(prevPhase);
            }
            break;
         default:
            break;
         }
         BaseCanvas.clearKeys();
         break;
      case 2:
         if(updateLogic) {
            stopFinishedCinematics();
            tickCinematics();
         }
         break;
      default:
         break;
      case 7:
      case 8:
         ++idleTicks;
         if(pendingPopupCount == 0 || idleTicks > 450) {
            pendingPopupCount = 0;
            setPhase(prevPhase);
         }

         if(updateLogic) {
            stopFinishedCinematics();
         }
         break;
      case 3:
         if(updateLogic) {
            finishScene();
         }
         break;
      case 11:
         if(updateLogic) {
            stopFinishedCinematics();
         }
      }

      int roll;
      // The camera follows only while controlFlags bit 2 is clear and the phase is not 1, 5 or 9.
      // Otherwise only the shake below is applied to the view.
      if((currentGame.controlFlags & 2) == 0 && cinematicStage != 1 && cinematicStage != 5 && cinematicStage != 9) {
         if(activeEntity != null) {
            int dir = 0;
            int offsetY = 0;
            if(currentGame != null) {
               int direction;
               if(currentGame.states[3] == 0) {
                  direction = currentGame.getDirection();
               } else if(currentGame.states[17] == 0) {
                  direction = 0;
               } else if(currentGame.states[17] == 2) {
                  direction = 2;
               } else if(currentGame.states[17] == 4) {
                  direction = 4;
               } else {
                  direction = 6;
               }

               if(currentGame.states[7] == 1) {
                  direction = 4;
               }

               // Direction 4 keeps whichever side lead was active before, so the view does not
               // jump back to centre. 5376 is 21 px in 8-bit fixed point.
               if(direction > 0 && direction < 4 || leftPressed && direction == 4) {
                  dir = 5376;
                  leftPressed = true;
               } else if(direction > 4 && direction < 8 || rightPressed && direction == 4) {
                  dir = -5376;
                  rightPressed = true;
               } else {
                  leftPressed = false;
                  rightPressed = false;
               }

               // -6656 and -10240 lift the target by 26 px and 40 px.
               if(direction < 2 || direction > 6) {
                  if(GameObject.altCamera) {
                     offsetY = -10240;
                  } else {
                     offsetY = -6656;
                  }
               } else if(direction > 2 && direction < 6) {
                  offsetY = -6656;
               }
            }

            if(introActive) {
               dir = 0;
               offsetY = -10240;
            }

            int targetX;
            int targetY;
            if(currentGame.states[21] == 1) {
               targetX = BaseCanvas.scale(GameObject.focusPoint[0], scaledX);
               targetY = BaseCanvas.scale(GameObject.focusPoint[1], scaledY);
               followingTarget = false;
            } else if(currentGame.partner != null && !GameObject.altCamera) {
               targetX = BaseCanvas.scale(currentGame.posX + currentGame.partner.posX >> 1, scaledX);
               targetY = BaseCanvas.scale(currentGame.posY + currentGame.partner.posY >> 1, scaledY);
            } else {
               targetX = BaseCanvas.scale(activeEntity.posX, scaledX) + dir;
               targetY = BaseCanvas.scale(activeEntity.posY, scaledY) + offsetY;
            }

            // Once the camera has reached its target in state 128 or 130, it stops chasing. It
            // resumes when the actor leaves a 21 px box around its last position, or when the
            // phase leaves 0.
            if(followingTarget) {
               if(BaseCanvas.abs(lastTargetX - activeEntity.posX) > 5376 || BaseCanvas.abs(lastTargetY - activeEntity.posY) > 5376 || cinematicStage != 0) {
                  followingTarget = false;
               }
            } else {
               camera.moveTowards(targetX, targetY, 20480);
               lastTargetX = activeEntity.posX;
               lastTargetY = activeEntity.posY;
               if(camera.posX == targetX && camera.posY == targetY && (currentGame.state == 128 || currentGame.state == 130 && currentGame.partner == null) && gameMode != 4 && gameMode != 2) {
                  followingTarget = true;
               }
            }

            // Health regenerates by 15 per tick only while attackDelay has run down to 0.
            if(attackDelay > 0) {
               --attackDelay;
            } else if(currentGame.health < currentGame.maxHealth && (currentGame.state == 128 || currentGame.state == 129 && GameObject.altCamera || currentGame.state == 133 || currentGame.state == 134) || currentGame.states[7] == 1) {
               currentGame.addHealth(15);
            }

            // screen shake: random direction per frame, never the same one twice in a row
            int shakeX = 0;
            int shakeY = 0;
            if(hudX > 0) {
               --hudX;
               // A roll equal to the previous side becomes (roll + 2) % 4, the opposite side.
               // hudTimer 0..3 picks up, right, down or left by hudY pixels, and hudX counts the
               // remaining frames.
               if((roll = BaseCanvas.random(0, 4)) == hudTimer) {
                  hudTimer = (roll + 2) % 4;
               } else {
                  hudTimer = roll;
               }

               shakeX = hudTimer == 1?hudY:(hudTimer == 3?-hudY:0);
               shakeY = hudTimer == 0?-hudY:(hudTimer == 2?hudY:0);
            }

            clampCameraToWalls();
            TileMap.setView(1, BaseCanvas.toPixels(camera.posX) + shakeX, BaseCanvas.toPixels(camera.posY) + shakeY);
            // View rectangle as left, top, right, bottom in 8-bit fixed point, taken after
            // clamping and shake.
            cameraRect[0] = TileMap.viewX(1) << 8;
            cameraRect[1] = TileMap.viewY(1) << 8;
            cameraRect[2] = TileMap.viewX(1) + BaseCanvas.screenWidth() << 8;
            cameraRect[3] = TileMap.viewY(1) + BaseCanvas.screenHeight() << 8;
            lastTileX = TileMap.viewY(1);
         }
      } else {
         int shakeX;
         int shakeY;
         if(hudX > 0) {
            --hudX;
            if((roll = BaseCanvas.random(0, 4)) == hudTimer) {
               hudTimer = (roll + 2) % 4;
            } else {
               hudTimer = roll;
            }

            shakeX = hudTimer == 1?hudY:(hudTimer == 3?-hudY:0);
            shakeY = hudTimer == 0?-hudY:(hudTimer == 2?hudY:0);
            TileMap.setView(1, (camera.posX >> 8) + shakeX, (camera.posY >> 8) + shakeY);
            lastTileX = TileMap.viewY(1);
         }
      }

      if(currentGame != null && cameraLocked) {
         GameObject.updateLocked();
      }

      GameObject.updateObjects();
      GameObject.updateEffects();
      updateSegmentClips();
   }

   private static void setPhase(int l1) {
      // Entering phase 3 leaves prevPhase as it was, so the phase saved before it is kept.
      if(l1 != 3) {
         prevPhase = cinematicStage;
      }

      switch(l1) {
      case 0:
         if(currentGame != null) {
            activeEntity = currentGame;
         } else if(currentGame.mount != null) {
            activeEntity = currentGame.mount;
         }
         break;
      case 1:
         if(currentGame != null) {
            currentGame.states[21] = 0;
            currentGame.states[22] = 0;
         }
         break;
      case 2:
         camera.setAnimation(22, -1);
         break;
      case 5:
         if(mainActor.kind == 2) {
            menuSprite = new SoundPlayer(GameObject.altAnimations[mainActor.typeId], 0, 0);
         } else {
            menuSprite = new SoundPlayer(GameObject.animations[currentGame.typeId], 0, 0);
         }

         menuSprite.play(0, -1);
         menuSprite.setPosition(140, 111);
         short[] var6;
         // Help text is laid out 156 px wide and copied into an array of exactly the layout's
         // length.
         menuText = new short[(var6 = fonts[2].layout(textPath, 156)).length];

         try {
            BaseCanvas.copyArray(var6, 0, menuText, 0, var6.length);
         } catch (Exception var12) {
            ;
         }

         helpSprite = new SoundPlayer(GameObject.animations[currentGame.typeId], 0, 0);
         helpSprite.play(0, -1);
         helpSprite.setPosition(42, 162);
         fullText = "";
         fontHeights = new int[levelCount];
         lineData = new short[levelCount][];

         // Builds one "- (n) name" line per level at width 87. fontHeights keeps each entry's line
         // count from element [0].
         for(int var8 = 0; var8 < levelCount; ++var8) {
            String var9 = lookupText(levelTable2[var8][0]);
            String var10 = "- (" + (var8 + 1) + ") " + var9 + "\n";
            short[] var11 = fonts[2].layout(var10, 87);
            fontHeights[var8] = var11[0];
            lineData[var8] = var11;
            fullText = fullText.concat(var10);
         }

         fullTextData = new short[(var6 = fonts[2].layout(fullText, 87)).length];

         try {
            BaseCanvas.copyArray(var6, 0, fullTextData, 0, var6.length);
         } catch (Exception var13) {
            ;
         }
         break;
      default:
         break;
      }

      cinematicStage = l1;
   }

   private static void startMessage(String s_null) {
      if(cinematicStage != 2) {
         currentGame.stop();
      }

      currentText = s_null;
      // Messages page three lines at a time; loadSubStep is the padded line total and loadStep the
      // first line shown.
      progressStep = 3;
      // Short text uses a 102 px width, otherwise 116.
      if(shortText) {
         textLayout = fonts[2].layout(currentText, 102);
      } else {
         textLayout = fonts[2].layout(currentText, 116);
      }

      wrapLines(currentText, textLayout, textGlyphs, progressStep);
      loadSubStep = textGlyphs[0];
      loadStep = 0;
      lastMessageTime = aimTimer;
      // Marks the prompt for redraw in drawLoadProgress.
      gameOver = true;
   }

   // A blank line in the text pads the output with empty lines up to the next page of pageLines lines.
   private static void wrapLines(String s, short[] layout, short[] col, int pageLines) {
      int i_of_lps = layout[0];
      short spn = 0;
      int i_of_col = 0;

      int i;
      for(i = 0; i < layout[0]; ++i) {
         if(layout[2 * i + 2] == 0) {
            // A zero-length line at a double newline starts a page break; spn + 1 must be inside
            // s.
            if(s.charAt(spn) == '\n' && s.charAt(spn + 1) == '\n') {
               // Requires at least one line already in col; its start is moved past the two
               // newlines.
               col[2 * (i_of_col - 1) + 1] = (short)(col[2 * (i_of_col - 1) + 1] + 2);
               // The blank line itself is not counted; each padding entry below adds one back.
               --i_of_lps;

               // Example: pageLines 3 and 4 lines copied pads 2 empty entries, so the next text
               // starts line 6. Nothing is added when already on a page boundary.
               for(; i_of_col % pageLines != 0; ++i_of_lps) {
                  col[2 * i_of_col + 1] = (short)(spn + 2);
                  col[2 * i_of_col + 2] = 0;
                  ++i_of_col;
               }
            }
         } else {
            col[2 * i_of_col + 1] = layout[2 * i + 1];
            col[2 * i_of_col + 2] = layout[2 * i + 2];
            ++i_of_col;
         }

         spn = layout[2 * i + 1];
      }

      col[0] = (short)i_of_lps;
   }

   private static void drawHud() throws Exception {
      // The HUD is not drawn while a message is still paging.
      if(loadStep < loadSubStep) {
         return;
      }

      // Bit 1 clears the 29-row strip from y 131 down to the screen bottom.
      if((flags & 1) > 0) {
         graphics.setClip(0, 131, BaseCanvas.screenWidth(), 29);
         graphics.setColor(0);
         graphics.fillRect(0, 131, BaseCanvas.screenWidth(), 29);
         flags &= ~1;
      }

      // Any change of elapsedTime restarts a 30-frame blink.
      if(baseTime != elapsedTime) {
         baseTime = elapsedTime;
         blink = 30;
      }

      if(gameMode > 9 || blink > 0) {
         if(blink > 0) {
            --blink;
         }
      }

      if((flags & 2) > 0) {
         // Bit 2 redraws the weapon panel only when ammoType is -1 and not paused2. The bit stays
         // set otherwise.
         if(ammoType == -1 && !paused2) {
            graphics.setClip(0, 131, BaseCanvas.screenWidth(), 29);
            graphics.setColor(0);
            graphics.fillRect(0, 131, BaseCanvas.screenWidth(), 29);
            flags &= ~2;
            // Ammo is clamped to capacity before drawing.
            if(currentGame.weapon[1] > currentGame.weapon[2]) {
               currentGame.weapon[1] = currentGame.weapon[2];
            }

            int ammo = currentGame.weapon[1];
            if(GameObject.altHud) {
               fonts[9].draw(graphics, 32, 0, BaseCanvas.screenHeight(), 0);
               fonts[9].draw(graphics, 0 + currentGame.armor[1], 95, 150, 0);
               fonts[9].draw(graphics, 0, 65, 150, 0);
               fonts[9].draw(graphics, 0, 69, 150, 0);
               fonts[9].draw(graphics, 1, 73, 150, 0);
            } else {
               switch(currentGame.weapon[0]) {
               case 1:
                  fonts[9].draw(graphics, 21, 0, BaseCanvas.screenHeight(), 0);
                  fonts[9].draw(graphics, 22, 0, BaseCanvas.screenHeight(), 0);
                  fonts[9].draw(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  break;
               default:
                  fonts[9].draw(graphics, 20 - ammo, 0, BaseCanvas.screenHeight(), 0);
                  fonts[9].draw(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  break;
               case 5:
               case 6:
                  fonts[9].draw(graphics, 21, 0, BaseCanvas.screenHeight(), 0);
                  // The bar is 28 px at full capacity of weapon 5. Example: 5 of 10 gives 14 px,
                  // and the clip is widened to 16 while any ammo remains.
                  int barWidth = ammo * 28 / GameObject.weaponStats[5][2];
                  int clipWidth = barWidth;
                  if(ammo > 0) {
                     clipWidth = barWidth + 2;
                  }

                  if(ammo > 0) {
                     graphics.setClip(104, 151, clipWidth, 4);
                     fonts[9].draw(graphics, 22, 0, BaseCanvas.screenHeight() - 0, 0);
                     graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                  }

                  if(currentGame.weapon[0] != 6) {
                     fonts[9].draw(graphics, 0 + currentGame.armor[1], 95, 150, 0);
                  }
                  break;
               case 8:
                  fonts[9].draw(graphics, 33 - currentGame.weapon[1], 0, BaseCanvas.screenHeight(), 0);
                  fonts[9].draw(graphics, 0 + currentGame.armor[1], 95, 150, 0);
               }
            }
         }

         graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
      }

      if(gameMode == 9 && GameObject.overlayPending) {
         GameObject.drawOverlay();
      }

      int var10;
      if(showFps) {
         BaseCanvas.setColor(-1978180);
         BaseCanvas.fillRect((BaseCanvas.screenWidth() >> 1) - 23, 0, 45, 15);
         // The +1 keeps a zero frameTime from dividing by zero; frameTime 49 shows 20.
         var10 = 1000 / (BaseCanvas.frameTime + 1);
         drawHudText(2, 0, "FPS: " + var10, (BaseCanvas.screenWidth() >> 1) - 23, 0, 20);
      }

   }

   private static void drawLoadProgress() throws Exception {
      int var3 = animPos >> 8;
      // Without input, a page is turned every 3000 aimTimer units.
      if(aimTimer - lastMessageTime >= 3000) {
         lastMessageTime = aimTimer;
         loadStep += progressStep;
         gameOver = true;
         if(loadStep >= loadSubStep) {
            // -1 sets every redraw bit so the HUD comes back once the message ends.
            flags = -1;
         }
      }

      if(gameOver) {
         fonts[9].draw(graphics, 25, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() + var3 - -5, 0);
         drawHudImage(2, 0, 64, 135 + var3 - 2 + 12, 3);
         gameOver = false;
      }

   }

   private static void clearScreen() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
   }

   private static boolean isBusyState() {
      // Phases 9 and 11, or forceBusy, hide the HUD in drawFrame.
      if(cinematicStage == 9 || cinematicStage == 11 || forceBusy) {
         return true;
      }

      return false;
   }

   private static void resetLevel() {
      introActive = false;
      if(GameObject.inventory == null) {
         GameObject.inventory = new int[12];
      }

      GameObject.inventory[5] = savedStats[5];
      GameObject.inventory[8] = savedStats[8];
      GameObject.inventory[2] = savedStats[2];
      if(GameObject.inventory[currentGame.weapon[0]] < GameObject.weaponStat(currentGame.weapon[0], 2)) {
         currentGame.weapon[1] = GameObject.inventory[currentGame.weapon[0]];
      }

      elapsedTime = baseTime = initItem;
      currentGame.weapon[2] = GameObject.inventory[currentGame.weapon[0]];
      if(currentGame.weapon[2] <= 0) {
         currentGame.dropWeapon();
      }

      currentGame.armor[1] = GameObject.inventory[2];
      currentGame.armor[2] = GameObject.inventory[2];
      if(currentGame.armor[1] > 0) {
         currentGame.armor[4] = 0;
         currentGame.armor[3] = 0;
      }

      currentGame.posX = startPos[0];
      currentGame.posY = startPos[1];
      if(extraLevel > 0) {
         executeScriptCommand(100, 0, extraLevel, -1, -1);
      }

      executeScriptCommand(113, currentGame.spawnId, -1, -1, -1);
      executeScriptCommand(132, 0, 0, -1, -1);
      currentGame.mount = null;
      activeEntity = currentGame;
      // Big-endian int from save bytes 60..63. The & 255 stops sign extension, so bytes 0,0,1,2
      // give 258.
      checksum = (saveData[60] & 255) << 24 | (saveData[61] & 255) << 16 | (saveData[62] & 255) << 8 | saveData[63] & 255;
   }

   /**
    * Rows are checked last to first. Element 0 is the result, and the rest are save indices that
    * must all be non-zero. Returns 0 when no row matches, and a row of one element always matches.
    */
   private static int findCompletedRow() {
      int var2 = 0;

      for(int var3 = completionTable.length - 1; var3 >= 0; --var3) {
         int var4 = completionTable[var3].length;
         boolean var1 = true;

         for(int var5 = 1; var5 < var4; ++var5) {
            if(saveData[completionTable[var3][var5]] == 0) {
               var1 = false;
               break;
            }
         }

         if(var1) {
            var2 = completionTable[var3][0];
            break;
         }
      }

      return var2;
   }

   // bits 0-7 of checksum: flag earned; bits 8-15: its reward already collected
   private static boolean hasFlag(int n) {
      // Out-of-range n reads as false.
      return n < 8 && n >= 0?(1 << n & checksum) != 0:false;
   }

   private static void setFlag(int n) {
      if(n < 8 && n >= 0) {
         // Marks the reward of flag n as collected in bits 8-15.
         checksum |= 1 << 8 + n;
      }

   }

   private static boolean checkFlag(int n) {
      return n < 8 && n >= 0?(1 << n + 8 & checksum) != 0:false;
   }

   /**
    * Each earned but uncollected flag pays 50 once; three such flags give 150. Command 152 is
    * issued even with 0.
    */
   private static void collectFlags() {
      int var1 = 0;
      for(int var0 = 0; var0 < 8; ++var0) {
         if(hasFlag(var0) && !checkFlag(var0)) {
            var1 += 50;
            setFlag(var0);
         }
      }

      executeScriptCommand(152, var1, -1, -1, -1);
      if(var1 > 0) {
         executeScriptCommand(111, -102, 0, 0, -1);
      }

   }

   private static void drawBorder(Graphics g) {
      g.setColor(16711680);

      // Draws two nested 1 px red frames around the 128 x 131 play area.
      for(int i4 = 1; i4 >= 0; --i4) {
         g.drawRect(i4, i4, 128 - i4 * 2 - 1, 131 - i4 * 2 - 1);
      }

   }

   /**
    * x and y are pixels, with tiles 8 px square.
    */
   public static boolean isBlocked(int x, int y, int bitmask) {
      return tileMatches(x / 8, y / 8, bitmask);
   }

   /**
    * Takes grid coordinates, not pixels, and tests bit 8 only.
    */
   public static boolean isFree(int var0, int var1) {
      return !tileMatches(var0, var1, 8);
   }

   public static boolean tileMatches(int gridX, int gridY, int bitmask) {
      if(gridX >= 0 && gridY >= 0 && gridX < mapWidth && gridY < mapHeight) {
         int index;
         byte value;
         // Tile index 255 has no entry and reads as 0. Raw values 15 and 3 map to 16, and 12 maps
         // to 64, before the mask is applied.
         if((value = (index = TileMap.tileAt(1, gridX, gridY)) == 255?(byte)0:fileBuffer[index]) == 15) {
            value = 16;
         }

         if(value == 12) {
            value = 64;
         }

         if(value == 8) {
            value = 8;
         }

         if(value == 3) {
            value = 16;
         }

         // With passThrough set, raw tile 14 never matches any mask.
         if(GameObject.passThrough && fileBuffer[index] == 14) {
            return false;
         } else {
            return (value & bitmask) != 0;
         }
      } else {
         // Cells outside the map count as having bits 4 and 8.
         return (12 & bitmask) != 0;
      }
   }

   public static boolean checkArea(int xEnd, int yEnd, int var2, int xStart, int var4) {
      return traceLine(xEnd, yEnd, var2, xStart, var4, null);
   }
}
