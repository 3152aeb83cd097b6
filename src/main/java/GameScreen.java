/*
 * Runs a MIDP game on one Canvas. A worker thread repaints about every 80 ms. Each paint takes one
 * queued key snapshot and then switches on the static state number to update and draw the boot,
 * intro, menus, loaders, gameplay, results and ads screens. Resources come from chunked data files
 * read through one shared DataInputStream, and levels load one step per frame while a percent
 * counter drives the progress bar. Gameplay keeps 34 actors in linked active and free lists,
 * spawns them from a packed entity array as their rectangles enter the view, and draws either a
 * wrapping tile back buffer or, for scrolling levels, TiledLayers placed from a segment list.
 * Settings, unlocks and scores are kept in a single record-store record, and sounds play through
 * MMAPI players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends Canvas implements Runnable
  {
  /**
   * Starts at 1, so the first paint runs the boot case, which loads texts, font and sounds and
   * then moves to the intro state 0.
   */
  static int state = 1;
  static int currentLevel;
  static boolean slideVisible;
  /**
   * Counts paints since the last changeState, which sets it to 0; paint increments it before the
   * state code runs, so the first frame of a state sees 1.
   */
  static int frame;
  /**
   * Set by the first requestExit call; the run loop tests it once per frame and calls requestExit
   * again on the way out, which then destroys the midlet.
   */
  static boolean quitRequested;
  static int difficulty;
  static int deaths;
  /**
   * Wall-clock start of the level in milliseconds; hidden and paused spans are added to it, so now
   * minus startTime counts only play time.
   */
  static long startTime;
  static long pauseStart;
  /**
   * Slots: 0 deaths, 1 health lost, 2 and 3 counters that are saved with checkpoints, 4 collected
   * count, 5 seconds, 6 total; slot 5 is scored with timeBonus instead of its weight.
   */
  static int[] scoreStats = new int[7];
  static final int[] SCORE_WEIGHTS = {-100, -5, 50, 100, 10, -1};
  /**
   * Best total per level, indexed by level number; totalScore is kept equal to their sum.
   */
  static int[] levelScores;
  static int totalScore;
  /**
   * Slots: 0 hits, 1 combos, 2 collected, 3 seconds, 4 weighted total using CHALLENGE_WEIGHTS.
   */
  static int[] challengeStats = new int[5];
  static final int[] CHALLENGE_WEIGHTS = {10, 20, 10, 1};
  /**
   * Best challenge total on the level with index levelCount - 1; challengeBest holds the best for
   * any other level.
   */
  static int challengeBestLast;
  static int challengeBest;
  static boolean challengeEnded;
  long frameStart;
  /**
   * When true, drawHud repaints the 176x18 HUD strip; drawHud clears it again unless a blink or
   * the pause bar is still running.
   */
  static boolean hudDirty = false;
  static int blinkCounter = 0;
  static int iconTimer = 0;
  static int flashStep = 0;
  static int powerUpTimer = 0;
  static Actor hudActor;
  /**
   * Menu arrays hold text indices; the same numbers are item ids in handleMenuSelect and labels
   * through texts[id].
   */
  static final int[] MENU_ADS = {16, 17};
  static final int[] MENU_PAUSE = {16, 17, 18, 14, 15, 12, 13};
  static final int[] MENU_MAIN_FULL = {7, 8, 9, 10, 11, 12, 0, 13};
  static final int[] MENU_MAIN = {7, 9, 10, 11, 12, 0, 13};
  static final int[] MENU_DIFFICULTY = {22, 23};
  static final int[] MENU_SOUND = {14, 15};
  /**
   * Order of glyphs in the font; a character's index here is its frame within one style block of
   * the font sheet, and index 0 (the space) is never drawn.
   */
  static final String CHARSET = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$\u00c1";
  // glyph indices of the first digit, upper- and lower-case letter in the font charset
  static final int DIGIT_BASE = CHARSET.indexOf(48);
  static final int UPPER_BASE = CHARSET.indexOf(65);
  static final int LOWER_BASE = CHARSET.indexOf(97);
  static final int CHARSET_SIZE = CHARSET.length();
  /**
   * Character index where the current message page starts; textNext, set by drawWrappedEx, is
   * where drawing stopped, or -1 when the text ended.
   */
  static int textStart;
  static int textNext;
  static int textStyle;
  static int lineWidth;
  static int maxLineWidth;
  /**
   * Holds the glyph frames of one drawn line, so a single drawString call handles at most 50
   * characters.
   */
  static short[] glyphBuffer = new short[50];
  static int cursor;
  static int headerToggle;
  static String message;
  static int messageLayout;
  static Image messageImage;
  Image adImage1;
  Image adImage2;
  Image adImage3;
  Image newBadge;
  Image adLogoImage;
  SpriteSheet adSprite;
  int adPage = 0;
  int adBounce = 0;
  int adDir = 1;
  String adUrlText;
  boolean newBadgeChecked = false;
  boolean adScreenOpen = false;
  boolean adNextPressed = false;
  boolean adPrevPressed = false;
  static final String[] adUrlKeys = {"URL-ASP2", "URL-MDPL", "URL-KIKO", "URL-OPERATOR"};
  private String[] adUrls;
  /**
   * Masks that keyToMask gives for KEY_NUM7 (256) and KEY_NUM9 (512); pressing them in this order
   * on the main menu toggles allLevelsUnlocked.
   */
  final int[] cheatKeys = {256, 512, 256, 512};
  static int cheatStep;
  /**
   * Target of the static text and bar helpers; paint points it at the canvas Graphics, and
   * runAdScreen swaps in the back-buffer Graphics for its duration.
   */
  static Graphics gfx;
  /**
   * Guards paint against re-entry, for instance while serviceRepaints or a nested updateLevel loop
   * is running.
   */
  static boolean painting;
  static int messagePage;
  static boolean messageBanner;
  static boolean bannerDrawn;
  /**
   * State to go back to from the difficulty, help and exit prompts; the main menu and pause menu
   * set it every frame.
   */
  static int returnState;
  static int helpPage;
  static boolean confirmPending;
  static int slideStep;
  static int slideDir;
  static boolean showSlideIcon;
  /**
   * The widths add up to 88 pixels, so the forward and mirrored passes of drawStripes cover 176
   * pixels.
   */
  static final int[] STRIPE_COLORS = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
  static final int[] STRIPE_WIDTHS = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
  static Random random;
  /**
   * The one open resource stream; setStream closes the previous stream before replacing it, so
   * only one file is read at a time.
   */
  static DataInputStream input;
  static int loadProgress;
  static int loadIndex;
  /**
   * Bytes of the chunk area already consumed; loaders skip chunkOffsets[i] - streamPos to jump
   * forward to chunk i without reopening the file.
   */
  static int streamPos;
  static int chunkCount;
  /**
   * Chunk i spans chunkOffsets[i] to chunkOffsets[i + 1], counted from the end of the table; entry
   * 0 is 0 and entry chunkCount is the total size.
   */
  static int[] chunkOffsets;
  static String[] texts;
  static Sprite[] sprites;
  static Image[] images;
  static SpriteSheet[] sheets;
  static byte[] levelMapIds;
  /**
   * Maps a fixed sprite id to its index in sprites; spriteInfo and spriteFlags are indexed the
   * same way.
   */
  static byte[] spriteIndex;
  static byte[] spriteInfo;
  static byte[] spriteFlags;
  static int levelCount;
  static int spriteCount;
  static int commonSpriteCount;
  /**
   * Bit n is set when a level needs level sprite n, counting level sprites from commonSpriteCount.
   */
  static int[] levelSpriteMasks;
  static SpriteSheet font;
  /**
   * Tables are fixed point with 4096 as one; the arctangent has 33 entries for angles 0 to 32 (an
   * eighth of a 256-step turn), sine and cosine 65 entries for a quarter turn.
   */
  static short[] atanTable = new short[33];
  static short[] sinTable = new short[65];
  static short[] cosTable = new short[65];
  /**
   * Bits held in the current frame; keyPressedNow holds the bits that went down this frame, and
   * keyTapped a repeat of the same press within three frames.
   */
  static int keyState;
  static int keyPressedNow;
  static int keyTapped;
  static int keyPrev;
  static int keyHoldFrames;
  /**
   * Live key bits that the event callbacks maintain; each change pushes a snapshot to keyQueue.
   */
  static int keyBits;
  /**
   * Ring of key snapshots; one slot always stays empty to tell full from empty, so it holds at
   * most 5.
   */
  private static int[] keyQueue = new int[6];
  private static int keyQueueHead;
  private static int keyQueueTail;
  static boolean worldVisible;
  static boolean forceMapRedraw;
  /**
   * Tile rectangle currently drawn into the wrapping back buffer; updateMapRegion compares it with
   * the new camera tiles to draw only the difference.
   */
  static int mapLeft;
  static int mapRight;
  static int mapTop;
  static int mapBottom;
  /**
   * 192x208 pixels, i.e. 12x13 tiles of 16 pixels, a little larger than the 176x186 view; world
   * coordinates map into it modulo its size.
   */
  static int bufferWidth;
  static int bufferHeight;
  static Image buffer;
  static Graphics bufferGfx;
  static int layerCount;
  static int[] layerCols;
  static int[] layerRows;
  static int[] layerWidth;
  static int[] layerHeight;
  /**
   * One byte per cell, row by row; the low 7 bits are the tile (127 is empty) and bit 0x80 selects
   * a transformed draw.
   */
  static byte[][] layerTiles;
  static int[] layerTileColumns;
  static int[] layerGraphicIds;
  static byte[][] layerImageData;
  static Image[] layerImages;
  static SpriteSheet[] layerSheets;
  static TiledLayer[] tiledLayers;
  static boolean useTileSheets;
  /**
   * Top-left of the view in world pixels; always 0 on scrolling levels, where the world moves
   * instead.
   */
  static int cameraX;
  static int cameraY;
  /**
   * View rectangle as [left, top, right, bottom], 176 wide and 186 high, in world pixels.
   */
  static short[] viewRect = new short[4];
  /**
   * Slot 0 holds the PlayerController; the other slots hold plain Actors reused for any entity.
   */
  static Actor[] actors = new Actor[34];
  /**
   * Two doubly linked lists share these arrays: the active list starts at firstActive, the free
   * list at firstFree, and -1 ends a list.
   */
  static int[] nextActor = new int[34];
  static int[] prevActor = new int[34];
  static int firstActive;
  static int firstFree;
  /**
   * Rebuilt on every drawLevel call as a list of visible slots sorted by zLayer.
   */
  static int[] drawOrderNext = new int[34];
  /**
   * Next slot of the running list walk, shared by updateLevel and drawLevel.
   */
  static int iterNext;
  static int levelFlags;
  static int parTimeFast;
  static int parTimeSlow;
  static int entityCount;
  /**
   * Packed shorts per entity starting at entityOffsets[i]; word 1 is a type and flags word, and
   * words 6 to 9 are its rectangle.
   */
  static short[] entityData;
  static short[] entityOffsets;
  /**
   * Actor slot of each entity, or -1 while the entity has no actor.
   */
  static short[] entitySlots;
  /**
   * Map cells touched by each entity's rectangle at level start, used to reject entities far from
   * the view before the exact overlap test.
   */
  static long[] entityCellMasks;
  static String[] storyTexts;
  static int storyId;
  static byte[] storyScript;
  static int playerEntity;
  static PlayerController player;
  static boolean allLevelsUnlocked;
  static int tick;
  static int viewTop;
  static boolean challengeMode;
  static int challengeTime;
  static int challengeTicks;
  static int challengeHits;
  static int challengeBonus;
  static int challengeCombos;
  static int challengeCounter;
  static int challengeExtra;
  /**
   * Entity snapshot at the last checkpoint, and initialEntityData the state when the level was
   * loaded; both hold 4000 shorts, so entityData must not be longer.
   */
  static short[] checkpointData;
  static short[] initialEntityData;
  static short[] checkpointValues;
  static int noticeText;
  static int noticeTimer;
  static boolean shaking;
  static int shakeFrames;
  static int shakeOffset;
  static int cameraTargetX;
  static int cameraTargetY;
  /**
   * Index of the running cutscene, or -1; cutsceneStep stays -1 until startPath runs on the next
   * updateLevel.
   */
  static int cutscene;
  static int cutsceneStep;
  static int cutsceneTicks;
  static int cutsceneCount;
  static short[] cutsceneLengths;
  static byte[] cutsceneActorCounts;
  static short[][] cutsceneActors;
  static byte[][][] cutsceneScripts;
  static int cutsceneEntity;
  static Actor cutsceneActor;
  static boolean scriptFlag;
  static boolean paused;
  static int pausedTicks;
  static boolean scrollingLevel;
  static int segmentCount;
  /**
   * Six bytes per segment: byte 0 has the layer (and so the width) in its low nibble and a
   * checkpoint bit 0x80, byte 4 a lane for a row of four actors, byte 5 a lane for a single actor;
   * a negative lane means none.
   */
  static byte[] segments;
  /**
   * segFirstX, segLastX, nearSpawnX and farSpawnX are the right edges, in screen pixels, of
   * segFirst, segLast, nearSpawnSeg and farSpawnSeg.
   */
  static int segFirst;
  static int segLast;
  static int segFirstX;
  static int segLastX;
  static int nearSpawnSeg;
  static int nearSpawnX;
  static int farSpawnSeg;
  static int farSpawnX;
  /**
   * Ground gap in screen pixels used by collisionAt; gapEnd of -1 or 0 disables it.
   */
  static int gapStart;
  static int gapEnd;
  /**
   * Fixed point with 8 fraction bits; the value -2048 set on restore moves the world 8 pixels left
   * per tick.
   */
  static int scrollSpeed;
  /**
   * Lane rows sit 25 pixels apart; LANE_SLOPE gives the per-actor y change in quarters of 25
   * pixels.
   */
  static final int[] LANE_ROW;
  static final int[] LANE_SLOPE;
  static boolean[] layerParallax;
  static int[] layerOffsetX;
  static int[] layerY;
  static int[] layerSpeed;
  static int[] layerGroundY;
  static int[] layerExtra;
  static int activeActorCount;
  static Actor collisionActor;
  static int[] sparkLife;
  static int[] sparkDx;
  static int[] sparkDy;
  static int sparksReady;
  static int unlockedLevels;
  static int lastLevel;
  static boolean sfxEnabled;
  static boolean musicEnabled;
  /**
   * One player per sound chunk; indices 0 to 6 are music, higher ones effects, and an empty chunk
   * leaves null.
   */
  static Player[] players;
  static int currentSfx;
  static int currentMusic;

  static {
    // Slot 0 is the PlayerController, and resetActorPool makes slot 0 the head of the free list,
    // so the first spawn after a reset lands there.
    actors[0] = player = new PlayerController();
    for (int i = 1; i < 34; i++) {
      actors[i] = new Actor();
      actors[i].slotIndex = i;
    }
    worldVisible = true;
    // The back buffer exists before any state runs, since the intro and menus draw into it.
    createBuffer();
    // Checkpoint and initial copies are allocated once at full size and reused by every level.
    checkpointData = new short[4000];
    initialEntityData = new short[4000];
    checkpointValues = new short[32];
    shaking = false;
    shakeFrames = 0;
    shakeOffset = 4;
    cameraTargetX = 88;
    cameraTargetY = 93;
    LANE_ROW = new int[] {0, 0, 1, 1, 2, 2, 1};
    LANE_SLOPE = new int[] {0, 1, 0, 1, 0, -1, -1};
    sparkLife = new int[30];
    sparkDx = new int[30];
    sparkDy = new int[30];
    sparksReady = 0;
  }

  /**
   * Objects are built in the static block, so the constructor only logs.
   */
  public GameScreen() {
    Log.trace("load other classes");
  }
  final void start() {
    // Resetting loadProgress lets state 0 start loadGlobalStep from its first step.
    this.setFullScreenMode(false);
    loadProgress = 0;
    new Thread(this).start();
  }
  // the first call only stops the main loop, the second one closes the midlet
  final void requestExit() {
    // The first call returns after setting the flag; the run loop then ends and calls again, which
    // reaches notifyDestroyed.
    if (!quitRequested) {
      quitRequested = true;
      return;
    }
    CMidlet.instance.notifyDestroyed();
  }
  protected final void hideNotify() {
    // Kept so showNotify can add the hidden time to startTime.
    pauseStart = System.currentTimeMillis();
    System.gc();
  }
  protected final void showNotify() {
    // The screen may have been covered, so the HUD strip is redrawn.
    hudDirty = true;
    startTime += System.currentTimeMillis() - pauseStart;
    // Gameplay comes back in the pause menu; changeState stamps a fresh pauseStart for it.
    if (state == 10) {
      changeState(11);
    }
    // The ads screen comes back with its menu open and the first item selected.
    if (state == 42) {
      adScreenOpen = true;
      cursor = 0;
    }
    // Keys held while hidden would otherwise stay set, as their release events may never arrive.
    resetInput();
    System.gc();
  }
  public final void run() {
    while (!quitRequested) {
      // Each pass repaints, waits for the paint to finish, then yields until 80 ms have passed
      // since the frame began.
      frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      // The second test ends the wait if the clock goes backwards, which would otherwise stall the
      // loop.
      while (System.currentTimeMillis() - frameStart < 80L && System.currentTimeMillis() >= frameStart) {
        Thread.yield();
      }
    }
    requestExit();
  }

  /**
   * Besides setting state, handles the side effects of leaving and entering states: music, cursor,
   * pause-time accounting, challenge end, score saving.
   */
  final static void changeState(int next) {
    if (state == 7) {
      // Leaving the main menu stops sound 6, which the main menu and title screen start.
      stopMusic(6);
    }
    frame = 0;
    // Moving into or out of the exit prompt (state 3) keeps the cursor, so cancelling returns to
    // the same menu row.
    if (next != 3 && state != 3) {
      cursor = 0;
    }
    // The lost-life screen ignores pause requests; frame and cursor have already been reset at
    // this point.
    if (state == 24 && next == 11) {
      return;
    }
    // Leaving the pause state moves startTime forward by the paused span; e.g. 5 s paused makes
    // startTime 5000 ms later, so scoreStats[5] does not count it.
    if (state == 11) {
      startTime += System.currentTimeMillis() - pauseStart;
    }
    if (next == 11) {
      pauseStart = System.currentTimeMillis();
    }
    // In challenge mode, losing goes straight to results and marks the challenge as ended for the
    // gameplay state to clean up.
    if (challengeMode && next == 24) {
      next = 19;
      challengeEnded = true;
    }
    // Results are computed once, on entering state 19, from the counters of the finished run.
    if (next == 19) {
      if (challengeMode) {
        challengeStats[0] = challengeHits;
        challengeStats[1] = challengeCombos;
        challengeStats[2] = PlayerController.collectedCount;
        challengeStats[3] = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        challengeStats[4] = 0;
        // Example: 12 hits, 3 combos, 20 collected, 90 s gives 120 + 60 + 200 + 90 = 470.
        for (int i = 0; i < 4; i++) {
          challengeStats[4] += challengeStats[i] * CHALLENGE_WEIGHTS[i];
        }
        // The last level keeps its own best; a new best saves the records right away.
        if (currentLevel == levelCount - 1) {
          if (challengeBestLast < challengeStats[4]) {
            challengeBestLast = challengeStats[4];
            saveRecords();
          }
        } else if (challengeBest < challengeStats[4]) {
          challengeBest = challengeStats[4];
          saveRecords();
        }
      } else {
        scoreStats[0] = deaths;
        // Health lost is the maximum minus what is left, so a negative health adds more than the
        // maximum.
        scoreStats[1] = PlayerController.maxHealth - player.health;
        scoreStats[4] = PlayerController.collectedCount;
        scoreStats[5] = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        scoreStats[6] = 0;
        // Slot 5 holds seconds but is skipped; time enters the total only through timeBonus.
        // Example: 1 death, 20 health lost, slot 2 = 3, slot 3 = 2, 15 collected: -100 - 100 + 150
        // + 200 + 150 = 300.
        for (int i = 0; i < 6; i++) {
          if (i != 5) {
            scoreStats[6] += scoreStats[i] * SCORE_WEIGHTS[i];
          }
        }
        scoreStats[6] += timeBonus(scoreStats[5]);
        // Only a better result is stored; totalScore grows by the improvement so it stays the sum
        // of levelScores.
        if (levelScores[currentLevel] < scoreStats[6]) {
          totalScore += scoreStats[6] - levelScores[currentLevel];
          levelScores[currentLevel] = scoreStats[6];
          saveRecords();
        }
      }
    }
    state = next;
    // Starting a normal level records it as the last level and saves.
    if (state == 9 && !challengeMode) {
      lastLevel = currentLevel;
      saveRecords();
    }
  }
  /**
   * Faster than parTimeFast gives 5000, slower than parTimeSlow 2000, and anything from fast to
   * slow inclusive 3000; e.g. with par times 60 and 120, 60 s gives 3000.
   */
  final static int timeBonus(int seconds) {
    if (seconds < parTimeFast) {
      return 5000;
    }
    if (seconds > parTimeSlow) {
      return 2000;
    }
    return 3000;
  }
  /**
   * Rectangles are [left, top, right, bottom]; a rectangle with zero width never overlaps, and
   * edges that only touch do not count, because the comparisons are strict.
   */
  final static boolean rectsOverlap(short[] a, short[] b) {
    if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
      return true;
    }
    return false;
  }
  /**
   * Grows a into the bounding box of a and b; b is unchanged.
   */
  final static void unionRect(short[] a, short[] b) {
    a[0] = a[0] < b[0] ? a[0] : b[0];
    a[1] = a[1] < b[1] ? a[1] : b[1];
    a[2] = a[2] > b[2] ? a[2] : b[2];
    a[3] = a[3] > b[3] ? a[3] : b[3];
  }
  final static void offsetRect(short[] rect, int dx, int dy) {
    rect[0] += dx;
    rect[2] += dx;
    rect[1] += dy;
    rect[3] += dy;
  }
  /**
   * Unlike rectsOverlap, the edges count as inside.
   */
  final static boolean rectContains(short[] rect, int x, int y) {
    if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
      return true;
    }
    return false;
  }
  // octagonal approximation of the vector length
  final static int approxLength(int dx, int dy) {
    // Example: (3, 4) gives 3 + 4 - 1 - 0 + 0 = 6 against the true 5; (100, 100) gives 200 - 50 -
    // 25 + 12 = 137 against about 141; a single axis gives the exact length.
    int ax = dx >= 0 ? dx : -dx;
    int ay = dy >= 0 ? dy : -dy;
    int min = ax > ay ? ay : ax;
    return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
  }
  // walks the line in half-tile steps and fails on a wall tile
  final static boolean lineClear(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // Two samples per 16-pixel tile along the longer axis; e.g. (0,0) to (64,0) gives 8 steps of 8
    // pixels.
    int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
    if (steps < 1) {
      steps = 1;
    }
    // Positions are kept with 8 fraction bits so diagonal steps keep their sub-pixel part.
    int stepX = (dx << 8) / steps;
    int stepY = (dy << 8) / steps;
    int x = x1 << 8;
    int y = y1 << 8;
    // The start point is never tested; the last sample is the end point itself.
    for (int i = 0; i < steps; i++) {
      x += stepX;
      y += stepY;
      // Only tiles whose flags are exactly 10 block the line.
      if (10 == Actor.tileFlagsAt((x >> 8) / 16, (y >> 8) / 16)) {
        return false;
      }
    }
    return true;
  }
  final void drawHud(Graphics g) {
    // Scrolling levels and challenge mode repaint the HUD every frame.
    if (scrollingLevel) {
      hudDirty = true;
    }
    if (challengeMode) {
      hudDirty = true;
    }
    // HUD pieces are frames of one sprite, drawn at a fixed position.
    Sprite sprite = sprites[spriteIndex[10]];
    sprite.paint(10, 87, 0, false);
    // powerUpTimer is decremented only while a pause request is active, and when it reaches 0 the
    // request is cleared and the HUD redrawn.
    if (PlayerController.pauseRequest > 0 && --powerUpTimer == 0) {
      PlayerController.pauseRequest = 0;
      hudDirty = true;
    }
    if (hudDirty || paused) {
      // Later drawing in this method stays clipped to the HUD strip.
      g.setClip(0, 0, 176, 18);
      g.setColor(1143422);
      g.fillRect(19, 6, 118, 12);
      if (!paused) {
        if (challengeMode) {
          int[] colors = {16711680, 16776960, 702413};
          // Maps the 300 ticks of time onto 3 colors: 300 gives index 2, 150 gives 1, 50 gives 0;
          // dividing by 301 keeps 300 from reaching index 3.
          int colorIndex = colors.length * challengeTime / 301;
          g.setColor(0);
          g.fillRect(47, 8, 90, 8);
          g.setColor(colors[colorIndex]);
          // Bar width follows the remaining time, e.g. 150 ticks gives 45 of 90 pixels.
          g.fillRect(47, 8, 90 * challengeTime / 300, 8);
        } else {
          if (PlayerController.pauseRequest > 0) {
            g.setColor(702413);
          } else {
            g.setColor(1143422);
          }
          g.fillRect(19, 6, 118, 12);
        }
      } else {
        int color;
        // While paused, the box left of the bar cycles through four colors and then the base
        // color, one step per frame.
        switch (++flashStep) {
          case 1:
            color = 702413;
            break;

          case 2:
            color = 3992063;
            break;

          case 3:
            color = 7274495;
            break;

          case 4:
            color = 16777215;
            break;

          default:
            flashStep = 0;
            color = 1143422;
            break;
        }
        g.setColor(color);
        g.fillRect(19, 6, 27, 12);
        // Shrinks as the pause runs out: 0 ticks gives 89 pixels, 30 gives 44, 59 gives 0.
        int barWidth = (60 - pausedTicks) * 90 / 60 - 1;
        g.setColor(3992063);
        g.fillRect(47, 8, barWidth, 8);
      }
      g.setColor(5384232);
      g.fillRect(42, 3, 76, 3);
      // 60 health fills all 76 pixels, 30 fills 38; a negative health still draws 1 pixel.
      int healthWidth = (player.health < 0 ? 1 : player.health) * 76 / 60;
      // blinkCounter alternates the bar colors while the HUD actor's flags are set.
      if (blinkCounter % 2 == 0) {
        g.setColor(16672872);
      } else {
        g.setColor(16777215);
      }
      g.drawLine(42, 4, 42 + healthWidth, 4);
      if (blinkCounter % 2 == 0) {
        g.setColor(16711680);
      } else {
        g.setColor(16777215);
      }
      g.drawLine(42, 3, 42 + healthWidth, 3);
      g.drawLine(42, 5, 42 + healthWidth, 5);
      sprite.paint(9, 87, 0, false);
      int collected = PlayerController.collectedCount;
      // Collected count drawn as two digit frames starting at frame 11, so it shows 0 to 99.
      sprite.paint(11 + collected / 10, 87, 0, false);
      sprite.paint(11 + collected % 10, 95, 0, false);
      // The blink runs until blinkCounter reaches 4, then the flags are removed and the HUD can
      // settle.
      if (hudActor.hasFlags(1073758208)) {
        if (blinkCounter == 4) {
          hudActor.removeFlags(1073758208);
          blinkCounter = 0;
        } else {
          blinkCounter++;
        }
      } else if (!paused) {
        hudDirty = false;
      }
    }
    // One cycle is 44 calls: nothing for 39, frame 2 for four calls, then frame 1 once as the
    // timer resets.
    if (iconTimer > 42) {
      iconTimer = 0;
      sprite.paint(1, 87, 0, false);
    } else if (++iconTimer >= 40) {
      sprite.paint(2, 87, 0, false);
    }
    if (challengeMode) {
      sprite.paint(21, 87, 0, false);
    }
  }
  final void initHud() {
    // The HUD actor is spawned with no entity, so it is not tracked in entitySlots.
    hudActor = Actor.spawnActor(10, 1, 22272, 0, false);
    blinkCounter = 0;
    hudDirty = true;
  }
  /**
   * Same as drawWrappedEx with keepClip false, which resets the clip and selects the font palette
   * first.
   */
  final static boolean drawWrapped(String text, int start, int x, int y, int align, int maxLines, int lineChars, boolean splitOnBar, int style, int palette) {
    return drawWrappedEx(text, start, x, y, align, maxLines, lineChars, splitOnBar, style, palette, false);
  }
  // lines end at '|' or at the last space within lineChars; textNext keeps where the text stopped
  final static boolean drawWrappedEx(String text, int start, int x, int y, int align, int maxLines, int lineChars, boolean splitOnBar, int style, int palette,
      boolean keepClip) {
    // maxLineWidth collects the widest drawn line for callers that box the text afterwards.
    maxLineWidth = 0;
    textStyle = style;
    if (!keepClip) {
      gfx.setClip(0, 0, 176, 204);
      font.selectPalette(palette);
    }
    int end = start;
    int length = text.length();
    // Example with lineChars 8 and "HELLO WORLD FOO": "HELLO " ends at the space before index 8,
    // then "WORLD ", then "FOO" reaches the end of the text.
    for (; maxLines > 0; maxLines--) {
      if (splitOnBar) {
        for (; end < length && text.charAt(end) != '|'; end++) {
          ;
        }
      } else if ((end += lineChars) < length) {
        for (; end > start && text.charAt(end) != ' '; end--) {
          ;
        }
        if (end > start) {
          end++;
        }
      } else {
        end = length;
      }
      // Stops once a line would start below the screen; textNext then keeps its old value.
      if (y > 204) {
        return false;
      }
      // Lines at or above y = 0 are consumed without drawing, so a text can scroll up past the
      // top.
      if (y > 0) {
        drawString(text, start, end, x, y, align);
        if (maxLineWidth < lineWidth) {
          maxLineWidth = lineWidth;
        }
      }
      // Reaching the end sets textNext to -1; the result tells whether the last line was above the
      // screen.
      if (end == length) {
        textNext = -1;
        return y < 0;
      }
      // Lines are 13 pixels apart.
      y += 13;
      // Skips the '|' so it never starts the next line.
      if (splitOnBar) {
        end++;
      }
      start = end;
    }
    // Running out of maxLines leaves textNext at the first character not shown, which the story
    // screen uses to continue the page.
    textNext = start;
    return y < 0;
  }
  /**
   * Splits exactly as drawWrappedEx does but only counts lines, so callers can centre text
   * vertically before drawing it.
   */
  final static int countLines(String text, int start, int lineChars, boolean splitOnBar) {
    int end = start;
    int length = text.length();
    int lines = 0;
    while (true) {
      if (splitOnBar) {
        for (; end < length && text.charAt(end) != '|'; end++) {
          ;
        }
      } else if ((end += lineChars) < length) {
        for (; end > start && text.charAt(end) != ' '; end--) {
          ;
        }
        if (end > start) {
          end++;
        }
      } else {
        end = length;
      }
      lines++;
      if (end == length) {
        return lines;
      }
      if (splitOnBar) {
        end++;
      }
      start = end;
    }
  }
  final static void drawString(String text, int start, int end, int x, int y, int align) {
    drawStringAligned(text, start, end, x, y, align, false);
  }
  /**
   * Two passes: the first maps characters to font frames and measures the width, the second places
   * them by alignment; measureOnly skips only the drawing.
   */
  final static void drawStringAligned(String text, int start, int end, int x, int y, int align, boolean measureOnly) {
    int drawX = x;
    int width = 0;
    for (int i = start; i < end; i++) {
      char ch = text.charAt(i);
      int glyph;
      // Letters and digits are found by offset from their first glyph; other characters are
      // searched in CHARSET.
      if (ch >= 'a' && ch <= 'z') {
        glyph = ch - 97 + LOWER_BASE;
      } else if (ch >= 'A' && ch <= 'Z') {
        glyph = ch - 65 + UPPER_BASE;
      } else if (ch >= '0' && ch <= '9') {
        glyph = ch - 48 + DIGIT_BASE;
      } else {
        glyph = CHARSET.indexOf(ch);
      }
      // Unknown characters become glyph 0, the space, which the drawing pass skips.
      if (glyph < 0) {
        glyph = 0;
      }
      // Each style uses its own block of CHARSET_SIZE frames, so style 1 of a glyph is frame glyph
      // + CHARSET_SIZE.
      glyphBuffer[i - start] = (short) (glyph + textStyle * CHARSET_SIZE);
      // Alignment 4 skips measuring, so lineWidth is 0 for left-aligned text.
      if (glyph >= 0 && align != 4) {
        width += font.frameSizes[(glyph + textStyle * CHARSET_SIZE) * 2];
        // Styles above 0 add one pixel after each glyph, in both passes.
        if (textStyle > 0) {
          width++;
        }
      }
    }
    lineWidth = width;
    // Alignment 8 puts the right edge at x and 1 centres on x; any other value starts at x.
    if (align == 8) {
      drawX = x - width;
    } else if (align == 1) {
      drawX = x - width / 2;
    }
    for (int i = start; i < end; i++) {
      short glyph = glyphBuffer[i - start];
      // The first frame of every style block is never drawn but still advances the pen.
      if (glyph % CHARSET_SIZE != 0 && !measureOnly) {
        font.drawFrame(gfx, glyph, drawX, y, 0, 36);
      }
      if (glyph >= 0) {
        // frameSizes stores pairs per frame, with the width at the even entry.
        drawX += font.frameSizes[glyph << 1];
        if (textStyle > 0) {
          drawX++;
        }
      }
    }
  }
  final void drawMenu(int[] items) throws IOException {
    int count = items.length;
    for (int i = 0; i < count; i++) {
      // Centres the block; e.g. 7 items give (204 - 91) / 2 = 56, so item 0 sits at 82 and each
      // next item 13 pixels lower.
      int y = (204 - count * 13) / 2 + (i + 2) * 13;
      String label = texts[items[i]];
      // Sound menu rows show the current setting after the label, using texts[29] or texts[31] for
      // the two flag states.
      if (items == MENU_SOUND) {
        if (i == 0) {
          label = label + " : " + texts[sfxEnabled ? 29 : 31];
        } else {
          label = label + " : " + texts[musicEnabled ? 29 : 31];
        }
      }
      int palette = 0;
      if (items[i] == 0) {
        palette = 1;
        // the "new" badge is shown until the ads screen has been opened once
        if (!newBadgeChecked) {
          try {
            // Opening without create throws RecordStoreNotFoundException when the ads screen was
            // never opened, and only then is the badge image loaded.
            RecordStore store = RecordStore.openRecordStore("ADS_OPENED", false);
            store.closeRecordStore();
          } catch (RecordStoreNotFoundException notFound) {
            newBadge = Image.createImage("/new.png");
          } catch (Exception exception) {
          } finally {
            // Checked once; any other failure simply leaves no badge.
            newBadgeChecked = true;
          }
        }
      }
      if (cursor == i) {
        // The selected row is wrapped in the '~' and '$' glyphs.
        drawWrapped("~ " + label + " $", 0, 88, y, 1, 1, 23, false, 0, palette);
      } else {
        drawWrapped(label, 0, 88, y, 1, 1, 23, false, 0, palette);
      }
      if (newBadge != null && items[i] == 0 && frame % 12 >= 6) {
        // Drawn on alternating halves of a 12-frame cycle, just right of the centred label: a
        // 100-pixel label ends at 138, so the badge goes at 140.
        gfx.drawImage(newBadge, 176 - (176 - lineWidth >> 1) + 2, y, 36);
      }
    }
  }
  final void drawFooter(String left, String right) {
    // Small style-1 labels on the bottom edge, one left-aligned at x 0 and one right-aligned at x
    // 176.
    drawWrapped(left, 0, 0, 204, 4, 1, 36, false, 1, 0);
    drawWrapped(right, 0, 176, 204, 8, 1, 36, false, 1, 0);
  }
  final void drawMenuHeader(int[] items) {
    // Menus over the level use the closed black bars and show only the current item in the bottom
    // bar.
    drawSlideBar();
    headerToggle = 2 - headerToggle;
    String label = texts[items[cursor]];
    // Items 14 and 15 show the effects and music settings the same way drawMenu does.
    if (items[cursor] == 14) {
      label = label + " : " + texts[sfxEnabled ? 29 : 31];
    }
    if (items[cursor] == 15) {
      label = label + " : " + texts[musicEnabled ? 29 : 31];
    }
    drawWrapped("$ " + label + " ~", 0, 88, 198, 1, 1, 23, false, 0, 0);
  }
  final boolean moveCursor(int count) {
    // Mask 5 combines the masks of keys 1 and 4 and moves up, mask 10 combines 2 and 8 and moves
    // down; both wrap around. Returns whether the cursor moved.
    if (isPressed(5)) {
      cursor--;
      if (cursor < 0) {
        cursor = count - 1;
      }
      return true;
    }
    if (isPressed(10)) {
      cursor++;
      if (cursor >= count) {
        cursor = 0;
      }
      return true;
    }
    return false;
  }
  final void handleMenuSelect(int item) {
    // 24576 combines the masks for KEY_NUM5 and code 22, so either key selects.
    if (isPressed(24576)) {
      playMusic(5);
      // changeState sets frame to 0 for the items that switch state; for the toggles frame stays
      // -1 and the next paint makes it 0.
      frame = -1;
      switch (item) {
        case 0:
          changeState(42);
          break;

        case 7:
          // A new game starts at level 0 and goes through difficulty selection with the saved
          // difficulty preselected.
          currentLevel = 0;
          cursor = difficulty;
          changeState(21);
          // Set after changeState because changeState does not use it.
          returnState = 7;
          break;

        case 8:
          // Continue opens level select with the last played level highlighted.
          cursor = lastLevel;
          changeState(8);
          break;

        case 9:
          // The challenge always runs on the last level entry, which the level list hides.
          currentLevel = levelCount - 1;
          cursor = 0;
          challengeMode = true;
          changeState(9);
          break;

        case 10:
          changeState(18);
          break;

        case 11:
          changeState(6);
          break;

        case 12:
          changeState(22);
          break;

        case 13:
          // Frees memory before the exit prompt; state 3 keeps the cursor, see changeState.
          System.gc();
          changeState(3);
          break;

        case 14:
          sfxEnabled = !sfxEnabled;
          break;

        case 15:
          musicEnabled = !musicEnabled;
          break;

        case 16:
          hudDirty = true;
          changeState(10);
          break;

        case 17:
          changeState(27);
          break;

        case 18:
          // State 12 first asks for confirmation while confirmPending is set.
          confirmPending = true;
          changeState(12);
          break;

        default:
          break;
      }
    }
  }
  /**
   * Only mode 1 draws anything; layout 1 puts text at the top, layout 2 lower on the screen,
   * layout 0 under a picture.
   */
  final void drawMessage(int mode) {
    if (mode == 1) {
      drawFooter(texts[25], texts[32]);
      if (message != null) {
        // blinkCounter drives a typewriter reveal: one more line every 4 frames.
        blinkCounter++;
        if (messageLayout == 1) {
          // Capped at 15 so at most 4 lines show; layout 0 caps at 11, i.e. 3 lines.
          if (blinkCounter >= 16) {
            blinkCounter = 15;
          }
          drawWrapped(message, textStart, 38, 36, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
          drawStripes(17, 15);
          drawStripes(81, 15);
          drawStripes(111, -15);
          drawStripes(175, -15);
          return;
        }
        if (messageLayout == 2) {
          if (blinkCounter >= 16) {
            blinkCounter = 15;
          }
          drawWrapped(message, textStart, 12, 130, 4, blinkCounter / 4 + 1, 19, false, 0, 0);
          drawStripes(17, 15);
          drawStripes(81, 15);
          drawStripes(111, -15);
          drawStripes(175, -15);
          return;
        }
        if (messageLayout == 0) {
          gfx.setClip(0, 0, 176, 204);
          drawStripes(9, 0);
          // Stripes frame the picture above and below; its height decides the lower stripe.
          drawStripes(10 + messageImage.getHeight(), 0);
          gfx.drawImage(messageImage, 88, 10, 17);
          if (blinkCounter >= 12) {
            blinkCounter = 11;
          }
          drawWrapped(message, textStart, 88, 163, 1, blinkCounter / 4 + 1, 23, false, 0, 0);
        }
      }
    }
  }
  // blue bands fading out from the middle of the screen
  private static void drawBackground() {
    // Sixteen 13-pixel bands above and below y = 102; the blue channel drops by 15 per band, from
    // 255 to 30.
    int blue = 255;
    for (int i = 0; i < 16; i++) {
      bufferGfx.setColor(0 | blue);
      bufferGfx.fillRect(0, 102 + 102 * i / 16, 176, 13);
      bufferGfx.fillRect(0, 102 - 102 * (i + 1) / 16, 176, 13);
      blue -= 15;
    }
  }
  /**
   * A property that is missing, empty or "NO" in any case becomes null, which hides the link
   * prompt for that page and makes openAdUrl do nothing.
   */
  private void loadAdUrls() throws IOException {
    adUrls = new String[4];
    for (int i = 0; i < 4; i++) {
      adUrls[i] = CMidlet.instance.getAppProperty(adUrlKeys[i]);
      if (adUrls[i] != null && (adUrls[i].length() == 0 || adUrls[i].toUpperCase().compareTo("NO") == 0)) {
        adUrls[i] = null;
      }
    }
  }
  /**
   * The loading text is drawn into gfx, which runAdScreen has pointed at the back buffer.
   */
  private void loadAdAssets() throws Exception {
    fillBand(gfx, 0, 0, 204);
    drawWrapped("LOADING...", 0, 0, 0, 3, 1, 23, false, 1, 0);
    adImage1 = Image.createImage("/ad_1.png");
    adImage2 = Image.createImage("/ad_2.png");
    adImage3 = Image.createImage("/ad_3.png");
    adLogoImage = Image.createImage("/logo.png");
    // SpriteSheet.load is called while the shared stream points at this file, and the stream is
    // closed right after.
    setStream(new DataInputStream("".getClass().getResourceAsStream("/ads_interface.gli")));
    adSprite = new SpriteSheet();
    adSprite.load();
    setStream((DataInputStream) null);
    System.gc();
  }
  private void updateAdInput() {
    if (!adScreenOpen) {
      // Mask 8 steps forward and mask 4 back through pages 1 to 4, wrapping; the flags choose the
      // pressed arrow frame for one draw.
      if (isPressed(8)) {
        adPage++;
        adPrevPressed = true;
        if (adPage > 4) {
          adPage = 1;
        }
      }
      if (isPressed(4)) {
        adPage--;
        adNextPressed = true;
        if (adPage < 1) {
          adPage = 4;
        }
      }
      // Mask 16384 opens the page's link, only when a link was configured.
      if (hasAdUrl(adPage - 1) && isPressed(16384)) {
        openAdUrl();
      }
      // Mask 8192 switches to the ads menu with the first item selected.
      if (isPressed(8192)) {
        adScreenOpen = true;
        cursor = 0;
        return;
      }
    } else {
      moveCursor(MENU_ADS.length);
      if (isPressed(24576)) {
        playMusic(5);
        // Item 16 returns to the pages, item 17 goes to the main menu, and runAdScreen then frees
        // the assets.
        switch (MENU_ADS[cursor]) {
          case 16:
            adScreenOpen = false;
            return;

          case 17:
            changeState(7);
            break;

          default:
            break;
        }
      }
    }
  }
  /**
   * Index is adPage - 1, so pages 1 to 4 use the four property keys in order.
   */
  private boolean hasAdUrl(int index) {
    if (adUrls[index] != null) {
      return true;
    }
    return false;
  }
  private void drawAdPanel() throws IOException {
    if (!adScreenOpen) {
      Image image = null;
      String caption = "";
      // Pages 1 to 3 show an image with its caption; page 4 shows the logo and adUrlText below.
      switch (adPage) {
        case 1:
          image = adImage1;
          caption = texts[1];
          break;

        case 2:
          image = adImage2;
          caption = texts[2];
          break;

        case 3:
          image = adImage3;
          caption = texts[3];
          break;

        default:
          break;
      }
      fillBand(gfx, 0, 0, 204);
      drawBackground();
      if (image != null) {
        gfx.drawImage(image, 88, 1, 17);
        drawWrapped(caption, 0, 88, 188, 1, 2, 36, true, 1, 0);
        if (hasAdUrl(adPage - 1) && frame % 12 >= 6) {
          // The first pass with keepClip true is used for its maxLineWidth; the filled box then
          // covers it and the text is drawn again on top.
          drawWrappedEx(texts[5], 0, 88, 102, 1, 3, 36, true, 1, 0, true);
          // Two pixels of padding on each side of the widest line.
          maxLineWidth += 4;
          gfx.setColor(-2228224);
          gfx.fillRect(176 - maxLineWidth >> 1, 93, maxLineWidth, 26);
          drawWrapped(texts[5], 0, 88, 102, 1, 3, 36, true, 1, 0);
        }
      }
      if (adPage == 4) {
        gfx.drawImage(adLogoImage, 88, 1, 17);
        // Centres the block; e.g. 3 lines give top (204 - 39) / 2 + 13 = 95 and a button at 95 +
        // 26 + 5 = 126.
        int lines = countLines(adUrlText, 0, 36, true);
        int top = (204 - lines * 13 >> 1) + 13;
        int buttonY = top + (lines - 1) * 13 + 5;
        drawWrapped(adUrlText, 0, 88, top, 1, lines, 36, true, 1, 0);
        if (hasAdUrl(adPage - 1) && frame % 12 >= 6) {
          drawWrappedEx(texts[6], 0, 88, buttonY + 10, 1, 3, 36, true, 1, 0, true);
          maxLineWidth += 4;
          gfx.setColor(-2228224);
          gfx.fillRect(176 - maxLineWidth >> 1, buttonY, maxLineWidth, 25);
          drawWrapped(texts[6], 0, 88, buttonY + 13 - 4, 1, 3, 36, true, 1, 0);
        }
      }
      int rightArrow;
      // The pressed frames (2 and 3) show for one draw after the matching key.
      if (!adPrevPressed) {
        rightArrow = 0;
      } else {
        rightArrow = 2;
        adPrevPressed = false;
      }
      adSprite.drawFrame(gfx, rightArrow, 175 - adBounce, 102, 0, 10);
      int leftArrow;
      if (!adNextPressed) {
        leftArrow = 1;
      } else {
        leftArrow = 3;
        adNextPressed = false;
      }
      adSprite.drawFrame(gfx, leftArrow, adBounce, 102, 0, 6);
      // The arrows move 0 to 5 pixels and back, one pixel every second frame.
      if (!adScreenOpen) {
        if (frame % 2 == 0) {
          adBounce += adDir;
          if (adBounce == 0) {
            adDir = 1;
          }
          if (adBounce == 5) {
            adDir = -1;
          }
        }
        font.drawFrame(gfx, 117, 175, 203, 0, 40);
        return;
      }
    } else {
      drawMenuHeader(MENU_ADS);
      drawFooter(texts[25], texts[26]);
    }
  }
  /**
   * Drops the ad images and sprite for the garbage collector; adPage 0 makes runAdScreen
   * initialise again on the next visit.
   */
  private void clearAdAssets() {
    adImage1 = null;
    adImage2 = null;
    adImage3 = null;
    adLogoImage = null;
    adSprite = null;
    adUrls = null;
    adPage = 0;
    adBounce = 0;
    adDir = 1;
    adScreenOpen = false;
    adNextPressed = false;
    adPrevPressed = false;
    System.gc();
  }
  public final void openAdUrl() {
    String url;
    if ((url = adUrls[adPage - 1]) != null) {
      // A failed platform request is ignored.
      try {
        CMidlet.instance.platformRequest(url);
        return;
      } catch (Exception exception) {
        return;
      }
    }
  }
  /**
   * Page 1 is shown first; frame is reset for the blink timing.
   */
  private void initAdScreen() throws Exception {
    adPage = 1;
    frame = 0;
    loadAdAssets();
    loadAdUrls();
    adUrlText = texts[4];
    try {
      // Creating the store marks the screen as visited, so drawMenu no longer finds it missing.
      RecordStore store = RecordStore.openRecordStore("ADS_OPENED", true);
      store.closeRecordStore();
    } catch (Exception exception) {
      return;
    } finally {
      // Runs even when creating the store fails, so the badge goes away for the rest of the
      // session.
      newBadge = null;
    }
  }
  /**
   * Draws the ads screen into the back buffer and blits it, restoring gfx afterwards so later text
   * calls go to the canvas again.
   */
  private void runAdScreen(Graphics g) throws Exception {
    Graphics saved = gfx;
    gfx = bufferGfx;
    if (adPage == 0) {
      initAdScreen();
    }
    updateAdInput();
    drawAdPanel();
    gfx = saved;
    g.drawImage(buffer, 0, 0, 20);
    // A menu choice that left state 42 this frame frees the assets right away.
    if (state != 42) {
      clearAdAssets();
    }
  }
  protected final void paint(Graphics g) {
    if (painting) {
      return;
    }
    painting = true;
    gfx = g;
    // Incremented before the state code, so the first frame after changeState sees 1.
    frame++;
    // Exactly one key snapshot is taken per paint, so a press and release between frames show up
    // in consecutive frames.
    updateKeys();
    try {
      switch (state) {
        // Timeline: frames 1 to 19 show the first logo, 20 to 39 texts[35], 40 to 74 a second
        // image, 75 to 94 texts[36], then the sound prompt.
        case 0: {
          // logos while the global data loads, then the sound prompt
          fillBand(g, 0, 0, 204);
          // Global data loads one step per paint during the intro.
          if (loadProgress < 100) {
            loadProgress = loadGlobalStep();
          }
          if (frame < 20) {
            // Each image is drawn into the back buffer once, on the first frame of its slot, and
            // then blitted every frame.
            if (frame == 1) {
              Image image = Image.createImage("/logo.png");
              fillBand(bufferGfx, 0, 0, 204);
              bufferGfx.drawImage(image, 88, 102, 3);
            }
            g.drawImage(buffer, 0, 0, 20);
            break;
          }
          if (frame < 40) {
            int lines = countLines(texts[35], 0, 36, true);
            drawWrapped(texts[35], 0, 88, (204 - lines * 13) / 2, 1, 20, 36, true, 1, 0);
            break;
          }
          if (frame < 75) {
            if (frame == 40) {
              Image image = Image.createImage("/ubi.png");
              fillBand(bufferGfx, 0, 0, 204);
              bufferGfx.drawImage(image, 88, 102, 3);
            }
            g.drawImage(buffer, 0, 0, 20);
            break;
          }
          if (frame < 95) {
            int lines = countLines(texts[36], 0, 23, true);
            drawWrapped(texts[36], 0, 88, (204 - lines * 13) / 2, 1, 20, 23, true, 1, 0);
            break;
          }
          loadProgress = 0;
          drawWrapped(texts[37], 0, 88, 102, 1, 20, 23, false, 0, 0);
          drawFooter(texts[31], texts[29]);
          // Either answer sets both sound flags and goes to the title screen.
          if (isPressed(24576)) {
            sfxEnabled = true;
            musicEnabled = true;
            changeState(26);
            refreshSprites(200);
            break;
          }
          if (isPressed(4096)) {
            sfxEnabled = false;
            musicEnabled = false;
            changeState(26);
            refreshSprites(200);
          }
          break;
        }

        // Runs once at launch: texts and font must exist before any text is drawn, and sounds
        // before any playMusic call.
        case 1:
          loadCoreData();
          loadSounds();
          changeState(0);
          frame = 0;
          break;

        case 3:
          // exit confirmation
          if (returnState == 7) {
            // Over the menu background when coming from the main menu, otherwise over the level
            // with closed bars.
            g.setClip(0, 0, 176, 204);
            g.drawImage(buffer, 0, 0, 20);
            drawWrapped(texts[40], 0, 88, 102, 1, 1, 23, false, 1, 0);
          } else {
            g.translate(0, viewTop);
            drawLevel(g);
            g.translate(0, -viewTop);
            drawHud(g);
            drawSlideBar();
            drawWrapped(texts[40], 0, 88, 198, 1, 1, 23, false, 1, 0);
          }
          drawFooter(texts[31], texts[29]);
          // The first requestExit only stops the run loop, which then calls it again to destroy
          // the midlet.
          if (isPressed(8192)) {
            requestExit();
            break;
          }
          if (isPressed(4096)) {
            // Cancelling resets the cursor and returns to the saved state.
            cursor = 0;
            changeState(returnState);
          }
          break;

        // Credits scroll 2 pixels per frame from the bottom and restart once the last line has
        // passed the top.
        case 6: {
          // scrolling about text
          fillBand(g, 0, 0, 204);
          int lines = countLines(texts[38], 0, 23, true);
          drawWrapped(texts[38], 0, 88, 204 - frame * 2, 1, lines, 23, true, 1, 0);
          if (frame * 2 - 204 >= lines * 13) {
            frame = 0;
          }
          // Black bands at the top and bottom hide text moving under the footer.
          fillBand(g, 0, 0, 13);
          fillBand(g, 0, 191, 13);
          drawFooter(texts[28], texts[25]);
          if (isPressed(20480)) {
            changeState(7);
          }
          break;
        }

        // On frame 1 the menu music starts and the splash is redrawn into the back buffer with
        // palette 1.
        case 7: {
          // main menu; the key sequence in cheatKeys toggles all levels
          if (frame == 1) {
            playMusic(6);
            loadSplash(1);
          }
          slideVisible = false;
          // Post-increment: the fourth correct press finds cheatStep at 3 and toggles; any other
          // new key press starts the sequence over.
          if (isPressed(cheatKeys[cheatStep])) {
            if (cheatStep++ >= 3) {
              allLevelsUnlocked = !allLevelsUnlocked;
              cheatStep = 0;
            }
          } else if (anyPressed()) {
            cheatStep = 0;
          }
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          // The longer menu, which adds item 8, appears once more than one level is unlocked or
          // all are unlocked.
          int[] items = unlockedLevels > 1 ? MENU_MAIN_FULL : MENU_MAIN;
          if (allLevelsUnlocked) {
            items = MENU_MAIN_FULL;
          }
          drawMenu(items);
          moveCursor(items.length);
          handleMenuSelect(items[cursor]);
          drawFooter(texts[25], texts[26]);
          returnState = 7;
          break;
        }

        // Lists levels with the same layout as drawMenu; with all unlocked it lists levelCount - 1
        // levels, leaving out the last entry used for challenges.
        case 8: {
          // level select
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          int count = unlockedLevels;
          if (allLevelsUnlocked) {
            count = levelCount - 1;
          }
          for (int i = 0; i < count; i++) {
            int y = (204 - count * 13) / 2 + (i + 2) * 13;
            if (cursor == i) {
              drawWrapped("~ " + texts[51] + " " + (i + 1) + " $", 0, 88, y, 1, 1, 23, true, 0, 0);
            } else {
              drawWrapped(texts[51] + " " + (i + 1), 0, 88, y, 1, 1, 23, true, 0, 0);
            }
          }
          drawFooter(texts[28], texts[26]);
          moveCursor(count);
          if (isPressed(24576)) {
            // The chosen row is the level index; the saved difficulty is then preselected.
            currentLevel = cursor;
            cursor = difficulty;
            changeState(21);
            returnState = 8;
            challengeMode = false;
            break;
          }
          if (isPressed(4096)) {
            cursor = 0;
            changeState(7);
          }
          break;
        }

        // Each frame runs one loader step; on completion the level is restarted from its initial
        // data and gameplay begins.
        case 9: {
          // level loading
          if (loadLevelStep(currentLevel) >= 100) {
            loadProgress = 0;
            restoreLevel(1);
            startLevel();
            initHud();
            resetInput();
            playMusic(2);
            changeState(10);
            break;
          }
          // The waiting animation changes its palette every frame through 4 palettes.
          Sprite sprite = sprites[spriteIndex[24]];
          fillBand(g, 0, 0, 204);
          sprite.sheet.selectPalette(frame % 4);
          Actor.drawTargetReticle(g, Actor.palette[frame % 4], 88, 102);
          sprite.paint(0, 88, 147, false);
          drawWrapped(texts[39], 0, 88, 108, 1, 1, 23, false, 0, 0);
          g.setClip(0, 0, 176, 204);
          g.setColor(5592405);
          g.drawLine(0, 184, 176, 184);
          g.setColor(16777215);
          // Progress line across the screen, e.g. 50 percent draws 88 pixels.
          g.drawLine(0, 184, 176 * loadProgress / 100, 184);
          break;
        }

        // Gameplay: update, draw the level below the HUD offset viewTop, then the HUD, notices,
        // message and cutscene prompt.
        case 10: {
          // gameplay
          boolean inCutscene = cutscene >= 0;
          updateLevel();
          g.translate(0, viewTop);
          drawLevel(g);
          if (challengeMode) {
            // The challenge score shown during play is the plain sum of the counters, not the
            // weighted total.
            int points = challengeHits + challengeBonus + challengeCombos;
            drawWrapped(texts[50] + " : " + points, 0, 173, 15, 8, 1, 23, false, 0, 0);
          }
          g.translate(0, -viewTop);
          // When a banner message goes away, the HUD strip under the banner is redrawn.
          if (bannerDrawn && message == null) {
            bannerDrawn = false;
            hudDirty = true;
          }
          drawHud(g);
          g.setClip(0, 0, 176, 204);
          g.setColor(0);
          // A notice opens as a black bar 58, then 117, then 176 pixels wide over the first three
          // frames, and the text shows for the remaining 18.
          if (noticeTimer > 0) {
            if (noticeTimer >= 20) {
              g.fillRect(0, viewTop, 58, 13);
            } else if (noticeTimer >= 19) {
              g.fillRect(0, viewTop, 117, 13);
            } else {
              g.fillRect(0, viewTop, 176, 13);
              drawWrapped(texts[noticeText], 0, 88, 13 + viewTop, 1, 1, 23, false, 0, 0);
            }
            noticeTimer--;
          }
          drawWrapped("#", 0, 173, 201, 8, 1, 23, false, 0, 0);
          if (slideVisible) {
            drawSlideBar();
          }
          if (message != null) {
            // Banner messages get a 40-pixel black band behind them; with difficulty 2 they are
            // not drawn at all.
            if (messageBanner && difficulty != 2) {
              fillBand(gfx, 0, 0, 40);
              bannerDrawn = true;
            }
            if (!messageBanner || difficulty != 2) {
              // Centres up to 4 lines in the top band; e.g. 2 lines start at 13 * 3 / 2 = 19.
              int lines = countLines(message, textStart, 36, false);
              drawWrapped(message, textStart, 88, 13 * (5 - lines) / 2, 1, lines, 36, false, 1, 0);
              // Skipping during a cutscene runs the level update until the message is cleared.
              if (inCutscene && isPressed(4096)) {
                while (message != null) {
                  updateLevel();
                }
              }
            }
          }
          // When the cutscene actor's attribute 16394 is 0, the footer offers a skip, and the
          // select keys run the cutscene to its end at once.
          if (cutsceneActor != null && cutsceneActor.getAttr((short) 16394) == 0 && inCutscene) {
            drawFooter(texts[message == null ? 25 : 32], texts[34]);
            if (isPressed(24576)) {
              runPath();
            }
          }
          // 12288 combines the two masks 8192 and 4096; either opens the pause menu, except during
          // cutscenes.
          if (isPressed(12288) && !inCutscene) {
            changeState(11);
            break;
          }
          // A challenge timer that ran out inside updateLevel this frame is handled here, after
          // drawing: the level data is released and results are shown.
          if (challengeEnded) {
            resetLevelData();
            challengeEnded = false;
            changeState(19);
          }
          break;
        }

        case 11: {
          // pause menu
          g.translate(0, viewTop);
          drawLevel(g);
          g.translate(0, -viewTop);
          drawHud(g);
          if (slideVisible) {
            drawSlideBar();
          }
          drawMenuHeader(MENU_PAUSE);
          drawFooter(texts[25], texts[26]);
          moveCursor(MENU_PAUSE.length);
          handleMenuSelect(MENU_PAUSE[cursor]);
          // Help and exit prompts reached from here come back to the pause menu.
          returnState = 11;
          break;
        }

        // On confirmation the flag is cleared and the next frame falls through to the restart
        // below.
        case 12:
          // restart confirmation, then restart
          if (confirmPending) {
            g.translate(0, viewTop);
            drawLevel(g);
            g.translate(0, -viewTop);
            drawHud(g);
            drawSlideBar();
            drawWrapped(texts[19], 0, 88, 198, 1, 1, 36, false, 1, 0);
            drawFooter(texts[31], texts[29]);
            if (isPressed(8192)) {
              confirmPending = false;
              break;
            }
            if (isPressed(4096)) {
              confirmPending = false;
              changeState(11);
            }
            break;
          }
          // Full restart: initial entity data, reset counters and time, then gameplay.
          restoreLevel(1);
          startLevel();
          initHud();
          resetInput();
          changeState(10);
          break;

        // The world is hidden for frames 1 to 5; then any key resumes with onRecoverInput, and
        // after frame 20 play resumes without it.
        case 15:
          if (frame < 6) {
            worldVisible = false;
          } else {
            PlayerController.promptActor.addFlags(1073742080);
            if (anyPressed()) {
              worldVisible = true;
              setPaused(false);
              changeState(10);
              player.onRecoverInput();
            } else if (frame > 20) {
              worldVisible = true;
              changeState(10);
              break;
            }
          }
          g.translate(0, viewTop);
          drawLevel(gfx);
          // Sparks are centred on the player's screen position, halfway between the two vertical
          // attributes.
          drawStarfield(g, (player.posX >> 8) - cameraX, (player.posY >> 8) - cameraY + (player.getAttr((short) 8221) + player.getAttr((short) 8223)) / 2);
          g.translate(0, -viewTop);
          drawHud(g);
          break;

        // Pages are (layout, text id) pairs in storyScript; select continues a long text, then
        // moves to the next pair, and after the last pair calls advanceStage.
        case 16:
          // story pages
          fillBand(g, 0, 0, 204);
          if (messageLayout != 0) {
            drawSoftKeys(2);
          }
          drawMessage(1);
          if (isPressed(24576)) {
            // textNext above 0 means the current text did not fit, so the next page starts where
            // drawing stopped.
            if (textNext > 0) {
              blinkCounter = 0;
              textStart = textNext;
              break;
            }
            messagePage++;
            textStart = 0;
            int index = messagePage * 2;
            if (messagePage < storyScript.length / 2 && storyScript[index] >= 0) {
              blinkCounter = 0;
              messageLayout = storyScript[index];
              byte textId = storyScript[index + 1];
              if (storyTexts != null && textId < storyTexts.length) {
                message = storyTexts[textId];
              }
              break;
            }
            if (messagePage >= storyScript.length / 2) {
              blinkCounter = 0;
              advanceStage();
            }
          }
          break;

        // A negative storyId means the level has no story, so the game moves straight on.
        case 17: {
          // story loading
          if (storyId < 0) {
            advanceStage();
            break;
          }
          // Like the level loader, one step per frame with a progress line.
          if (loadStageStep(storyId) >= 100) {
            loadProgress = 0;
            setupMessage();
            changeState(16);
            break;
          }
          fillBand(g, 0, 0, 204);
          g.setColor(5592405);
          g.drawLine(0, 184, 176, 184);
          g.setColor(16777215);
          g.drawLine(0, 184, 176 * loadProgress / 100, 184);
          break;
        }

        // Sound options: select toggles the row under the cursor, mask 4096 returns to the main
        // menu.
        case 18: {
          // sound options
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          drawMenu(MENU_SOUND);
          drawFooter(texts[28], texts[33]);
          moveCursor(2);
          if (isPressed(24576)) {
            if (cursor == 0) {
              sfxEnabled = !sfxEnabled;
              break;
            }
            musicEnabled = !musicEnabled;
            break;
          }
          if (isPressed(4096)) {
            changeState(7);
          }
          break;
        }

        // After a challenge the retry prompt appears: mask 8192 retries the challenge level, mask
        // 4096 goes to the main menu.
        case 19: {
          // results
          if (confirmPending && challengeMode) {
            fillBand(g, 0, 0, 204);
            drawWrapped(texts[44], 0, 88, 102, 1, 1, 36, false, 1, 0);
            drawFooter(texts[31], texts[29]);
            if (isPressed(4096)) {
              changeState(7);
              confirmPending = false;
              break;
            }
            if (isPressed(8192)) {
              currentLevel = levelCount - 1;
              challengeMode = true;
              changeState(9);
              confirmPending = false;
            }
            break;
          }
          if (frame == 1) {
            loadSplash(1);
          }
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          int titleText;
          int revealFrames;
          int rows;
          int timeRow;
          int[] values;
          int[] weights;
          // Challenge results show 4 rows with the time in row 3, normal results 6 rows with the
          // time in row 5; rows appear one every 4 frames.
          if (challengeMode) {
            titleText = 61;
            revealFrames = 20;
            rows = 4;
            timeRow = 3;
            values = challengeStats;
            weights = CHALLENGE_WEIGHTS;
          } else {
            titleText = 53;
            revealFrames = 28;
            rows = 6;
            timeRow = 5;
            values = scoreStats;
            weights = SCORE_WEIGHTS;
          }
          drawWrapped(texts[titleText], 0, 88, 68, 1, 1, 36, false, 1, 0);
          // Text rows start right after the title text, i.e. texts[titleText + 1 + i].
          for (int i = 0; i < (frame >= revealFrames ? rows : frame / 4); i++) {
            drawWrapped(texts[titleText + 1 + i], 0, 8, 93 + i * 12, 4, 1, 36, false, 1, 0);
            String value;
            if (i == timeRow) {
              // Formats seconds as h:mm:ss; e.g. 3725 gives 1:02:05.
              int seconds = values[i];
              int hours = seconds / 3600;
              int rest = seconds - hours * 3600;
              String hoursText = hours + ":";
              int minutes = rest / 60;
              int secs = rest - minutes * 60;
              if (minutes < 10) {
                hoursText = hoursText + "0";
              }
              String minutesText = hoursText + minutes + ":";
              if (secs < 10) {
                minutesText = minutesText + "0";
              }
              value = minutesText + secs;
            } else {
              value = values[i] + "";
            }
            drawWrapped(value, 0, 132, 93 + i * 12, 8, 1, 23, false, 1, 0);
            String points;
            // In normal results the time row shows its bonus; other rows show value times weight.
            if (i == timeRow && !challengeMode) {
              points = timeBonus(values[i]) + "";
            } else {
              points = values[i] * weights[i] + "";
            }
            drawWrapped(points, 0, 167, 93 + i * 12, 8, 1, 36, false, 1, 0);
          }
          if (frame > revealFrames) {
            drawWrapped(texts[60], 0, 8, 183, 4, 1, 36, false, 1, 0);
            // values[rows] is the stored total (slot 6 or slot 4).
            drawWrapped(values[rows] + "", 0, 167, 183, 8, 1, 36, false, 1, 0);
            g.setColor(0);
            g.fillRect(0, 190, 176, 14);
            if (frame % 8 >= 4) {
              drawWrapped(texts[48], 0, 88, 201, 1, 3, 28, false, 1, 0);
            }
            // Normal results continue to the story loader; challenge results set confirmPending to
            // show the retry prompt.
            if (anyPressed()) {
              if (challengeMode) {
                confirmPending = true;
                break;
              }
              changeState(17);
            }
          }
          break;
        }

        // Difficulty choice is saved with the records and starts the level loader.
        case 21: {
          // difficulty select
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          drawMenu(MENU_DIFFICULTY);
          drawFooter(texts[28], texts[26]);
          moveCursor(MENU_DIFFICULTY.length);
          if (isPressed(24576)) {
            difficulty = cursor;
            cursor = 0;
            changeState(9);
            challengeMode = false;
            saveRecords();
            break;
          }
          if (isPressed(4096)) {
            changeState(returnState);
            // Returning to level select puts the cursor back on the chosen level.
            cursor = returnState == 7 ? 0 : currentLevel;
          }
          break;
        }

        // Three pages; mask 4 goes back and mask 8 forward, wrapping, so (helpPage + 2) % 3 is one
        // page back.
        case 22: {
          // help pages
          fillBand(g, 0, 0, 204);
          drawSoftKeys(1);
          switch (helpPage) {
            case 0:
              drawWrapped(texts[66], 0, 88, 30, 1, 14, 23, true, 1, 0);
              break;

            case 1:
              drawWrapped(texts[70], 0, 88, 30, 1, 14, 23, true, 1, 0);
              break;

            case 2:
              drawWrapped(texts[72], 0, 88, 30, 1, 14, 23, true, 1, 0);
              break;

            default:
              break;
          }
          drawWrapped("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 88, 203, 1, 1, 23, false, 1, 0);
          drawFooter(texts[28], texts[25]);
          if (isPressed(4096)) {
            changeState(returnState);
            break;
          }
          if (isPressed(4)) {
            helpPage = (helpPage + 2) % 3;
            break;
          }
          if (isPressed(8)) {
            helpPage = (helpPage + 1) % 3;
          }
          break;
        }

        // The hint text changes when difficulty 1 is about to use up its 4 lives; the lives line
        // shows on difficulties other than 0 while lives remain.
        case 24: {
          // lost a life
          fillBand(g, 0, 0, 204);
          drawWrapped(texts[42], 0, 88, 26, 1, 4, 24, false, 0, 0);
          drawWrapped(texts[difficulty == 1 && deaths + 1 >= 4 ? 47 : 45], 0, 88, 102, 1, 20, 20, false, 0, 0);
          if (difficulty != 0 && 4 - deaths - 1 > 0) {
            drawWrapped(texts[46] + " - " + (4 - deaths - 1), 0, 88, 154, 1, 20, 20, false, 0, 0);
          }
          drawFooter(texts[31], texts[29]);
          if (isPressed(8192)) {
            // Retrying counts a death; on difficulty 1 the fourth death restarts the level from
            // its initial state and resets deaths, otherwise play resumes from the last
            // checkpoint.
            deaths++;
            if (difficulty == 1 && deaths >= 4) {
              deaths = 0;
              restoreLevel(1);
            } else {
              restoreLevel(0);
            }
            startLevel();
            initHud();
            resetInput();
            changeState(10);
            break;
          }
          if (isPressed(4096)) {
            // Giving up frees the level and reloads the shared sprites' frames before the menu.
            resetLevelData();
            refreshSprites(200);
            changeState(7);
          }
          break;
        }

        // Redraws the splash with palette 0 on frame 1; the prompt blinks on alternate 4-frame
        // halves and any key opens the main menu.
        case 26:
          // title screen
          if (frame == 1) {
            loadSplash(0);
            playMusic(6);
          }
          g.setClip(0, 0, 176, 204);
          g.drawImage(buffer, 0, 0, 20);
          if (frame % 8 >= 4) {
            drawWrapped(texts[48], 0, 88, 178, 1, 3, 28, false, 0, 0);
          }
          if (anyPressed()) {
            changeState(7);
          }
          break;

        case 27: {
          // quit to main menu confirmation
          g.translate(0, viewTop);
          drawLevel(g);
          g.translate(0, -viewTop);
          drawHud(g);
          drawSlideBar();
          drawWrapped(texts[41], 0, 88, 198, 1, 1, 36, false, 1, 0);
          drawFooter(texts[31], texts[29]);
          if (isPressed(8192)) {
            // Quitting frees the level the same way as giving up after a death.
            resetLevelData();
            refreshSprites(200);
            changeState(7);
            break;
          }
          if (isPressed(4096)) {
            changeState(11);
          }
          break;
        }

        case 42:
          runAdScreen(g);
          break;

        default:
          break;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    painting = false;
  }
  /**
   * Shows pair 0 of the script; layout 0 loads a picture chosen by the current level (levels 0, 2,
   * 4 and 6 have one).
   */
  final static void setupMessage() {
    messageLayout = storyScript[0];
    if (storyTexts != null) {
      message = storyTexts[storyScript[1]];
    }
    blinkCounter = 0;
    messagePage = 0;
    textStart = 0;
    if (messageLayout == 0) {
      try {
        if (currentLevel == 0) {
          messageImage = Image.createImage("/g1.png");
        } else if (currentLevel == 2) {
          messageImage = Image.createImage("/g2.png");
        } else if (currentLevel == 4) {
          messageImage = Image.createImage("/g1.png");
        } else if (currentLevel == 6) {
          messageImage = Image.createImage("/g3.png");
        }
        return;
      } catch (IOException ioexception) {
        ioexception.printStackTrace();
        return;
      }
    }
  }
  // black bars that close in from the top and the bottom
  final static void drawSlideBar() {
    boolean showIcon = false;
    boolean showText = false;
    // slideDir 1 opens the bars one step per frame until step 0; -1 closes them two steps per
    // frame; 0 keeps them open.
    if (slideDir == 1) {
      slideStep--;
      if (slideStep < 0) {
        slideStep = 0;
        slideDir = 0;
      }
      showSlideIcon = false;
    } else if (slideDir == -1) {
      slideStep += 2;
      if (slideStep > 8) {
        showIcon = true;
      }
      // On level levelCount - 2 a text appears once the closing has gone past step 32.
      if (slideStep > 32 && currentLevel == levelCount - 2) {
        showText = true;
      }
    } else {
      slideStep = 0;
      showSlideIcon = false;
    }
    // Bars grow with the step capped at 8: step 4 gives a 71-pixel top and 61-pixel bottom bar,
    // step 8 gives 103 each, which covers the whole 204-pixel screen.
    int step = slideStep > 8 ? 8 : slideStep;
    int top = 40 + step * 63 / 8;
    int bottom = 20 + step * 83 / 8;
    gfx.setClip(0, 0, 176, 204);
    gfx.setColor(0);
    gfx.fillRect(0, 0, 176, top);
    gfx.fillRect(0, 204 - bottom, 176, bottom);
    // Two lighter edge lines are drawn while the bars are not yet closed.
    if (step != 8) {
      gfx.setColor(4276545);
      gfx.drawLine(0, top, 176, top);
      gfx.drawLine(0, 204 - bottom - 1, 176, 204 - bottom - 1);
      gfx.setColor(6974058);
      gfx.drawLine(0, top + 1, 176, top + 1);
      gfx.drawLine(0, 204 - bottom - 2, 176, 204 - bottom - 2);
    }
    if (showSlideIcon && showIcon) {
      Sprite sprite = sprites[spriteIndex[44]];
      sprite.paint(0, 88, 102, false);
      if (showText) {
        drawWrapped(texts[49], 0, 88, 138, 1, 1, 23, false, 0, 0);
      }
    }
  }
  public final static void fillBand(Graphics g, int color, int y, int height) {
    // The clip is left set to the band, so callers reset it before drawing elsewhere.
    g.setClip(0, y, 176, height);
    g.setColor(color);
    g.fillRect(0, y, 176, height);
  }
  final static void drawSoftKeys(int mode) {
    Sprite sprite = sprites[spriteIndex[10]];
    // Mode 1 draws frames 3 and 4 at the top and bottom centre; any other mode draws frames 6 and
    // 7 near two corners.
    if (mode == 1) {
      sprite.paint(3, 88, 0, false);
      sprite.paint(4, 88, 191, false);
      return;
    }
    sprite.paint(6, 2, 26, false);
    sprite.paint(7, 152, 122, false);
  }
  // draws the splash picture into the back buffer
  final static void loadSplash(int palette) throws Exception {
    setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
    SpriteSheet sheet = new SpriteSheet();
    // Uses cache slot 1 and clears it afterwards, so the splash frames do not stay in memory.
    sheet.cacheSlot = 1;
    sheet.load();
    sheet.buildFrames(0, -1);
    SpriteSheet.resetCache(1, -1);
    sheet.selectPalette(palette);
    bufferGfx.setClip(0, 0, 176, 204);
    // 143 tiles in rows of 11, 16 pixels each: 176x208 pixels, filling the back buffer.
    for (int tile = 142; tile >= 0; tile--) {
      sheet.drawFrame(bufferGfx, tile, tile % 11 * 16, tile / 11 * 16, 0, 20);
    }
    SpriteSheet.resetCache(1, 0);
    setStream((DataInputStream) null);
    System.gc();
  }
  final static void drawStripes(int y, int x) {
    // Draws a one-pixel line of 10 color runs and then the same runs mirrored, 176 pixels in all
    // starting at x.
    int px = x;
    gfx.setClip(0, 0, 176, 204);
    for (int i = 0; i < STRIPE_COLORS.length; i++) {
      gfx.setColor(STRIPE_COLORS[i]);
      gfx.drawLine(px, y, px + STRIPE_WIDTHS[i] - 1, y);
      px += STRIPE_WIDTHS[i];
    }
    for (int i = STRIPE_COLORS.length - 1; i >= 0; i--) {
      gfx.setColor(STRIPE_COLORS[i]);
      gfx.drawLine(px, y, px + STRIPE_WIDTHS[i] - 1, y);
      px += STRIPE_WIDTHS[i];
    }
  }
  final static int randomRange(int min, int max) {
    // Inclusive range; e.g. (3, 5) takes a value modulo 3 and adds 3, giving 3, 4 or 5.
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }
  // angle of a vector in 256 steps per turn
  final static int angleOf(int dx, int dy) {
    // (0, 0) has no direction and returns 0.
    if (dx == 0 && dy == 0) {
      return 0;
    }
    // Folds into the first octant: the smaller over the larger component, times 4096, is looked
    // up, and above 45 degrees the result is mirrored around 64 (a quarter turn).
    int ax = dx >= 0 ? dx : -dx;
    int ay = dy >= 0 ? dy : -dy;
    int angle;
    if (ax >= ay) {
      angle = lookupAngle((ay << 12) / ax);
    } else {
      angle = 64 - lookupAngle((ax << 12) / ay);
    }
    // Quadrants: positive x and y keep the angle, negative y gives 256 - a, negative x gives 128 -
    // a, both negative 128 + a.
    if (dx >= 0) {
      if (dy >= 0) {
        return angle;
      }
      return 256 - angle;
    }
    if (dy >= 0) {
      return 128 - angle;
    }
    return 128 + angle;
  }
  // binary search of the arctangent table
  final static int lookupAngle(int ratio) {
    // Needs atanTable ascending; five halvings of the step narrow the search, then the closer of
    // the two bracketing entries is returned.
    int low = 0;
    int high = 32;
    int mid = 16;
    int step = 16;
    while (step > 0) {
      step >>= 1;
      if (atanTable[mid] > ratio) {
        high = mid;
        mid -= step;
        continue;
      }
      low = mid;
      mid += step;
    }
    if (atanTable[high] - ratio < ratio - atanTable[low]) {
      return high;
    }
    return low;
  }
  final static int cosTimes(int value, int angle) {
    // Folds the angle into 0 to 64 by symmetry, then restores the sign: cosine is negative for
    // angles strictly between 64 and 192.
    int index = angle;
    if (angle >= 128) {
      index = 256 - index;
    }
    if (index > 64) {
      index = 128 - index;
    }
    // The table is scaled by 4096, so the product is shifted back by 12 bits.
    int result = value * cosTable[index] >> 12;
    if (angle > 64 && angle < 192) {
      return -result;
    }
    return result;
  }
  final static int sinTimes(int value, int angle) {
    // Same folding as cosTimes; sine is negative for angles above 128.
    int index = angle;
    if (angle >= 128) {
      index = 256 - index;
    }
    if (index > 64) {
      index = 128 - index;
    }
    int result = value * sinTable[index] >> 12;
    if (angle <= 128) {
      return result;
    }
    return -result;
  }
  final static void setStream(DataInputStream stream) throws Exception {
    // Closing the old stream also drops the chunk table, since it belongs to that file.
    if (input != null) {
      chunkOffsets = null;
      input.close();
    }
    input = stream;
  }
  final static void readChunkTable() throws Exception {
    // Resets streamPos and loadIndex, which the loaders use as the chunk counter for the steps
    // that follow.
    streamPos = 0;
    loadIndex = 0;
    chunkCount = readShort();
    chunkOffsets = new int[chunkCount + 1];
    chunkOffsets[0] = 0;
    for (int i = 1; i < chunkCount + 1; i++) {
      chunkOffsets[i] = readInt();
    }
  }
  final static void skipBytes(long count) throws Exception {
    input.skip(count);
  }
  final static byte readByte() throws Exception {
    return input.readByte();
  }
  final static void readBytes(byte[] data) throws Exception {
    input.read(data);
  }
  final static short readShort() throws Exception {
    return input.readShort();
  }
  final static short combineShort(byte high, byte low) {
    // Big-endian; the low byte is masked so it is not sign-extended, e.g. 0x01 and 0xFF give 511.
    return (short) (high << 8 | low & 0xff);
  }
  final static int readInt() throws Exception {
    return input.readInt();
  }
  final static int readIntAt(byte[] data, int offset) {
    // Reads a big-endian int from four bytes starting at offset; writeIntAt is its inverse.
    return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
  }
  final static void writeIntAt(byte[] data, int offset, int value) {
    data[offset++] = (byte) (0xff & value >> 24);
    data[offset++] = (byte) (0xff & value >> 16);
    data[offset++] = (byte) (0xff & value >> 8);
    data[offset] = (byte) (0xff & value);
  }
  /**
   * Text chunk layout: a string count, then that many modified-UTF-8 strings.
   */
  final static String[] loadStrings(int chunk) throws Exception {
    setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
    readChunkTable();
    skipBytes((long) chunkOffsets[chunk]);
    short count;
    String[] strings = new String[count = readShort()];
    for (int i = 0; i < count; i++) {
      strings[i] = input.readUTF();
    }
    setStream((DataInputStream) null);
    return strings;
  }
  final static void loadCoreData() throws Exception {
    System.gc();
    random = new Random();
    System.gc();
    texts = loadStrings(0);
    System.gc();
    // puts the midlet version into the about text after the "|VERS" marker
    String version = CMidlet.instance.getAppProperty("MIDlet-Version");
    String about = texts[38];
    // Keeps the marker and the four characters after it, then puts the version in place of the
    // rest up to the next '|'.
    int marker = about.indexOf("|VERS");
    int end = about.indexOf('|', marker + 1);
    String updated = about.substring(0, marker + 9) + version + about.substring(end);
    texts[38] = updated;
    setStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
    font = new SpriteSheet();
    font.load();
    // The font uses cache slot 2.
    font.cacheSlot = 2;
    font.buildFrames(0, -1);
    SpriteSheet.resetCache(2, 40);
    setStream((DataInputStream) null);
    System.gc();
  }
  // loads the shared data a little per call and returns the progress in percent
  final static int loadGlobalStep() {
    try {
      // The first five calls only count up to 5.
      if (loadProgress < 5) {
        loadProgress++;
      } else if (loadProgress < 7) {
        // Header file: sprite counts, level count, map id and sprite mask per level, the sprite
        // lookup tables and the three trig tables, in that order.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
        spriteCount = readByte();
        commonSpriteCount = readByte();
        levelCount = readByte();
        levelMapIds = new byte[levelCount];
        levelSpriteMasks = new int[levelCount];
        readBytes(levelMapIds);
        for (int i = 0; i < levelCount; i++) {
          levelSpriteMasks[i] = readInt();
        }
        byte count;
        spriteIndex = new byte[count = readByte()];
        spriteInfo = new byte[count];
        spriteFlags = new byte[count];
        readBytes(spriteIndex);
        readBytes(spriteInfo);
        readBytes(spriteFlags);
        for (int i = 0; i < 33; i++) {
          atanTable[i] = combineShort(readByte(), readByte());
        }
        for (int i = 0; i < 65; i++) {
          sinTable[i] = combineShort(readByte(), readByte());
        }
        for (int i = 0; i < 65; i++) {
          cosTable[i] = combineShort(readByte(), readByte());
        }
        setStream((DataInputStream) null);
        loadProgress = 7;
      } else if (loadProgress < 8) {
        // Records are read after the header because levelCount sizes the record and levelScores.
        loadRecords();
        loadProgress = 8;
      } else if (loadProgress < 9) {
        images = new Image[spriteCount];
        sheets = new SpriteSheet[spriteCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
        loadProgress = 9;
      } else if (loadProgress < 10) {
        readChunkTable();
        loadProgress = 10;
      } else if (loadProgress < 60) {
        // Shared sprite graphics, one chunk per call.
        loadSpriteData(loadIndex, loadIndex);
        // Spreads the remaining percent over the remaining chunks, so the last chunk lands exactly
        // on 60; e.g. 5 chunks from 10 give 20, 30, 40, 50, 60.
        loadProgress += (60 - loadProgress) / (chunkCount - loadIndex++);
      } else if (loadProgress < 61) {
        setStream((DataInputStream) null);
        loadProgress = 61;
      } else if (loadProgress < 62) {
        sprites = new Sprite[spriteCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
        loadProgress = 62;
      } else if (loadProgress < 63) {
        readChunkTable();
        loadProgress = 63;
      } else if (loadProgress < 90) {
        // Sprite definitions, one per call, up to 90 percent.
        sprites[loadIndex] = new Sprite();
        sprites[loadIndex].load();
        loadProgress += (90 - loadProgress) / (chunkCount - loadIndex++);
      } else if (loadProgress < 91) {
        setStream((DataInputStream) null);
        loadProgress = 91;
        loadIndex = 0;
      } else if (loadProgress < 100) {
        releaseEntity(loadIndex, true, false);
        loadProgress += (100 - loadProgress) / (chunkCount - loadIndex++);
      }
      System.gc();
    } catch (Exception exception) {
      Log.trace("load global data progress: " + loadProgress);
      exception.printStackTrace();
    }
    return loadProgress;
  }
  // loads a level a little per call and returns the progress in percent
  final static int loadLevelStep(int level) {
    try {
      // Each call does one step; the level's graphics and sprites are skipped when the game has
      // only shared sprites.
      if (loadProgress < 1) {
        resetLevelData();
        loadProgress = 1;
        if (commonSpriteCount == spriteCount) {
          loadProgress = 33;
        }
      } else if (loadProgress < 2) {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
        loadProgress = 2;
      } else if (loadProgress < 3) {
        readChunkTable();
        loadProgress = 3;
      } else if (loadProgress < 20) {
        int sprite = loadIndex + commonSpriteCount;
        // Only the level sprites that this level's mask selects are read; the skip is relative to
        // streamPos, which then moves past the chunk.
        if ((levelSpriteMasks[currentLevel] & 1 << sprite) != 0) {
          skipBytes((long) (chunkOffsets[loadIndex] - streamPos));
          loadSpriteData(sprite, loadIndex);
          streamPos = chunkOffsets[loadIndex + 1];
        }
        loadProgress += (20 - loadProgress) / (chunkCount - loadIndex++);
      } else if (loadProgress < 21) {
        setStream((DataInputStream) null);
        loadProgress = 21;
      } else if (loadProgress < 22) {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
        readChunkTable();
        loadProgress = 22;
      } else if (loadProgress < 32) {
        int sprite = loadIndex + commonSpriteCount;
        if ((levelSpriteMasks[currentLevel] & 1 << sprite) != 0) {
          skipBytes((long) (chunkOffsets[loadIndex] - streamPos));
          sprites[sprite] = new Sprite();
          sprites[sprite].load();
          streamPos = chunkOffsets[loadIndex + 1];
        }
        loadProgress += (32 - loadProgress) / (chunkCount - loadIndex++);
      } else if (loadProgress < 33) {
        setStream((DataInputStream) null);
        loadProgress = 33;
      } else if (loadProgress < 34) {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
        readChunkTable();
        // The map file has one chunk per map, chosen through levelMapIds.
        skipBytes((long) chunkOffsets[levelMapIds[level]]);
        loadProgress = 34;
      } else if (loadProgress < 35) {
        scrollingLevel = readByte() == 1;
        layerCount = readByte();
        layerCols = new int[layerCount];
        layerRows = new int[layerCount];
        layerWidth = new int[layerCount];
        layerHeight = new int[layerCount];
        layerParallax = new boolean[layerCount];
        layerOffsetX = new int[layerCount];
        layerY = new int[layerCount];
        layerSpeed = new int[layerCount];
        layerGroundY = new int[layerCount];
        layerExtra = new int[layerCount];
        layerTiles = new byte[layerCount][];
        layerTileColumns = new int[layerCount];
        layerGraphicIds = new int[layerCount];
        loadProgress = 35;
        loadIndex = 0;
      } else if (loadProgress < 40) {
        // One layer per call: header fields, then cols times rows tile bytes.
        int layer = loadIndex;
        layerGraphicIds[layer] = readByte();
        layerCols[layer] = readShort();
        layerRows[layer] = readShort();
        readByte();
        readByte();
        layerParallax[layer] = readByte() != 0;
        layerOffsetX[layer] = readShort();
        layerY[layer] = readShort();
        layerSpeed[layer] = readByte();
        layerGroundY[layer] = readShort();
        layerExtra[layer] = readShort();
        // Layer pixel size from its tile count, e.g. 40 columns give 640 pixels.
        layerWidth[layer] = layerCols[layer] * 16;
        layerHeight[layer] = layerRows[layer] * 16;
        int size = layerCols[layer] * layerRows[layer];
        layerTiles[layer] = new byte[size];
        readBytes(layerTiles[layer]);
        loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
      } else if (loadProgress < 41) {
        setStream((DataInputStream) null);
        loadProgress = 41;
      } else if (loadProgress < 42) {
        // On fixed-screen levels, layer 2 cells of -1 become 0 and cells of 3 become 10; this
        // layer gets no graphics.
        if (!scrollingLevel) {
          for (int i = 0; i < layerTiles[2].length; i++) {
            if (layerTiles[2][i] == -1) {
              layerTiles[2][i] = 0;
            } else if (layerTiles[2][i] == 3) {
              layerTiles[2][i] = 10;
            }
          }
        }
        // Net effect: fixed-screen levels use sprite sheets, scrolling levels use images and
        // TiledLayers.
        useTileSheets = true;
        useTileSheets &= !scrollingLevel;
        useTileSheets &= true;
        if (useTileSheets) {
          layerSheets = new SpriteSheet[layerCount];
        } else {
          layerImageData = new byte[layerCount][];
          layerImages = new Image[layerCount];
          if (scrollingLevel) {
            tiledLayers = new TiledLayer[layerCount];
          }
        }
        loadProgress = 42;
      } else if (loadProgress < 43) {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
        readChunkTable();
        loadProgress = 43;
      } else if (loadProgress < 61) {
        int layer = loadIndex;
        if (scrollingLevel || layer != 2) {
          if (useTileSheets) {
            int first;
            // Layers that share a graphics id load it once; later ones reuse the sheet or image of
            // the first.
            if ((first = findFirstLayer(layer)) == layer) {
              int chunk = layerGraphicIds[layer];
              skipBytes((long) (chunkOffsets[chunk] - streamPos));
              layerSheets[layer] = new SpriteSheet();
              layerSheets[layer].cacheSlot = 1;
              layerSheets[layer].load();
              streamPos = chunkOffsets[chunk + 1];
            } else {
              layerSheets[layer] = layerSheets[first];
            }
          } else {
            if (findFirstLayer(layer) == layer) {
              int chunk = layerGraphicIds[layer];
              skipBytes((long) (chunkOffsets[chunk] - streamPos));
              // The raw image bytes are kept until the next stage decodes them.
              layerImageData[layer] = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk]];
              readBytes(layerImageData[layer]);
              streamPos = chunkOffsets[chunk + 1];
              System.gc();
            }
          }
        }
        loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
      } else if (loadProgress < 62) {
        setStream((DataInputStream) null);
        loadProgress = 62;
        loadIndex = 0;
      } else if (loadProgress < 65) {
        int layer = loadIndex;
        if (scrollingLevel || layer != 2) {
          if (useTileSheets) {
            if (layerSheets[layer] != null) {
              layerSheets[layer].buildFrames(0, -1);
            }
          } else {
            if (layerImageData[layer] != null) {
              // Images are decoded one layer per call, and the raw bytes are dropped right after.
              layerImages[layer] = Image.createImage(layerImageData[layer], 0, layerImageData[layer].length);
              layerTileColumns[layer] = layerImages[layer].getWidth() / 16;
              layerImageData[layer] = null;
            } else {
              int first = findFirstLayer(layer);
              layerImages[layer] = layerImages[first];
              layerTileColumns[layer] = layerTileColumns[first];
            }
            if (scrollingLevel) {
              System.gc();
              TiledLayer tiled = new TiledLayer(layerCols[layer], layerRows[layer], layerImages[layer], 16, 16);
              int index = 0;
              for (int row = 0; row < layerRows[layer]; row++) {
                for (int col = 0; col < layerCols[layer]; col++) {
                  int tile;
                  // TiledLayer tiles count from 1 and 0 is an empty cell, so 127 stays empty and
                  // other tiles are shifted by one.
                  if ((tile = layerTiles[layer][index] & 0x7f) != 127) {
                    tiled.setCell(col, row, tile + 1);
                  }
                  index++;
                }
              }
              tiledLayers[layer] = tiled;
              // The tile bytes are no longer needed once the TiledLayer holds the cells.
              layerTiles[layer] = null;
            }
          }
        }
        loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
      } else if (loadProgress < 66) {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
        readChunkTable();
        // The level data file has one chunk per level, indexed directly by level.
        skipBytes((long) chunkOffsets[level]);
        loadProgress = 66;
      } else if (loadProgress < 70) {
        levelFlags = readInt();
        parTimeFast = readShort();
        parTimeSlow = readShort();
        entityCount = readShort();
        entityOffsets = new short[entityCount];
        entitySlots = new short[entityCount];
        entityCellMasks = new long[entityCount];
        // The total is given in bytes, so halving gives shorts.
        entityData = new short[readShort() / 2];
        loadProgress = 70;
      } else if (loadProgress < 77) {
        short offset = 0;
        // Each entity has readByte() + 10 words, stored back to back with its start recorded in
        // entityOffsets.
        for (int i = 0; i < entityCount; i++) {
          int start = offset / 2;
          entityOffsets[i] = (short) start;
          int length = readByte() + 10;
          for (int j = 0; j < length; j++) {
            entityData[start + j] = readShort();
          }
          offset += length * 2;
        }
        playerEntity = readShort();
        loadProgress = 77;
      } else if (loadProgress < 80) {
        // Per cutscene: a step count, then each actor's entity id and a script of 8 bytes per
        // step.
        cutsceneCount = readByte();
        cutsceneLengths = new short[cutsceneCount];
        cutsceneActorCounts = new byte[cutsceneCount];
        cutsceneActors = new short[cutsceneCount][];
        cutsceneScripts = new byte[cutsceneCount][][];
        for (int i = 0; i < cutsceneCount; i++) {
          cutsceneLengths[i] = readShort();
          byte actorCount = readByte();
          cutsceneActorCounts[i] = (byte) actorCount;
          cutsceneActors[i] = new short[actorCount];
          cutsceneScripts[i] = new byte[actorCount][];
          for (int j = 0; j < actorCount; j++) {
            cutsceneActors[i][j] = readShort();
            byte steps = readByte();
            cutsceneScripts[i][j] = new byte[steps * 8];
            readBytes(cutsceneScripts[i][j]);
          }
        }
        loadProgress = 80;
      } else if (loadProgress < 81) {
        if (scrollingLevel) {
          // Only scrolling levels carry a segment list.
          segmentCount = readShort();
          segments = new byte[segmentCount * 6];
          readBytes(segments);
        }
        loadProgress = 81;
      } else if (loadProgress < 82) {
        // A text chunk index for the level's strings, negative for none, and the story to show
        // after the level.
        loadIndex = readByte();
        storyId = readByte();
        setStream((DataInputStream) null);
        loadProgress = 82;
      } else if (loadProgress < 86) {
        if (loadIndex >= 0) {
          storyTexts = loadStrings(loadIndex);
        }
        loadProgress = 86;
      } else if (loadProgress < 88) {
        // Kept as the initial state that full restarts copy back.
        System.arraycopy(entityData, 0, initialEntityData, 0, entityData.length);
        loadProgress = 88;
      } else if (loadProgress < 100) {
        refreshSprites(160);
        SpriteSheet.resetCache(1, 120);
        SpriteSheet.resetCache(2, -1);
        loadProgress = 100;
      }
      System.gc();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return loadProgress;
  }
  /**
   * Rebuilds the frames of every loaded sprite sheet, with resetCache called for slot 0 with 0
   * before the rebuild and with budget after.
   */
  final static void refreshSprites(int budget) {
    SpriteSheet.resetCache(0, 0);
    for (int i = 0; i < spriteCount; i++) {
      releaseEntity(i, false, false);
    }
    SpriteSheet.resetCache(0, budget);
  }
  final static void resetLevelData() {
    // Drops the level's arrays and the level-only sprites, then clears the caches so their memory
    // can be collected before the next load.
    clearLevelArrays();
    entityData = null;
    entityOffsets = null;
    entitySlots = null;
    entityCellMasks = null;
    segments = null;
    cutsceneLengths = null;
    cutsceneActorCounts = null;
    cutsceneActors = (short[][]) null;
    cutsceneScripts = (byte[][][]) null;
    cutscene = -1;
    cutsceneStep = -1;
    cutsceneEntity = -1;
    slideVisible = false;
    storyTexts = null;
    message = null;
    storyScript = null;
    messageImage = null;
    SpriteSheet.pixels = null;
    SpriteSheet.resetCache(0, 0);
    SpriteSheet.resetCache(1, 0);
    SpriteSheet.resetCache(2, -1);
    // Unload only drops sprites from commonSpriteCount up; shared sprites stay loaded.
    for (int i = spriteCount - 1; i >= 0; i--) {
      releaseEntity(i, false, true);
    }
    System.gc();
    refreshSprites(200);
  }
  // unload drops level-only sprites; otherwise the sheet frames are rebuilt
  final static void releaseEntity(int index, boolean keepFrames, boolean unload) {
    Sprite sprite;
    if ((sprite = sprites[index]) == null) {
      return;
    }
    // With unload false and keepFrames false, the sprite's sheet frames are rebuilt; with
    // keepFrames true nothing is done.
    if (unload) {
      if (index >= commonSpriteCount) {
        sprites[index] = null;
        sheets[index] = null;
        images[index] = null;
        return;
      }
    } else if (sprite.sheet != null && !keepFrames) {
      sheets[index].buildFrames(0, -1);
    }
  }
  final static int loadStageStep(int stage) {
    try {
      if (loadProgress < 1) {
        resetLevelData();
        loadProgress = 1;
      } else if (loadProgress < 50) {
        // Story chunk: a text chunk index, then a count of (layout, text) pairs as bytes.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
        readChunkTable();
        skipBytes((long) chunkOffsets[stage]);
        loadIndex = readByte();
        storyScript = new byte[readShort() << 1];
        readBytes(storyScript);
        setStream((DataInputStream) null);
        loadProgress = 50;
      } else if (loadProgress < 88) {
        storyTexts = loadStrings(loadIndex);
        loadProgress = 88;
      } else if (loadProgress < 100) {
        loadProgress = 100;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return loadProgress;
  }
  // a chunk is either a sprite sheet or a plain image
  final static void loadSpriteData(int sprite, int chunk) throws Exception {
    // The chunk's first byte picks the kind; an image chunk's PNG data is the chunk minus that
    // byte.
    if (readByte() != 0) {
      sheets[sprite] = new SpriteSheet();
      sheets[sprite].cacheSlot = 0;
      sheets[sprite].load();
      return;
    }
    byte[] data = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1];
    readBytes(data);
    images[sprite] = Image.createImage(data, 0, data.length);
  }
  final static void resetInput() {
    keyState = 0;
    keyPressedNow = 0;
    keyTapped = 0;
    keyPrev = 0;
    keyHoldFrames = 0;
    keyBits = 0;
    // Also empties the snapshot queue, so no stale presses are replayed.
    for (int i = 0; i < 6; i++) {
      keyQueue[i] = 0;
    }
    keyQueueTail = 0;
    keyQueueHead = 0;
  }
  final static boolean pushKey(int bits) {
    // Full queue: the snapshot is dropped, and the live keyBits is still used once the queue
    // empties.
    if ((keyQueueHead + 1) % 6 == keyQueueTail) {
      return false;
    }
    keyQueue[keyQueueHead] = bits;
    keyQueueHead = (keyQueueHead + 1) % 6;
    return true;
  }
  final static int popKey() {
    // With nothing queued, the live bits are returned, so a held key stays held.
    if (keyQueueHead == keyQueueTail) {
      return keyBits;
    }
    int bits = keyQueue[keyQueueTail];
    keyQueueTail = (keyQueueTail + 1) % 6;
    return bits;
  }
  final static void updateKeys() {
    int bits = popKey();
    // Bits that are set now but were clear in the last snapshot.
    keyPressedNow = ~keyState & bits;
    keyState = bits;
    keyHoldFrames++;
    if (keyPressedNow != 0) {
      // The same key pressed again while keyHoldFrames is still below 4 after the first press
      // counts as a tap; keyTapped lasts until a frame without new presses.
      if (keyPrev != 0 && keyHoldFrames < 4 && keyPrev == keyPressedNow) {
        keyTapped = keyPressedNow;
        keyPrev = 0;
        return;
      }
      keyHoldFrames = 0;
      keyTapped = 0;
      keyPrev = keyPressedNow;
      return;
    }
    if (keyTapped != 0) {
      keyTapped = 0;
    }
  }
  final static boolean isHeld(int mask) {
    if ((keyState & mask) != 0) {
      return true;
    }
    return false;
  }
  final static boolean anyPressed() {
    if (keyPressedNow != 0) {
      return true;
    }
    return false;
  }
  final static boolean justTapped(int mask) {
    if ((keyTapped & mask) != 0) {
      return true;
    }
    return false;
  }
  final static boolean isPressed(int mask) {
    if ((keyPressedNow & mask) != 0) {
      return true;
    }
    return false;
  }
  protected final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    keyBits |= mask;
    pushKey(keyBits);
  }
  protected final void keyReleased(int keyCode) {
    keyBits &= ~keyToMask(keyCode);
    pushKey(keyBits);
  }
  final static int keyToMask(int keyCode) {
    // Codes are matched by absolute value. KEY_NUM2, 8, 4, 6 and 5 share masks 1, 2, 4, 8 and
    // 16384 with the small codes; KEY_POUND gives 2048, KEY_STAR 1024, KEY_NUM0 16, KEY_NUM1 32,
    // KEY_NUM3 64, KEY_NUM7 256, KEY_NUM9 512.
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    switch (keyCode) {
      case -7:
      case 22:
        return 8192;

      case -6:
      case 21:
        return 4096;

      case -5:
      case 20:
      case 53:
        return 16384;

      case -4:
      case 5:
      case 54:
        return 8;

      case -3:
      case 2:
      case 52:
        return 4;

      case -2:
      case 6:
      case 56:
        return 2;

      case -1:
      case 1:
      case 50:
        return 1;

      case 35:
        return 2048;

      case 42:
        return 1024;

      case 48:
        return 16;

      case 49:
        return 32;

      case 51:
        return 64;

      case 55:
        return 256;

      case 57:
        return 512;

      default:
        return 0;
    }
  }

  private static void resetActorPool() {
    activeActorCount = 0;
    // Puts every slot on the free list in order 0 to 33, with slot 0 at its head.
    for (int i = 0; i < 34; i++) {
      nextActor[i] = (short) (i + 1);
      prevActor[i] = (short) (i - 1);
      actors[i].slotIndex = -1;
    }
    prevActor[0] = -1;
    nextActor[33] = -1;
    firstActive = -1;
    firstFree = 0;
  }
  final static void startLevel() {
    // Fixed-screen levels have 18 pixels of HUD above the view; scrolling levels draw from the
    // top.
    if (!scrollingLevel) {
      Actor.loadTileData();
    }
    if (scrollingLevel) {
      viewTop = 0;
    } else {
      viewTop = 18;
    }
    if (challengeMode) {
      challengeTicks = 0;
      challengeTime = 300;
      challengeHits = 0;
      challengeBonus = 0;
      challengeCombos = 0;
      challengeCounter = 10000;
      challengeExtra = 0;
      Actor.spawnedNormal = 0;
      Actor.spawnedSpecial = 0;
    }
    noticeTimer = 0;
    challengeEnded = false;
    message = null;
    // Set true first so that setPaused(false) is not skipped and runs its palette and redraw work.
    paused = true;
    setPaused(false);
    cutscene = -1;
    cutsceneStep = -1;
    cutsceneEntity = -1;
    cutsceneActor = null;
    slideVisible = false;
    slideDir = 0;
    // Every entity starts without an actor; its cell mask is taken from the rectangle in
    // entityData.
    for (int i = 0; i < entityCount; i++) {
      entitySlots[i] = -1;
      readActorRect(i, Actor.rectA);
      entityCellMasks[i] = cellMaskOf(Actor.rectA);
    }
    worldVisible = true;
    // Callers run restoreLevel just before, so this forced spawn takes slot 0, the
    // PlayerController.
    spawnActor(playerEntity, true);
    player.resetState();
    if (scrollingLevel) {
      // On scrolling levels the player starts at a fixed row, lower by 25 pixels unless level flag
      // 0x40 is set.
      player.posX = -player.getAttr((short) 8215) << 8;
      player.posY = 150 + ((levelFlags & 0x40) != 0 ? 1 : 2) * 25 << 8;
    }
    // Snaps the camera and draws the full tile window before the first frame.
    updateCamera(false);
    updateMapRegion(cameraX, cameraY, true);
    tick = 0;
    setPaused(false);
    if (!scrollingLevel) {
      hudDirty = true;
    }
    // One update runs now, so entities in view are spawned before the first draw.
    updateLevel();
    System.gc();
  }
  final static void saveCheckpoint() {
    if (scrollingLevel) {
      // Saved values are arranged so that restoring puts segLast back at segFirst, making the next
      // scrollLevel walk the visible segments again and respawn their rows, while the near and far
      // spawn cursors resume at the old segLast.
      checkpointValues[0] = (short) segFirstX;
      checkpointValues[1] = (short) segFirstX;
      checkpointValues[2] = (short) segLastX;
      checkpointValues[3] = (short) segFirst;
      checkpointValues[4] = (short) segFirst;
      checkpointValues[5] = (short) segLast;
      checkpointValues[6] = (short) segLast;
      checkpointValues[7] = (short) segLastX;
      checkpointValues[9] = (short) gapStart;
      checkpointValues[10] = (short) gapEnd;
    }
    // Counters saved with the checkpoint and restored by restoreLevel(0).
    checkpointValues[20] = (short) scoreStats[3];
    checkpointValues[21] = (short) scoreStats[2];
    checkpointValues[22] = (short) PlayerController.pauseRequest;
    checkpointValues[23] = (short) PlayerController.collectedCount;
    for (int slot = firstActive; slot >= 0; slot = nextActor[slot]) {
      actors[slot].removeFlags(-2147483646);
      actors[slot].setAttr((short) 16385, actors[slot].flags & 0x300000ff);
    }
    System.arraycopy(entityData, 0, checkpointData, 0, entityData.length);
  }
  // mode 0 returns to the last checkpoint, any other mode restarts the level
  final static void restoreLevel(int mode) {
    // Both modes empty the actor pool; startLevel then spawns the actors again from entityData.
    resetActorPool();
    if (mode == 0) {
      System.arraycopy(checkpointData, 0, entityData, 0, entityData.length);
      if (scrollingLevel) {
        segFirstX = checkpointValues[0];
        segLastX = checkpointValues[1];
        nearSpawnX = checkpointValues[2];
        segFirst = checkpointValues[3];
        segLast = checkpointValues[4];
        nearSpawnSeg = checkpointValues[5];
        farSpawnSeg = checkpointValues[6];
        farSpawnX = checkpointValues[7];
        gapStart = checkpointValues[9];
        gapEnd = checkpointValues[10];
        scrollSpeed = -2048;
      }
      scoreStats[3] = checkpointValues[20];
      scoreStats[2] = checkpointValues[21];
      PlayerController.pauseRequest = checkpointValues[22];
      PlayerController.collectedCount = checkpointValues[23];
      return;
    }
    // A full restart copies the loaded data back, resets the scroll cursors, deaths, time and
    // counters, and saves that state as the first checkpoint.
    System.arraycopy(initialEntityData, 0, entityData, 0, entityData.length);
    if (scrollingLevel) {
      segFirstX = 0;
      segLastX = 0;
      nearSpawnX = 0;
      segFirst = -1;
      segLast = -1;
      nearSpawnSeg = -1;
      farSpawnX = 0;
      farSpawnSeg = -1;
      gapStart = 0;
      gapEnd = -1;
      scrollSpeed = -2048;
    }
    deaths = 0;
    startTime = System.currentTimeMillis();
    scoreStats[3] = 0;
    scoreStats[2] = 0;
    PlayerController.pauseRequest = 0;
    PlayerController.collectedCount = 0;
    saveCheckpoint();
  }
  final static void updateLevel() {
    tick++;
    // The challenge clock runs only outside cutscenes; at 0 the state changes and this update
    // stops.
    if (challengeMode && cutscene < 0) {
      challengeTicks++;
      challengeCounter++;
      challengeTime--;
      if (challengeTime <= 0) {
        changeState(24);
        return;
      }
    }
    // A pause ends by itself after 60 ticks.
    if (paused) {
      pausedTicks++;
      if (pausedTicks >= 60) {
        setPaused(false);
      }
    }
    if (scrollingLevel && scrollLevel()) {
      return;
    }
    // spawn entities that came into view and release those that left it
    long viewMask = cellMaskOf(viewRect);
    for (int i = entityCount - 1; i >= 0; i--) {
      short type = entityData[1 + entityOffsets[i]];
      boolean visible;
      boolean hidden;
      if (scrollingLevel) {
        // On scrolling levels every entity moves with the world: words 4, 6 and 8, including the
        // left (6) and right (8) rectangle edges.
        entityData[4 + entityOffsets[i]] += scrollSpeed >> 8;
        entityData[6 + entityOffsets[i]] += scrollSpeed >> 8;
        entityData[8 + entityOffsets[i]] += scrollSpeed >> 8;
        // The player entity is always visible; off-screen entities are not released on scrolling
        // levels.
        visible = i == playerEntity || rectsOverlap(viewRect, readActorRect(i, Actor.rectA));
        hidden = false;
      } else {
        // Type bit 4 keeps an entity active anywhere; others need a shared map cell with the view
        // and then a real overlap.
        visible = (type & 4) == 4 || (entityCellMasks[i] & viewMask) != 0L && rectsOverlap(viewRect, readActorRect(i, Actor.rectA));
        hidden = !visible;
      }
      short slot = entitySlots[i];
      Actor actor;
      if (visible && slot < 0 && (actor = spawnActor(i, false)) != null) {
        actor.resetState();
      }
      if (hidden) {
        Actor released;
        // Leaving the view releases the actor back to the free list.
        if (slot >= 0 && (released = releaseActor(slot)) != null) {
          released.unregisterTargets();
        }
        // When type bits 0x10 and 0x02 are both set, bit 0x02 is cleared in word 1 on leaving,
        // through the entity-data field 16385.
        if ((type & 0x12) == 18) {
          writeActorField(i, (short) 16385, type & ~2);
        }
      }
    }
    boolean scripted = cutsceneStep >= 0 && cutscene >= 0;
    for (int slot = firstActive; slot >= 0; slot = iterNext) {
      // The next slot is read before the update, so an actor that leaves the active list during
      // its own update does not break the walk.
      iterNext = nextActor[slot];
      Actor actor = actors[slot];
      actor.updateAnimation();
      // During a running cutscene, actors with a path follow it instead of their own logic.
      if (scripted && actor.pathId >= 0) {
        actor.followPath();
      } else {
        // Sprites with flag 0x10 become the collisionActor that resolveCollision works on.
        if ((spriteFlags[actor.kind] & 0x10) != 0) {
          setCollisionActor(actor);
        }
        actor.updateLogic();
      }
    }
    if (cutscene >= 0) {
      if (cutsceneStep < 0) {
        startPath();
      } else {
        // While paused the cutscene advances one step every 3 ticks; otherwise one step per tick.
        if (paused) {
          cutsceneTicks++;
          if (cutsceneTicks % 3 == 0) {
            cutsceneStep++;
          }
        } else {
          cutsceneTicks += 3;
          cutsceneStep++;
        }
        if (cutsceneStep >= cutsceneLengths[cutscene]) {
          endPath();
        } else {
          // Cutscene actors with attribute 16394 equal to 2 leave the camera alone; others are
          // followed, snapping on path step 0.
          if (cutsceneActor.getAttr((short) 16394) == 2) {
            updateCamera(true);
          } else {
            cameraTargetX = cutsceneActor.posX >> 8;
            cameraTargetY = cutsceneActor.posY >> 8;
            if (cutsceneActor.pathStep == 0) {
              updateCamera(true);
            } else {
              updateCamera(false);
            }
          }
          // Any key during action 3 sets the actor's state to -1; unless it was mask 2, the
          // cutscene also ends.
          if (cutsceneActor.action == 3 && anyPressed()) {
            cutsceneActor.setState(-1);
            if (!isPressed(2)) {
              endPath();
            }
          }
        }
      }
    } else {
      updateCamera(true);
    }
    updateMapRegion(cameraX, cameraY, forceMapRedraw);
    forceMapRedraw = false;
    // Garbage collection every 128 ticks.
    if ((tick & 0x7f) == 127) {
      System.gc();
    }
  }
  final static void advanceStage() {
    // Finishing the second-to-last level unlocks all levels and shows the credits; otherwise the
    // next level is unlocked and loaded.
    currentLevel++;
    if (currentLevel == levelCount - 1) {
      if (unlockedLevels < levelCount - 1) {
        unlockedLevels = levelCount - 1;
      }
      lastLevel = 0;
      changeState(6);
    } else {
      lastLevel = currentLevel;
      if (unlockedLevels < currentLevel + 1) {
        unlockedLevels = currentLevel + 1;
      }
      changeState(9);
    }
    saveRecords();
  }
  final static void showMessageIndex(int text) {
    noticeText = text;
    noticeTimer = 20;
  }
  final static void drawLevel(Graphics g) {
    // Fixed-screen levels alternate the offset sign every frame; scrolling levels shake only on
    // odd frames.
    if (shaking) {
      if (scrollingLevel) {
        g.translate(0, (shakeFrames & 1) != 0 ? shakeOffset : 0);
      } else {
        g.translate(0, shakeOffset);
        shakeOffset = -shakeOffset;
      }
    }
    drawWorld(g, cameraX, cameraY);
    // sort the visible actors by layer into a linked list
    int first = -1;
    for (int slot = firstActive; slot >= 0; slot = nextActor[slot]) {
      int layer;
      // Only actors with a non-negative zLayer that pass hasFlags for that mask are drawn.
      if ((layer = actors[slot].zLayer) >= 0 && actors[slot].hasFlags(-2147483640)) {
        int next = first;
        int prev = -1;
        // Insertion into a list sorted by rising zLayer; a new actor goes before others with an
        // equal zLayer.
        for (; next >= 0 && actors[next].zLayer < layer; next = drawOrderNext[next]) {
          prev = next;
        }
        if (prev < 0) {
          first = slot;
        } else {
          drawOrderNext[prev] = slot;
        }
        drawOrderNext[slot] = next;
      }
    }
    iterNext = first;
    while (iterNext >= 0) {
      actors[iterNext].render(g);
      iterNext = drawOrderNext[iterNext];
    }
    if (shaking) {
      if (scrollingLevel) {
        // Undoes the shift: for fixed-screen levels the offset was negated after use, so
        // translating by the new value cancels it.
        g.translate(0, (shakeFrames & 1) != 0 ? -shakeOffset : 0);
      } else {
        g.translate(0, shakeOffset);
      }
      // Post-decrement: the shake stops after the frame that finds shakeFrames at 0.
      if (shakeFrames-- == 0) {
        shaking = false;
      }
      hudDirty = true;
    }
  }
  final static void setCameraTarget(int x, int y) {
    cameraTargetX = x;
    cameraTargetY = y;
  }
  // smooth moves at most half of a step clamped to 30 pixels per frame
  final static void updateCamera(boolean smooth) {
    // Scrolling levels keep the camera at 0 and move the world instead.
    if (scrollingLevel) {
      cameraY = 0;
      cameraX = 0;
    } else {
      int targetX;
      // The target is centred at (88, 93) and clamped so the view stays inside layer 1.
      if ((targetX = cameraTargetX - 88) < 0) {
        targetX = 0;
      }
      if (targetX >= layerWidth[1] - 176) {
        targetX = layerWidth[1] - 176 - 1;
      }
      int targetY;
      if ((targetY = cameraTargetY - 93) < 0) {
        targetY = 0;
      }
      if (targetY >= layerHeight[1] - 186) {
        targetY = layerHeight[1] - 186 - 1;
      }
      if (smooth) {
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        // Limits the move to 30 pixels along the longer axis, keeping the slope, then moves half
        // of it; e.g. (100, 20) becomes (30, 5), so the camera moves by (15, 2).
        if (absX > absY) {
          if (absX > 30) {
            int slope = (dy << 8) / dx;
            dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
          }
        } else if (absX < absY && absY > 30) {
          int slope = (dx << 8) / dy;
          dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
        }
        cameraX += dx / 2;
        cameraY += dy / 2;
      } else {
        // A snap also writes the clamped centre back as the target.
        cameraX = targetX;
        cameraY = targetY;
        cameraTargetX = targetX + 88;
        cameraTargetY = targetY + 93;
      }
    }
    viewRect[0] = (short) cameraX;
    viewRect[1] = (short) cameraY;
    viewRect[2] = (short) (cameraX + 176);
    viewRect[3] = (short) (cameraY + 186);
  }
  final static int findTileGroup(int actorId) {
    // Returns the first cutscene whose actor list has this entity id, or -1.
    for (int i = 0; i < cutsceneCount; i++) {
      for (int j = 0; j < cutsceneActorCounts[i]; j++) {
        if (cutsceneActors[i][j] == actorId) {
          return i;
        }
      }
    }
    return -1;
  }
  final static void startPath() {
    setPaused(false);
    // Only the cutscene's actors get path ids; all others are cleared first.
    for (int slot = firstActive; slot >= 0; slot = nextActor[slot]) {
      actors[slot].pathId = -1;
    }
    cutsceneStep = 0;
    cutsceneTicks = 0;
    for (int i = 0; i < cutsceneActorCounts[cutscene]; i++) {
      // getActor spawns an actor for an entity that is not active.
      Actor actor = getActor(cutsceneActors[cutscene][i]);
      actor.pathId = i;
      actor.pathStep = 0;
      actor.followPath();
    }
    // A player in a cutscene loses its swing target.
    if (player.pathId >= 0) {
      PlayerController.swingTarget = null;
    }
    message = null;
    // Attribute 16394 values 0 and 3 close the black bars for the cutscene.
    if (cutsceneActor.getAttr((short) 16394) == 0 || cutsceneActor.getAttr((short) 16394) == 3) {
      slideVisible = true;
    }
  }
  final static void endPath() {
    cutscene = -1;
    cutsceneStep = -1;
    short slot;
    // The entity that started the cutscene has its actor killed.
    if ((slot = entitySlots[cutsceneEntity]) >= 0) {
      actors[slot].kill(false);
    }
    cutsceneEntity = -1;
    cutsceneActor = null;
    slideVisible = false;
    message = null;
    if (player.pathId >= 0) {
      int action;
      // After a path, the player is put back into state 1, 0, 2 or 36 depending on its action, and
      // set on the ground.
      if ((action = player.action) == 1 || action == 2 || action == 3) {
        player.enterState(action == 2 ? 1 : 0);
        player.setState(player.nextAction);
        player.placeOnGround();
      }
      if (action == 4 || action == 5) {
        player.enterState(2);
        player.placeOnGround();
      }
      if (action == 121) {
        player.enterState(36);
        player.placeOnGround();
      }
      // Player flags are cut back to the 0x300000ff bits before new ones are added.
      player.flags &= 0x300000ff;
      player.addFlags(1107296256);
    }
    hudDirty = true;
  }
  final static void runPath() {
    // Runs updates until the cutscene ends, so it completes within one frame.
    while (cutscene >= 0 && cutsceneStep >= 0) {
      updateLevel();
    }
  }
  final static void setCutscene(boolean flag) {
    scriptFlag = flag;
  }
  final static void setPaused(boolean flag) {
    // Only a real change resets the pause timer and redraws.
    if (paused == flag) {
      return;
    }
    paused = flag;
    pausedTicks = 0;
    if (flag) {
      // Pausing spawns 5 side critters.
      for (int i = 0; i < 5; i++) {
        Actor.spawnSideCritter();
      }
      hudDirty = true;
    }
    for (int i = 0; layerSheets != null && i < layerSheets.length; i++) {
      if (layerSheets[i] != null) {
        // Tile sheets use palette 1 while paused, and otherwise 2 or 0 depending on level flag
        // 0x80; the back buffer is redrawn with the new palette.
        layerSheets[i].selectPalette(flag ? 1 : (levelFlags & 0x80) != 0 ? 2 : 0);
      }
    }
    forceMapRedraw = true;
  }
  // advances the segment windows of a side-scrolling level and spawns their objects
  final static boolean scrollLevel() {
    // Segments that have moved fully past the left edge are dropped; a checkpoint bit saves the
    // game as its segment passes.
    while (segFirstX <= cameraX) {
      segFirst++;
      // In challenge mode the segment list wraps around, so the level does not end.
      if (challengeMode && segFirst == segmentCount) {
        segFirst = 0;
      }
      int base = segFirst * 6;
      int type = segments[base + 0] & 0xf;
      segFirstX += layerWidth[type];
      if ((segments[base + 0] & 0x80) != 0) {
        saveCheckpoint();
      }
    }
    // Segments entering on the right spawn their row of four actors, if they have one.
    while (segLastX < cameraX + 176) {
      segLast++;
      if (challengeMode && segLast == segmentCount) {
        segLast = 0;
      }
      int base = segLast * 6;
      int type = segments[base + 0] & 0xf;
      byte lane;
      if ((lane = segments[base + 4]) >= 0) {
        // Example lane 1: row y 164, step 6, so y is 170, 176, 182, 188 at x of 1.5, 2.5, 3.5 and
        // 4.5 fifths of layer 2's width from the segment start.
        int y = 164 + LANE_ROW[lane] * 25;
        int dy = LANE_SLOPE[lane] * 25 / 4;
        int spacing = layerWidth[2] / 5;
        int x = segLastX + spacing / 2;
        for (int i = 0; i < 4; i++) {
          x += spacing;
          y += dy;
          Actor.spawnActor(7, 25, x << 8, y << 8, false);
        }
      }
      segLastX += layerWidth[type];
    }
    // A cursor 150 pixels past the screen spawns single actors and updates the gap for segment
    // types 9, 10 and 11.
    while (nearSpawnX < cameraX + 176 + 150) {
      if (nearSpawnSeg >= segmentCount - 1) {
        if (!challengeMode) {
          break;
        }
        nearSpawnSeg = -1;
      }
      nearSpawnSeg++;
      int base = nearSpawnSeg * 6;
      int type = segments[base + 0] & 0xf;
      nearSpawnX += layerWidth[type];
      byte lane;
      if ((lane = segments[base + 5]) >= 0) {
        Actor actor;
        (actor = Actor.spawnActor(14, 6, 0, 150 + lane * 25 << 8, false)).zLayer = actor.posY + 10;
        // The actor starts at the segment centre; timer is the ticks until the scroll brings that
        // point to the player.
        actor.posX = nearSpawnX - layerWidth[type] / 2 << 8;
        actor.timer = (player.posX - actor.posX) / scrollSpeed;
        // It is then moved back along its velocity by timer ticks, so with constant velocity it
        // reaches x 88 (22528 with 8 fraction bits) and its lane after timer ticks.
        actor.posX = 22528 - actor.velX * actor.timer;
        actor.posY -= actor.velY * actor.timer;
      }
      if (type == 9) {
        // Type 9 opens a gap 140 pixels before its right edge; type 10 extends it; type 11 ends it
        // 140 pixels into the segment.
        gapStart = nearSpawnX - 140;
        gapEnd = nearSpawnX;
        player.setAttr((short) 8194, -1);
        continue;
      }
      if (type == 10) {
        gapEnd = nearSpawnX;
        continue;
      }
      if (type == 11) {
        gapEnd = nearSpawnX - layerWidth[type] + 140;
      }
    }
    // A second cursor 200 pixels ahead spawns one actor for each type 8 segment, moving at the
    // scroll speed.
    while (farSpawnX < cameraX + 176 + 200) {
      if (farSpawnSeg >= segmentCount - 1) {
        if (!challengeMode) {
          break;
        }
        farSpawnSeg = -1;
      }
      farSpawnSeg++;
      int base = farSpawnSeg * 6;
      int type = segments[base + 0] & 0xf;
      farSpawnX += layerWidth[type];
      if (type == 8) {
        Actor actor;
        (actor = Actor.spawnActor(36, -1, 0, 44800, false)).posX = farSpawnX - layerWidth[type] << 8;
        actor.velX = scrollSpeed;
      }
    }
    // All positions move with the world, 8 pixels per tick at the restored speed.
    segFirstX += scrollSpeed >> 8;
    segLastX += scrollSpeed >> 8;
    nearSpawnX += scrollSpeed >> 8;
    farSpawnX += scrollSpeed >> 8;
    gapStart += scrollSpeed >> 8;
    gapEnd += scrollSpeed >> 8;
    return false;
  }
  final static void drawScrollStrip(Graphics g) {
    // segFirstX is the right edge of segFirst, so the first segment's width is subtracted to find
    // its left edge; the loop draws one segment past segLast.
    int x = segFirstX;
    // When segLast has wrapped below segFirst, segmentCount is added to keep the loop going
    // forward, and indices are taken modulo segmentCount.
    for (int seg = segFirst; seg <= (segLast >= segFirst ? segLast : segLast + segmentCount) + 1; seg++) {
      int base = seg % segmentCount * 6;
      int type = segments[base + 0] & 0xf;
      if (seg == segFirst) {
        x -= layerWidth[type];
      }
      if (x < 176 && x + layerWidth[type] >= 0) {
        drawTileLayer(g, type, x);
      }
      x += layerWidth[type];
    }
  }
  final static void drawTileLayers(Graphics g) {
    for (int i = 0; i < layerCount; i++) {
      if (tiledLayers[i] != null && layerParallax[i]) {
        int x = layerOffsetX[i];
        int width = layerWidth[i];
        // Parallax layers repeat across the screen starting from an offset not above 0.
        if (x > 0) {
          x -= width;
        }
        if (tiledLayers[i] != null) {
          for (; x < 176; x += width) {
            if (x + width >= 0) {
              tiledLayers[i].setPosition(x, layerY[i]);
              tiledLayers[i].paint(g);
            }
          }
        }
      }
    }
  }
  final static void drawTileLayer(Graphics g, int layer, int x) {
    tiledLayers[layer].setPosition(x, layerY[layer]);
    tiledLayers[layer].paint(g);
  }
  /**
   * Returns 0 when clear, 1 for a wall, 2 for the ground (or the screen bottom), 3 for falling
   * into the gap; bounds are tested where the actor will be after its velocity.
   */
  final static int collisionAt(Actor actor) {
    short[] bounds = Actor.rectC;
    actor.copyBounds(1, bounds);
    offsetRect(bounds, actor.velX >> 8, actor.velY >> 8);
    if (bounds[3] >= 204) {
      return 2;
    }
    int x = segFirstX;
    for (int seg = segFirst; seg <= segLast; seg++) {
      int type = segments[seg * 6 + 0] & 0xf;
      if (seg == segFirst) {
        x -= layerWidth[type];
      }
      int right = x + layerWidth[type];
      // An overlap with a segment above its ground line is ground when the top edge is within 4
      // pixels of it, otherwise a wall.
      if (bounds[2] > x && bounds[0] < right && bounds[1] < layerGroundY[type]) {
        if (Math.abs(bounds[1] - layerGroundY[type]) > 4) {
          return 1;
        }
        return 2;
      }
      x = right;
    }
    Actor.rectA[0] = (short) gapStart;
    Actor.rectA[1] = 151;
    Actor.rectA[2] = (short) gapEnd;
    Actor.rectA[3] = 172;
    // The gap is a fixed band from y 151 to 172; touching it within 16 pixels of its start counts
    // as a wall.
    if (gapEnd > 0 && rectsOverlap(bounds, Actor.rectA)) {
      if (bounds[2] - Actor.rectA[0] < 16) {
        return 1;
      }
      return 3;
    }
    return 0;
  }
  final static Actor spawnActor(int entity, boolean forced) {
    short slot;
    // Returns null when the free list is empty or activate refuses; an entity of -1 gets an actor
    // not linked to any entity.
    if ((slot = (short) firstFree) < 0) {
      return null;
    }
    if (actors[slot].activate(slot, entity, forced)) {
      if (entity >= 0) {
        entitySlots[entity] = slot;
      }
      // Moves the slot from the head of the free list to the head of the active list.
      firstFree = nextActor[slot];
      if (firstFree >= 0) {
        prevActor[firstFree] = -1;
      }
      nextActor[slot] = firstActive;
      if (firstActive >= 0) {
        prevActor[firstActive] = slot;
      }
      firstActive = slot;
      activeActorCount++;
      Log.trace(" ++ _active_actors_count " + activeActorCount);
      return actors[slot];
    }
    return null;
  }
  final static Actor releaseActor(int slot) {
    // The entity is read before deactivate in case deactivate changes attrSlot.
    int entity = actors[slot].attrSlot;
    if (actors[slot].deactivate()) {
      if (entity >= 0) {
        entitySlots[entity] = -1;
      }
      // Unlinks the slot from the active list and pushes it on the free list.
      if (prevActor[slot] >= 0) {
        nextActor[prevActor[slot]] = nextActor[slot];
      } else {
        firstActive = nextActor[slot];
      }
      if (nextActor[slot] >= 0) {
        prevActor[nextActor[slot]] = prevActor[slot];
      }
      prevActor[slot] = -1;
      nextActor[slot] = firstFree;
      if (firstFree >= 0) {
        prevActor[firstFree] = (short) slot;
      }
      firstFree = (short) slot;
      activeActorCount--;
      Log.trace(" -- _active_actors_count " + activeActorCount);
      return actors[slot];
    }
    return null;
  }
  final static Actor getActor(int entity) {
    // Spawns the entity when it has no actor; the forced spawn is expected to find a free slot.
    if (entitySlots[entity] < 0) {
      Actor actor = spawnActor(entity, true);
      actor.resetState();
    }
    return actors[entitySlots[entity]];
  }
  final static short[] readActorRect(int entity, short[] rect) {
    System.arraycopy(entityData, entityOffsets[entity] + 6, rect, 0, 4);
    return rect;
  }
  // fields with bit 0x4000 live in the entity data, the rest on the spawned actor
  final static void writeActorField(int entity, short field, int value) {
    // Field bit 0x4000 addresses word (field & 0xff) of the entity data; other fields go to the
    // attrs of the entity's live actor.
    if ((field & 0x4000) == 16384) {
      entityData[(field & 0xff) + entityOffsets[entity]] = (short) value;
      return;
    }
    actors[entitySlots[entity]].attrs[field & 0xff] = (short) value;
  }
  // one bit per 256x256 map cell covered by the rectangle
  final static long cellMaskOf(short[] rect) {
    if (scrollingLevel) {
      // Scrolling levels report every cell so nothing is rejected.
      return -1L;
    }
    long mask = 0L;
    // Cells are 256 pixels in row-major order; e.g. a 600x300 layer gives 3x2 cells, and a
    // rectangle from (100, 50) to (300, 260) sets bits 0, 1, 3 and 4, i.e. 27.
    int maxCol = layerWidth[1] - 1 >> 8;
    int maxRow = layerHeight[1] - 1 >> 8;
    int right;
    if ((right = rect[2] >> 8) > maxCol) {
      right = maxCol;
    }
    int bottom;
    if ((bottom = rect[3] >> 8) > maxRow) {
      bottom = maxRow;
    }
    int top;
    if ((top = rect[1] >> 8) < 0) {
      top = 0;
    }
    int left;
    if ((left = rect[0] >> 8) < 0) {
      left = 0;
    }
    int stride = maxCol + 1;
    long rowBit = 1L << top * stride;
    for (; top <= bottom; top++) {
      for (int col = left; col <= right; col++) {
        mask |= rowBit << col;
      }
      rowBit <<= stride;
    }
    return mask;
  }
  final static void createBuffer() {
    // Sized in whole tiles: 12 columns by 13 rows.
    bufferWidth = 192;
    bufferHeight = 208;
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGfx = buffer.getGraphics();
  }
  final static void clearLevelArrays() {
    layerCols = null;
    layerRows = null;
    layerWidth = null;
    layerHeight = null;
    layerParallax = null;
    layerOffsetX = null;
    layerY = null;
    layerSpeed = null;
    layerGroundY = null;
    layerExtra = null;
    layerTiles = (byte[][]) null;
    layerTileColumns = null;
    layerGraphicIds = null;
    layerImageData = (byte[][]) null;
    layerImages = null;
    layerSheets = null;
    tiledLayers = null;
  }
  // redraws only the tile rows and columns that entered the wrapping back buffer
  final static void updateMapRegion(int x, int y, boolean full) {
    if (scrollingLevel) {
      // Parallax layers move by their speed until the last segment is on screen, and wrap by their
      // width once fully off the left edge.
      for (int i = 0; i < layerCount; i++) {
        if (layerParallax[i]) {
          if (segLast < segmentCount - 1) {
            layerOffsetX[i] += layerSpeed[i];
          }
          if (layerOffsetX[i] + layerWidth[i] <= 0) {
            layerOffsetX[i] += layerWidth[i];
          }
        }
      }
      return;
    }
    int left;
    // Twelve columns and thirteen rows, matching the back buffer.
    int right = (left = x / 16) + 11;
    int top;
    int bottom = (top = y / 16) + 11 + 1;
    // A full redraw fills the whole window and records it, so the checks below find no change.
    if (full) {
      drawMapTiles(left, top, right, bottom);
      mapLeft = left;
      mapTop = top;
      mapRight = right;
      mapBottom = bottom;
    }
    if (mapLeft != left) {
      int from;
      int to;
      // Moving right draws the new columns past the old right edge, moving left those before the
      // old left edge; e.g. left going from 6 to 7 draws column 18.
      if (mapLeft < left) {
        from = mapRight + 1;
        to = right;
      } else {
        from = left;
        to = mapLeft - 1;
      }
      drawMapTiles(from, top, to, bottom);
      mapLeft = left;
      mapRight = right;
    }
    if (mapTop != top || mapBottom != bottom) {
      int from;
      int to;
      if (mapTop < top) {
        from = mapBottom + 1;
        to = bottom;
      } else {
        from = top;
        to = mapTop - 1;
      }
      drawMapTiles(left, from, right, to);
      mapTop = top;
      mapBottom = bottom;
    }
  }
  final static void drawWorld(Graphics g, int x, int y) {
    // While hidden, the view area is black.
    if (!worldVisible) {
      g.setColor(0);
      g.setClip(0, 0, 176, 186);
      g.fillRect(0, 0, 176, 186);
      return;
    }
    if (scrollingLevel) {
      g.setClip(0, 0, 176, 204);
      drawTileLayers(g);
      if (scrollingLevel) {
        drawScrollStrip(g);
      }
      return;
    }
    // The view is cut out of the wrapping buffer: with x 100, columns 100 to 191 are drawn first
    // and columns 0 to 83 after them, at x 92.
    int srcX = x % bufferWidth;
    int srcY = y % bufferHeight;
    int endX = (x + 176) % bufferWidth;
    int endY = (y + 186) % bufferHeight;
    if (endX > srcX) {
      if (endY > srcY) {
        blitBuffer(g, srcX, srcY, 176, 186, 0, 0);
        return;
      }
      blitBuffer(g, srcX, srcY, 176, 186 - endY, 0, 0);
      blitBuffer(g, srcX, 0, 176, endY, 0, 186 - endY);
      return;
    }
    if (endY > srcY) {
      blitBuffer(g, srcX, srcY, 176 - endX, 186, 0, 0);
      blitBuffer(g, 0, srcY, endX, 186, 176 - endX, 0);
      return;
    }
    blitBuffer(g, srcX, srcY, 176 - endX, 186 - endY, 0, 0);
    blitBuffer(g, srcX, 0, 176 - endX, endY, 0, 186 - endY);
    blitBuffer(g, 0, srcY, endX, 186 - endY, 176 - endX, 0);
    blitBuffer(g, 0, 0, endX, endY, 176 - endX, 186 - endY);
  }
  final static void drawMapTiles(int left, int top, int right, int bottom) {
    // The range is clamped to layer 0, so all drawn layers must be at least that large.
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    if (right >= layerCols[0]) {
      right = layerCols[0] - 1;
    }
    if (bottom >= layerRows[0]) {
      bottom = layerRows[0] - 1;
    }
    // Buffer positions wrap modulo the buffer size, matching drawWorld.
    int py = top * 16 % bufferHeight;
    for (int row = top; row <= bottom; row++) {
      int px = left * 16 % bufferWidth;
      for (int col = left; col <= right; col++) {
        // Each tile is clipped to its cell so the drawn layers stack inside it.
        bufferGfx.setClip(px, py, 16, 16);
        for (int layer = 0; layer < layerCount; layer++) {
          // Layers 2 and 3 are not drawn into the back buffer.
          if (layer != 2 && layer != 3) {
            int index = layerCols[layer] * row + col;
            int cell = layerTiles[layer][index] & 0xff;
            int transform = 0;
            // Bit 0x80 selects transform 2 for the frame.
            if ((cell & 0x80) != 0) {
              transform = 2;
            }
            int tile;
            if ((tile = cell & 0x7f) != 127 && useTileSheets) {
              layerSheets[layer].drawFrame(bufferGfx, tile, px, py, transform, 20);
            }
          }
        }
        px += 16;
        if (px >= bufferWidth) {
          px -= bufferWidth;
        }
      }
      py += 16;
      if (py >= bufferHeight) {
        py -= bufferHeight;
      }
    }
  }
  final static void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
    // Clips to the target rectangle and shifts the whole buffer so the source corner lands on it.
    g.setClip(destX, destY, width, height);
    g.drawImage(buffer, destX - srcX, destY - srcY, 20);
  }
  final static void setCollisionActor(Actor actor) {
    collisionActor = actor;
  }
  final static int resolveCollision(int mode) {
    collisionActor.copyBounds(1, Actor.rectC);
    // Pushes the actor out of the terrain and snaps the moved axes to whole pixels by clearing the
    // 8 fraction bits.
    Actor.resolveRect(null, Actor.rectC, true);
    if (Actor.offsetX != 0) {
      collisionActor.posX += Actor.offsetX;
      collisionActor.posX &= ~0xff;
    }
    if (Actor.offsetY != 0) {
      collisionActor.posY += Actor.offsetY;
      collisionActor.posY &= ~0xff;
    }
    collisionActor.copyBounds(1, Actor.rectC);
    // Terrain is analysed from the corrected bounds; the method always returns 0.
    Actor.analyzeTerrain(Actor.rectC, collisionActor.facingSign(), 0);
    return 0;
  }
  // first layer that uses the same graphics as the given one
  final static int findFirstLayer(int layer) {
    int i;
    // Returns the layer itself when no earlier layer shares its graphics; e.g. ids {3, 5, 3} give
    // 0 for layer 2.
    for (i = 0; i < layer && layerGraphicIds[i] != layerGraphicIds[layer]; i++) {
      ;
    }
    return i;
  }
  private static void drawStarfield(Graphics g, int centerX, int centerY) {
    // 30 sparks get random directions at 3 pixels per life step (768 with 8 fraction bits) on
    // first use.
    if (sparksReady == 0) {
      sparksReady = 1;
      for (int i = 0; i < 30; i++) {
        int angle = Math.abs(random.nextInt()) % 256;
        sparkDx[i] = sinTimes(768, angle);
        sparkDy[i] = cosTimes(768, angle);
        sparkLife[i] = Math.abs(random.nextInt()) % 15;
      }
    }
    for (int i = 0; i < 30; i++) {
      // Each spark's life drops by one per frame and it restarts at 15 in a new direction, so
      // sparks move inward.
      sparkLife[i]--;
      if (sparkLife[i] <= 0) {
        int angle = Math.abs(random.nextInt()) % 256;
        sparkDx[i] = sinTimes(768, angle);
        sparkDy[i] = cosTimes(768, angle);
        sparkLife[i] = 15;
      }
    }
    g.setClip(0, 0, 176, 204);
    // Four groups of 7 or 8 sparks, each drawn in a darker gray; each spark is a short line
    // pointing outward.
    for (int band = 0; band < 4; band++) {
      g.setColor(16777215 - 1118481 * band);
      for (int i = band * 30 / 4; i < (band + 1) * 30 / 4; i++) {
        int life = sparkLife[i];
        int dx = life * sparkDx[i] >> 8;
        int dy = life * sparkDy[i] >> 8;
        g.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
      }
    }
  }
  // record layout: difficulty, unlocked levels, last level, two challenge bests, total, one score per level
  final static void syncRecords(boolean save) {
    RecordStore store = null;
    // Layout: bytes 0 to 2, ints at 3, 7 and 11, then one int per level from byte 15, so 3 levels
    // need 27 bytes.
    int size = 15 + levelCount * 4;
    // Loading first sets defaults, which stay when the store is empty or fails to read.
    if (!save) {
      difficulty = 0;
      unlockedLevels = 1;
      lastLevel = 0;
      levelScores = new int[levelCount];
      challengeBestLast = 0;
      challengeBest = 0;
      for (int i = 0; i < levelCount; i++) {
        levelScores[i] = 0;
      }
      totalScore = 0;
    }
    try {
      RecordEnumeration records = (store = RecordStore.openRecordStore("r", true)).enumerateRecords(null, null, false);
      if (save) {
        byte[] data = new byte[size];
        int offset = 0;
        offset++;
        data[0] = (byte) difficulty;
        offset++;
        data[1] = (byte) unlockedLevels;
        offset++;
        data[2] = (byte) lastLevel;
        writeIntAt(data, 3, challengeBestLast);
        offset += 4;
        writeIntAt(data, 7, challengeBest);
        offset += 4;
        writeIntAt(data, 11, totalScore);
        offset += 4;
        for (int i = 0; i < levelCount; i++) {
          writeIntAt(data, offset, levelScores[i]);
          offset += 4;
        }
        // A single record is used: the first existing one is overwritten, otherwise one is added.
        if (records.hasNextElement()) {
          store.setRecord(records.nextRecordId(), data, 0, size);
        } else {
          store.addRecord(data, 0, size);
        }
      } else if (records.hasNextElement()) {
        byte[] record = store.getRecord(records.nextRecordId());
        int offset = 0;
        offset++;
        difficulty = record[0];
        offset++;
        unlockedLevels = record[1];
        offset++;
        lastLevel = record[2];
        challengeBestLast = readIntAt(record, 3);
        offset += 4;
        challengeBest = readIntAt(record, 7);
        offset += 4;
        // The stored total is skipped; it is recomputed from the level scores.
        totalScore = 0;
        offset += 4;
        for (int i = 0; i < levelCount; i++) {
          levelScores[i] = readIntAt(record, offset);
          offset += 4;
          totalScore += levelScores[i];
        }
      }
      // Errors are dropped; the store is closed either way.
      records.destroy();
    } catch (Exception exception) {
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
      return;
    } catch (Exception exception) {
      return;
    }
  }
  final static void saveRecords() {
    syncRecords(true);
  }
  final static void loadRecords() throws Exception {
    syncRecords(false);
  }
  // sounds 0..6 are midi music, the rest wav effects
  final void loadSounds() {
    try {
      // The sound file is read whole, then split into players by its chunk table.
      setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
      readChunkTable();
      players = new Player[chunkCount];
      byte[] data = new byte[chunkOffsets[chunkCount]];
      // closing the stream clears the chunk table, so keep a reference
      int[] offsets = chunkOffsets;
      readBytes(data);
      setStream((DataInputStream) null);
      System.gc();
      for (int i = 0; i < chunkCount; i++) {
        int length;
        if ((length = offsets[i + 1] - offsets[i]) > 0) {
          InputStream stream;
          // Music chunks 0 to 6 read straight from the shared array; effect chunks get their own
          // copy.
          if (i <= 6) {
            stream = new ByteArrayInputStream(data, offsets[i], length);
            players[i] = Manager.createPlayer(stream, "audio/midi");
          } else {
            byte[] clip = new byte[length];
            System.arraycopy(data, offsets[i], clip, 0, length);
            stream = new ByteArrayInputStream(clip);
            players[i] = Manager.createPlayer(stream, "audio/x-wav");
          }
          // Players are realized up front so starting one later has less to do.
          players[i].realize();
          stream.close();
        }
      }
      System.gc();
      currentSfx = -1;
      currentMusic = -1;
      return;
    } catch (Exception exception) {
      return;
    }
  }
  final static void playMusic(int sound) {
    // Music and effects follow separate settings.
    if (sound <= 6) {
      if (!musicEnabled) {
        return;
      }
    } else if (!sfxEnabled) {
      return;
    }
    // A player already started (state 400) is left alone; otherwise the previous music or effect
    // is stopped first, so one of each plays at a time.
    if (players[sound] != null && players[sound].getState() != 400) {
      if (sound <= 6) {
        if (currentMusic >= 0) {
          stopMusic(currentMusic);
        }
        currentMusic = sound;
      } else {
        if (currentSfx >= 0) {
          stopMusic(currentSfx);
        }
        currentSfx = sound;
      }
      try {
        players[sound].start();
        return;
      } catch (Exception exception) {
        return;
      }
    }
  }
  final static void stopMusic(int sound) {
    try {
      if (players[sound] == null) {
        return;
      }
      // Stops a started player, then deallocates it once it is prefetched (state 300); errors are
      // ignored.
      if (players[sound].getState() == 400) {
        players[sound].stop();
      }
      if (players[sound].getState() == 300) {
        players[sound].deallocate();
      }
      return;
    } catch (Exception exception) {
      return;
    }
  }
}
