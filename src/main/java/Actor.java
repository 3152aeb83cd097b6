/*
 * Runs one pooled game object: binding it to a slot, per-kind setup, per-tick behaviour,
 * animation, tile collision and drawing. Positions, velocities and accelerations are fixed point
 * with 8 fractional bits. Each tick updateLogic picks a handler by kind; the handler reads the
 * player, timers and tile flags, chooses a next action and calls setState, which restarts the
 * animation and reloads the frame boxes and preset motion. updateAnimation then steps frames and
 * raises a finished flag that handlers test on later ticks. Static scratch rectangles and terrain
 * results are shared by every instance, so each query's result must be read before the next query
 * runs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one object slot, and a negative slotIndex marks it as free. A kind with no case
 * in resetState, updateLogic or render gets no extra setup, no behaviour and plain frame drawing.
 */
public class Actor {

   /**
    * posX, posY, velX, velY, accelX and accelY are fixed point, where 256 is one pixel. attrSlot
    * indexes GameScreen's entity table and is negative for actors spawned without a record. action
    * is both the animation group and the top-level state, and frameIndex with frameTick walks that
    * group.
    */
   int slotIndex, attrSlot, kind, posX, posY, spriteSetIndex, action, flags, velX, velY, accelX, accelY, frameIndex, frameTick;
   /**
    * Per-actor store reached through getAttr and setAttr with ids carrying the 8192 bit; the index
    * is the id's low byte. loadFrame fills entries 22 to 31 with the current frame's box edges.
    * Handlers use low entries as scratch: for example 1 holds a linked slot or baseline, 6 a count
    * of action-21 attacks, 8 a maximum health and 9 the last damage.
    */
   short[] attrs = new short[32];
   /**
    * zLayer is the draw-order key. nextAction is filled during a handler and applied by one
    * setState at the end, so the animation restarts only on a real change. subAction is a second
    * AI phase kept apart from the animation. A pathId of 0 or more means a cutscene script row
    * drives the actor, and pathStep is the current key within that row.
    */
   int zLayer, timer, health, nextAction, subAction, pathId, pathStep = 0;
   /**
    * Shared scratch rectangles, each [left, top, right, bottom] in pixels. They are static, so the
    * next query from any actor overwrites them.
    */
   static short[] rectA = new short[4], rectB = new short[4], rectC = new short[4];
   /**
    * Pixel size of collision layer 2, copied by loadTileData and used for the map-edge clamps in
    * resolveRect and analyzeTerrain.
    */
   static int mapWidth, mapHeight;
   /**
    * One flag byte per tile of layer 2, stored row by row with tileStride tiles per row and
    * tileRows rows. The scans treat a tile as solid when its bits under mask 79 reach 10 or more.
    */
   static byte[] tileData;
   static int tileStride, tileRows;
   /**
    * Before and after boxes for moveWithCollision. resolveRect also builds its start area in rectD
    * when it is called with a null start.
    */
   static short[] rectD = new short[4], rectE = new short[4];
   /**
    * Correction produced by resolveRect. It is in pixels while being computed and in fixed point
    * after the final shift.
    */
   static int offsetX, offsetY;
   /**
    * Parameters for measureFreeSpace, written by resolveRect right before each call. scanDelta
    * steps to the next column or row, scanStride walks along it, scanCount is how many steps are
    * wanted, scanLength is the number of tiles checked per step, and scanOrigin is the starting
    * tile index.
    */
   static int scanDelta, scanStride, scanCount, scanLength, scanOrigin;
   /**
    * Results of the last analyzeTerrain call, reset at its start. Handlers also read them right
    * after calling GameScreen.resolveCollision. They are shared by all actors.
    */
   static boolean blockedAhead, blockedLeft, blockedRight, blockedBelow, ceilingHit, edgeAhead,
           supportBelow, pitNear, pitDrop, ladderFoundFlag;
   /**
    * Fixed-point point recorded when analyzeTerrain finds a tile with low nibble 11 in the column
    * just past the front edge or in the row above the box.
    */
   static int ladderX, ladderY;
   static boolean slopeFound, groundClear;
   /**
    * Set from a nibble-11 tile in the row under the box. climbDir is the opposite of the facing
    * when the neighbouring tile on the front side is not solid, and the facing otherwise.
    */
   static int targetX, targetY, climbDir;
   static boolean hazardFound;
   static int hazardX;
   static boolean rampFound;
   /**
    * attackHeld latches any press of input 16384 between the 30-unit checks of a ride in
    * updateHunter. hitCount counts the kind-46 targets struck during that ride.
    */
   boolean attackHeld;
   int hitCount;
   /**
    * Static, so one value serves every hunter. It is set after a hunter's 300-unit wait, so that
    * hunter's next attack drops its two projectiles beside the player instead of beside itself.
    */
   static boolean jumpReady = false;
   /**
    * Lets this hunter attack once even while the player is out of range.
    */
   boolean launchPending;
   /**
    * Static counters for updateChallengeSpawner, shared by every spawner instance. spawnTicks is a
    * per-tick threshold, and the other two decide which kind is spawned next.
    */
   static int spawnTicks, spawnedNormal, spawnedSpecial;
   /**
    * Set by receiveHit: 1 while a hit is being applied and 0 when the call ends without a handled
    * hit. Callers such as updateSentry read it right after a receiveHit call to choose a
    * follow-up.
    */
   public static int pushDirection;
   boolean attacking;
   /**
    * Four RGB colours cycled by the kind-24 reticle, indexed by timer % 4.
    */
   static final int[] palette = {9966103, 7085601, 12592683, 14361899};
   /**
    * Facing most recently stored by updateSwingAI. resetState gives new kind-19 actors this value
    * and kind-20 actors its opposite.
    */
   static int facingSeed = 0;
   /**
    * facing holds a 0 or 1 palette choice for kinds 19, 20 and 37, or a start action in challenge
    * mode. mode is read from the entity record for kind 20 and is tested by the lead actor in
    * updateSwingAI.
    */
   int facing, mode;

   final boolean activate(int slot, int attrIndex, boolean force) {
      if (slotIndex >= 0) {
         return false;
      }

      attrSlot = attrIndex;
      if (attrSlot >= 0) {
         flags = getAttr((short) 16385);
         if (!force && hasFlags(-2147483646)) {
            return false;
         }

         kind = getAttr((short) 16384);
         posX = getAttr((short) 16388) << 8;
         posY = getAttr((short) 16389) << 8;
         spriteSetIndex = GameScreen.spriteIndex[kind];
         action = getAttr((short) 16387);
      } else {
         flags = -2147483640;
      }

      slotIndex = slot;
      return true;
   }

   final boolean deactivate() {
      if (slotIndex < 0) {
         return false;
      }

      if (GameScreen.cutscene >= 0 && pathId >= 0) {
         return false;
      }

      if (hasFlags(-2147483520)) {
         return false;
      }

      if (PlayerController.swingTarget == this) {
         return false;
      }

      slotIndex = -1;
      return true;
   }

   void resetState() {
      velX = 0;
      velY = 0;
      accelX = 0;
      accelY = 0;
      zLayer = GameScreen.spriteInfo[kind];
      timer = 0;
      attacking = false;
      pathId = -1;
      for (int k = 0; k < 32; ++k) {
         attrs[k] = 0;
      }

      subAction = -1;
      addFlags(1107296256);
      setState(action);
      switch (kind) {
         case 1:
         case 3:
            if (attrSlot < 0) {
               setFacingDir(GameScreen.player.posX - posX);
            }

            if (GameScreen.challengeMode) {
               subAction = 30;
               facing = kind == 1 ? 1 : 16;
               setState(facing);
            } else {
               subAction = 1;
               health = getAttr((short) 16395);
               if (kind == 3) {
                  health = getAttr((short) 16395);
               }
            }

            placeOnGround();
            return;
         case 2:
            health = getAttr((short) 16394);
            placeOnGround();
            return;
         case 4:
            health = 15;
            return;
         case 9:
            removeFlags(1073742080);
            return;
         case 14:
            if (action != 6 && action != 7) {
               zLayer = 0;
               return;
            }

            setAttr((short) 8193, spawnActor(9, 18, 22528, posY - 2048, false).slotIndex);
            return;
         case 16:
            setAttr((short) 8193, (posY >> 8) + getAttr((short) 8221));
            copyBounds(1, rectA);
            clipToTiles(rectA, 64, true);
            subAction = 0;
            return;
         case 17: {
            int width = getAttr((short) 8222) - getAttr((short) 8220);
            int height = getAttr((short) 8223) - getAttr((short) 8221);
            int diff;
            if ((diff = width - height) < 0) {
               diff = -diff;
            }

            registerNearest();
            int shape;
            if (diff < 3) {
               shape = 0;
            } else if (width < height) {
               shape = 1;
            } else {
               shape = 2;
            }

            setAttr((short) 8192, shape);
            return;
         }
         case 20:
            mode = getAttr((short) 16395);
            posX = 0 - getAttr((short) 8222) << 8;
            velX = 2048;
         case 19:
            timer = 10 + GameScreen.randomRange(0, 31);
            if (kind == 20) {
               facing = 1 - facingSeed;
            } else {
               facing = facingSeed;
            }
         case 56:
            zLayer = GameScreen.player.zLayer;
         case 22:
            health = 60;
            return;
         case 21:
            velX = -1536;
            velY = posY - GameScreen.player.posY >> 8 > 0 ? -128 : 128;
            return;
         case 23:
            zLayer = GameScreen.player.zLayer + 1;
            return;
         case 26:
            if (posY >> 8 != 175 && posY >> 8 != 150) {
               return;
            }
            return;
         case 28:
            setAttr((short) 8192, accelY);
            setAttr((short) 8194, velY);
            return;
         case 29:
            addFlags(1140850688);
            if (action == 13) {
               zLayer = 10;
               return;
            }
            break;
         case 30: {
            short hx = getAttr((short) 16394);
            short hy = getAttr((short) 16395);
            int horiz = action == 18 || action == 26 || action == 28 ? 1 : 0;
            int vert = horiz != 0 ? posY : posX;
            int ref = vert + (hx << 8);
            int other = vert + (hy << 8);
            if (ref < other) {
               int swap = other;
               other = ref;
               ref = swap;
            }

            setAttr((short) 8192, other >> 8);
            setAttr((short) 8193, ref >> 8);
            setAttr((short) 8194, vert >> 8);
            System.out.println(new StringBuffer().append("pos: ").append(vert).append(" in array: ").append(getAttr((short) 8194)).toString());
            velX = Math.abs(velX);
            velY = Math.abs(velY);
            if (hx < 0) {
               velX = -velX;
               velY = -velY;
               return;
            }
            break;
         }
         case 33:
            enterPhase(0);
            placeOnGround();
            health = 200;
            return;
         case 36:
            GameScreen.player.timer = 0;
            return;
         case 43: {
            short depth = getAttr((short) 16394);
            zLayer -= depth;
            copyBounds(1, rectA);
            clipToTiles(rectA, 11, true);
            return;
         }
         case 46:
            copyBounds(1, rectA);
            clipToTiles(rectA, 64, true);
            return;
         case 48:
            if (action == 32) {
               zLayer += 10;
            }

            subAction = 2;
            setAttr((short) 8193, posX >> 8);
            return;
         case 49:
            if (action == 38) {
               timer = getAttr((short) 16394);
               --zLayer;
            }
            break;
         case 52:
            health = getAttr((short) 16394);
            return;
         default:
            break;
      }

   }

   final void unregisterTargets() {
      if (PlayerController.leftActor == this) {
         PlayerController.leftActor = null;
      }

      if (PlayerController.rightActor == this) {
         PlayerController.rightActor = null;
      }

   }

   final void sweepLine(int x0, int y0, int x1, int y1, int spriteIndex, int groupIndex, int spacing) {
      int dx0 = x0 - GameScreen.cameraX;
      int dy0 = y0 - GameScreen.cameraY;
      int dx1 = x1 - GameScreen.cameraX;
      int dy1 = y1 - GameScreen.cameraY;
      int ddx = dx1 - dx0;
      int ddy = dy1 - dy0;
      int angle = GameScreen.angleOf(ddx, ddy);
      if (ddx == 0 && ddy == 0) {
         return;
      }

      int stepX = GameScreen.cosTimes(spacing << 8, angle);
      int stepY = GameScreen.sinTimes(spacing << 8, angle);
      int count = Math.abs(ddx) > Math.abs(ddy) ? (ddx << 8) / stepX : (ddy << 8) / stepY;
      int px = dx0 - spacing / 2 << 8;
      int py = dy0 - spacing / 2 << 8;
      Sprite sprite;
      int frame = (sprite = GameScreen.sprites[spriteIndex]).groupIndices[groupIndex][0] >> 6 & 1023;

      for (int k = count; k >= 0; --k) {
         sprite.paint(frame, px >> 8, py >> 8, hasFlags(-2147483647));
         px += stepX;
         py += stepY;
      }

   }

   static final void drawTargetReticle(Graphics graphics, int color, int cx, int cy) {
      graphics.setColor(color);
      graphics.drawArc(cx - 30, cy - 30, 60, 60, 0, 360);
      graphics.drawRect(cx - 30 - 1, cy - 30 - 1, 61, 61);
      graphics.drawArc(cx - 45, cy - 45, 90, 90, 0, 360);
      graphics.drawLine(cx - 45, cy, cx, cy - 45);
      graphics.drawLine(cx - 45, cy, cx, cy + 45);
      graphics.drawLine(cx + 45, cy, cx, cy - 45);
      graphics.drawLine(cx + 45, cy, cx, cy + 45);
   }

   final void drawHealthBar(Graphics graphics, int offX, int offY, int maxHealth) {
      graphics.setClip(0, 0, 176, 204);
      int width = health * 30 / maxHealth + 2;
      int x = (posX >> 8) - GameScreen.cameraX + offX;
      int y = (posY >> 8) - GameScreen.cameraY + offY;
      if (width > 20) {
         graphics.setColor(65280);
      } else if (width > 10) {
         graphics.setColor(16776960);
      } else {
         graphics.setColor(16711680);
      }

      graphics.fillRect(x, y, width, 5);
      graphics.setColor(0);
      graphics.drawRect(x, y, 31, 4);
   }

   void render(Graphics graphics) {
      if (GameScreen.player.subAction == 14 && !GameScreen.worldVisible && kind != 11 && kind != 10 && kind != 24) {
         return;
      }

      if (spriteSetIndex >= 0 && action >= 0) {
         Actor other = this;
         Sprite sprite = GameScreen.sprites[spriteSetIndex];
         switch (kind) {
            case 3:
               if (GameScreen.cutscene < 0 && action != 27) {
                  drawHealthBar(graphics, -15, -75, GameScreen.challengeMode ? getAttr((short) 8200) : getAttr((short) 16395));
               }
               break;
            case 9:
               if (!hasFlags(1073742080) && (!GameScreen.scrollingLevel || (action == 6 || action == 16) && GameScreen.scrollingLevel) || action == 19) {
                  return;
               }
               break;
            case 11:
               if (action != 0) {
                  sprite.sheet.selectPalette(0);
               }
               break;
            case 14:
               if (action != 6 && action != 7) {
               }
               break;
            case 16:
               Sprite.clipDirty = true;
               Sprite.clipTop = getAttr((short) 8193) - GameScreen.cameraY;
               break;
            case 19:
            case 20:
            case 37:
               playAnimation(facing);
               break;
            case 23:
               if (GameScreen.scrollingLevel) {
                  posX = GameScreen.player.posX - 12288;
                  posY = GameScreen.player.posY - 4096;
                  break;
               }

               posX = GameScreen.player.posX;
               posY = GameScreen.player.posY + (GameScreen.player.getAttr((short) 8223) << 8);
               break;
            case 24: {
               graphics.setClip(0, 0, 176, 186);
               int py = (posY >> 8) - GameScreen.cameraY;
               py -= 44;
               playAnimation(timer % 4);
               drawTargetReticle(graphics, palette[timer % 4], (posX >> 8) - GameScreen.cameraX, py);
               break;
            }
            case 27:
               if (action == 0) {
                  posX = GameScreen.player.posX;
               }
               break;
            case 28: {
               if (action != 4 && action != 5 && action != 8 && action != 7 && action != 10) {
                  break;
               }

               short w = getAttr((short) 16394);
               short h = getAttr((short) 16395);
               if (w <= 0 && h <= 0) {
                  break;
               }

               sweepLine(w, h, posX >> 8, getAttr((short) 8221) + (posY >> 8), GameScreen.spriteIndex[28], 6, 4);
               break;
            }
            case 31:
               sprite.sheet.selectPalette(1);
               break;
            case 33:
               sprite.sheet.selectPalette(1);
               if (GameScreen.cutscene >= 0 && pathId >= 0 || subAction == 15) {
                  break;
               }

               drawHealthBar(graphics, -15, -72, 200);
               break;
            case 40:
               if (getAttr((short) 16394) == 1) {
                  sprite.sheet.selectPalette(0);
                  break;
               }

               sprite.sheet.selectPalette(1);
               break;
            case 52:
               if (GameScreen.cutscene < 0 && (action == 4 || action == 8 || action == 5)) {
                  drawHealthBar(graphics, -15, -120, getAttr((short) 16394));
               }
               break;
            default:
               break;
         }

         int shift = GameScreen.cutscene >= 0 && pathId >= 0 ? 0 : 1;
         int dyFix = 0;
         if (shift != 0) {
            if ((kind == 1 || kind == 33 || kind == 3 || kind == 2) && !GameScreen.scrollingLevel) {
               dyFix = -1536;
            }

            posY += dyFix;
         }

         int frame = sprite.groupIndices[other.action][other.frameIndex] >> 6 & 1023;
         if (kind == 10) {
            sprite.paint(frame, other.posX >> 8, other.posY >> 8, false);
         } else {
            if (kind == 49) {
               return;
            }

            sprite.paint(frame, (other.posX >> 8) - GameScreen.cameraX, (other.posY >> 8) - GameScreen.cameraY, hasFlags(-2147483647));
         }

         if (shift != 0) {
            posY -= dyFix;
         }

         return;
      }

      short w;
      short idx;
      if (kind == 51 && (w = getAttr((short) 16394)) >= 0 && (idx = GameScreen.entitySlots[w]) >= 0) {
         Actor other;
         sweepLine((other = GameScreen.actors[idx]).getAttr(other.hasFlags(-2147483647) ? (short) 8216 : (short) 8218) + (other.posX >> 8),
                 other.getAttr((short) 8217) + (other.posY >> 8), posX >> 8, posY >> 8, GameScreen.player.spriteSetIndex, 52, 5);
      }
   }

   void updateLogic() {
      switch (kind) {
         case 1:
            updateBrawlerAI();
            break;
         case 2:
            updateEnemyChase();
            break;
         case 3:
            updateTurretAI();
            break;
         case 4:
            updateFlyerAI();
            break;
         case 6:
            updatePickup();
            break;
         case 7:
            if (action == 24) {
               if (hasFlags(1207959552)) {
                  if (GameScreen.challengeMode) {
                     if (!hasFlags(-2147483640)) {
                        if (++timer > 300) {
                           posX = getAttr((short) 16388) << 8;
                           posY = getAttr((short) 16389) << 8;
                           setState(25);
                           addFlags(-2147483640);
                           removeFlags(1073742080);
                        }
                        return;
                     }

                     removeFlags(-2147483640);
                     timer = 0;
                  } else {
                     kill(false);
                  }

                  ++PlayerController.collectedCount;
                  GameScreen.hudDirty = true;
                  return;
               }
               break;
            }

            if (action == 25) {
               if (GameScreen.scrollingLevel) {
                  posX += GameScreen.scrollSpeed;
                  if (posX < 0) {
                     kill(false);
                     return;
                  }

                  if (overlapsActor(GameScreen.player)) {
                     setState(24);
                  }
                  break;
               }

               if (touchesPlayer()) {
                  setState(44);
                  timer = 6;
               }
               break;
            }

            if (action == 44) {
               GameScreen.player.copyBounds(1, rectA);
               if (--timer < 1) {
                  timer = 1;
               }

               int stepX = ((rectA[0] + rectA[2] << 7) - posX) / timer;
               int stepY = ((rectA[1] + rectA[3] << 7) - posY) / timer;
               posX += scaleForSlowMo(stepX);
               posY += scaleForSlowMo(stepY);
               if (overlapsActor(GameScreen.player)) {
                  setState(24);
               }
            }
            break;
         case 9:
            updateDying();
            break;
         case 11:
            updateBlinkFlag();
            break;
         case 12:
            updateRoamingAI();
            break;
         case 14:
            if (action == 6) {
               posX += velX;
               posY += velY;
               if (--timer <= 0) {
                  setState(7);
                  GameScreen.shaking = true;
                  GameScreen.shakeFrames = 4;
               }

               updateGrapple();
               break;
            }

            if (action == 7) {
               if (hasFlags(1207959552)) {
                  kill(false);
               }
               break;
            }

            updateHoldAI();
            break;
         case 16:
            updateHopper();
            break;
         case 17:
            updateToggleAI();
            break;
         case 18:
            if (touchesPlayer() && GameScreen.player.health > 0) {
               if (GameScreen.cutsceneActor != null && GameScreen.cutsceneActor != this) {
                  GameScreen.cutsceneActor.pathId = -1;
                  GameScreen.cutsceneActor.kill(false);
               }

               addFlags(-2147483646);
               GameScreen.cutscene = GameScreen.findTileGroup(attrSlot);
               GameScreen.cutsceneEntity = attrSlot;
               GameScreen.cutsceneActor = this;
               GameScreen.cutsceneStep = -1;
            }
            break;
         case 37:
            if (posX >> 8 < -32) {
               kill(false);
            }
         case 19:
         case 20:
            updateSwingAI();
            break;
         case 21:
            updateDodger();
            break;
         case 22:
            updateCarrierAI();
            break;
         case 23:
            if (hasFlags(1207959552)) {
               kill(false);
            }
            break;
         case 24:
            ++timer;
            if (timer > 42) {
               kill(false);
            }
            break;
         case 25:
            if (PlayerController.hookActor != this && overlapsActor(GameScreen.player) && hasFlags(-2147483640)) {
               PlayerController.hookActor = this;
            }
            break;
         case 26:
         case 36:
            velX = GameScreen.scrollSpeed;
            if (posX >> 8 < -32 && kind == 26) {
               kill(false);
            }

            posX += velX;
            break;
         case 27:
            if (hasFlags(1207959552)) {
               kill(false);
               return;
            }
            break;
         case 28:
            updatePulse();
            break;
         case 29:
            updateSwingAnchor();
            break;
         case 30:
            updateWanderAI();
            break;
         case 32:
            updateSeeker();
            break;
         case 33:
            updateSentry();
            break;
         case 34:
            if (hasFlags(1342177280)) {
               kill(false);
               break;
            }

            GameScreen.readActorRect(attrSlot, rectA);
            if (!GameScreen.rectContains(rectA, GameScreen.player.posX >> 8, GameScreen.player.posY >> 8)) {
               break;
            }

            if ((action & 1) != 0) {
               GameScreen.setCameraTarget(posX >> 8, GameScreen.cameraTargetY);
            } else {
               PlayerController.cameraOverride |= getAttr((short) 16394) << 8;
            }

            if ((action & 2) != 0) {
               GameScreen.setCameraTarget(GameScreen.cameraTargetX, posY >> 8);
            } else {
               PlayerController.cameraOverride |= getAttr((short) 16395);
            }

            PlayerController.cameraOverride |= action << 24;
            break;
         case 35:
            if (GameScreen.cameraTargetY < posY >> 8) {
               posY = GameScreen.cameraTargetY << 8;
            }

            posY += (getAttr((short) 16395) << 8) / 100;
            if (posY > GameScreen.player.posY) {
               posY = GameScreen.player.posY;
            }

            GameScreen.setCameraTarget(GameScreen.cameraTargetX, posY >> 8);
            PlayerController.cameraOverride |= 0x80000000;
            break;
         case 39:
            updateLinkPair();
            break;
         case 40:
            if (action == 3) {
               if (overlapsActor(GameScreen.player)) {
                  setState(4);
               }
               break;
            }

            if (action == 4) {
               velX += scaleForSlowMo(accelX);
               velY += scaleForSlowMo(accelY);
               posX += scaleForSlowMo(velX);
               posY += scaleForSlowMo(velY);
               break;
            }

            if (action == 1 && hasFlags(1207959552)) {
               kill(false);
            }
            break;
         case 43:
            updateWalkerAI();
            break;
         case 45:
            updateSpawnTimer();
            break;
         case 46:
            if (hasFlags(1342177280)) {
               receiveHit(this, 10);
               break;
            }

            velX += scaleForSlowMo(accelX);
            posX += scaleForSlowMo(velX);
            velY += scaleForSlowMo(accelY);
            posY += scaleForSlowMo(velY);
            if (action == 2) {
               if (++timer > 40) {
                  kill(false);
               }

               if (!hasFlags(1073750016) && touchingPlayerRect()) {
                  GameScreen.player.receiveHit(this, 19);
               }
               break;
            }

            if (action == 0 && ++timer > 20) {
               kill(false);
            }
            break;
         case 47: {
            if (!GameScreen.paused) {
               kill(false);
               break;
            }

            posX += velX;
            int left = (posX >> 8) + getAttr((short) 8220);
            int right = (posX >> 8) + getAttr((short) 8222);
            if (velX < 0 && right < GameScreen.cameraX || velX > 0 && left > GameScreen.cameraX + 176) {
               kill(false);
               spawnSideCritter();
            }
            break;
         }
         case 48:
            updateTimedShot();
            break;
         case 49:
            updateIntervalSpawner();
            break;
         case 50:
            if (touchesPlayer()) {
               PlayerController.climbable = this;
            }
            break;
         case 52:
            updateHunter();
            break;
         case 55:
            if (++timer > 15) {
               kill(false);
               break;
            }

            posX = 40960;
            break;
         case 56:
            if (GameScreen.player.posY < 38656) {
               zLayer = GameScreen.player.zLayer + 10;
            } else {
               zLayer = GameScreen.player.zLayer - 10;
            }

            posX += GameScreen.scrollSpeed;
            if (posX < GameScreen.cameraX - 22528) {
               kill(false);
            }
            break;
         case 57:
            updateChallengeSpawner();
            break;
         default:
            break;
      }

      if (attrSlot >= 0 && (GameScreen.spriteFlags[kind] & 32) != 0) {
         setAttr((short) 16387, action);
      }

   }

   final void updateAnimation() {
      if (spriteSetIndex >= 0 && action >= 0) {
         Sprite sprite = GameScreen.sprites[spriteSetIndex];
         frameTick += timeStep();
         if (frameTick < (sprite.groupIndices[action][frameIndex] & 63)) {
            return;
         }

         frameTick = 0;
         ++frameIndex;
         if (frameIndex < sprite.groupSizes[action]) {
            loadFrame();
            return;
         }

         addFlags(1207959552);
         if (hasFlags(1140850688)) {
            --frameIndex;
            return;
         }

         frameIndex = 0;
         loadFrame();
      }
   }

   final void followPath() {
      byte[] frames;
      int count = (frames = GameScreen.cutsceneScripts[GameScreen.cutscene][pathId]).length / 8;

      int base;
      while (true) {
         base = pathStep * 8;
         byte flagsByte = frames[base + 7];
         if (GameScreen.cutsceneStep == (frames[base + 0] & 255)) {
            if (GameScreen.cutsceneTicks % 3 == 0) {
               if ((flagsByte & 2) == 2) {
                  removeFlags(-2147483640);
               } else {
                  addFlags(-2147483640);
               }

               if ((flagsByte & 1) == 1) {
                  addFlags(-2147483647);
               } else {
                  removeFlags(-2147483647);
               }

               if ((flagsByte & 8) == 8) {
                  pathId = -1;
                  return;
               }

               if ((flagsByte & 4) == 4 && attrSlot != GameScreen.cutsceneEntity) {
                  pathId = -1;
                  kill(false);
                  return;
               }

               int op = frames[base + 1] & 255;
               posX = GameScreen.combineShort(frames[base + 3], frames[base + 3 + 1]) << 8;
               posY = GameScreen.combineShort(frames[base + 5], frames[base + 5 + 1]) << 8;
               if (pathStep >= count - 1 && (1 & GameScreen.spriteFlags[kind]) != 0) {
                  if (op == 2 && kind == 1) {
                     subAction = 6;
                  }

                  posY -= 1280;
                  placeOnGround();
               }

               byte nameIdx;
               int hasLabel = (nameIdx = frames[base + 2]) >= 0 ? 1 : 0;
               if (kind == 18) {
                  if (op == 1) {
                     GameScreen.setPaused(true);
                  } else if (op == 2) {
                     GameScreen.setPaused(false);
                  } else if (op == 3) {
                     GameScreen.pausedTicks = 0;
                  } else if (op != 6) {
                     if (op == 7) {
                        GameScreen.message = null;
                     } else if (op == 8) {
                        for (int k = 0; k < GameScreen.layerSheets.length; ++k) {
                           if (GameScreen.layerSheets[k] != null) {
                              GameScreen.layerSheets[k].selectPalette(1);
                           }
                        }

                        GameScreen.forceMapRedraw = true;
                     } else if (op == 9) {
                        GameScreen.slideDir = 1;
                        GameScreen.slideStep = 8;
                     } else if (op == 10) {
                        GameScreen.slideDir = -1;
                     } else if (op == 11) {
                        GameScreen.slideDir = -1;
                        GameScreen.slideVisible = true;
                     } else if (op == 12) {
                        GameScreen.worldVisible = false;
                     } else if (op == 13) {
                        GameScreen.worldVisible = true;
                     } else if (action == 3) {
                        GameScreen.endPath();
                     }
                  }
               }

               if (hasLabel != 0) {
                  GameScreen.textStart = 0;
                  GameScreen.message = GameScreen.storyTexts[nameIdx];
               }

               setState(op);
            }
            break;
         }

         if (GameScreen.cutsceneStep > (frames[frames.length - 8 + 0] & 255) || GameScreen.cutsceneStep > (frames[base + 0] & 255) && GameScreen.cutsceneStep < (frames[base + 0 + 8] & 255)) {
            break;
         }

         if (GameScreen.cutsceneStep < (frames[base + 0] & 255)) {
            --pathStep;
            if (pathStep < 0) {
               removeFlags(-2147483640);
               pathStep = 0;
               return;
            }
            continue;
         }

         if (GameScreen.cutsceneStep >= (frames[base + 0 + 8] & 255)) {
            ++pathStep;
         }
      }

      if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
         if (pathStep < count - 1) {
            short x0 = GameScreen.combineShort(frames[base + 3], frames[base + 3 + 1]);
            short y0 = GameScreen.combineShort(frames[base + 5], frames[base + 5 + 1]);
            short x1 = GameScreen.combineShort(frames[base + 3 + 8], frames[base + 3 + 8 + 1]);
            short y1 = GameScreen.combineShort(frames[base + 5 + 8], frames[base + 5 + 8 + 1]);
            int span = ((frames[base + 0 + 8] & 255) - (frames[base + 0] & 255)) * 3;
            int t = GameScreen.cutsceneTicks - (frames[base + 0] & 255) * 3;
            posX = x0 + (x1 - x0) * t / span << 8;
            posY = y0 + (y1 - y0) * t / span << 8;
         }
         return;
      }

      velX += scaleForSlowMo(accelX);
      velY += scaleForSlowMo(accelY);
      posX += scaleForSlowMo(velX);
      posY += scaleForSlowMo(velY);
   }

   final void setState(int newAction) {
      action = newAction;
      if (spriteSetIndex >= 0 && newAction >= 0) {
         frameIndex = 0;
         frameTick = 0;
         removeFlags(1207959552);
         loadFrame();
         if (hasFlags(1107296256)) {
            loadMotion();
         }

         addFlags(1107296256);
      }
   }

   final void loadFrame() {
      Sprite sprite;
      int fi = (sprite = GameScreen.sprites[spriteSetIndex]).groupIndices[action][frameIndex] >> 6 & 1023;
      byte[] bx = sprite.offsetData;
      byte[] by = sprite.rectData;
      int ox = (sprite.frameBounds[fi * 2] & 255) << 2;
      int oy = (sprite.frameBounds[fi * 2 + 1] & 255) << 2;
      setAttr((short) 8221, bx[ox + 1]);
      setAttr((short) 8223, bx[ox + 3]);
      setAttr((short) 8217, by[oy + 1]);
      setAttr((short) 8219, by[oy + 3]);
      if (hasFlags(-2147483647)) {
         setAttr((short) 8220, -bx[ox + 2]);
         setAttr((short) 8222, -bx[ox + 0]);
         setAttr((short) 8216, -by[oy + 2]);
         setAttr((short) 8218, -by[oy + 0]);
         setAttr((short) 8214, -bx[ox + 2]);
         setAttr((short) 8215, -bx[ox + 0]);
         return;
      }

      setAttr((short) 8220, bx[ox + 0]);
      setAttr((short) 8222, bx[ox + 2]);
      setAttr((short) 8216, by[oy + 0]);
      setAttr((short) 8218, by[oy + 2]);
      setAttr((short) 8214, bx[ox + 2]);
      setAttr((short) 8215, bx[ox + 0]);
   }

   final void loadMotion() {
      Sprite sprite;
      short[] ex = (sprite = GameScreen.sprites[spriteSetIndex]).extraOffsets;
      int i = sprite.groupFlags[action] << 2;
      velX = ex[i + 0];
      velY = ex[i + 1];
      accelX = ex[i + 2];
      accelY = ex[i + 3];
      if (hasFlags(-2147483647)) {
         velX = -velX;
         accelX = -accelX;
      }
   }

   final short[] copyBounds(int which, short[] dest) {
      System.arraycopy(attrs, (which == 1 ? 8220 : 8216) & 255, dest, 0, 4);
      GameScreen.offsetRect(dest, posX >> 8, posY >> 8);
      return dest;
   }

   final boolean hasFlags(int mask) {
      int bits = mask & 1073741823;
      if ((flags & bits) == bits) {
         return true;
      }

      return false;
   }

   final void addFlags(int mask) {
      flags |= mask & 1073741823;
   }

   final void removeFlags(int mask) {
      flags &= ~(mask & 1073741823);
   }

   final short getAttr(short id) {
      if ((id & 8192) != 0) {
         return attrs[id & 255];
      }

      if (attrSlot < 0) {
         return 0;
      }

      return GameScreen.entityData[(id & 255) + GameScreen.entityOffsets[attrSlot]];
   }

   final void setAttr(short id, int value) {
      if ((id & 8192) != 0) {
         attrs[id & 255] = (short) value;
         return;
      }

      if (attrSlot >= 0) {
         GameScreen.entityData[(id & 255) + GameScreen.entityOffsets[attrSlot]] = (short) value;
      }
   }

   static final int tileFlagsAt(int tx, int ty) {
      if (tx >= 0 && tx < tileStride && ty >= 0 && ty < tileRows) {
         return tileData[tileStride * ty + tx] & 79;
      }

      return 15;
   }

   static final void clipToTiles(short[] rect, int bits, boolean set) {
      GameScreen.offsetRect(rect, 8, 8);
      rect[0] /= 16;
      rect[2] /= 16;
      rect[1] /= 16;
      rect[3] /= 16;
      int rowStart = tileStride * rect[1] + rect[0];
      if (!set) {
         bits ^= -1;
      }

      for (int ty = rect[1]; ty < rect[3]; ++ty) {
         int idx = rowStart;

         for (int tx = rect[0]; tx < rect[2]; ++tx) {
            if (set) {
               tileData[idx] |= bits;
            } else {
               tileData[idx] &= bits;
            }

            ++idx;
         }

         rowStart += tileStride;
      }
   }

   final void bounceOff() {
      short l = getAttr((short) 8220);
      short r = getAttr((short) 8222);
      posX += l + r << 8;
      setAttr((short) 8220, -r);
      setAttr((short) 8222, -l);
      short a3 = getAttr((short) 8214);
      short a4 = getAttr((short) 8215);
      setAttr((short) 8214, -a3);
      setAttr((short) 8215, -a4);
      short a5 = getAttr((short) 8216);
      short a6 = getAttr((short) 8218);
      setAttr((short) 8216, -a5);
      setAttr((short) 8218, -a6);
      setFacingDir(-facingSign());
      velX = -velX;
      accelX = -accelX;
   }

   final void setFacingDir(int dir) {
      if (dir < 0) {
         addFlags(-2147483647);
         return;
      }

      if (dir > 0) {
         removeFlags(-2147483647);
      }
   }

   final void turnToward(Actor other) {
      setFacingDir(other.posX - posX);
   }

   final int facingSign() {
      if (hasFlags(-2147483647)) {
         return -1;
      }

      return 1;
   }

   final boolean isAhead(Actor other) {
      if ((posX - other.posX ^ facingSign()) < 0) {
         return true;
      }

      return false;
   }

   final boolean overlapsActor(Actor other) {
      copyBounds(1, rectA);
      other.copyBounds(1, rectB);
      return GameScreen.rectsOverlap(rectA, rectB);
   }

   final boolean touchesPlayer() {
      GameScreen.player.copyBounds(1, rectA);
      GameScreen.readActorRect(attrSlot, rectB);
      return GameScreen.rectsOverlap(rectA, rectB);
   }

   public static final void loadTileData() {
      mapWidth = GameScreen.layerWidth[2];
      mapHeight = GameScreen.layerHeight[2];
      tileStride = GameScreen.layerCols[2];
      tileRows = GameScreen.layerRows[2];
      tileData = GameScreen.layerTiles[2];
   }

   final void moveWithCollision(int dx, int dy) {
      copyBounds(1, rectD);
      posX += dx;
      posY += dy;
      copyBounds(1, rectE);
      rectD[0] = rectD[2] = (short) ((rectD[0] + rectD[2]) / 2);
      rectD[1] = rectD[3] = (short) ((rectD[1] + rectD[3]) / 2);
      resolveRect(rectD, rectE, true);
      if (offsetX != 0) {
         posX += offsetX;
         posX &= ~0xff;
      }

      if (offsetY != 0) {
         posY += offsetY;
         posY &= ~0xff;
      }
   }

   static final void resolveRect(short[] start, short[] dest, boolean slide) {
      if (dest == null) {
         return;
      }

      if (start == null) {
         start = rectD;
         boolean side = tileFlagsAt(dest[0] / 16, dest[1] / 16) >= 10;
         if (side == tileFlagsAt(dest[2] / 16, dest[1] / 16) >= 10) {
            start[0] = start[2] = (short) ((dest[0] + dest[2]) / 2);
            start[1] = start[3] = (short) ((dest[1] + dest[3]) / 2);
         } else if (side) {
            start[0] = start[2] = dest[2];
            start[1] = start[3] = dest[1];
         } else {
            start[0] = start[2] = dest[0];
            start[1] = start[3] = dest[1];
         }
      }

      offsetX = 0;
      offsetY = 0;
      if (dest[0] < 1) {
         offsetX += 1 - dest[0];
         dest[0] = 0;
         dest[2] += offsetX;
      } else if (dest[2] >= mapWidth - 1) {
         offsetX += mapWidth - 2 - dest[2];
         dest[2] = (short) (mapWidth - 2);
         dest[0] += offsetX;
      }

      boolean scanDown = true;
      boolean scanUp = true;
      int sx0 = start[0] / 16;
      int sx1 = start[2] / 16;
      int sy0 = start[1] / 16;
      int sy1 = start[3] / 16;
      if (sy0 < 0) {
         scanUp = false;
         sy0 = 0;
      }

      if (sy1 >= tileRows) {
         scanDown = false;
         sy1 = tileRows - 1;
      }

      if (sy0 > sy1) {
         return;
      }

      int dx0 = dest[0] / 16;
      int dx1 = dest[2] / 16;
      int dy0 = dest[1] / 16;
      int dy1 = dest[3] / 16;
      if (dy0 < 0) {
         dy0 = 0;
      }

      if (dy1 >= tileRows) {
         dy1 = tileRows - 1;
      }

      int steps;
      if (dx0 < sx0) {
         scanDelta = -1;
         scanStride = tileStride;
         scanCount = sx0 - dx0;
         scanLength = sy1 - sy0 + 1;
         scanOrigin = sy0 * tileStride + sx0;
         if ((steps = measureFreeSpace()) < scanCount) {
            offsetX += (sx0 - steps) * 16 - dest[0];
            if (slide) {
               dx1 += scanCount - steps;
               dx0 = sx0 - steps;
            }
         }
      }

      if (dx1 > sx1) {
         scanDelta = 1;
         scanStride = tileStride;
         scanCount = dx1 - sx1;
         scanLength = sy1 - sy0 + 1;
         scanOrigin = sy0 * tileStride + sx1;
         if ((steps = measureFreeSpace()) < scanCount) {
            offsetX += (sx0 + steps) * 16 + 16 - 1 - dest[2];
            if (slide) {
               dx0 -= scanCount - steps;
               dx1 = sx1 + steps;
            }
         }
      }

      if (dy0 < sy0 && scanUp) {
         scanDelta = -tileStride;
         scanStride = 1;
         scanCount = sy0 - dy0;
         scanLength = dx1 - dx0 + 1;
         scanOrigin = sy0 * tileStride + dx0;
         if ((steps = measureFreeSpace()) < scanCount) {
            offsetY += (sy0 - steps) * 16 - dest[1];
         }
      }

      if (dy1 > sy1 && scanDown) {
         scanDelta = tileStride;
         scanStride = 1;
         scanCount = dy1 - sy1;
         scanLength = dx1 - dx0 + 1;
         scanOrigin = sy1 * tileStride + dx0;
         if ((steps = measureFreeSpace()) < scanCount) {
            offsetY += (sy1 + steps) * 16 + 16 - 1 - dest[3];
         }
      }

      offsetX <<= 8;
      offsetY <<= 8;
   }

   static final int measureFreeSpace() {
      int origin = scanOrigin;

      int i;
      for (i = 0; i < scanCount; ++i) {
         int idx = origin += scanDelta;

         int len;
         for (len = 0; ++len <= scanLength && (tileData[idx] & 79) < 10; idx += scanStride) {
         }

         if (len <= scanLength) {
            return i;
         }
      }

      return i;
   }

   static final void analyzeTerrain(short[] rect, int dir, int reserved) {
      blockedAhead = false;
      blockedLeft = false;
      blockedRight = false;
      blockedBelow = false;
      ceilingHit = false;
      edgeAhead = false;
      supportBelow = false;
      pitNear = false;
      pitDrop = false;
      slopeFound = false;
      ladderFoundFlag = false;
      hazardFound = false;
      rampFound = false;
      groundClear = true;
      if (rect[3] < mapHeight - 1 && rect[3] >= 1) {
         if (rect[1] < 1) {
            rect[1] = 1;
         }

         if (rect[0] <= 1) {
            if (dir > 0) {
               blockedRight = true;
            } else {
               blockedLeft = true;
            }
         }

         if (rect[2] >= mapWidth - 2) {
            if (dir < 0) {
               blockedRight = true;
            } else {
               blockedLeft = true;
            }
         }

         int x0 = rect[0] / 16;
         int x1 = rect[2] / 16;
         int y0 = rect[1] / 16;
         int y1 = rect[3] / 16;
         int mid = (rect[0] + rect[2]) / 32;
         int xl = (rect[0] - 1) / 16;
         int xr = (rect[2] + 1) / 16;
         int yt = (rect[1] - 1) / 16;
         int yb = (rect[3] + 1) / 16;
         int frontX;
         int backX;
         int frontEdge;
         int backEdge;
         int dirBit;
         if (dir > 0) {
            frontX = x1;
            backX = x0;
            frontEdge = xr;
            backEdge = xl;
            dirBit = 15;
         } else {
            frontX = x0;
            backX = x1;
            frontEdge = xl;
            backEdge = xr;
            dirBit = 0;
         }

         int rowTop = y0 * tileStride;
         int rowBottom = y1 * tileStride;
         int bottomMid = rowBottom + mid;
         if ((tileData[bottomMid] & 15) == 1) {
            rampFound = true;
         }

         int bottomFront = rowBottom + frontX;
         if ((tileData[bottomFront] & 15) == 7 && (tileData[bottomFront + dir] & 79) >= 10) {
            hazardFound = true;
            hazardX = frontX * 16 + dirBit << 8;
         }

         // column just in front of the rect
         int wallIdx = rowTop + frontEdge;
         int wy = y0 - 1;
         while (wy != y1) {
            ++wy;
            byte wallTile = tileData[wallIdx];
            if ((wallTile & 15) == 11 && (tileData[wallIdx - tileStride] & 79) < 10) {
               ladderFoundFlag = true;
               ladderX = frontX * 16 + dirBit << 8;
               ladderY = wy * 16 - 1 << 8;
            }

            if ((wallTile & 79) >= 10) {
               blockedLeft = true;
               if (wy == y1) {
                  pitDrop = true;
               }
            }

            wallIdx += tileStride;
         }

         // row under the rect, scanned from front to back
         int under = rowBottom + frontX;
         if (yb > y1) {
            under += tileStride;
         }

         int scanX = frontX + dir;
         if ((tileData[under] & 15) == 11) {
            groundClear = false;
         }

         while (scanX != backX) {
            scanX -= dir;
            byte sTile = tileData[under];
            if ((sTile & 15) == 11) {
               slopeFound = true;
               climbDir = (tileData[under + dir] & 15) < 10 ? -dir : dir;
               targetY = yb * 16 - 1 << 8;
               targetX = scanX * 16 + (climbDir > 0 ? -1 : 16) << 8;
            }

            if ((sTile & 79) >= 10) {
               ceilingHit = true;
               if (scanX == frontX) {
                  supportBelow = true;
               }

               if (scanX == backX) {
                  pitNear = true;
               }

               if (scanX == mid) {
                  edgeAhead = true;
               }

               if ((sTile & 15) == 14) {
                  blockedAhead = true;
               }
            }

            under -= dir;
         }

         // column just behind the rect
         int behind = rowTop + backEdge;
         int hy = y0 - 1;
         while (hy != y1) {
            ++hy;
            if ((tileData[behind] & 79) >= 10) {
               blockedRight = true;
            }

            behind += tileStride;
         }

         int probe = rowTop + frontX + dir;
         int py = y0 - 1;
         while (py != y1) {
            ++py;
            if ((tileData[probe] & 79) >= 10) {
               groundClear = false;
            }

            probe += tileStride;
         }

         // row above the rect
         int above = rowTop + frontX;
         if (yt < y0) {
            above -= tileStride;
         }

         int lx = frontX + dir;
         while (lx != backX) {
            lx -= dir;
            byte lTile = tileData[above];
            if ((lTile & 15) == 11 && (tileData[above + dir] & 15) >= 10 && lx != backX) {
               ladderFoundFlag = true;
               ladderY = yt * 16 - 1 << 8;
               ladderX = lx * 16 + (dir > 0 ? -1 : 16) << 8;
            }

            if ((lTile & 79) >= 10) {
               blockedBelow = true;
            }

            above -= dir;
         }

         if (blockedBelow && ladderFoundFlag && (tileData[above + dir] & 79) >= 10) {
            ladderFoundFlag = false;
         }

         return;
      }

      blockedAhead = true;
   }

   final Actor findNearestActor(int kindId, int kindMask, int maxDist, int dirX, int dirY) {
      Actor best = null;
      int bestDist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
      int minX = 0;
      int maxX = 0;
      int minY = 0;
      int maxY = 0;
      if (dirX >= 0) {
         maxX = Integer.MAX_VALUE;
      }

      if (dirX <= 0) {
         minX = Integer.MIN_VALUE;
      }

      if (dirY >= 0) {
         maxY = Integer.MAX_VALUE;
      }

      if (dirY <= 0) {
         minY = Integer.MIN_VALUE;
      }

      for (int idx = GameScreen.firstActive; idx >= 0; idx = GameScreen.nextActor[idx]) {
         Actor cand;
         if (((cand = GameScreen.actors[idx]).kind == kindId || (kindMask & GameScreen.spriteFlags[cand.kind]) != 0) && cand.slotIndex != slotIndex
                 && (cand.health > 0 || cand.kind != 4)) {
            int ox = cand.posX - posX;
            int oy = cand.posY - posY;
            int dist;
            if (ox > minX && ox < maxX && oy > minY && oy < maxY && (dist = GameScreen.approxLength(ox >> 8, oy >> 8)) < bestDist) {
               best = cand;
               bestDist = dist;
            }
         }
      }

      return best;
   }

   final Actor findCarriable(int dist) {
      if (dist == 0) {
         return null;
      }

      for (int idx = GameScreen.firstActive; idx >= 0; idx = GameScreen.nextActor[idx]) {
         Actor cand = GameScreen.actors[idx];
         if (0 != (8 & GameScreen.spriteFlags[cand.kind]) && cand != this && (dist ^ cand.posX - posX) > 0 && cand.hasFlags(-2147483640)) {
            copyBounds(1, rectA);
            cand.copyBounds(1, rectB);
            if (dist > 0) {
               rectA[2] += dist;
            } else {
               rectA[0] += dist;
            }

            if (GameScreen.rectsOverlap(rectA, rectB)) {
               return cand;
            }
         }
      }

      return null;
   }

   final void kill(boolean dropBonus) {
      if (slotIndex < 0) {
         return;
      }

      removeFlags(-2147483520);
      addFlags(-2147483646);
      if (dropBonus) {
         addFlags(-2147483632);
      }

      velX = 0;
      if (attrSlot >= 0) {
         setAttr((short) 16385, flags & 805306623);
      }

      int slot = slotIndex, next = GameScreen.nextActor[slot];
      if (GameScreen.releaseActor(slotIndex) != null) {
         unregisterTargets();
         if (GameScreen.iterNext == slot) {
            GameScreen.iterNext = next;
         }
      }
   }

   final void spawnHelper(int dx, int dy, int helperAction) {
      PlayerController.promptActor.posY = GameScreen.player.posY - 16384 + dy;
      PlayerController.promptActor.posX = GameScreen.player.posX + dx;
      PlayerController.promptActor.addFlags(1073742336);
      PlayerController.promptActor.addFlags(1073742080);
      PlayerController.promptActor.setState(helperAction);
   }

   final void clearEffectFlags() {
      PlayerController.promptActor.removeFlags(1073742336);
      PlayerController.promptActor.removeFlags(1073742080);
   }

   final void updateHunter() {
      attacking = false;
      Actor player = GameScreen.player;
      short variant;
      if ((variant = getAttr((short) 16395)) != 0 && variant != 2) {
         if (variant == 1 || variant == 3) {
            timer += timeStep();
            registerNearest();
            switch (action) {
               case 0:
                  if (timer > 100 && GameScreen.player.action != 127) {
                     setState(8);
                     clearEffectFlags();
                     health = getAttr((short) 16394) >> 1;
                     return;
                  }

                  if (GameScreen.isPressed(16384) && GameScreen.player.health > 0 && GameScreen.player.action != 127) {
                     if (GameScreen.player.hasFlags(-2147483647) == hasFlags(-2147483647)) {
                        GameScreen.player.bounceOff();
                     }

                     GameScreen.player.enterState(38);
                     player.setState(127);
                     clearEffectFlags();
                     PlayerController.cameraDefaults = 1549;
                  }

                  if (GameScreen.player.action == 127 && GameScreen.player.hasFlags(1207959552)) {
                     if (GameScreen.player.hasFlags(-2147483647) != hasFlags(-2147483647)) {
                        GameScreen.player.bounceOff();
                     }

                     setState(14);
                     player.setState(128);
                     player.posX = posX;
                     player.posY = posY;
                     return;
                  }
                  return;
               case 4:
                  attacking = true;
                  if (timer >= 30) {
                     clearEffectFlags();
                  }

                  if (inRangeOfPlayer()) {
                     registerSideActor();
                  }

                  if (hasFlags(1207959552)) {
                     setState(8);
                     timer = 0;
                  }

                  if (touchingPlayerRect() && GameScreen.player.receiveHit(this, 10) && GameScreen.player.health > 0) {
                     GameScreen.player.setState(60);
                     GameScreen.player.enterState(38);
                     return;
                  }
                  return;
               case 5:
                  if (inRangeOfPlayer()) {
                     registerSideActor();
                  }

                  if (hasFlags(1207959552)) {
                     setState(8);
                     return;
                  }
                  return;
               case 6: {
                  posX += velX;
                  GameScreen.player.posX = posX;
                  GameScreen.player.posY = posY;
                  PlayerController.promptActor.posY = GameScreen.player.posY - 29440;
                  PlayerController.promptActor.posX = GameScreen.player.posX + 19200;
                  if (GameScreen.isPressed(16384)) {
                     attackHeld = true;
                  }

                  if (timer > 30 && timer % 30 < 3) {
                     if (!attackHeld) {
                        setState(17);
                        GameScreen.player.setState(130);
                        clearEffectFlags();
                        return;
                     }

                     attackHeld = false;
                  }

                  Actor target;
                  if ((target = findNearestActor(46, 0, 176, 0, 0)) != null) {
                     copyBounds(2, rectA);
                     target.copyBounds(1, rectB);
                     if (GameScreen.rectsOverlap(rectA, rectB)) {
                        target.setFacingDir(velX > 0 ? -1 : 1);
                        target.receiveHit(this, 99);
                        if (hitCount >= 2) {
                           setState(7);
                           hitCount = 0;
                           GameScreen.player.addFlags(1073745920);
                           GameScreen.player.enterState(3);
                           GameScreen.player.nextAction = 132;
                           GameScreen.player.spawnOffsetByAttr(132, (short) 8214, (short) 8221);
                           PlayerController.helperEnabled = false;
                           clearEffectFlags();
                           return;
                        }

                        ++hitCount;
                        return;
                     }
                  }
                  return;
               }
               case 7:
                  if (hasFlags(1207959552)) {
                     takeHit((short) 16395);
                  }
                  return;
               case 8:
                  if (inRangeOfPlayer()) {
                     registerSideActor();
                  }

                  if (inRangeOfPlayer() && timer > 70 && (GameScreen.player.action != 97 || GameScreen.player.hasFlags(1207959552))) {
                     timer = 0;
                     setState(4);
                     spawnOffset(27, 1, hasFlags(-2147483647), 11520, 0);
                     if (PlayerController.helperEnabled && !PlayerController.isSecondary) {
                        spawnHelper(0, 0, 2);
                     }

                     spawnOffset(46, 2, hasFlags(-2147483647), 0, -25600).addFlags(1073750016);
                     spawnOffset(46, 2, hasFlags(-2147483647), 15360, -30720).addFlags(1073750016);
                     GameScreen.shaking = true;
                     GameScreen.shakeFrames = 4;
                     return;
                  }
                  return;
               case 10:
                  if (hasFlags(1207959552)) {
                     setState(0);
                     timer = 0;
                     spawnHelper(0, 0, 5);
                     return;
                  }
                  return;
               case 11:
                  break;
               case 12:
                  if (timer == 3) {
                     spawnHelper(0, 0, 4);
                  }
                  break;
               case 14:
                  if (hasFlags(1207959552)) {
                     setState(16);
                     player.setState(129);
                     return;
                  }
                  return;
               case 15:
                  if (hasFlags(1207959552)) {
                     player.receiveHit(this, 1000);
                     return;
                  }
                  return;
               case 16:
                  if (hasFlags(1207959552)) {
                     if (GameScreen.player.hasFlags(-2147483647) != hasFlags(-2147483647)) {
                        GameScreen.player.bounceOff();
                     }

                     GameScreen.player.setState(126);
                     GameScreen.player.nextAction = 126;
                     hitCount = 0;
                     GameScreen.player.removeFlags(1140850688);
                     setState(6);
                     loadMotion();
                     PlayerController.cameraDefaults = 13;
                     timer = 0;
                     spawnHelper(75, -50, 16);
                     return;
                  }
                  return;
               case 17:
                  if (hasFlags(1207959552)) {
                     setState(8);
                     GameScreen.player.setState(131);
                     GameScreen.player.nextAction = 131;
                     GameScreen.player.removeFlags(1140850688);
                     GameScreen.player.posY = posY - 20480;
                     return;
                  }
                  return;
               default:
                  return;
            }

            attacking = true;
            if (touchingPlayerRect()) {
               player.receiveHit(this, 1000);
            }

            if (hasFlags(1207959552)) {
               if (action == 12) {
                  takeHit((short) 16395);
                  return;
               }

               setState(0);
               timer = 0;
               spawnHelper(0, 0, 5);
               return;
            }
         }
         return;
      }

      timer += timeStep();
      if (health >= 0) {
         registerNearest();
      }

      if (inRangeOfPlayer()) {
         registerSideActor();
      }

      if (variant != 2) {
         if (posX < GameScreen.player.posX) {
            PlayerController.leftContact = this;
         } else {
            PlayerController.rightContact = this;
         }
      }

      switch (action) {
         case 0:
            if (timer > 300) {
               launchPending = true;
               jumpReady = true;
               setState(8);
               timer = 0;
               health = getAttr((short) 16394) >> 1;
            }
            break;
         case 1:
            if (hasFlags(1207959552)) {
               takeHit((short) 16395);
            }
            break;
         case 4:
            attacking = true;
            if (timer >= 30) {
               clearEffectFlags();
            }

            if (hasFlags(1207959552)) {
               setState(8);
               timer = 0;
            }

            if (touchingPlayerRect() && GameScreen.player.receiveHit(this, 10) && GameScreen.player.health > 0) {
               GameScreen.player.setState(60);
               GameScreen.player.enterState(38);
            }
            break;
         case 5:
            if (hasFlags(1207959552)) {
               setState(8);
            }
            break;
         case 8:
            if (!inRangeOfPlayer() && !launchPending || timer <= 70 || GameScreen.player.action == 97 && !GameScreen.player.hasFlags(1207959552)) {
               break;
            }

            timer = 0;
            setState(4);
            spawnOffset(27, 1, hasFlags(-2147483647), 11520, 0);
            if (Math.abs(posX - GameScreen.player.posX) < 30720 && PlayerController.helperEnabled && !PlayerController.isSecondary) {
               spawnHelper(0, 0, 2);
            }

            if (jumpReady) {
               GameScreen.player.spawnOffset(46, 2, hasFlags(-2147483647), 2560, -25600);
               GameScreen.player.spawnOffset(46, 2, hasFlags(-2147483647), -2560, -30720);
               jumpReady = false;
            } else {
               spawnOffset(46, 2, hasFlags(-2147483647), 0, -25600).addFlags(1073750016);
               spawnOffset(46, 2, hasFlags(-2147483647), 15360, -30720).addFlags(1073750016);
            }

            GameScreen.shaking = true;
            GameScreen.shakeFrames = 4;
            break;
         case 9:
            if (hasFlags(1207959552)) {
               takeHit((short) 16395);
            }
            break;
         case 10:
            if (hasFlags(1207959552)) {
               setState(0);
               timer = 0;
            }
            break;
         default:
            break;
      }
   }

   final void stepPatrol() {
      int low = getAttr((short) 8192) << 8;
      int high = getAttr((short) 8193) << 8;
      int vertical;
      int next;
      if ((next = (vertical = velY != 0 ? 1 : 0) != 0 ? posY + scaleForSlowMo(velY) : posX + scaleForSlowMo(velX)) >= low && next <= high) {
         if (vertical != 0) {
            posY += scaleForSlowMo(velY);
            return;
         }

         posX += scaleForSlowMo(velX);
         return;
      }

      velX = -velX;
      velY = -velY;
      if (vertical != 0) {
         posY += scaleForSlowMo(velY);
         return;
      }

      posX += scaleForSlowMo(velX);
   }

   final void updateWanderAI() {
      if (hasFlags(1342177280)) {
         removeFlags(1342177280);
         if (getAttr((short) 16396) == 1) {
            setAttr((short) 16396, 0);
            return;
         }

         setAttr((short) 16396, 1);
         return;
      }

      int moving;
      if ((moving = getAttr((short) 16396) == 1 ? 1 : 0) != 0) {
         stepPatrol();
      }

      if (touchingPlayerRect()) {
         GameScreen.player.receiveHit(this, 19);
      }

      Actor target;
      if ((target = findNearestActor(-1, 1, -1, 0, 0)) != null) {
         copyBounds(2, rectA);
         target.copyBounds(1, rectB);
         if (GameScreen.rectsOverlap(rectA, rectB)) {
            target.receiveHit(this, 99);
         }
      }
   }

   final Actor spawnOffset(int kindArg, int actionArg, boolean facingLeft, int dx, int dy) {
      return spawnActor(kindArg, actionArg, posX + (facingLeft ? -dx : dx), posY + dy, facingLeft);
   }

   static final Actor spawnActor(int kindArg, int actionArg, int x, int y, boolean facingLeft) {
      Actor spawned;
      (spawned = GameScreen.spawnActor(-1, true)).posX = x;
      spawned.posY = y;
      spawned.kind = kindArg;
      if (actionArg != -1) {
         spawned.action = actionArg;
      }

      spawned.spriteSetIndex = kindArg < 0 ? -1 : GameScreen.spriteIndex[spawned.kind];
      spawned.resetState();
      spawned.setFacingDir(facingLeft ? -1 : 1);
      if (actionArg != -1) {
         spawned.setState(actionArg);
      }

      spawned.addFlags(-2147483640);
      return spawned;
   }

   final void updateEnemyChase() {
      PlayerController player = GameScreen.player;
      nextAction = action;
      timer += timeStep();
      boolean finished = hasFlags(1207959552);
      overlapsActor(player);
      if (health > 0) {
         registerNearest();
         if (inRangeOfPlayer()) {
            registerSideActor();
         }
      }

      if (subAction == 27) {
         if (action == 39 && overlapsActor(player)) {
            posX = gapRight(player);
         }

         copyBounds(1, rectC);
         analyzeTerrain(rectC, facingSign(), 0);
         if (blockedAhead) {
            receiveHit(this, 99);
            if (PlayerController.grabTarget == this) {
               GameScreen.player.addFlags(1207959552);
            }
         }

         if (finished) {
            if (action != 39 && action != 36) {
               if (action == 15 && timer > 80 && player.subAction != 32) {
                  subAction = -1;
                  nextAction = 29;
                  setFacingDir(player.posX - posX);
               }
            } else {
               removeFlags(1140850688);
               nextAction = 15;
               health = 1;
               timer = 0;
               posX += getAttr((short) 8214) << 8;
            }
         } else if (action == 15) {
            boolean ahead = player.isAhead(this);
            moveWithCollision(velX, velY);
            if (overlapsActor(player)) {
               if (ahead) {
                  player.posX = player.gapRight(this);
               } else {
                  player.posX = player.gapLeft(this);
               }
            }
         }
      } else {
         if (subAction == 10) {
            takeHit((short) 16395);
            return;
         }

         if (subAction == 12) {
            if (hasFlags(1207959552)) {
               takeHit((short) 16395);
               return;
            }
         } else {
            switch (action) {
               case 29:
                  if (hasFlags(1073742080) && !inRangeOfPlayer()) {
                     nextAction = 33;
                     removeFlags(1073742080);
                     break;
                  }

                  if (gapToPlayer(player) <= 1 && hasFlags(-2147483647) == player.hasFlags(-2147483647)) {
                     setFacingDir(player.posX - posX);
                  }

                  if (finished && inRangeOfPlayer() && posY == player.posY) {
                     nextAction = 30;
                  }
                  break;
               case 30:
                  if (!inRangeOfPlayer()) {
                     nextAction = 29;
                     break;
                  }

                  if (player.health > 0 && gapToPlayer(player) <= 1) {
                     if (posY == player.posY) {
                        nextAction = 31;
                        player.setFacingDir(hasFlags(-2147483647) ? 1 : -1);
                        player.enterState(34);
                        PlayerController.grabTarget = this;
                        break;
                     }

                     nextAction = 29;
                  }
                  break;
               case 31:
                  if (finished) {
                     player.receiveHit(this, GameScreen.randomRange(3, 4));
                     removeFlags(1207959552);
                     if (timer > 40) {
                        nextAction = 32;
                        PlayerController.grabTarget = null;
                     }
                  }

                  if (!inRangeOfPlayer()) {
                     nextAction = 29;
                     PlayerController.grabTarget = null;
                  }
                  break;
               case 32:
                  if (touchingPlayerRect()) {
                     GameScreen.player.receiveHit(this, 15);
                  }

                  if (!finished && inRangeOfPlayer()) {
                     break;
                  }

                  nextAction = 29;
                  break;
               case 33:
                  if (finished) {
                     bounceOff();
                     nextAction = 37;
                  }
                  break;
               case 34:
               case 35:
                  if (finished) {
                     setFacingDir(player.posX - posX);
                     nextAction = 30;
                  }
                  break;
               case 37:
                  if (timer > 50) {
                     nextAction = 29;
                  }
                  break;
               default:
                  break;
            }
         }
      }

      if (player.health <= 0) {
         velX = 0;
         nextAction = 29;
      } else if (nextAction == 30 || nextAction == 31) {
         GameScreen.resolveCollision(0);
         if (!blockedLeft && !blockedRight && supportBelow && !blockedAhead) {
            Actor blocker;
            if ((blocker = findCarriable(velX > 0 ? 16 : -16)) != null && blocker.slotIndex != 0) {
               accelX = 0;
               velX = 0;
               nextAction = 29;
            }
         } else {
            nextAction = 29;
         }

         if (velX != 0) {
            for (int idx = GameScreen.firstActive; idx >= 0; idx = GameScreen.nextActor[idx]) {
               Actor other;
               if ((other = GameScreen.actors[idx]).kind == 12 && other.touchingPlayerRect()) {
                  velX = 0;
                  if (gapToPlayer(player) <= 1) {
                     nextAction = 32;
                     if (player.action == 120) {
                        player.action = 2;
                     }
                     break;
                  }

                  nextAction = 29;
                  break;
               }
            }
         }
      }

      if (nextAction != action) {
         setState(nextAction);
         timer = 0;
      }

      posX += scaleForSlowMo(velX);
   }

   final void updateFlyerAI() {
      PlayerController player = GameScreen.player;
      nextAction = action;
      boolean finished = hasFlags(1207959552);
      if (health > 0) {
         registerNearest();
         registerSideActor();
      }

      if (hasFlags(1073742080)) {
         setState(24);
         removeFlags(1073742080);
         GameScreen.playMusic(10);
         return;
      }

      if (PlayerController.grabTarget == this && hasFlags(1073743872) && player.frameIndex == 5) {
         setState(18);
         removeFlags(1073743872);
         GameScreen.playMusic(10);
         return;
      }

      int below = posY - player.posY < 16384 && player.subAction == 10 && Math.abs(posX - player.posX) < 2048 && posY > player.posY ? 1 : 0;
      int nearby = Math.abs(posY - player.posY) < 8192 && player.subAction == 10 && Math.abs(posX - player.posX) < 32768 && inRangeOfPlayer() ? 1 : 0;
      switch (action) {
         case 13:
            if (touchingPlayerRect()) {
               player.receiveHit(this, 15);
            }

            if (below == 0 && finished) {
               nextAction = 20;
            }
            break;
         case 17:
            posY = player.posY;
            if (health >= 0 && player.subAction == 10) {
               if (finished) {
                  player.receiveHit(this, GameScreen.randomRange(3, 4));
               }
               break;
            }

            nextAction = 18;
            removeFlags(1073742080);
            break;
         case 18:
         case 24:
            if (Math.abs(posY - player.posY) > 52224) {
               kill(false);
               return;
            }
            break;
         case 19:
            if (finished) {
               nextAction = 21;
            }
            break;
         case 20:
            if (finished) {
               if (below != 0) {
                  nextAction = 13;
                  break;
               }

               if (nearby != 0) {
                  setFacingDir(player.posX - posX);
                  nextAction = 19;
               }
               break;
            }

            nextAction = 20;
            break;
         case 21:
            if (Math.abs(posX - player.posX) < 4096) {
               nextAction = 17;
               if (player.action == 11) {
                  player.receiveHit(this, GameScreen.randomRange(3, 4));
                  nextAction = 18;
                  removeFlags(1207959552);
                  health = -1;
                  break;
               }

               posY = player.posY;
               posX = player.posX;
               break;
            }

            if (hasFlags(1073742080)) {
               removeFlags(1073742080);
               nextAction = 18;
               health = -1;
            }
            break;
         case 22:
            if (inRangeOfPlayer() && finished && player.subAction == 33) {
               nextAction = 23;
            }
            break;
         case 23:
            if (Math.abs(posX - player.posX) < 17920) {
               nextAction = 25;
               break;
            }

            if (finished && (!inRangeOfPlayer() || player.subAction == 33)) {
               nextAction = 22;
            }
            break;
         case 25:
            if (touchingPlayerRect()) {
               player.receiveHit(this, 15);
               break;
            }

            if (Math.abs(posX - player.posX) > 17920) {
               nextAction = 22;
            }
            break;
         default:
            break;
      }

      if (nextAction != action) {
         setState(nextAction);
      }

      posX += scaleForSlowMo(velX);
      posY += scaleForSlowMo(velY);
   }

   final void updateChallengeSpawner() {
      if (spawnTicks > GameScreen.challengeTicks) {
         spawnTicks = 0;
      }

      ++timer;
      if (timer > spawnTicks) {
         spawnTicks = timer;
         if (GameScreen.challengeExtra >= 3) {
            return;
         }

         if (GameScreen.challengeExtra >= 1) {
            int delay;
            if (GameScreen.challengeTicks < 300) {
               delay = 80;
            } else if (GameScreen.challengeTicks > 1500) {
               delay = 30;
            } else {
               delay = 30 + 50 * (1500 - GameScreen.challengeTicks) / 1200;
            }

            if (GameScreen.challengeCounter < delay) {
               return;
            }
         }

         int total;
         if ((total = spawnedNormal + spawnedSpecial) % 5 == 0 && total > 0) {
            spawnOffset(14, 46, hasFlags(-2147483647), 0, 0);
            ++GameScreen.challengeExtra;
            ++spawnedSpecial;
         } else if (total % 3 == 0 && spawnedNormal >= 4) {
            spawnOffset(14, 45, hasFlags(-2147483647), 0, 0);
            ++GameScreen.challengeExtra;
            ++spawnedSpecial;
         } else {
            int chance;
            if ((chance = 80 * (600 + GameScreen.challengeTicks) / 1800) > 80) {
               chance = 80;
            }

            Actor spawned;
            if (GameScreen.randomRange(0, 100) < chance && spawnedSpecial >= 6) {
               spawned = spawnOffset(3, 16, hasFlags(-2147483647), 0, 0);
               ++spawnedNormal;
            } else {
               spawned = spawnOffset(1, 1, hasFlags(-2147483647), 0, 0);
               ++spawnedSpecial;
            }

            spawned.health = 60;
            spawned.setAttr((short) 8200, spawned.health);
            ++GameScreen.challengeExtra;
         }

         timer = 0;
         GameScreen.challengeCounter = 0;
         spawnTicks = 0;
      }
   }

   final void updateBrawlerAI() {
      timer += timeStep();
      nextAction = action;
      PlayerController player = GameScreen.player;
      int prevSub = subAction;
      if (health > 0) {
         registerNearest();
         if (inRangeOfPlayer()) {
            registerSideActor();
         }
      }

      boolean touching = overlapsActor(player);
      short hurt = 0;
      if (hasFlags(1073742080)) {
         removeFlags(1073742080);
         if (subAction != 30 || action != 11) {
            hurt = getAttr((short) 8201);
            if (hasFlags(1073743872)) {
               bounceOff();
            } else {
               setFacingDir(player.posX - posX);
            }

            subAction = 7;
            if (action != 4) {
               removeFlags(1207959552);
            }
         }
      }

      int tileX = (posX >> 8) / 16;
      int tileY = (posY >> 8) / 16 + 1;
      switch (subAction) {
         case 1:
            if (!inRangeOfPlayer() && !touching) {
               nextAction = 0;
               break;
            }

            subAction = 3;
            break;
         case 3:
            if (timer == 3) {
               spawnOffset(14, 10, false, 0, -16384);
            }

            if (timer >= 6) {
               subAction = 4;
               nextAction = 0;
            }

            turnToward(player);
            break;
         case 4: {
            if (!inRangeOfPlayer()) {
               if (GameScreen.challengeMode) {
                  subAction = 30;
                  nextAction = 1;
                  break;
               }

               subAction = 25;
               break;
            }

            Actor blocker;
            if (getAttr((short) 16397) != 0 && (blocker = findNearestActor(12, 0, 16, hasFlags(-2147483647) ? -1 : 1, 0)) != null) {
               nextAction = 0;
               break;
            }

            if (gapToPlayer(player) > 40) {
               int tile = tileFlagsAt(tileX, tileY);
               nextAction = 1;
               GameScreen.resolveCollision(0);
               if (!blockedLeft && (tile == 10 || tile == 11) && groundClear) {
                  break;
               }

               nextAction = 0;
               groundClear = true;
               break;
            }

            if (timer > 20) {
               subAction = 6;
               if ((posY >> 8) + getAttr((short) 8221) >= player.posY >> 8 && player.subAction != 6) {
                  break;
               }

               nextAction = 2;
               break;
            }

            nextAction = 0;
            break;
         }
         case 6:
            if (PlayerController.grabTarget != this && player.subAction == 26) {
               subAction = 4;
               break;
            }

            if (hasFlags(1207959552)) {
               nextAction = 2;
               attacking = false;
               subAction = 4;
               nextAction = 0;
               break;
            }

            if (touchingPlayerRect()) {
               player.receiveHit(this, 15);
            }
            break;
         case 7:
            if (!hasFlags(1207959552) && !hasFlags(1073743872)) {
               if (hurt != 0) {
                  nextAction = 4;
               }
               break;
            }

            subAction = 4;
            nextAction = 0;
            if (health <= 0) {
               if (hasFlags(1073743872)) {
                  nextAction = 6;
               } else {
                  GameScreen.playMusic(10);
                  nextAction = 5;
               }

               subAction = 10;
               break;
            }

            if (hasFlags(1073758208)) {
               removeFlags(1073758208);
               subAction = 22;
               nextAction = 7;
            }
            break;
         case 10:
         case 12:
            moveWithCollision(velX, velY);
            if (hasFlags(1207959552)) {
               takeHit((short) 16396);
               return;
            }
            break;
         case 22:
            if (timer > 120) {
               subAction = 1;
            }
            break;
         case 25:
            if (timer > 10) {
               subAction = 1;
            }
            break;
         case 27: {
            if (action == 26 && frameIndex == 12 || action == 12 && frameIndex == 15) {
               int offset = -4096;
               if (action == 26) {
                  offset = 4096;
               }

               spawnOffset(14, 1, hasFlags(-2147483647), offset, 0).zLayer = zLayer + 1;
            } else if (action == 27) {
               addFlags(1073750016);
               if (velY > 0) {
                  GameScreen.resolveCollision(0);
                  if (ceilingHit) {
                     nextAction = 28;
                     subAction = 10;
                     health = 0;
                  }
               }
               break;
            }

            if (action == 26 && overlapsActor(player)) {
               posX = gapRight(player);
            }

            copyBounds(1, rectC);
            analyzeTerrain(rectC, facingSign(), 0);
            if (blockedAhead) {
               receiveHit(this, 99);
               if (PlayerController.grabTarget == this) {
                  GameScreen.player.addFlags(1207959552);
               }
            }

            if (hasFlags(1207959552)) {
               if (action != 26 && action != 12) {
                  if (action == 15 && timer > 100 && player.subAction != 32) {
                     nextAction = 14;
                     subAction = 4;
                  }
                  break;
               }

               removeFlags(1140850688);
               nextAction = 15;
               health = 1;
               timer = 0;
               posX += getAttr((short) 8214) << 8;
               break;
            }

            if (action == 15) {
               boolean ahead = player.isAhead(this);
               moveWithCollision(velX, velY);
               if (overlapsActor(player)) {
                  if (ahead) {
                     player.posX = player.gapRight(this);
                     break;
                  }

                  player.posX = player.gapLeft(this);
               }
            }
            break;
         }
         case 30: {
            Actor barrier;
            if ((barrier = findNearestActor(58, 0, -1, 0, 0)) != null && GameScreen.rectsOverlap(copyBounds(1, rectA), barrier.copyBounds(1, rectB))) {
               takeHit((short) 16396);
               return;
            }

            if (action == 1 && (inRangeOfPlayer() || touching) && posY == GameScreen.player.posY) {
               subAction = 3;
               break;
            }

            GameScreen.resolveCollision(0);
            if (action == 1) {
               if (hasFlags(1207959552)) {
                  setState(1);
               }

               Actor blocker = findCarriable(velX >> 8);
               if (!blockedLeft && blocker == null) {
                  if (!edgeAhead) {
                     posX = targetX - (getAttr((short) 8215) << 8);
                     nextAction = 11;
                  }
                  break;
               }

               bounceOff();
               setState(1);
               break;
            }

            if (action == 11) {
               if (touchingPlayerRect()) {
                  player.receiveHit(this, 15);
               }

               if (edgeAhead) {
                  nextAction = 1;
               }
            }
            break;
         }
         default:
            break;
      }

      if (prevSub != subAction) {
         timer = 0;
      }

      if (nextAction != action) {
         setState(nextAction);
      }

      if (velX != 0 && !hasFlags(1073750016) && subAction != 30) {
         GameScreen.resolveCollision(0);
         if (!blockedLeft && !blockedRight) {
            if (pitNear && supportBelow) {
               Actor blocker;
               if ((blocker = findCarriable(velX > 0 ? 16 : -16)) != null && blocker.slotIndex != 0) {
                  accelX = 0;
                  velX = 0;
               }
            } else {
               if (subAction == 7) {
                  tileX += hasFlags(-2147483647) ? 1 : -1;
               }

               int tile;
               if ((tile = tileFlagsAt(tileX, tileY)) != 10 && tile != 11) {
                  velX = 0;
               }
            }
         } else {
            velX = 0;
         }

         if (velX == 0 && subAction != 7 && subAction != 10) {
            setState(0);
         }
      }

      removeFlags(1073750016);
      posX += scaleForSlowMo(velX);
      velX += scaleForSlowMo(accelX);
      posY += scaleForSlowMo(velY);
      velY += scaleForSlowMo(accelY);
   }

   final void takeHit(short attrId) {
      boolean flipped = hasFlags(-2147483647);
      if (subAction != 30) {
         spawnOffset(14, 16, kind == 3 && (action == 28 || action == 28 || action == 2 || action == 10) ? !flipped : flipped, 0, 0);
      }

      if (GameScreen.challengeMode) {
         if (subAction != 30) {
            if (kind == 2) {
               GameScreen.challengeTime += 225;
               ++GameScreen.challengeBonus;
            } else if (kind == 3) {
               GameScreen.challengeTime += 300;
               ++GameScreen.challengeCombos;
               spawnOffset(6, 20, flipped, 0, 0);
            } else {
               GameScreen.challengeTime += 150;
               ++GameScreen.challengeHits;
            }
         }

         if (GameScreen.challengeTime > 300) {
            GameScreen.challengeTime = 300;
         }

         --GameScreen.challengeExtra;
         kill(false);
      } else {
         if (kind == 3 && getAttr((short) 16397) != 0) {
            spawnOffset(6, 20, flipped, 0, 0);
         }

         addFlags(-2147483616);
         kill(getAttr(attrId) != 0);
      }

      setAttr((short) 16385, flags & 805306623);
   }

   final void updateTurretAI() {
      timer += timeStep();
      nextAction = action;
      PlayerController player = GameScreen.player;
      boolean flipped = hasFlags(-2147483647);
      int prevSub = subAction;
      if (health > 0) {
         registerNearest();
         if (inRangeOfPlayer()) {
            registerSideActor();
         }
      }

      boolean touching = overlapsActor(player);
      short hurt = 0;
      if (hasFlags(1073742080)) {
         removeFlags(1073742080);
         if (subAction != 30 || action != 26) {
            hurt = getAttr((short) 8201);
            if (hasFlags(1073743872)) {
               bounceOff();
            } else {
               setFacingDir(player.posX - posX);
            }

            subAction = 7;
            removeFlags(1207959552);
         }
      }

      switch (subAction) {
         case 1:
            if (!inRangeOfPlayer() && !touching) {
               nextAction = 11;
               break;
            }

            subAction = 3;
            break;
         case 3:
            if (timer == 3) {
               spawnOffset(14, 10, false, 0, 0).posY = posY + (getAttr((short) 8221) - 16 << 8);
            }

            if (timer >= 6) {
               if (GameScreen.currentLevel >= 4) {
                  attacking = true;
               }

               subAction = 6;
               nextAction = 12;
            }

            setFacingDir(player.posX - posX);
            break;
         case 4: {
            if (!inRangeOfPlayer()) {
               if (GameScreen.challengeMode) {
                  subAction = 30;
                  nextAction = 16;
                  break;
               }

               subAction = 25;
               break;
            }

            int gap = gapToPlayer(player);
            if (gap >= (hasFlags(1074266112) ? 37 : 60) && player.subAction != 25 || Math.abs(player.posX - posX >> 8) > 80 && player.subAction == 25) {
               GameScreen.resolveCollision(0);
               if (blockedLeft) {
                  nextAction = 11;
                  break;
               }

               if (frameIndex > 3) {
                  velX = 0;
                  break;
               }

               if (hasFlags(1207959552)) {
                  nextAction = 16;
                  if (action == 16) {
                     nextAction = 17;
                  }
               }
               break;
            }

            if (hasFlags(1207959552)) {
               subAction = 6;
               nextAction = 12;
               if (gap > 37 && gap <= 60) {
                  addFlags(1074266112);
               }
               break;
            }

            nextAction = 11;
            break;
         }
         case 6:
            if (PlayerController.grabTarget != this && player.subAction == 26) {
               subAction = 4;
               attacking = false;
               break;
            }

            if (action == 12 && frameIndex == 7 || action == 23 && frameIndex == 11) {
               GameScreen.shaking = true;
               GameScreen.shakeFrames = 4;
               attacking = false;
            }

            if (hasFlags(1207959552)) {
               if (action == 21) {
                  nextAction = 23;
                  if (PlayerController.isSecondary && !hasFlags(1077936128)) {
                     subAction = 15;
                     nextAction = 30;
                     addFlags(1077936128);
                     break;
                  }
               } else if (action == 23) {
                  nextAction = 12;
               } else {
                  removeFlags(1207959552);
               }

               if ((!inRangeOfPlayer() || gapToPlayer(player) >= 37) && action != 21) {
                  subAction = 4;
                  nextAction = 11;
               }
            } else if (touchingPlayerRect()) {
               player.receiveHit(this, 15);
            }

            if (subAction != 6) {
               attacking = false;
            }
            break;
         case 7: {
            int roll = GameScreen.randomRange(0, 10);
            int lost;
            if (GameScreen.challengeMode) {
               lost = getAttr((short) 8200) - health;
            } else {
               lost = getAttr((short) 16395) - health;
            }

            int rages = getAttr((short) 8198);
            if (!hasFlags(1207959552) && !hasFlags(1073743872)) {
               if (hurt != 0 && !hasFlags(1073743872)) {
                  nextAction = 13;
               }
               break;
            }

            nextAction = 11;
            subAction = 4;
            if (health <= 0) {
               if (hasFlags(1073743872)) {
                  nextAction = 19;
               } else {
                  GameScreen.playMusic(10);
                  nextAction = 15;
               }

               subAction = 10;
               break;
            }

            if (hasFlags(1073758208)) {
               removeFlags(1073758208);
               subAction = 22;
               nextAction = 18;
               break;
            }

            if (lost > 20 && lost < 40 && roll < 5 && rages < 2 || rages == 0 && lost > 40) {
               ++rages;
               setAttr((short) 8198, rages);
               nextAction = 21;
               subAction = 26;
               attacking = true;
            }
            break;
         }
         case 12:
            addFlags(1073750016);
            if ((action >= 3 && action < 6 || action >= 7 && action < 10) && hasFlags(1207959552)) {
               if (hasFlags(1073745920)) {
                  removeFlags(1073745920);
                  setFacingDir(player.posX - posX);
                  nextAction = 21;
                  subAction = 26;
                  attacking = true;
                  break;
               }

               nextAction = action + 1;
               removeFlags(1207959552);
            }
         case 10:
            if (hasFlags(1207959552)) {
               takeHit((short) 16396);
               return;
            }
            break;
         case 15:
            PlayerController.promptActor.posY = player.posY - 26214;
            PlayerController.promptActor.posX = player.posX;
            PlayerController.promptActor.removeFlags(1073742080);
            PlayerController.promptActor.removeFlags(1073742336);
            if (PlayerController.promptActor.action != 4) {
               PlayerController.promptActor.setState(4);
            }

            PlayerController.partner = this;
            if (player.health > 0 && action == 30) {
               if (player.action == 120) {
                  PlayerController.promptActor.addFlags(1073742080);
                  PlayerController.promptActor.addFlags(1073742336);
                  if (player.timer > 6) {
                     player.receiveHit(this, GameScreen.randomRange(3, 4));
                  }

                  if (player.timer > 10 && timer > 20) {
                     nextAction = 12;
                     timer = 0;
                  }
               } else if (gapToPlayer(player) <= 1 && PlayerController.previousState != 39) {
                  if (posY == player.posY) {
                     player.enterState(39);
                     PlayerController.grabTarget = this;
                  }
               } else if (!isAhead(player) && player.isAhead(this) && timer > 44) {
                  bounceOff();
                  subAction = 4;
                  nextAction = 11;
               }
            } else if (hasFlags(1207959552)) {
               subAction = 4;
               nextAction = 11;
            } else if (action == 12) {
               if (isAhead(player) && player.isAhead(this) && gapToPlayer(player) < 32) {
                  PlayerController.promptActor.addFlags(1073742080);
                  PlayerController.promptActor.addFlags(1073742336);
               }

               if (touchingPlayerRect()) {
                  player.receiveHit(this, 15);
               }
            }

            if (subAction != 15) {
               attacking = false;
            }
            break;
         case 22:
            if (timer > 120) {
               subAction = 1;
            }
            break;
         case 25:
            if (timer > 10) {
               subAction = 1;
            }
            break;
         case 26:
            subAction = 6;
            spawnOffset(11, 1, hasFlags(-2147483647), 0, 0).zLayer = zLayer - 1;
            break;
         case 27:
            if (hasFlags(1207959552)) {
               if (action != 27 && action != 29) {
                  if (action == 18 && timer > 100 && player.subAction != 32) {
                     nextAction = 11;
                     subAction = 4;
                  }
                  break;
               }

               health -= 20;
               if (health < 1) {
                  health = 1;
               }

               if (action == 27) {
                  posX += (hasFlags(-2147483647) ? 48 : -48) << 8;
               }

               timer = 0;
               removeFlags(1140850688);
               if (health < 20) {
                  nextAction = 18;
                  break;
               }

               setFacingDir(player.posX - posX);
               nextAction = 21;
               subAction = 26;
               attacking = true;
            }
            break;
         case 30: {
            Actor barrier;
            if ((barrier = findNearestActor(58, 0, -1, 0, 0)) != null && GameScreen.rectsOverlap(copyBounds(1, rectA), barrier.copyBounds(1, rectB))) {
               takeHit((short) 16396);
               return;
            }

            if (action != 26 && (inRangeOfPlayer() || touching) && posY == GameScreen.player.posY) {
               subAction = 3;
               break;
            }

            GameScreen.resolveCollision(0);
            if (action != 16 && action != 17) {
               if (action == 26) {
                  if (touchingPlayerRect()) {
                     player.receiveHit(this, 15);
                  }

                  if (edgeAhead) {
                     nextAction = 16;
                  }
               }
               break;
            }

            if (hasFlags(1207959552)) {
               nextAction = action == 16 ? 17 : 16;
            }

            Actor blocker = findCarriable(velX >> 8);
            if (!blockedLeft && blocker == null) {
               if (!edgeAhead) {
                  posX = targetX - (getAttr((short) 8215) << 8);
                  nextAction = 26;
               }
               break;
            }

            bounceOff();
            setState(16);
            break;
         }
         default:
            break;
      }

      if (prevSub != subAction) {
         if (prevSub == 15) {
            clearEffectFlags();
         }

         timer = 0;
      }

      if (nextAction != action) {
         setState(nextAction);
      }

      if (velX != 0 && !hasFlags(1073750016) && subAction != 30) {
         int backward = velX < 0 == flipped ? 1 : 0;
         GameScreen.resolveCollision(0);
         if (!blockedLeft && !blockedRight) {
            if (!supportBelow && backward != 0 || !pitNear && backward == 0 || blockedAhead) {
               velX = 0;
            } else {
               Actor blocker;
               if ((blocker = findCarriable(velX > 0 ? 16 : -16)) != null) {
                  if (blocker.slotIndex != 0) {
                     accelX = 0;
                     velX = 0;
                     setState(11);
                  } else {
                     GameScreen.setCollisionActor(blocker);
                     GameScreen.resolveCollision(0);
                     if (blockedLeft || blockedRight) {
                        accelX = 0;
                        velX = 0;
                     }

                     GameScreen.setCollisionActor(this);
                  }
               }
            }
         } else {
            velX = 0;
         }

         if (velX == 0 && subAction != 7) {
            if (subAction != 15) {
               setState(11);
            } else {
               if (subAction == 15) {
                  clearEffectFlags();
               }

               setState(23);
               subAction = 6;
            }
         }
      }

      if (action == 27) {
         GameScreen.resolveCollision(0);
         if (!pitNear) {
            posX += (hasFlags(-2147483647) ? -5 : 5) << 8;
         }
      }

      removeFlags(1073750016);
      posX += scaleForSlowMo(velX);
      velX += scaleForSlowMo(accelX);
      posY += scaleForSlowMo(velY);
      velY += scaleForSlowMo(accelY);
   }

   boolean receiveHit(Actor attacker, int damage) {
      if (attacking) {
         return false;
      }

      if (subAction == 10) {
         return false;
      }

      pushDirection = 1;
      health -= damage;
      switch (kind) {
         case 1:
            GameScreen.playMusic(7);
            if (action == 11) {
               health += damage;
               pushDirection = 0;
               return false;
            }

            setAttr((short) 8201, damage);
            if (action == 8) {
               return true;
            }

            addFlags(1073742080);
            return true;
         case 2:
            if (action != 30 && action != 31 || attacker != GameScreen.player) {
               GameScreen.playMusic(7);
               if (health <= 0) {
                  takeHit((short) 16395);
               }

               if (action != 35 && subAction != 27) {
                  setState(35);
               }

               return true;
            }

            pushDirection = -1;
            health += damage;
            break;
         case 3:
            GameScreen.playMusic(7);
            if (subAction == 15) {
               clearEffectFlags();
            }

            if (action == 26) {
               health += damage;
               pushDirection = 0;
               return false;
            }

            setAttr((short) 8201, damage);
            addFlags(1073742080);
            return true;
         case 4:
            GameScreen.playMusic(10);
            addFlags(1073742080);
            return true;
         case 6:
            if (action == 27) {
               addFlags(1073742080);
               return true;
            }
            break;
         case 17:
            if (getAttr((short) 8192) == 1) {
               addFlags(1073742336);
               return true;
            }
            break;
         case 32:
            if (action == 22) {
               setState(21);
               break;
            }

            if (action == 35) {
               kill(false);
               addFlags(-2147483616);
               setAttr((short) 16385, flags & 805306623);
               Actor swing;
               if ((swing = findNearestActor(28, 0, 176, 0, 0)) != null) {
                  swing.setState(3);
               }
            }
            break;
         case 33:
            if (subAction != 11 && subAction != 8 && subAction != 12 && subAction != 13 && subAction != 5 && subAction != 14) {
               setAttr((short) 8193, damage);
               enterPhase(3);
               return true;
            }

            return false;
         case 46:
            PlayerController.spawnActor(14, 17, posX, posY, false);
            PlayerController.spawnActor(46, 0, posX, posY, false);
            copyBounds(1, rectA);
            clipToTiles(rectA, 64, false);
            kill(false);
            addFlags(-2147483616);
            setAttr((short) 16385, flags & 805306623);
            GameScreen.shaking = true;
            GameScreen.shakeFrames = 4;
            break;
         case 52:
            if (action == 0 && getAttr((short) 16395) != 2 || action == 10) {
               return false;
            }

            if (action == 4) {
               return true;
            }

            if (health <= 0) {
               if (getAttr((short) 16395) == 3) {
                  setState(10);
                  break;
               }

               if (getAttr((short) 16395) == 2) {
                  if (attacker == GameScreen.player) {
                     setState(10);
                     addFlags(-2147483584);
                     break;
                  }

                  setState(9);
                  removeFlags(1140850688);
                  break;
               }

               if (action != 1) {
                  setState(1);
               }
               break;
            }

            setState(5);
            GameScreen.playMusic(7);
            return true;
         default:
            break;
      }

      pushDirection = 0;
      return false;
   }

   final void registerNearest() {
      PlayerController player = GameScreen.player;
      int leftSide;
      Actor current;
      if ((leftSide = posX + (getAttr((short) 8222) + getAttr((short) 8220) << 7) < player.posX + (player.getAttr((short) 8222) + player.getAttr((short) 8220) << 7)
              ? 1 : 0) != 0) {
         current = PlayerController.leftActor;
      } else {
         current = PlayerController.rightActor;
      }

      if (current != null && GameScreen.approxLength(player.posX - current.posX, player.posY - current.posY) <= GameScreen.approxLength(player.posX - posX, player.posY - posY)) {
         return;
      }

      if (leftSide != 0) {
         PlayerController.leftActor = this;
         return;
      }

      PlayerController.rightActor = this;
   }

   final void registerSideActor() {
      int x = posX >> 8;
      int y = posY >> 8;
      if (x >= GameScreen.viewRect[0] && x <= GameScreen.viewRect[2] && y >= GameScreen.viewRect[1] && y <= GameScreen.viewRect[3]) {
         PlayerController player = GameScreen.player;
         Actor current;
         if (posX < GameScreen.player.posX) {
            current = PlayerController.leftContact;
         } else {
            current = PlayerController.rightContact;
         }

         if (current != null && GameScreen.approxLength(player.posX - current.posX, player.posY - current.posY) <= GameScreen.approxLength(player.posX - posX, player.posY - posY)) {
            return;
         }

         if (posX < GameScreen.player.posX) {
            PlayerController.leftContact = this;
            return;
         }

         PlayerController.rightContact = this;
      }
   }

   final void updatePickup() {
      if (action == 27) {
         registerNearest();
         if (hasFlags(1073742080)) {
            velY += accelY;
            posY += velY;
            Actor target;
            if ((target = findNearestActor(6, 0, 176, 0, 0)) != null && target.action == 21 && overlapsActor(target)) {
               target.setState(22);
               kill(false);
            }
         }
         return;
      }

      if (action == 21) {
         if (GameScreen.challengeMode && ++timer > 1000) {
            setState(PlayerController.isSecondary ? 23 : 22);
            return;
         }
      } else if (action == 38) {
         if (hasFlags(-2147483640)) {
            if (hasFlags(1207959552)) {
               removeFlags(-2147483640);
               return;
            }
         } else if (PlayerController.pauseRequest == 0 && !GameScreen.paused) {
            setState(37);
            addFlags(-2147483640);
            return;
         }
      } else if (overlapsActor(GameScreen.player)) {
         switch (action) {
            case 20:
               GameScreen.playMusic(4);
               if (GameScreen.challengeMode) {
                  GameScreen.player.health += PlayerController.maxHealth / 3;
                  if (GameScreen.player.health > PlayerController.maxHealth) {
                     GameScreen.player.health = PlayerController.maxHealth;
                  }
               } else {
                  GameScreen.player.health = PlayerController.maxHealth;
               }

               kill(false);
               GameScreen.player.spawnOffset(23, 0, false, 0, 0);
               GameScreen.hudActor.addFlags(1073758208);
               break;
            case 22:
            case 23:
               if (GameScreen.player.health > 0 && GameScreen.player.velY == 0 && action == 23 == PlayerController.isSecondary) {
                  GameScreen.player.spawnOffset(24, 0, true, 0, 0);
                  GameScreen.player.spawnOffset(11, 0, GameScreen.player.hasFlags(-2147483647), 0, 0).playAnimation(PlayerController.isSecondary ? 1 : 0);
                  timer = 0;
                  GameScreen.player.enterState(14);
                  setState(21);
                  addFlags(-2147483584);
               }
               break;
            case 26:
               if (GameScreen.player.action != 41) {
                  GameScreen.playMusic(3);
                  kill(false);
                  GameScreen.challengeEnded = true;
               }
               break;
            case 37:
               if (overlapsActor(GameScreen.player)) {
                  GameScreen.powerUpTimer = 100;
                  PlayerController.pauseRequest = 1;
                  setState(38);
               }
               break;
            default:
               break;
         }

         GameScreen.hudDirty = true;
      }
   }

   final void updateDying() {
      if (attrSlot < 0) {
         return;
      }

      if (GameScreen.scrollingLevel) {
         return;
      }

      PlayerController player = GameScreen.player;
      boolean wanted = getAttr((short) 16394) == 1;
      if (PlayerController.isSecondary != wanted) {
         removeFlags(1073742080);
         return;
      }

      short labelIndex = getAttr((short) 16396);
      if (hasFlags(1207959552)) {
         ++timer;
         setState(action);
         if (timer >= 3) {
            removeFlags(-2147483520);
            removeFlags(1073742080);
            if (labelIndex >= 0) {
               GameScreen.messageBanner = false;
               GameScreen.message = null;
            }
         }
      }

      if (!hasFlags(1073742080) && touchesPlayer()) {
         addFlags(1073742080);
         if (labelIndex >= 0) {
            GameScreen.messageBanner = true;
            GameScreen.message = GameScreen.storyTexts[labelIndex];
         }

         if (action == 19) {
            player.setAttr((short) 16388, posX >> 8);
            player.setAttr((short) 16389, posY >> 8);
            player.setAttr((short) 16385, player.flags & 805306623);
            player.setAttr((short) 16384, player.kind);
            kill(false);
            GameScreen.saveCheckpoint();
         }

         timer = 0;
         setState(action);
         addFlags(-2147483520);
      }
   }

   final void updatePulse() {
      if (action != 0 && action != 2 && action != 3 && action != 11) {
         if (action != 5 && action != 7) {
            if (action == 4 || action == 8 || action == 10) {
               if (hasFlags(1073745920)) {
                  int swinging = action != 8 && action != 10 ? 0 : 1;
                  boolean carrying = hasFlags(1073743872);
                  velY += scaleForSlowMo(accelY);
                  if (carrying) {
                     GameScreen.player.setFacingDir(velX < 0 ? -1 : 1);
                  }

                  int sameDir = (getAttr((short) 16396) == 1 ? 1 : 0) == (velX > 0 ? 1 : 0) ? 1 : 0;
                  if (swinging != 0 && sameDir != 0 && carrying && velY <= -(getAttr((short) 8194) / 3) && GameScreen.isPressed(97)) {
                     addFlags(1073742848);
                  }

                  if (velY <= -getAttr((short) 8194)) {
                     velY = -velY;
                     if (hasFlags(1073742848) && carrying && sameDir != 0) {
                        GameScreen.player.addFlags(1073872896);
                        removeFlags(1073743872);
                        removeFlags(1073742848);
                     }

                     velX = -velX;
                  } else {
                     posX += scaleForSlowMo(velX);
                     posY += scaleForSlowMo(velY);
                  }

                  int hangY = (getAttr((short) 8221) << 8) + posY;
                  if (swinging != 0 && !carrying && GameScreen.player.health > 0 && GameScreen.player.posY < hangY + 8192 && GameScreen.player.posY > hangY - 2048
                          && GameScreen.player.posX < posX + 16384 && GameScreen.player.posX > posX - 16384) {
                     GameScreen.player.enterState(35);
                     GameScreen.player.removeFlags(1073872896);
                     addFlags(1073743872);
                     removeFlags(1073742848);
                  }

                  if (carrying) {
                     GameScreen.player.posX = posX;
                     GameScreen.player.posY = hangY + 1536;
                  }

                  Actor target;
                  if ((target = findNearestActor(-1, 2, 176, 0, 0)) != null) {
                     copyBounds(2, rectA);
                     target.copyBounds(1, rectB);
                     if (GameScreen.rectsOverlap(rectA, rectB)) {
                        if (target.kind != 0 && target.kind != 8) {
                           target.setFacingDir(velX > 0 ? -1 : 1);
                        }

                        target.receiveHit(this, 99);
                        return;
                     }
                  }
               } else if (++timer > getAttr((short) 16397)) {
                  addFlags(1073745920);
               }
            }
         } else {
            int hangY = (getAttr((short) 8221) << 8) + posY;
            if (!hasFlags(1073742336) && overlapsActor(GameScreen.player) && GameScreen.player.posY < hangY + 4096) {
               GameScreen.player.posX = posX;
               GameScreen.player.posY = hangY + 1536;
               if (GameScreen.player.hasFlags(-2147483647) == hasFlags(-2147483647)) {
                  GameScreen.player.bounceOff();
               }

               GameScreen.player.enterState(35);
               addFlags(1073743872);
               GameScreen.player.removeFlags(1073872896);
               addFlags(1073742336);
               return;
            }
         }
      } else {
         posX += scaleForSlowMo(velX);
         velY += scaleForSlowMo(accelY);
         posY += scaleForSlowMo(velY);
         if (action == 3 && hasFlags(1073743872)) {
            GameScreen.player.posX = posX;
            GameScreen.player.posY = (getAttr((short) 8221) << 8) + posY + 1536;
            if (GameScreen.isPressed(97)) {
               GameScreen.player.addFlags(1073872896);
               removeFlags(1073743872);
            }
         }

         Actor target;
         if ((target = findNearestActor(-1, 2, 176, 0, 0)) != null) {
            copyBounds(2, rectA);
            target.copyBounds(1, rectB);
            if (GameScreen.rectsOverlap(rectA, rectB) && target.kind != 28) {
               target.setFacingDir(hasFlags(-2147483647) ? 1 : -1);
               target.receiveHit(this, 99);
               if (target.kind == 12) {
                  kill(false);
                  if (action == 3 && hasFlags(1073743872)) {
                     GameScreen.player.receiveHit(this, 100);
                  }

                  PlayerController.spawnActor(14, 17, posX, posY, false);
                  GameScreen.shakeFrames = 4;
                  GameScreen.shaking = true;
                  return;
               }
            }
         }

         GameScreen.resolveCollision(0);
         if (ceilingHit) {
            if (action == 3) {
               if (hasFlags(1073743872)) {
                  GameScreen.player.receiveHit(this, 100);
               }

               kill(false);
               PlayerController.spawnActor(14, 17, posX, posY, false);
               GameScreen.shakeFrames = 4;
               GameScreen.shaking = true;
               return;
            }

            if (accelY != 0) {
               setAttr((short) 8192, accelY);
            }

            accelY = 0;
            velY = 0;
            if (blockedLeft) {
               kill(false);
               PlayerController.spawnActor(14, 17, posX, posY, false);
               GameScreen.shakeFrames = 4;
               GameScreen.shaking = true;
               return;
            }
         } else if (accelY == 0) {
            accelY = getAttr((short) 8192);
            return;
         }
      }
   }

   final void updateSpawnTimer() {
      if (touchesPlayer()) {
         if (!hasFlags(1073742080)) {
            if (++timer >= getAttr((short) 16394)) {
               addFlags(1073742080);
               timer = getAttr((short) 16395);
               return;
            }
         } else {
            if (++timer == getAttr((short) 16395) - 20) {
               PlayerController.spawnActor(14, 28, posX, GameScreen.cameraY + 20 << 8, false).setAttr((short) 8192, 20);
               return;
            }

            if (timer > getAttr((short) 16395)) {
               timer = 0;
               PlayerController.spawnActor(46, 2, posX, posY, false);
            }
         }
      }
   }

   final void updateBlinkFlag() {
      if (action == 0) {
         ++timer;
         if (timer <= 23 && timer >= 17) {
            GameScreen.worldVisible = false;
         } else {
            GameScreen.worldVisible = !GameScreen.worldVisible;
         }

         if (hasFlags(1207959552)) {
            GameScreen.worldVisible = true;
            kill(false);
            return;
         }
      } else if (hasFlags(1207959552)) {
         kill(false);
      }
   }

   final void updateSwingAnchor() {
      if (action != 15 && action != 17 && action != 13) {
         if (!hasFlags(1073742080)) {
            if (GameScreen.player.posY > posY) {
               registerNearest();
            }

            if (overlapsActor(GameScreen.player) && !PlayerController.isSecondary && GameScreen.player.subAction == 19) {
               if (action == 14) {
                  setState(14);
               } else {
                  setState(16);
               }

               addFlags(1073742080);
               return;
            }
         } else {
            posY += scaleForSlowMo(velY);
            if (hasFlags(1207959552)) {
               addFlags(-2147483584);
               if (action == 14) {
                  setState(15);
               } else {
                  setState(17);
               }

               posY = getAttr((short) 16389) << 8;
               short linked;
               if ((linked = getAttr((short) 16394)) >= 0) {
                  Actor target;
                  int next = (target = actorForSlot(linked)).getAttr((short) 16394) == 0 ? 22 : 23;
                  target.setState(next);
               }
            }
         }
      }
   }

   final boolean slotHasFlags(int slot, int mask) {
      if ((GameScreen.entityData[1 + GameScreen.entityOffsets[slot]] & (mask & 805306623)) == (mask & 805306623)) {
         return true;
      }

      return false;
   }

   final void updateLinkPair() {
      short first = getAttr((short) 16394);
      short second = getAttr((short) 16395);
      short targetA = getAttr((short) 16396);
      short targetB = getAttr((short) 16397);
      boolean firstDone = slotHasFlags(first, -2147483616);
      int secondDone = second >= 0 && !slotHasFlags(second, -2147483616) ? 0 : 1;
      boolean readyA = firstDone ? true : actorForSlot(first).hasFlags(-2147483584);
      boolean readyB = secondDone != 0 ? true : actorForSlot(second).hasFlags(-2147483584);
      if (readyA && readyB) {
         actorForSlot(targetA).addFlags(1342177280);
         if (targetB >= 0) {
            actorForSlot(targetB).addFlags(1342177280);
         }

         kill(false);
         if (!firstDone) {
            actorForSlot(first).removeFlags(-2147483584);
         }

         if (secondDone == 0) {
            actorForSlot(second).removeFlags(-2147483584);
         }
      }
   }

   final void updateRoamingAI() {
      if (hasFlags(1342177280)) {
         removeFlags(1342177280);
         setState(3);
         return;
      }

      timer += timeStep();
      int enabled = getAttr((short) 16394) != 0 ? 1 : 0;
      int speed = getAttr((short) 16395) != 0 ? 2 : 1;
      switch (action) {
         case 0:
            if (enabled != 0 && timer > 90 / speed) {
               setState(3);
            }
            break;
         case 1:
            if (enabled != 0 && timer > 90 / speed) {
               setState(2);
            }
            break;
         case 2:
            if (hasFlags(1207959552)) {
               setState(0);
               timer = 0;
            }
            break;
         case 3:
            if (hasFlags(1207959552)) {
               setState(1);
               timer = 0;
            }
            break;
         default:
            break;
      }

      if (touchingPlayerRect()) {
         GameScreen.player.receiveHit(this, 19);
      }

      Actor target;
      if ((target = findNearestActor(-1, 1, -1, 0, 0)) != null) {
         copyBounds(2, rectA);
         target.copyBounds(1, rectB);
         if (GameScreen.rectsOverlap(rectA, rectB)) {
            target.receiveHit(this, 99);
         }
      }
   }

   final void updateSeeker() {
      if (action != 22 && action != 35) {
         if (action == 21 && hasFlags(1207959552)) {
            Actor swing;
            if ((swing = findNearestActor(28, 0, 0, 0, 0)).action != 5) {
               swing.setState(8);
            } else {
               swing.setState(4);
            }

            swing.setAttr((short) 8194, swing.velY);
            swing.removeFlags(1073742336);
            swing.addFlags(1073742848);
            kill(false);
         }
         return;
      }

      registerNearest();
   }

   final void updateToggleAI() {
      boolean triggered = false;
      short triggerMode = getAttr((short) 8192);
      if (hasFlags(1073742336)) {
         removeFlags(1073742336);
         triggered = true;
      } else if (triggerMode == 0 && GameScreen.player.subAction == 11 || triggerMode == 1 && (GameScreen.player.subAction == 19 || GameScreen.player.subAction == 3 || GameScreen.player.subAction == 9)) {
         triggered = overlapsActor(GameScreen.player);
      } else {
         Actor other;
         if (triggerMode == 2 && (other = findNearestActor(-1, 8, -1, 0, 0)) != null) {
            triggered = overlapsActor(other);
         }
      }

      if (triggered) {
         short linked;
         if ((linked = getAttr((short) 16394)) >= 0) {
            actorForSlot(linked).subAction = 1;
         }

         if (!hasFlags(1073742080)) {
            addFlags(-2147483584);
            addFlags(1073742080);
            setState(action + 1);
            addFlags(-2147483520);
            return;
         }
      } else {
         if (hasFlags(1073742080)) {
            removeFlags(-2147483584);
            removeFlags(1073742080);
            removeFlags(-2147483520);
            setState(action - 1);
         }

         if (triggerMode == 1) {
            registerNearest();
         }
      }
   }

   final Actor actorForSlot(int slot) {
      if (GameScreen.entitySlots[slot] < 0) {
         Actor spawned = GameScreen.getActor(slot);
         GameScreen.readActorRect(slot, rectA);
         GameScreen.readActorRect(attrSlot, rectB);
         GameScreen.unionRect(rectA, rectB);
         spawned.storeRect(rectA);
         GameScreen.entityCellMasks[spawned.attrSlot] = GameScreen.cellMaskOf(rectA);
      }

      return GameScreen.actors[GameScreen.entitySlots[slot]];
   }

   final void storeRect(short[] rect) {
      setAttr((short) 16390, rect[0]);
      setAttr((short) 16391, rect[1]);
      setAttr((short) 16392, rect[2]);
      setAttr((short) 16393, rect[3]);
   }

   final void setSubAction(int newSubAction) {
      if (kind == 4) {
         return;
      }

      timer = 0;
      if (kind == 3 && subAction == 15) {
         clearEffectFlags();
      }

      subAction = newSubAction;
      switch (newSubAction) {
         case 12:
            if (health < 1) {
               health = 1;
            }

            nextAction = getAttr((short) 8196);
            break;
         case 13:
            if (kind == 1) {
               nextAction = 0;
               break;
            }

            nextAction = 11;
            break;
         case 20:
            if (kind == 1) {
               nextAction = 0;
            } else {
               nextAction = 20;
            }

            setFacingDir(posX - GameScreen.player.posX);
            break;
         case 21:
            nextAction = 8;
            subAction = 10;
            break;
         case 24:
            nextAction = 0;
            break;
         default:
            break;
      }

      if (nextAction != action) {
         setState(nextAction);
      }
   }

   final void updateHopper() {
      if (hasFlags(1342177280)) {
         subAction = 1;
      }

      short baseY = getAttr((short) 8193);
      int topLimit = baseY - (getAttr((short) 8223) - getAttr((short) 8221));
      int bottom = (posY >> 8) + getAttr((short) 8221);
      int step = scaleForSlowMo(velY >> 8);
      int fast = action != 24 && action != 30 ? 0 : 1;
      switch (subAction) {
         case 0:
            if (fast != 0) {
               if (timer > getAttr((short) 16394) * 3) {
                  subAction = 1;
                  timer = 0;
                  break;
               }

               timer += timeStep();
            }
            break;
         case 1:
            if (hasFlags(1073742080)) {
               if (timer > 24) {
                  timer = 0;
                  removeFlags(1073742080);
                  return;
               }

               timer += timeStep();
               return;
            }

            addFlags(-2147483520);
            if (bottom > topLimit) {
               if (step > 0) {
                  step = -step;
               }

               if (step < topLimit - bottom) {
                  step = topLimit - bottom;
               }
               break;
            }

            timer = 0;
            subAction = 2;
            break;
         case 2: {
            short delay;
            if ((delay = getAttr((short) 16394)) < 0) {
               kill(false);
               return;
            }

            if (timer > delay * 3) {
               subAction = 3;
               timer = 0;
               break;
            }

            timer += timeStep();
            break;
         }
         case 3:
            if (bottom < baseY) {
               if ((step = scaleForSlowMo(fast != 0 ? 30 : 3)) > baseY - bottom) {
                  step = baseY - bottom;
               }

               posY += step << 8;
               if (overlapsActor(GameScreen.player) && GameScreen.player.posY >> 8 > getAttr((short) 8193)) {
                  if (GameScreen.player.subAction == 6) {
                     GameScreen.player.posX += (GameScreen.player.hasFlags(-2147483647) ? 16 : -16) << 8;
                     GameScreen.player.enterState(5);
                     GameScreen.player.spawnOffsetByAttr(GameScreen.player.nextAction, (short) 8214, (short) 8221);
                  } else {
                     GameScreen.player.receiveHit(this, 6);
                  }
               }

               posY -= step << 8;
               break;
            }

            removeFlags(-2147483520);
            subAction = 0;
            if (fast != 0) {
               short height = getAttr((short) 8223);
               spawnActor(14, 1, posX, posY + (height << 8), false);
            }
            break;
         default:
            break;
      }

      if (step != 0 && (subAction == 1 || subAction == 3)) {
         copyBounds(1, rectA);
         rectA[1] = (short) baseY;
         clipToTiles(rectA, 64, false);
         posY += step << 8;
         copyBounds(1, rectA);
         rectA[1] = (short) baseY;
         clipToTiles(rectA, 64, true);
      }
   }

   final void updateTimedShot() {
      if (action != 39 && action != 40 && action != 41) {
         if (!hasFlags(1073742080)) {
            if (++timer >= getAttr((short) 16394)) {
               addFlags(1073742080);
               subAction = 2;
               return;
            }
         } else {
            boolean leftward = action == 32 || action == 36;
            switch (subAction) {
               case 0:
                  timer += timeStep();
                  if (timer >= 12) {
                     subAction = 1;
                     timer = 0;
                  }
                  break;
               case 1:
                  if (leftward ? posX <= getAttr((short) 8193) << 8 : posX >= getAttr((short) 8193) << 8) {
                     subAction = 2;
                     setState(leftward ? 36 : 37);
                     break;
                  }

                  posX -= scaleForSlowMo(getAttr((short) 16396) / 18 << 8);
                  break;
               case 2:
                  if (hasFlags(1207959552)) {
                     setState(leftward ? 36 : 37);
                  }

                  timer += timeStep();
                  if (timer >= getAttr((short) 16395) * 3) {
                     subAction = 3;
                     setState(leftward ? 32 : 33);
                     timer = 0;
                  }
                  break;
               case 3:
                  if (leftward ? posX >= getAttr((short) 8193) + getAttr((short) 16396) << 8
                          : posX <= getAttr((short) 8193) + getAttr((short) 16396) << 8) {
                     GameScreen.shakeFrames = 4;
                     GameScreen.shaking = true;
                     subAction = 0;
                     timer = 0;
                     break;
                  }

                  posX += scaleForSlowMo(getAttr((short) 16396) / 6 << 8);
                  break;
               default:
                  break;
            }

            if (touchingPlayerRect()) {
               if (subAction != 0 && subAction != 3) {
                  GameScreen.player.receiveHit(this, 19);
               } else {
                  GameScreen.player.receiveHit(this, 101);
               }

               if (GameScreen.player.health <= 0 || subAction == 0 || subAction == 3) {
                  GameScreen.player.posX = leftward != GameScreen.player.hasFlags(-2147483647) ? GameScreen.player.gapLeft(this) : GameScreen.player.gapRight(this);
               }
            }
         }
      }
   }

   final void updateIntervalSpawner() {
      short interval = getAttr((short) 16394);
      if (++timer >= interval) {
         timer = 0;
         PlayerController.spawnActor(28, 11, posX, posY, hasFlags(-2147483647));
      }
   }

   final void updateHoldAI() {
      switch (action) {
         case 0:
         case 1:
         case 9:
         case 16:
         case 17:
         case 18:
            if (hasFlags(1207959552) && !GameScreen.scrollingLevel) {
               kill(false);
               return;
            }
            break;
         case 10:
         case 11:
         case 13:
            if (hasFlags(1207959552)) {
               kill(false);
               return;
            }
            break;
         case 19:
            posY = GameScreen.cameraY + 186 << 8;
            if (touchingPlayerRect()) {
               GameScreen.player.receiveHit(this, 1000);
               return;
            }
            break;
         case 28:
            posY = GameScreen.cameraY + 20 << 8;
            if (++timer >= getAttr((short) 8192)) {
               kill(false);
               return;
            }
            break;
         case 29:
            if (GameScreen.player.subAction == 2 && touchesPlayer()) {
               PlayerController.effectActor = this;
               if (++timer >= 3) {
                  timer = 0;
                  GameScreen.player.spawnOffset(14, 9, GameScreen.player.hasFlags(-2147483647), 0, 0);
                  return;
               }
            }
            break;
         case 32:
            posX += scaleForSlowMo(velX);
            return;
         case 45:
         case 46: {
            if (action == 45 && touchingPlayerRect()) {
               GameScreen.player.receiveHit(this, 20);
               kill(false);
               --GameScreen.challengeExtra;
            }

            if (action == 46 && overlapsActor(GameScreen.player)) {
               ++PlayerController.collectedCount;
               kill(false);
               --GameScreen.challengeExtra;
            }

            GameScreen.setCollisionActor(this);
            GameScreen.resolveCollision(0);
            if (ceilingHit) {
               posX += scaleForSlowMo(velX);
            } else {
               posY += scaleForSlowMo(velY);
            }

            if (blockedLeft) {
               bounceOff();
            }

            Actor barrier;
            if ((barrier = findNearestActor(58, 0, -1, 0, 0)) != null && GameScreen.rectsOverlap(copyBounds(1, rectA), barrier.copyBounds(1, rectB))) {
               kill(false);
               --GameScreen.challengeExtra;
               return;
            }
            break;
         }
         default:
            break;
      }
   }

   final void playAnimation(int index) {
      GameScreen.sprites[spriteSetIndex].sheet.selectPalette(index);
   }

   final boolean inRangeOfPlayer() {
      PlayerController player = GameScreen.player;
      int x = posX >> 8;
      int y = posY >> 8;
      int px = player.posX >> 8;
      int py = player.posY >> 8;
      y -= 30;
      if (x > px != hasFlags(-2147483647)) {
         return false;
      }

      int grabbed;
      if ((grabbed = player.action == 17 ? 1 : 0) != 0) {
         if (kind == 3) {
            return false;
         }

         if (kind == 2) {
            return false;
         }
      }

      if (Math.abs(py - y) >= 63) {
         return false;
      }

      if (GameScreen.approxLength(x - px, y - py) > 184) {
         return false;
      }

      if (!GameScreen.lineClear(x, y, px, py + player.getAttr((short) 8223)) && !GameScreen.lineClear(x, y, px, py + player.getAttr((short) 8221))) {
         return false;
      }

      return true;
   }

   final boolean touchingPlayerRect() {
      copyBounds(2, rectA);
      GameScreen.player.copyBounds(1, rectB);
      return GameScreen.rectsOverlap(rectA, rectB);
   }

   final int gapToPlayer(Actor other) {
      int gap;
      if (posX < other.posX) {
         gap = (other.posX >> 8) + other.getAttr((short) 8220) - ((posX >> 8) + getAttr((short) 8222));
      } else {
         gap = (posX >> 8) + getAttr((short) 8220) - ((other.posX >> 8) + other.getAttr((short) 8222));
      }

      return gap;
   }

   final void placeOnGround() {
      GameScreen.setCollisionActor(this);
      moveWithCollision(0, 16384);
   }

   final void showHelperAt(Actor other, int helperAction) {
      PlayerController.promptActor.posY = 20480;
      PlayerController.promptActor.posX = other.posX;
      PlayerController.promptActor.addFlags(1073742080);
      PlayerController.promptActor.setState(helperAction);
   }

   final void updateGrapple() {
      short linked;
      if ((linked = getAttr((short) 8193)) >= 0) {
         Actor target;
         (target = GameScreen.actors[linked]).zLayer = zLayer + 10;
         int distance;
         if ((distance = posX - target.posX >> 8) < 88) {
            target.kill(false);
            setAttr((short) 8193, -1);
         }
      }
   }

   final void updateDodger() {
      PlayerController player = GameScreen.player;
      boolean hitObstacle = false;
      Actor obstacle;
      if ((obstacle = findNearestActor(14, 0, -1, 1, 0)) == null) {
         obstacle = findNearestActor(14, 0, -1, -1, 0);
      }

      if (obstacle != null) {
         obstacle.copyBounds(2, rectB);
         copyBounds(1, rectA);
         hitObstacle = GameScreen.rectsOverlap(rectA, rectB);
      }

      switch (action) {
         case 6:
            if (hasFlags(1207959552)) {
               kill(false);
            }
            break;
         case 10: {
            copyBounds(1, rectA);
            player.copyBounds(2, rectB);
            if (GameScreen.rectsOverlap(rectA, rectB) || overlapsActor(player)) {
               if (player.action != 2 && player.action != 5 && player.nextAction != 5 && player.action != 4 && player.nextAction != 4) {
                  player.setState(9);
               }

               setState(21);
            }

            if (hitObstacle) {
               setState(21);
            }

            if (GameScreen.collisionAt(this) != 0) {
               setState(6);
            }
            break;
         }
         case 21:
            if (hasFlags(1207959552)) {
               spawnOffsetByAttr(6, (short) 8214, (short) 8221);
               setState(6);
            }
            break;
         default:
            break;
      }

      posX += velX;
      posY += velY;
   }

   final void updateCarrierAI() {
      PlayerController player = GameScreen.player;
      switch (action) {
         case 4:
            if (hasFlags(1207959552)) {
               removeFlags(1207959552);
               player.health -= 6;
               GameScreen.hudDirty = true;
               if (player.health <= 0) {
                  PlayerController.promptActor.removeFlags(1073742080);
                  GameScreen.changeState(24);
                  break;
               }
            }

            if (GameScreen.isPressed(16384)) {
               health -= 15;
               if (health <= 0) {
                  player.nextAction = 5;
                  setState(5);
                  PlayerController.promptActor.removeFlags(1073742080);
               }
            }
            break;
         case 5:
            if (hasFlags(1207959552)) {
               player.nextAction = 0;
               setState(6);
               zLayer = player.zLayer + 1;
            }
            break;
         case 6:
            if (hasFlags(1207959552)) {
               kill(false);
            }
            break;
         case 10: {
            int dy = posY - player.posY >> 8;
            int dx = posX - player.posX >> 8;
            int width = player.getAttr((short) 8222) - player.getAttr((short) 8220);
            velY = dy > 4 ? -512 : 512;
            if (dx <= 8) {
               velX = -512 + (player.velX > 0 ? -player.velX : player.velX);
               if (dx <= -(width >> 1)) {
                  setState(22);
                  posX = player.posX - (width << 8) * 2 / 3;
                  showHelperAt(this, 6);
               }
            }
            break;
         }
         case 22:
            if (GameScreen.isPressed(16384)) {
               setState(5);
               PlayerController.promptActor.removeFlags(1073742080);
               player.nextAction = 5;
               zLayer = -1;
               health = 0;
            } else if (hasFlags(1207959552)) {
               player.setState(4);
               setState(4);
               showHelperAt(this, 16);
               zLayer = -1;
            }

            velX = player.velX;
            break;
         default:
            break;
      }

      posY += velY;
      posX += velX;
   }

   final void updateSwingAI() {
      Actor rider = findNearestActor(20, 0, -1, 0, 0);
      Actor log = findNearestActor(26, 0, -1, 0, 0);
      Actor ramp = findNearestActor(36, 0, -1, 0, 0);
      Actor carrier = findNearestActor(22, 0, -1, 0, 0);
      Actor rock;
      if ((rock = findNearestActor(14, 0, -1, -1, 0)) == null) {
         rock = findNearestActor(14, 0, -1, 1, 0);
      }

      if (GameScreen.scrollSpeed > -3584 && !GameScreen.paused) {
         GameScreen.scrollSpeed -= 64;
      }

      boolean hitLog = false;
      boolean hitRock = false;
      if (PlayerController.invulnTimer > 0) {
         --PlayerController.invulnTimer;
      }

      if (log != null && PlayerController.invulnTimer <= 0) {
         hitLog = overlapsActor(log);
      }

      int isLead = kind == 19 ? 1 : 0;
      if (rock != null && rock.action == 7) {
         if (isLead != 0) {
            hitRock = overlapsActor(rock);
         } else {
            copyBounds(1, rectA);
            rock.copyBounds(2, rectB);
            hitRock = GameScreen.rectsOverlap(rectA, rectB);
         }
      }

      if (isLead != 0 && getAttr((short) 8194) > 0 && GameScreen.gapStart <= 176) {
         GameScreen.actors[getAttr((short) 8194)].kill(false);
         setAttr((short) 8194, -1);
      }

      if (isLead == 0) {
         rider = GameScreen.player;
      }

      int width = getAttr((short) 8222) - getAttr((short) 8220);
      int dx = 0;
      int dy = 0;
      switch (action) {
         case 0:
         case 1:
         case 2:
         case 4:
         case 5:
         case 9:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20: {
            int lane;
            if ((lane = GameScreen.collisionAt(this)) == 0 && !hitLog && !hitRock || action != 18 && action >= 11) {
               if (kind == 37) {
                  break;
               }

               if (ramp != null) {
                  if (action >= 12) {
                     ++timer;
                     if (hasFlags(1207959552)) {
                        if (action == 12) {
                           nextAction = 13;
                        } else if (action == 13) {
                           nextAction = 14;
                        } else {
                           ramp.kill(false);
                           nextAction = timer > 10 ? 0 : 3;
                           timer = 0;
                           GameScreen.scrollSpeed = -2048;
                        }
                     }
                  } else {
                     nextAction = 0;
                     int rampDist = ramp.posX - posX >> 8;
                     if (isLead != 0) {
                        nextAction = 11;
                        GameScreen.scrollSpeed -= 1024;
                     }

                     if (GameScreen.scrollSpeed < -3584) {
                        GameScreen.scrollSpeed = -3584;
                     }

                     if (rampDist <= 8 && rampDist > -64) {
                        if (isLead != 0) {
                           setState(12);
                           PlayerController.promptActor.removeFlags(1073742080);
                           timer = 0;
                        } else {
                           setState(3);
                        }
                     }
                  }
               }

               if (rider != null) {
                  dy = rider.posY - posY;
                  dx = rider.posX - posX;
               }

               if (rider != null && overlapsActor(rider) && action < 11 && rider.action < 11) {
                  if (!hasFlags(1073742336) || rider.hasFlags(1073742336)) {
                     if (rider.hasFlags(1073742336)) {
                        health -= isLead != 0 ? 6 : 30;
                        if (isLead != 0) {
                           GameScreen.hudActor.addFlags(1073758208);
                        }
                     }

                     if (lane != 1) {
                        int push = isLead != 0 ? 2048 : 4096;
                        posY += dy > 0 ? -push : push;
                     }

                     if (action != 4 && action != 5) {
                        setState(isLead != 0 ? 7 : 8);
                     }
                  }

                  if (!rider.hasFlags(1073742336) || hasFlags(1073742336) && rider.action != 4) {
                     rider.nextAction = isLead != 0 ? 7 : 8;
                  }

                  if (GameScreen.isHeld(1)) {
                     velY = -512;
                     break;
                  }

                  if (GameScreen.isHeld(2)) {
                     velY = 512;
                  }
                  break;
               }

               removeFlags(1073742336);
               int quarter = width >> 2;
               if (isLead != 0) {
                  if (action < 11) {
                     velX = 0;
                     velY = 0;
                     if (GameScreen.isHeld(1)) {
                        velY = -768;
                     } else if (GameScreen.isHeld(2)) {
                        velY = 768;
                     }

                     if (GameScreen.isHeld(8)) {
                        velX = 384;
                     } else if (GameScreen.isHeld(4)) {
                        velX = -384;
                     }

                     if (GameScreen.isPressed(16384) && action != 2 && action != 5 && nextAction != 5 && action != 4 && nextAction != 4) {
                        setState(2);
                     }

                     if (action == 2 && hasFlags(1207959552)) {
                        setState(0);
                     }

                     int screenX;
                     if ((screenX = posX >> 8) > 132 && velX > 0 || screenX < 66 && velX < 0) {
                        velX = 0;
                     }

                     if ((velY ^ dy) > 0 && velX == 0) {
                        addFlags(1073742336);
                     }
                  }

                  if (rider != null && rider.mode == 1 && rider.posX > 12288 && GameScreen.gapEnd > 0 && GameScreen.gapStart < 0
                          && (posY < 38656 && rider.posY > 44032 || posY > 44032 && rider.posY < 38656)) {
                     if (action < 15 && rider.action != 3) {
                        GameScreen.paused = true;
                        GameScreen.scrollSpeed /= 3;
                        rider.velX = 0;
                        rider.velY = 0;
                        PlayerController.promptActor.removeFlags(1073742080);
                        addFlags(1207959552);
                        nextAction = 20;
                     }
                  } else if ((carrier == null || carrier.posX - posX >> 8 > -width >> 1 && carrier.action != 4) && ramp == null
                          && PlayerController.promptActor.hasFlags(1073742080)) {
                     PlayerController.promptActor.removeFlags(1073742080);
                  }

                  if (hasFlags(1207959552)) {
                     if (action == 20) {
                        nextAction = rider.posY > posY ? 16 : 15;
                        Actor follower;
                        (follower = spawnOffset(37, 18, false, 0, 0)).facing = facing;
                        follower.posX = posX;
                        follower.posY = posY;
                        follower.velX = -1024;
                        follower.zLayer = zLayer;
                     }

                     if (action != 15 && action != 16) {
                        if (action == 19) {
                           GameScreen.paused = false;
                           GameScreen.scrollSpeed *= 3;
                           if (GameScreen.scrollSpeed < -3584) {
                              GameScreen.scrollSpeed = -3584;
                           }

                           nextAction = 0;
                           spawnOffset(22, 6, false, -width << 8, 0);
                        }
                     } else {
                        facing = 1 - facing;
                        facingSeed = facing;
                        posX -= 8960;
                        nextAction = 19;
                        rider.kill(false);
                     }
                  }
               } else if (rider.action < 15) {
                  if (GameScreen.gapEnd <= 0) {
                     if (dy != 0 && --timer < 0 && velX < 2048) {
                        if (timer < -30) {
                           timer = 10 + GameScreen.randomRange(0, 31);
                        }

                        velY = dy > 0 ? 256 : -256;
                        velX = dx < -quarter << 8 ? -256 : 512;
                        addFlags(1073742336);
                     } else if (dx >> 8 < 8 && velX >= 2048) {
                        velY = 0;
                        velX = 0;
                        timer = -1;
                     }

                     if (velY == 0 && velX < 2048) {
                        int screenX;
                        if ((screenX = posX >> 8) > 90) {
                           velX = -512;
                        } else if (screenX < 86) {
                           velX = 512;
                        } else {
                           velX = 0;
                        }
                     }
                  } else if (posX >= rider.posX) {
                     velX = rider.velX;
                  }
               }

               if (nextAction != 4 && nextAction != 5 && action != 4 && action != 5 && nextAction < 11 && action < 11) {
                  nextAction = isLead != 0 ? 0 : 1;
               }

               if (nextAction != action && hasFlags(1207959552) && nextAction != -1) {
                  if (nextAction < 11) {
                     removeFlags(1107296256);
                  }

                  setState(nextAction);
                  if (action != 15 && action != 16) {
                     break;
                  }

                  int jumpX = dx + 8960;
                  int jumpY = dy - 1024;
                  velX = jumpX >> 2;
                  velY = jumpY >> 2;
               }
               break;
            }

            if (lane == 1) {
               health = 0;
            } else if (lane == 2) {
               posY += posY > 43520 ? -768 : 768;
            } else if (lane == 3) {
               posY += posY > 43520 ? 256 : -256;
            } else if (hitLog) {
               health -= isLead != 0 ? 20 : 60;
               log.setState(34);
               log.addFlags(1140850688);
               if (isLead != 0) {
                  PlayerController.invulnTimer = 15;
                  GameScreen.scrollSpeed = -2048;
               }
            } else if (hitRock) {
               health -= isLead != 0 ? 20 : 60;
               if (isLead != 0) {
                  PlayerController.invulnTimer = 15;
                  GameScreen.scrollSpeed = -2048;
               }
            }

            velY = 0;
            if (action != 4) {
               velX = -2048;
            }

            if (health <= 0) {
               setState(3);
               timer = 1;
               break;
            }

            if (action != 4 && action != 5) {
               if (lane == 2) {
                  velX = 0;
                  break;
               }

               setState(isLead != 0 ? 7 : 8);
            }
            break;
         }
         case 3:
            if (hasFlags(1207959552)) {
               if (isLead != 0) {
                  GameScreen.changeState(24);
                  break;
               }

               kill(false);
            }

            if (timer++ == 1) {
               velY = 0;
               velX = -2048;
            }
            break;
         case 7:
         case 8:
            if (hasFlags(1207959552)) {
               if (health <= 0) {
                  setState(3);
                  timer = 1;
               } else {
                  setState(isLead != 0 ? 0 : 1);
               }
            }

            if (isLead != 0) {
               if (GameScreen.isHeld(1)) {
                  velY = -768;
               } else if (GameScreen.isHeld(2)) {
                  velY = 768;
               }
            }

            if (GameScreen.collisionAt(this) == 2) {
               posY += posY > 43520 ? -768 : 768;
            }

            if (GameScreen.collisionAt(this) == 3) {
               posY += posY > 44032 ? 768 : -768;
            }
            break;
         default:
            break;
      }

      nextAction = -1;
      if (!GameScreen.challengeMode && GameScreen.segLast == GameScreen.segmentCount - 1 && isLead != 0) {
         GameScreen.scrollSpeed = 0;
         velX = 2560;
         velY = 0;
         if (posX >> 8 > 264) {
            GameScreen.challengeEnded = true;
         }
      }

      posX += scaleForSlowMo(velX);
      posY += scaleForSlowMo(velY);
      velY += scaleForSlowMo(accelY);
      PlayerController.promptActor.posX = posX;
      if (zLayer >= 0) {
         zLayer = posY;
         if (isLead != 0 && carrier != null && carrier.action == 10) {
            carrier.zLayer = zLayer + 1;
         }

         if (action == 15) {
            ++zLayer;
         } else if (action == 16) {
            --zLayer;
         }
      }

      if (log != null && (log.posY >> 8) + log.getAttr((short) 8221) - ((posY >> 8) + getAttr((short) 8221)) > 0) {
         log.zLayer = zLayer + 5;
      }
   }

   public static final void spawnSideCritter() {
      boolean fromRight = GameScreen.randomRange(0, 1) == 0;
      Actor critter;
      (critter = GameScreen.player.spawnOffset(47, GameScreen.randomRange(0, 1), fromRight, 0, 0)).posY = GameScreen.cameraY + GameScreen.randomRange(0, 186) << 8;
      critter.velX = GameScreen.randomRange(10, 15) << 8;
      if (fromRight) {
         critter.velX = -critter.velX;
         critter.posX = GameScreen.cameraX + 176 << 8;
         return;
      }

      critter.posX = GameScreen.cameraX - critter.getAttr((short) 16392) << 8;
   }

   public final int timeStep() {
      if (kind == 11) {
         return 3;
      }

      if (GameScreen.scriptFlag) {
         return 1;
      }

      if (GameScreen.paused && kind != 0 && kind != 8 && kind != 19) {
         return 1;
      }

      return 3;
   }

   public final int scaleForSlowMo(int value) {
      if (GameScreen.paused) {
         return value / 3;
      }

      return value;
   }

   final int contactX(Actor other) {
      return edgeGap(isAhead(other) ? (short) 8214 : (short) 8215, other, other.isAhead(this) ? (short) 8214 : (short) 8215);
   }

   final int edgeGap(short ownEdge, Actor other, short otherEdge) {
      return other.posX + (other.getAttr(otherEdge) - getAttr(ownEdge) << 8);
   }

   final int gapRight(Actor other) {
      return edgeGap((short) 8214, other, facingSign() == other.facingSign() ? (short) 8215 : (short) 8214);
   }

   final int gapLeft(Actor other) {
      return edgeGap((short) 8215, other, facingSign() != other.facingSign() ? (short) 8215 : (short) 8214);
   }

   final void spawnOffsetByAttr(int newAction, short xAttr, short yAttr) {
      if (xAttr != -1) {
         posX += getAttr(xAttr) << 8;
      }

      if (yAttr != -1) {
         posY += getAttr(yAttr) << 8;
      }

      nextAction = newAction;
      setState(newAction);
      if (xAttr != -1) {
         posX -= getAttr(xAttr) << 8;
      }

      if (yAttr != -1) {
         posY -= getAttr(yAttr) << 8;
      }
   }

   final void updateSentry() {
      short phaseMode = getAttr((short) 16394);
      ++timer;
      registerNearest();
      if (inRangeOfPlayer() && subAction != 15) {
         registerSideActor();
      }

      if (subAction != 15) {
         if (posX < GameScreen.player.posX) {
            PlayerController.leftContact = this;
         } else {
            PlayerController.rightContact = this;
         }
      }

      switch (subAction) {
         case 0:
            if (hasFlags(1073742336)) {
               enterPhase(4);
               removeFlags(1073742848);
               break;
            }

            enterPhase(1);
            break;
         case 1:
            if (Math.abs(GameScreen.player.posX - posX) < 25600) {
               enterPhase(0);
               addFlags(1073742336);
            }
            break;
         case 3:
            if (hasFlags(1207959552)) {
               if (health < 100 && phaseMode == 0) {
                  enterPhase(5);
                  return;
               }

               if (health <= 0 && phaseMode == 1) {
                  enterPhase(12);
                  GameScreen.player.enterState(0);
                  return;
               }

               if (GameScreen.player.action == 119) {
                  setAttr((short) 8192, 0);
                  enterPhase(12);
                  break;
               }

               removeFlags(1073743872);
               enterPhase(0);
            }
            break;
         case 4:
            if (touchingPlayerRect()) {
               GameScreen.player.receiveHit(this, GameScreen.randomRange(1, 3));
               if (pushDirection > 0) {
                  addFlags(1073742848);
               } else if (GameScreen.player.subAction == 12) {
                  addFlags(1073745920);
               }
            }

            if (hasFlags(1207959552)) {
               if (hasFlags(1073745920)) {
                  enterPhase(8);
                  break;
               }

               if (action == 98) {
                  if (hasFlags(1073742848)) {
                     setState(99);
                  } else {
                     enterPhase(0);
                     removeFlags(1073742336);
                  }
               } else {
                  enterPhase(0);
               }

               removeFlags(1073742848);
            }
            break;
         case 5:
            if (hasFlags(1207959552)) {
               kill(false);
               addFlags(-2147483616);
               setAttr((short) 16385, flags & 805306623);
               return;
            }
            break;
         case 8:
            if (action == 115) {
               addFlags(1073750016);
               if (touchingPlayerRect()) {
                  GameScreen.player.receiveHit(this, GameScreen.randomRange(1, 3));
                  if (pushDirection > 0) {
                     GameScreen.player.setState(60);
                     GameScreen.player.enterState(40);
                  } else if (GameScreen.player.subAction == 12) {
                     removeFlags(1073750016);
                  }
               }

               if (hasFlags(1207959552)) {
                  if (hasFlags(1073750016)) {
                     enterPhase(0);
                     break;
                  }

                  enterPhase(13);
                  spawnHelper(0, 0, 2);
               }
               break;
            }

            if (timer > 5) {
               setState(115);
            }
            break;
         case 9:
            if (action == 3) {
               if (!GameScreen.player.hasFlags(1207959552) && timer <= 5) {
                  break;
               }

               setState(133);
               timer = 0;
               break;
            }

            if (action == 133 && timer > 5) {
               enterPhase(0);
            }
            break;
         case 10:
            if (hasFlags(1207959552)) {
               enterPhase(11);
            }
            break;
         case 11:
            if (hasFlags(1207959552)) {
               if (action == 107) {
                  setState(108);
               } else if (action == 108) {
                  setState(109);
               } else {
                  enterPhase(8);
               }
            }

            if (GameScreen.player.subAction == 12 && !GameScreen.player.hasFlags(1207959552) || !touchingPlayerRect()) {
               break;
            }

            GameScreen.player.receiveHit(this, 10);
            if (pushDirection > 0 && GameScreen.player.health > 0) {
               GameScreen.player.setState(60);
               GameScreen.player.enterState(40);
            }
            break;
         case 12:
            if (hasFlags(1207959552)) {
               if (health <= 0) {
                  enterPhase(14);
                  break;
               }

               enterPhase(10);
            }
            break;
         case 13:
            if (action == 115) {
               if (GameScreen.isPressed(1)) {
                  GameScreen.player.setState(116);
                  GameScreen.player.addFlags(1140850688);
                  PlayerController.chainCount = 0;
                  PlayerController.grabTarget = this;
                  GameScreen.player.enterState(40);
                  enterPhase(9);
                  removeFlags(1073745920);
                  clearEffectFlags();
               }

               if (timer > 10) {
                  setState(87);
                  timer = 0;
                  clearEffectFlags();
               }
               break;
            }

            if (action == 87) {
               if (timer == 4) {
                  GameScreen.player.enterState(40);
                  PlayerController.invulnTimer = 0;
                  GameScreen.player.receiveHit(this, 5);
                  GameScreen.hudDirty = true;
               }

               if (hasFlags(1207959552)) {
                  enterPhase(10);
                  removeFlags(1073745920);
               }
            }
            break;
         case 14:
            if (GameScreen.isPressed(16384) && Math.abs(GameScreen.player.posX - posX) < 12800) {
               GameScreen.player.enterState(40);
               GameScreen.player.setState(136);
               clearEffectFlags();
               enterPhase(15);
            }

            if (timer > 30) {
               GameScreen.player.enterState(1);
               enterPhase(10);
            }
            break;
         case 15:
            PlayerController.cameraOverride = 50331648;
            GameScreen.setCameraTarget(posX >> 8, posY >> 8);
            if (GameScreen.player.action == 136) {
               GameScreen.worldVisible = GameScreen.player.frameIndex != 0;
               if (GameScreen.player.frameIndex == 2) {
                  setState(135);
                  GameScreen.player.spawnOffset(27, 1, GameScreen.player.hasFlags(-2147483647), 12800, 7680);
                  GameScreen.setPaused(true);
               }

               if (GameScreen.player.hasFlags(1207959552)) {
                  GameScreen.player.setState(1);
               }
            }

            if (action == 135) {
               Actor target;
               if ((target = findNearestActor(46, 0, 176, 0, 0)) != null) {
                  copyBounds(2, rectA);
                  target.copyBounds(1, rectB);
                  if (GameScreen.rectsOverlap(rectA, rectB)) {
                     target.setFacingDir(velX > 0 ? -1 : 1);
                     target.receiveHit(this, 99);
                  }
               }

               Actor stopper;
               if ((stopper = findNearestActor(48, 0, 176, 0, 0)) != null) {
                  copyBounds(2, rectA);
                  stopper.copyBounds(1, rectB);
                  if (GameScreen.rectsOverlap(rectA, rectB)) {
                     setState(122);
                     addFlags(1140850688);
                     timer = 0;
                  }
               }
               break;
            }

            if (action == 122) {
               velY = 0;
               velX = 0;
               if (timer >= 40) {
                  kill(false);
                  addFlags(-2147483616);
                  setAttr((short) 16385, flags & 805306623);
                  return;
               }
            }
            break;
         default:
            break;
      }

      GameScreen.resolveCollision(0);
      if (blockedLeft && velX * facingSign() >= 0 || blockedRight && velX * facingSign() <= 0) {
         velX = 0;
      }

      posX += scaleForSlowMo(velX);
      posY += scaleForSlowMo(velY);
   }

   final void enterPhase(int phase) {
      timer = 0;
      switch (phase) {
         case 0:
            setState(3);
            break;
         case 1:
            if (Math.abs(GameScreen.player.posY - posY) > 7680) {
               enterPhase(0);
               break;
            }

            if (GameScreen.player.posX < posX) {
               addFlags(-2147483647);
            } else {
               removeFlags(-2147483647);
            }

            setState(4);
            break;
         case 3: {
            health -= getAttr((short) 8193);
            addFlags(1073743872);
            int hits = getAttr((short) 8192);
            ++hits;
            setAttr((short) 8192, hits);
            setFacingDir(GameScreen.player.posX - posX);
            setState(35);
            break;
         }
         case 4:
            setFacingDir(GameScreen.player.posX - posX);
            setState(98);
            break;
         case 5:
            setState(3);
            GameScreen.player.enterState(1);
            break;
         case 8:
            if (GameScreen.player.posX < posX) {
               addFlags(-2147483647);
            } else {
               removeFlags(-2147483647);
            }

            setState(3);
            break;
         case 9:
            setState(3);
            break;
         case 10:
            setState(33);
            spawnOffset(11, 0, hasFlags(-2147483647), 0, 0).playAnimation(PlayerController.isSecondary ? 1 : 0);
            break;
         case 11:
            setState(107);
            break;
         case 12:
            setState(60);
            break;
         case 13:
            setState(115);
            GameScreen.player.enterState(40);
            GameScreen.player.setState(29);
            velX >>= 1;
            break;
         case 14:
            setState(134);
            GameScreen.player.enterState(1);
            spawnHelper(0, 0, 5);
            break;
         default:
            break;
      }

      subAction = phase;
   }

   final void updateWalkerAI() {
      if (action != 2 && action != 6 && action != 10) {
         if (action != 3 && action != 7 && action != 11) {
            if (action == 4 || action == 8 || action == 12) {
               if (hasFlags(1207959552)) {
                  removeFlags(-2147483640);
                  removeFlags(-2147483520);
               }

               if (++timer >= 100) {
                  timer = 0;
                  setState(action - 2);
                  copyBounds(1, rectA);
                  clipToTiles(rectA, 11, true);
                  addFlags(-2147483640);
               }
            }
         } else {
            addFlags(-2147483520);
            if (++timer >= 10) {
               timer = 0;
               copyBounds(1, rectA);
               clipToTiles(rectA, 11, false);
               setState(action + 1);
               return;
            }
         }
      } else {
         GameScreen.player.copyBounds(1, rectA);
         GameScreen.readActorRect(attrSlot, rectB);
         if (GameScreen.rectsOverlap(rectA, rectB)) {
            setState(action + 1);
            return;
         }
      }
   }
}
