/*
 * Runs every screen of the game from one per-frame loop: update reads the key edges and dispatches
 * on screenId to the menus, the stepwise resource loaders, the play screen, the dial and hex
 * puzzles and the dialog box, and paint then plays queued sounds and pads the frame to 50 ms.
 * Nearly all state is static and shared, so setScreen is the single switch point, clearing keys
 * and per-screen counters before the new screen's first update. World events arrive through
 * handleEvent, which advances progress, starts puzzles or opens doors, and results go back out
 * through Messages.send. Progress and settings persist as a nine-byte record written by
 * saveProgress and read by loadProgress.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class StageScreen extends Screen {
  /**
   * Key bits that key 13 reports while this is nonzero; at zero key 13 sets bit 0x80000 instead.
   * setScreen chooses it per screen: 8192 on most menus and 4096 on the play screens, so there key
   * 13 doubles as key 15 or key 14.
   */
  public static int extraFlags = 0;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  /**
   * Index into the level tables, set by moveTo from room, floor and slot; loading also uses it to
   * pick map files, stage sprites and level texts.
   */
  public static int levelId;
  /**
   * Game world created in level loading step 3 and loaded and started in later steps; the play
   * screens call its update and animate every frame.
   */
  public static Cursor world;
  /**
   * One clip per entry of soundFiles, at the same index; every user checks for a null array or a
   * null entry before touching a clip.
   */
  public static GameObject[] soundClips;
  /**
   * Resource paths whose array index is the sound id passed to playSound and queueSound; for
   * example id 29 is queued with loop count -1 whenever menu music starts.
   */
  public static final String[] soundFiles = new String[] {
    "/Effect_MLock_PWD.mid", "/Effect_MLock_Turn.mid", "/Effect_SniperRifle_CD.mid", "/EDoor_Unlock.mid", "/System_Tip_Note.mid", 
    "/Effect_Box_Move.mid", "/Effect_LockHandle_Turn.mid", "/Effect_UnlockHandle_Turn.mid", "/Effect_Fire.mid", "/Effect_Setup.mid", 
    "/Effect_Puppet_Setup.mid", "/Infrare_Open.mid", "/Infrare_Close.mid", "/System_Tip_Newskill.mid", "/Alarm.mid", 
    "/Effect_SpeedShoe_Start.mid", "/Effect_SpeedShoe_End.mid", "/Effect_Crossbow_Fire.mid", "/Effect_Explod.mid", "/Effect_Boomerang_Throw.mid", 
    "/Effect_Lasso_Throw.mid", "/RadioScreen_Move.mid", "/Plane_Fly.mid", "/EDoor_Open.mid", "/Effect_Hide_End.mid", 
    "/HeadScreen_Move.mid", "/Effect_Hide_Start.mid", "/MDoor_Open.mid", "/Plane_Land.mid", "/Menu.mid"
  };
  /**
   * Id of the last clip started by playSound, or -1 after loadSounds; restartSound replays it when
   * the game is resumed.
   */
  public static int currentSound;
  /**
   * Sound ids waiting for the next paint; pendingLoops holds the matching loop counts and
   * pendingCount how many of the ten places are filled.
   */
  public static byte[] pendingSounds;
  public static byte[] pendingLoops;
  public static int pendingCount;
  public static boolean vibrateEnabled;
  /**
   * Wall-clock start of the current paint and the time it took, used to pad each frame to 50 ms.
   */
  public long frameStartMs = 0L;
  public long frameElapsedMs = 0L;
  public static Graphics graphics;
  public static Sprite hudBar;
  /**
   * Vertical shift for the HUD bar; paintDialog sets it to sit below a dialog portrait and puts it
   * back to 0 when no dialog is open.
   */
  public static int hudOffsetY;
  public static Sprite panelFrame;
  public static Sprite classIcons[];
  public static Sprite itemIcons[];
  public static Sprite slotFrames[];
  public static Sprite specialIcons[];
  public static Sprite markerIcon;
  public static Sprite leftBorder;
  public static Sprite rightBorder;
  /**
   * Bottom panel size in pixels; layout resets both and derives the panel, icon and slot positions
   * from them.
   */
  public static int panelWidth = 240;
  public static int panelHeight = 64;
  public static int panelX = 0;
  public static int panelY = 0;
  public static int iconX = 0;
  public static int iconY = 0;
  public static int slotX = 0;
  public static int slotY = 0;
  public static int slotGap = 1;
  public static int playWidth = 0;
  public static int playHeight = 0;
  /**
   * Frames counted while UnitController.alertActive holds; drives the blinking icon and the
   * periodic vibration in paintScreen.
   */
  public static int blinkTicks;
  public static Sprite blinkIcon;
  public static int blinkX = 0;
  public static int blinkY = 10;
  /**
   * When true, paintScreen repaints the whole panel and every active slot; otherwise it repaints
   * only slots whose cached values changed this frame.
   */
  public static boolean needsRedraw;
  /**
   * True when slot 1, 2 or 3 of the active unit holds a nonzero count; decides whether the panel
   * shows the right-hand hint on the play screen.
   */
  public static boolean hasItems;
  /**
   * Frames left of the screen-edge flash; while positive, the border is drawn on flashOnTicks of
   * every flashPeriod frames, flashBorder pixels thick.
   */
  public static int flashTicks;
  public static int flashInset = 10;
  public static int flashPeriod = 5;
  public static int flashOnTicks = 3;
  public static int flashBorder = 2;
  public static int flashColor = 16711680;
  /**
   * While positive, the selected slot is repainted every frame; paintSlot lowers it by one for
   * each slot it draws.
   */
  public static int cursorFlash;
  public static int margin = 10;
  /**
   * Per-slot copies of the last count, delay, step and phase seen by paintScreen; resetSlotCache
   * fills them with Integer.MIN_VALUE so the next comparison finds every slot changed.
   */
  public static int lastCounts[];
  public static int lastDelays[];
  public static int lastSteps[];
  public static int lastPhases[];
  public static boolean hadFollower;
  /**
   * Bit n is set while slot n of the active unit has something to show; full redraws paint exactly
   * these slots.
   */
  public static int activeSlotMask;
  public static int selectedUnitId;
  public static int selectedArg;
  /**
   * Puzzle screen state: 0 waits for the unit's use animation, 1 takes puzzle input, 2 plays the
   * result before a message is sent. resetSignals can also set 2.
   */
  public static int phase;
  /**
   * 0 for the dial lock, 1 for the hex puzzle, -1 after cancelSelection.
   */
  public static int puzzleType;
  public static Sprite marker;
  public static Sprite hintSprite;
  public static Sprite hintSpriteOn;
  public static Sprite cornerIcon;
  public static Sprite cursorSprite;
  public static Sprite arrowSprite;
  public static Sprite unlockHandleSprite;
  public static Sprite lockHandleSprite;
  public static Sprite lockBackdrop;
  public static Sprite slotOn;
  public static Sprite slotOff;
  public static Sprite numberSprites[];
  public static Sprite handleSprite;
  public static boolean allSlotsDone;
  public static boolean allMatched;
  /**
   * Dial under the cursor, 0-based; wraps to 0 when the last dial is confirmed.
   */
  public static int selectorIndex;
  public static int dialSet;
  /**
   * Per-dial angles in degrees: shownAngles is what is drawn, requestedAngles where the dial is
   * heading. A dial is at rest when both match.
   */
  public static short shownAngles[];
  public static short requestedAngles[];
  /**
   * Sine of 0 to 90 degrees times 256, one entry per degree, 91 entries; sin folds every other
   * angle into this range.
   */
  public static final short sinTable[] = {
    0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 
    44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 
    88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 
    128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 
    
    165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 
    196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 
    222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 
    241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 
    252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 
    256
  };
  /**
   * Slot whose item enables the match hint, or -1 when there is none; setupDials sets 0, and a
   * success spends one item from it.
   */
  public static int hintSlot;
  /**
   * Set by each dial turn so the hint fires only once per turn, after the dial comes to rest.
   */
  public static boolean pendingHint;
  /**
   * Rotation waiting to be applied to the cursor cell once the turn animation ends: -1, 1, or 0
   * for none.
   */
  public static int pendingDir;
  /**
   * Kind of the special cell reached by the signal flood, 0 while none; 1 ends the hex puzzle in
   * success, 2 and 3 in failure.
   */
  public static int hexResult;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Hex cells indexed [row][column]. Bits 0-5 mark open sides, 0xf00 holds the cell kind, 0x1000
   * marks a powered cell and 0x2000 a cell that cannot turn and that the cursor skips.
   */
  public static short mapCells[][];
  /**
   * startX/startY is where the signal flood begins; targetX/targetY is the cursor cell the player
   * turns.
   */
  public static int startX;
  public static int startY;
  public static int targetX;
  public static int targetY;
  /**
   * Turn animation of the cursor cell in degrees: stepOffset moves 20 per frame toward stepTarget,
   * which moves 60 per key press.
   */
  public static short stepOffset;
  public static short stepTarget;
  public static Sprite tileBase;
  public static Sprite tileDefault;
  public static Sprite tileHighlight;
  public static Sprite tileStartMark;
  public static Sprite tileBlocked;
  public static Sprite tileLockOff;
  public static Sprite tileLockOn;
  public static Sprite tileGateOff;
  public static Sprite tileGateOn;
  /**
   * Ring buffer for the flood: each byte packs a cell as x << 4 | y, so both coordinates must fit
   * in four bits.
   */
  public static byte queueBuf[];
  public static int queueCount;
  public static int queueHead;
  public static int queueTail;
  /**
   * animTicks counts down the hex result display; animState is the thrown effect's state: -1 idle,
   * 0 flying, 1 impact.
   */
  public static int animTicks;
  public static int animState;
  /**
   * Position and velocity of the thrown effect in pixels times 256; stepX/stepY hold the last
   * computed pull toward its owner.
   */
  public static int animX;
  public static int animY;
  public static int animDx;
  public static int animDy;
  public static int stepX;
  public static int stepY;
  public static Sprite effectSprites[];
  /**
   * animUnit owns the thrown effect; animTimer counts its first 50 frames, during which the
   * sideways pull is amplified.
   */
  public static Unit animUnit;
  public static int animTimer;
  /**
   * Fifty weather particles: position, speeds and size, all randomised by startStars.
   */
  public static short starX[];
  public static short starY[];
  public static byte starSpeedY[];
  public static byte starSpeedX[];
  public static byte starSize[];
  public static boolean starEnabled;
  /**
   * windOffset is added to every particle's horizontal move and changes when windTimer runs out;
   * the min/max fields are the ranges the current mode draws from.
   */
  public static int windOffset;
  public static int windTimer;
  public static int starMinSpeedX;
  public static int starMaxSpeedX;
  public static int windTimerMin;
  public static int windTimerMax;
  public static int windMin;
  public static int windMax;
  /**
   * Particle preset 0, 1 or 2, or -1 when particles are neither updated nor painted.
   */
  public static int starMode;
  /**
   * Fade state: fadeMode 0 counts fadeFrame up, 1 counts it down and may then switch to
   * fadeTarget, -1 is idle.
   */
  public static int fadeTarget;
  public static int fadeFrame;
  public static int fadeMode;
  /**
   * Frames left to show toast, or -1 when hidden.
   */
  public static int toastTimer;
  public static String toast;
  /**
   * Padding per dialog kind, index 0 or 1; the text width and box size are derived from these.
   */
  public static final int dialogPadTop[] = {
    27, 18
  };
  public static final int dialogPadSide[] = {
    28, 17
  };
  public static int dialogTextWidth;
  public static Sprite dialogFrames[];
  public static Sprite portraits[];
  public static Sprite dialogArrow;
  public static String dialogText;
  /**
   * Wrapped text per page as dialogLines[page][line]; dialogFirstLine and dialogLastLine bound the
   * lines shown in the current box.
   */
  public static String dialogLines[][];
  public static int dialogPage;
  public static int dialogFirstLine;
  public static int dialogLastLine;
  /**
   * Dialog kind: 0 a centred box, 1 a box that slides down with a portrait, -1 none.
   */
  public static int dialogKind;
  /**
   * Slide state: 1 sliding in, 0 shown, 2 sliding out; only kind 1 actually slides.
   */
  public static int dialogState;
  /**
   * Portrait index per page, taken from a leading [n] in the page text.
   */
  public static byte pagePortrait[];
  /**
   * How far a kind 1 dialog has slid in, in pixels; changes by 10 per frame.
   */
  public static int dialogScroll;
  public static int dialogMaxLines;
  /**
   * Key bit sets: keysHeld is kept by onKeyDown and onKeyUp, keysPrev is last frame's copy and
   * keysDown holds the bits that became held since then.
   */
  private static int keysDown = 0;
  private static int keysPrev = 0;
  private static int keysHeld = 0;
  /**
   * Inserted into text 49 in place of its first '*'.
   */
  public static final String platformId = Device.getPlatformName();
  /**
   * 101 strings read by loadTexts; text() returns null for any index outside that range.
   */
  public static String textTable[];
  public static String levelTexts[];
  /**
   * Progress as 1-based room, floor and slot: best* is the furthest reached, cur* the level being
   * played; level* is filled by locateFloor.
   */
  public static int bestRoom;
  public static int bestFloor;
  public static int bestSlot;
  public static int curRoom;
  public static int curFloor;
  public static int curSlot;
  public static int levelRoom;
  public static int levelFloor;
  public static Random rng;
  /**
   * Active screen id; the constructor sets -1 and the first update sends that on to the language
   * menu, screen 52.
   */
  public static int screenId = -2;
  public static int prevScreenId;
  public static SpriteLoader spriteLoader;
  /**
   * menuLimit is how many rows the options screen offers; with several languages it becomes
   * baseMenu + 1 from the main menu and baseMenu from the pause menu.
   */
  public static int baseMenu = 1;
  public static int menuLimit = 0;
  /**
   * Selected row of the current menu; on the main menu it holds the entry id taken from menuOrder
   * rather than the row number.
   */
  public static int menuIndexSub;
  public static boolean levelComplete = false;
  public static boolean hasSave;
  /**
   * Set when the main menu should reapply sound and restart its music on its next update.
   */
  public static boolean menuMusicPending;
  /**
   * Screen that the menu loader, screen 2, opens after its last step.
   */
  public static int nextScreen;
  public static Frame titleImage;
  public static Frame splashImage;
  public static Frame splashTitleImage;
  /**
   * Shared per-screen counter: loader step, splash timer, blink timer, help page, credits scroll
   * position or the text id of the failure question, depending on screenId.
   */
  public static int frameCounter;
  public static Sprite menuCursor;
  public static Sprite hintCursor;
  public static String creditLines[];
  public static Font fonts[];
  public static Font font;
  public static String leftHint;
  public static String rightHint;
  public static Sprite menuTitle;
  public static Sprite menuTitleSlide;
  public static Sprite menuSideBg;
  public static Sprite scrollHeadA;
  public static Sprite scrollHeadB;
  public static Sprite scrollBodyB;
  public static Sprite scrollBodyA;
  public static Sprite scrollBody;
  public static Sprite menuBarCenter;
  public static Sprite menuBarFill;
  public static Sprite menuBarLeftCap;
  public static Sprite menuBarRightCap;
  public static Sprite menuBarEdge;
  public static Sprite upMarkerIdle;
  public static Sprite downMarkerIdle;
  public static Sprite upMarkerFlash;
  public static Sprite downMarkerFlash;
  /**
   * Rows visible at once in the scrolling menus, and the first of them shown.
   */
  public static int visibleRows;
  public static int scrollOffset;
  public static Sprite upMarker;
  public static Sprite downMarker;
  public static Sprite menuSlider;
  /**
   * Slide transition bookkeeping: screen to open, mode, and the screen it began from.
   */
  public static int transitionTarget;
  public static int transitionMode;
  /**
   * Title, side panel and bottom bar positions with their speeds and accelerations, all in pixels
   * times 256.
   */
  public static int titleAccel;
  public static int titleSpeed;
  public static int titleX;
  public static int sideAccel;
  public static int sideSpeed;
  public static int sideX;
  public static int barAccel;
  public static int barSpeed;
  public static int barY;
  /**
   * Pixel widths of the hint texts; the bottom bar leaves gaps this wide at each end.
   */
  public static int leftTextWidth;
  public static int rightTextWidth;
  public static int transitionFrom;
  public static int hintY = 0;
  /**
   * In demo mode a banner is drawn every frame and play stops after demoLimit floors.
   */
  public static boolean demoMode;
  public static int demoLimit;
  public static int subTitleY = 0;
  public static int dialogWidth = 0;
  public static Sprite stripeSprite;
  public static final int stripeColors[] = {
    20070, 29839, 46533
  };
  public static int progressMax = 0;
  public static int returnScreen;
  public static int screenFromBack;
  /**
   * Text ids of the pause menu rows in row order; updateMenu acts on the row index.
   */
  public static short pauseMenuLabelIds[] = {
    0, 1, 56, 50, 2
  };
  /**
   * Main menu entries that are shown, as indexes into menuLabelIds, and how many there are;
   * menuPos is the row under the cursor.
   */
  public static byte menuOrder[];
  public static int menuPos;
  public static int menuCount;
  /**
   * True when the config has a URL for the matching menu entry; without it the entry is hidden.
   */
  public static boolean hasGamesLink;
  public static boolean hasExtraLink;
  /**
   * Text id per main menu entry; the entry index is what updateMenu acts on when it is chosen.
   */
  public static final byte menuLabelIds[] = {
    23, 24, 25, 95, 96, 56, 50, 26, 90
  };
  public static int titleY = 0;
  public static int menuY = 0;
  /**
   * Question text id per confirm screen, indexed by screenId - 11 for screens 11 to 18.
   */
  public static final int confirmTextIds[] = {
    30, 29, 62, 63, 4, 5, 31, 31
  };
  public static int creditsWidth = 0;
  public static int helpLeft = 0;
  public static int helpWidth = 0;
  public static int levelMenuCount;
  /**
   * Sound setting 0 is labelled with text 54 and plays at volume 0; setting 1 uses text 53 and
   * volume 80.
   */
  public static final int soundLabelIds[] = {
    54, 53
  };
  public static final int soundVolumes[] = {
    0, 80
  };
  public static int soundSetting;
  public static boolean secretFlag;
  /**
   * How many keys of secretCodeKeys have been matched in a row.
   */
  public static int konamiPos;
  public static final int secretCodeKeys[];
  private static Frame bgTile;
  private static Frame bgLine;
  private static Frame languageFlags[];
  private static Frame okIcon;
  /**
   * First language row shown; the list shows five rows.
   */
  private static int scrollTop;
  /**
   * Index into Config.languages; saved in byte 7 of the progress record.
   */
  private static int languageIndex;
  /**
   * Language to restore when the language menu is left with the back key.
   */
  private static int savedLanguage;
  /**
   * Lower-case code of the chosen language; code cz changes the dialog layout.
   */
  public static String languageCode;

  static {
    int[] keyCodes = {841238173, 1680098973, -1776007523, -937146723};
    int[][] iconRects = {{65, 10, 28, 20, 71, 30, 8, 26}, {79, 30, 24, 26}, {104, 27, 20, 29, 102, 36, 2, 20},
        {125, 31, 21, 8, 125, 39, 17, 18}, {145, 30, 22, 27, 142, 42, 3, 15, 138, 57, 15, 18}, {50, 64, 15, 21},
        {66, 64, 14, 15}, {82, 64, 22, 15}, {105, 64, 14, 15}, {120, 64, 10, 15}};
    secretFlag = false;
    // Key sequence that toggles the secret flag
    secretCodeKeys = new int[] {1024, 2048, 8, 131136, 131136, 128, 16388, 33024, 128, 2048};
    scrollTop = 0;
    languageIndex = 0;
    savedLanguage = 0;
    languageCode = "";
  }

  /**
   * Loads every clip in soundFiles order, so a clip's index is its sound id, and clears the
   * current sound.
   */
  public static final void loadSounds() {
    soundClips = new GameObject[soundFiles.length];
    for (int i = 0; i < soundFiles.length; i++) {
      soundClips[i] = Device.loadSound(0, soundFiles[i]);
    }
    currentSound = -1;
  }

  /**
   * Plays one clip with the given loop count and remembers it for restartSound. sound must be a
   * valid index; a missing array or clip is ignored.
   */
  public static final void playSound(int sound, int loopCount) {
    if (soundClips == null) {
      return;
    }
    if (soundClips[sound] == null) {
      return;
    }
    soundClips[sound].setLoopCount(loopCount);
    soundClips[sound].play();
    currentSound = sound;
  }

  /**
   * Stops every loaded clip but leaves currentSound, so restartSound can replay it later.
   */
  public static final void stopSounds() {
    if (soundClips == null) {
      return;
    }
    for (int i = 0; i < soundClips.length; i++) {
      if (soundClips[i] != null) {
        soundClips[i].stop();
      }
    }
  }

  /**
   * Applies one volume level to every loaded clip; applySound passes values from soundVolumes.
   */
  public static final void setSoundVolume(int level) {
    if (soundClips == null) {
      return;
    }
    for (int i = 0; i < soundClips.length; i++) {
      if (soundClips[i] != null) {
        soundClips[i].setVolume(level);
      }
    }
  }

  /**
   * Replays the last clip unless sound is switched off (setting 0) or no valid clip was played;
   * the screen shown after a resume calls it when the player continues.
   */
  public static final void restartSound() {
    if (soundClips == null) {
      return;
    }
    if (soundSetting == 0) {
      return;
    }
    if (currentSound >= soundClips.length || currentSound < 0) {
      return;
    }
    if (soundClips[currentSound] == null) {
      return;
    }
    soundClips[currentSound].play();
  }

  /**
   * Creates the ten-place queue; loaders call it again after releaseResources has dropped the
   * arrays.
   */
  public static final void initSoundQueue() {
    pendingSounds = new byte[10];
    pendingLoops = new byte[10];
    pendingCount = 0;
  }

  /**
   * Adds a request for the next paint. Returns false and drops the request when the queue is
   * missing or already holds ten.
   */
  public static final boolean queueSound(byte sound, byte loopCount) {
    if (pendingSounds == null || pendingCount >= 10) {
      return false;
    }
    pendingSounds[pendingCount] = sound;
    pendingLoops[pendingCount] = loopCount;
    pendingCount++;
    return true;
  }

  /**
   * Plays queued requests in order once per frame; with sound switched off or no queue the
   * requests are discarded rather than kept for later.
   */
  public static final void flushSoundQueue() {
    if (pendingCount == 0) {
      return;
    }
    if (soundSetting == 0) {
      pendingCount = 0;
      return;
    }
    if (pendingSounds == null) {
      pendingCount = 0;
      return;
    }
    for (int i = 0; i < pendingCount; i++) {
      playSound(pendingSounds[i], pendingLoops[i]);
    }
    pendingCount = 0;
  }

  /**
   * Vibrates only when the saved vibration option is on.
   */
  public static final void vibrate(int time) {
    if (vibrateEnabled) {
      Device.vibrate(time);
    }
  }

  /**
   * Handles world events by flag value: 1 opens the retry question, 2 advances to the next level,
   * 4 starts a puzzle, 8 opens a door group.
   */
  public final void handleEvent(Event event) {
    switch (event.getFlags()) {
      case 1:
        stopSounds();
        setScreen(16);
        return;

      case 2:
        // Next level order: next slot on the floor, then slot 1 of the next floor, then floor 1
        // slot 1 of the next room. For example with slot counts 2 and 3 on the floors of room 1,
        // finishing (1, 1, 2) goes to (1, 2, 1).
        if (curSlot + 1 <= slotCount(curRoom, curFloor)) {
          moveTo(curRoom, curFloor, curSlot + 1);
          setScreen(3);
          return;
        }
        // Demo builds go to the demo end screen once floor demoLimit or later is finished.
        if (demoMode && curFloor >= demoLimit) {
          setScreen(4);
          return;
        }
        if (curFloor + 1 <= floorCount(curRoom)) {
          moveTo(curRoom, curFloor + 1, 1);
          // After moveTo, reaching a new furthest floor leaves curFloor equal to bestFloor, so
          // that case always saves.
          if (curFloor >= bestFloor) {
            saveProgress();
          }
          setScreen(3);
          return;
        }
        if (curRoom + 1 <= roomCount()) {
          moveTo(curRoom + 1, 1, 1);
          if (curRoom >= bestRoom) {
            saveProgress();
          }
          setScreen(3);
          return;
        }
        // After the last room the game is marked complete, progress restarts at 1, 1, 1 and is
        // saved, and the menu loader then opens the credits (screen 9) with menu music pending.
        levelComplete = true;
        resetProgress();
        saveProgress();
        setScreen(2);
        nextScreen = 9;
        menuMusicPending = true;
        return;

      case 4:
        // source is the unit using the puzzle and extra is echoed back in the result message;
        // param selects a row of LevelData.puzzles holding the puzzle mode and its data index.
        selectedUnitId = event.source;
        selectedArg = event.extra;
        startSelection(LevelData.puzzles[event.param][0], LevelData.puzzles[event.param][1]);
        return;

      case 8: {
        // Opens the linked targets once every listed door is open or opening
        int[] doorIds = {event.param & 0xff, event.param >> 8 & 0xff, event.param >> 16 & 0xff, event.param >> 24 & 0xff};
        int[] targetIds = {event.extra & 0xff, event.extra >> 8 & 0xff};
        // A door counts as ready in animation 1 or 2. Ids with no unit are ignored, so if none
        // resolve both counts stay 0 and the targets still fire.
        int readyCount = 0;
        int foundCount = 0;
        for (int i = 0; i < doorIds.length; i++) {
          Unit unit;
          if ((unit = ActorRegistry.find(doorIds[i])) != null) {
            foundCount++;
            switch (unit.unitType) {
              case 7:
              case 8:
                if (unit.animation != 2 && unit.animation != 1) {
                  break;
                }
                readyCount++;
                break;
              default:
                break;
            }
          }
        }
        if (readyCount == foundCount) {
          for (int i = 0; i < doorIds.length; i++) {
            Unit unit;
            if ((unit = ActorRegistry.find(doorIds[i])) != null) {
              switch (unit.unitType) {
                case 7:
                  // Ready doors of type 7 become type 8; type 8 doors are left as they are.
                  unit.unitType = 8;
                  break;
                default:
                  break;
              }
            }
          }
          for (int i = 0; i < targetIds.length; i++) {
            Unit unit;
            if ((unit = ActorRegistry.find(targetIds[i])) != null) {
              switch (unit.unitType) {
                case 6: {
                  // A type 6 target in animation 0 or 3 switches to animation 1 from its first
                  // frame; facing 3 reuses the sprite row of facing 1.
                  if (unit.animation != 0 && unit.animation != 3) {
                    break;
                  }
                  unit.animation = 1;
                  byte dir = unit.facingCode == 3 ? 1 : unit.facingCode;
                  unit.sprites[unit.animation][dir].setFrame(0);
                  break;
                }
                case 9:
                case 10:
                  // Targets of type 9 and 10 are told through a message addressed to their id
                  // instead of being changed here.
                  Messages.send(536870920, targetIds[i], 0, 0);
                  break;
                default:
                  break;
              }
            }
          }
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Ends a frame: Device.serviceFrame, then the queued sounds, then a sleep that pads the frame to
   * 50 ms. A 12 ms frame sleeps 38 ms, so frames run at most about twenty per second; a frame over
   * 50 ms is not padded.
   */
  public final void paint() {
    frameStartMs = System.currentTimeMillis();
    Device.serviceFrame();
    flushSoundQueue();
    frameElapsedMs = System.currentTimeMillis() - frameStartMs;
    if (frameElapsedMs < 50L) {
      try {
        Thread.sleep(50L - frameElapsedMs);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void update() {
    // updateKeys runs once here, before any screen code, so isPressed reports each new press
    // during exactly one update.
    graphics = Device.getGraphics();
    updateKeys();
    switch (screenId) {
      case -1:
        // First frame after construction opens the language menu.
        setScreen(52);
        break;

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 26:
        // Menu-like screens: input and state first, then drawing, then the soft-key hints for
        // whatever screen is current after the input.
        updateMenu();
        paintByScreen();
        setHintLabels(screenId);
        paintHints(graphics, leftHint, rightHint);
        break;

      case 21:
        // The 4096 bit (key 14, or key 13 on this screen) pauses: volume drops to 0, the screen is
        // remembered for the pause menu's resume row and screen 19 opens.
        if (isPressed(4096)) {
          setSoundVolume(0);
          returnScreen = 21;
          setScreen(19);
          break;
        }
        // With the secret flag on, key 10 sends a message straight away and skips this frame's
        // world update and drawing.
        if (secretFlag && isPressed(512)) {
          Messages.send(33554434, 0, 0, 0);
          break;
        }
        // The world and message queue run before the effect, fade and particles, and the HUD and
        // toast are painted last so they sit over the world.
        world.update();
        Messages.process();
        updateEffect();
        updateFade();
        updateStars();
        world.animate();
        world.level.follow();
        paintStars(graphics);
        if (MapView.fading) {
          MapView.drawFade();
        }
        paintScreen(graphics);
        paintToast(graphics);
        break;

      case 22:
        if (isPressed(4096)) {
          setSoundVolume(0);
          returnScreen = 22;
          setScreen(19);
          break;
        }
        // The 8192 bit in phase 1 abandons the puzzle: a message with selectedArg goes out and the
        // unit returns to its idle animation.
        if (isPressed(8192) && phase == 1) {
          Messages.send(67108992, selectedArg, 0, 0);
          cancelSelection();
          break;
        }
        switch (phase) {
          case 0: {
            // Phase 0 keeps showing the world until the unit has left the use animation
            // startSelection gave it (7 for the player, 6 for others) or that sprite has finished.
            Unit unit = ActorRegistry.find(selectedUnitId);
            if (selectedUnitId == ActorRegistry.playerId) {
              if (unit.animation != 7) {
                phase = 1;
              }
            } else if (unit.animation != 6) {
              phase = 1;
            }
            if (unit.currentSprite().finished) {
              phase = 1;
            }
            updateStars();
            world.animate();
            world.level.follow();
            paintStars(graphics);
            if (MapView.fading) {
              MapView.drawFade();
            }
            paintScreen(graphics);
            break;
          }

          case 1:
          case 2:
            updateSelector();
            paintSelector(graphics);
            break;

          default:
            break;
        }
        setHintLabels(22);
        paintHints(graphics, leftHint, rightHint);
        break;

      case 23:
        if (isPressed(4096)) {
          setSoundVolume(0);
          returnScreen = 23;
          setScreen(19);
          break;
        }
        // Slot choice: keys 5/19 step back and keys 7/20 step forward through slots holding items;
        // key 15 or keys 6/16 return to play.
        if (!isPressed(8192) && !isPressed(262176)) {
          if (isPressed(65552)) {
            cycleSelection(false);
          } else if (isPressed(131136)) {
            cycleSelection(true);
          }
          // Forcing a full HUD redraw every frame keeps the highlight on the newly selected slot.
          resetSlotCache();
          updateFade();
          updateStars();
          world.animate();
          paintStars(graphics);
          paintScreen(graphics);
          paintToast(graphics);
          break;
        }
        setScreen(21);
        break;

      case 24:
        if (isPressed(4096)) {
          setSoundVolume(0);
          returnScreen = 24;
          setScreen(19);
          break;
        }
        // Dialog screen: advance or slide the dialog, keep the world animating, then draw the
        // dialog before the HUD.
        updateDialogState();
        updateFade();
        updateStars();
        world.animate();
        paintStars(graphics);
        if (MapView.fading) {
          MapView.drawFade();
        }
        paintDialog(graphics);
        paintScreen(graphics);
        break;

      case 52:
        runLanguageMenu(graphics);
        break;

      case 53:
        try {
          // Screen shown after a resume: the 8192 or 0x80000 bit returns to the saved screen,
          // restarts the last clip and reapplies the volume.
          if (isPressed(8192) || isPressed(524288)) {
            screenId = screenFromBack;
            restartSound();
            applySound(soundSetting);
          }
        } catch (Exception e) {
        }
        paintBackground(graphics, false);
        font.drawString(graphics, text(93), 0, screenHeight / 3, screenWidth, screenHeight, 2);
        font.drawString(graphics, text(58), screenWidth - 3 - font.stringWidth(text(58)), screenHeight - 15, screenWidth, screenHeight, 1);
        break;

      default:
        break;
    }
    // Demo builds overlay text 97 in the top-left corner on every screen once a font exists.
    if (demoMode && font != null) {
      font.drawWrapped(graphics, text(97), 2, 2, screenWidth, screenHeight, 1);
    }
  }

  /**
   * moveTo only ever raises best*, so best* is set back to 1, 1, 1 explicitly after it.
   */
  public final void resetProgress() {
    moveTo(1, 1, 1);
    bestRoom = 1;
    bestFloor = 1;
    bestSlot = 1;
  }

  /**
   * Loads HUD sprites and clears the panel cache. itemIcons is indexed by unitType * 4 + slot,
   * three unit types with four slots each; specialIcons only fills entry 10.
   */
  public final void loadSprites() {
    slotFrames = new Sprite[3];
    slotFrames[0] = spriteLoader.request(462);
    slotFrames[1] = spriteLoader.request(463);
    slotFrames[2] = spriteLoader.request(464);
    markerIcon = spriteLoader.request(483);
    leftBorder = spriteLoader.request(484);
    rightBorder = spriteLoader.request(484);
    panelFrame = spriteLoader.request(459);
    hudBar = spriteLoader.request(466);
    classIcons = new Sprite[3];
    classIcons[0] = spriteLoader.request(449);
    classIcons[1] = spriteLoader.request(456);
    classIcons[2] = spriteLoader.request(455);
    itemIcons = new Sprite[12];
    specialIcons = new Sprite[12];
    itemIcons[1] = spriteLoader.request(450);
    itemIcons[0] = spriteLoader.request(457);
    itemIcons[3] = spriteLoader.request(471);
    itemIcons[5] = spriteLoader.request(473);
    itemIcons[6] = spriteLoader.request(474);
    itemIcons[8] = spriteLoader.request(472);
    itemIcons[9] = spriteLoader.request(475);
    itemIcons[10] = spriteLoader.request(476);
    itemIcons[2] = spriteLoader.request(478);
    itemIcons[7] = spriteLoader.request(479);
    itemIcons[11] = spriteLoader.request(480);
    itemIcons[4] = spriteLoader.request(481);
    specialIcons[10] = spriteLoader.request(477);
    blinkIcon = spriteLoader.request(487);
    needsRedraw = true;
    hasItems = false;
    lastDelays = new int[4];
    lastCounts = new int[4];
    lastPhases = new int[4];
    lastSteps = new int[4];
    hadFollower = false;
    activeSlotMask = 0;
  }

  /**
   * Makes the next paintScreen redraw the whole panel: the item flag is refreshed and every cached
   * value is set to one no slot value can equal.
   */
  public static final void resetSlotCache() {
    refreshPowerFlag();
    needsRedraw = true;
    for (int i = 0; i < 4; i++) {
      lastDelays[i] = Integer.MIN_VALUE;
      lastCounts[i] = Integer.MIN_VALUE;
      lastPhases[i] = Integer.MIN_VALUE;
      lastSteps[i] = Integer.MIN_VALUE;
    }
    hadFollower = false;
  }

  /**
   * The active unit is the focus when it is a hero, otherwise the focus's follower; with no
   * follower hasItems stays false. Slot 0 never counts.
   */
  public static final void refreshPowerFlag() {
    Unit active;
    if (!(active = ActorRegistry.focus).isHero()) {
      active = active.follower;
    }
    hasItems = false;
    if (active != null) {
      for (int slot = 1; slot < 4; slot++) {
        if (active.counts[slot] != 0) {
          hasItems = true;
          break;
        }
      }
    }
  }

  /**
   * Draws the HUD over the world: HUD bar, alert icon, edge flash, then the bottom panel,
   * repainting either everything or only the slots that changed.
   */
  public final void paintScreen(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (Cursor.hudTimer > 0) {
      hudBar.draw(g, 10, 10 + hudOffsetY, 0);
      hudBar.nextFrame();
    }
    if (UnitController.alertActive) {
      // The alert icon shows on 8 of every 10 frames, and a 500 ms vibration starts every 50
      // frames, counting from the first.
      if (blinkTicks % 10 < 8) {
        blinkIcon.draw(g, blinkX, blinkY, 0);
      }
      if (blinkTicks % 50 == 0) {
        vibrate(500);
      }
      blinkTicks++;
    }
    if (flashTicks > 0) {
      // With period 5 and 3 on-frames the border shows when ticks % 5 is 0, 1 or 2: counting down
      // from 10 it shows on 10, 7, 6 and 5.
      if (flashTicks % flashPeriod < flashOnTicks) {
        g.setColor(flashColor);
        g.fillRect(0, 0, playWidth, flashBorder);
        g.fillRect(0, playHeight - flashBorder, playWidth, flashBorder);
        g.fillRect(0, flashBorder, flashBorder, playHeight - 2 * flashBorder);
        g.fillRect(playWidth - flashBorder, flashBorder, flashBorder, playHeight - 2 * flashBorder);
      }
      flashTicks--;
    }
    // Slots changed this frame; used only when no full redraw is due.
    byte changedMask = 0;
    Unit active;
    if (!(active = ActorRegistry.focus).isHero()) {
      active = active.follower;
    }
    // A non-hero focus without a follower falls back to the player unit.
    if (active == null) {
      active = ActorRegistry.find(ActorRegistry.playerId);
    }
    // slotKind walks unitType * 4 + slot, the same ordinal paintSlot uses: for unitType 2 the
    // slots are ordinals 8 to 11, and ordinal 10 is the one that tracks the follower.
    int slotKind = active.unitType * 4;
    for (int slot = 0; slot < 4; slot++) {
      if (active.counts[slot] != lastCounts[slot]) {
        // An emptied slot clears its bit and forces a full redraw, so the panel frame paints over
        // the stale icon; any other count change marks just that slot.
        if (active.counts[slot] == 0) {
          changedMask &= ~(1 << slot);
          activeSlotMask &= ~(1 << slot);
          needsRedraw = true;
          refreshPowerFlag();
        } else {
          changedMask |= 1 << slot;
          activeSlotMask |= 1 << slot;
        }
        lastCounts[slot] = active.counts[slot];
      }
      switch (slotKind) {
        // Ordinal 1 also watches its delay and phase, so its bar updates while the count stays the
        // same; ordinal 3 does the same with step.
        case 1:
          if (active.delays[slot] != lastDelays[slot] || active.phase != lastPhases[slot]) {
            if (active.counts[slot] == 0 && active.phase <= 0) {
              changedMask &= ~(1 << slot);
              activeSlotMask &= ~(1 << slot);
              needsRedraw = true;
              refreshPowerFlag();
            } else {
              changedMask |= 1 << slot;
              activeSlotMask |= 1 << slot;
            }
            lastDelays[slot] = active.delays[slot];
            lastPhases[slot] = active.phase;
          }
          break;

        case 3:
          if (active.delays[slot] != lastDelays[slot] || active.step != lastSteps[slot]) {
            if (active.counts[slot] == 0 && active.step <= 0) {
              changedMask &= ~(1 << slot);
              activeSlotMask &= ~(1 << slot);
              needsRedraw = true;
              refreshPowerFlag();
            } else {
              changedMask |= 1 << slot;
              activeSlotMask |= 1 << slot;
            }
            lastDelays[slot] = active.delays[slot];
            lastSteps[slot] = active.step;
          }
          break;

        case 10: {
          // Ordinal 10 repaints whenever a follower appears or leaves, since its icon depends on
          // that.
          boolean hasFollower;
          if ((hasFollower = active.follower != null) != hadFollower) {
            if (active.counts[slot] == 0 && !hasFollower) {
              changedMask &= ~(1 << slot);
              activeSlotMask &= ~(1 << slot);
              needsRedraw = true;
              refreshPowerFlag();
            } else {
              changedMask |= 1 << slot;
              activeSlotMask |= 1 << slot;
            }
            hadFollower = hasFollower;
          }
          break;
        }

        default:
          break;
      }
      slotKind++;
    }
    if (needsRedraw) {
      // On screens wider than the panel the sides are tiled with border sprites; a 320 px screen
      // leaves 40 px on each side.
      if (screenWidth - panelWidth > 0) {
        int borderWidth = (screenWidth - panelWidth) / 2;
        short[] frameRect = leftBorder.getBounds();
        int leftBorderWidth = frameRect[2] - frameRect[0];
        for (int x = 0; x < borderWidth; x += leftBorderWidth) {
          leftBorder.draw(g, x, panelY, 0);
        }
        short[] rightFrameRect = rightBorder.getBounds();
        int rightBorderWidth = rightFrameRect[2] - rightFrameRect[0];
        for (int x = 0; x < borderWidth; x += rightBorderWidth) {
          rightBorder.draw(g, x + panelX + panelWidth, panelY, 0);
        }
      }
      panelFrame.draw(g, panelX, panelY, 0);
      // Panel hints depend on the screen and, while playing, on Cursor.mode and whether any usable
      // item is held.
      if (screenId == 21) {
        if (Cursor.mode == 5) {
          if (Cursor.subMode == 0) {
            paintHints(g, text(3), text(92));
          } else {
            paintHints(g, text(3), null);
          }
        } else if (Cursor.mode == 1) {
          paintHints(g, text(3), null);
        } else if (hasItems) {
          paintHints(g, text(3), text(21));
        } else {
          paintHints(g, text(3), null);
        }
      } else if (screenId == 23) {
        paintHints(g, text(3), text(58));
      } else if (screenId == 24) {
        paintHints(g, text(3), null);
      }
      for (int slot = 0; slot < 4; slot++) {
        // The selected slot is also drawn while cursorFlash is positive, even if it has nothing to
        // show.
        if ((activeSlotMask & 1 << slot) != 0 || active.slot == slot && cursorFlash > 0) {
          paintSlot(g, active, slot);
        }
      }
      needsRedraw = false;
    } else {
      for (int slot = 0; slot < 4; slot++) {
        if ((changedMask & 1 << slot) != 0 || active.slot == slot && cursorFlash > 0) {
          paintSlot(g, active, slot);
        }
      }
    }
    // The active unit's class icon is drawn on every call.
    classIcons[active.unitType].draw(g, iconX, iconY, 0);
  }

  /**
   * Draws one slot cell: frame, icon, count, key label, charge bar and, on the selection screen,
   * the animated highlight. Slot n sits at slotX + (cell width + slotGap) * n.
   */
  public final void paintSlot(Graphics g, Unit unit, int slot) {
    int width = slotFrames[0].getBounds()[2] - slotFrames[0].getBounds()[0];
    int h = slotFrames[0].getBounds()[3] - slotFrames[0].getBounds()[1];
    int x = slotX + (width + slotGap) * slot;
    int frame;
    // Slot 0 never uses the selected frame.
    if (slot != 0 && unit.slot == slot) {
      frame = 1;
    } else {
      frame = 0;
    }
    slotFrames[frame].draw(g, x, slotY, 0);
    // Each drawn slot spends one tick of cursorFlash.
    if (cursorFlash > 0) {
      cursorFlash--;
    }
    int ordinal = unit.unitType * 4 + slot;
    // Ordinal 10 shows the special icon while a follower exists and then skips the count.
    if (ordinal == 10 && unit.follower != null) {
      specialIcons[ordinal].draw(g, x + (width >> 1), slotY + (h >> 1), 0);
    } else {
      itemIcons[ordinal].draw(g, x + (width >> 1), slotY + (h >> 1), 0);
      if (unit.counts[slot] > 0) {
        // The count is drawn as X followed by the number near the cell's bottom-right corner.
        String s = "X" + unit.counts[slot];
        font.drawString(g, s, x + width - font.stringWidth(s) - 8, slotY + h - font.lineHeight - 2, screenWidth, screenHeight, 1);
      }
    }
    String label;
    // Slots 1 to 3 show a fixed label on a marker; slot 0 has none.
    if (slot == 1) {
      label = "1";
    } else if (slot == 2) {
      label = "3";
    } else if (slot == 3) {
      label = "7";
    } else {
      label = null;
    }
    if (label != null) {
      markerIcon.draw(g, x + 5, slotY + 5, 0);
      font.drawString(g, label, x + 5 + 3, slotY + 5 + 1, screenWidth, screenHeight, 1);
    }
    switch (ordinal) {
      // Ordinal 1 charge bar, 2 px wide inside a span of maxBar = h - 10. While phase runs the bar
      // grows from the bottom in proportion to phase / duration; otherwise it shows the reload:
      // for h 54, delay 11 and reloadTime 44 it starts 11 px down and is 33 px tall. A zero
      // reloadTime gives a full bar.
      case 1:
        if (unit.phase > 0) {
          int maxBar = h - 10;
          int fillH = maxBar * unit.phase / unit.slotPieces[slot].duration;
          g.setColor(65280);
          g.fillRect(x + width - 7, slotY + 5 + maxBar - fillH, 2, fillH);
        } else if (unit.delays[slot] >= 0) {
          int maxBar = h - 10;
          int fillH;
          if (unit.slotPieces[slot].reloadTime > 0) {
            fillH = maxBar * unit.delays[slot] / unit.slotPieces[slot].reloadTime;
          } else {
            fillH = 0;
          }
          g.setColor(65280);
          g.fillRect(x + width - 7, slotY + 5 + fillH, 2, maxBar - fillH);
        }
        break;

      // Ordinal 3 uses the same bar with step in place of phase.
      case 3:
        if (unit.step > 0) {
          int maxBar = h - 10;
          int fillH = maxBar * unit.step / unit.slotPieces[slot].duration;
          g.setColor(65280);
          g.fillRect(x + width - 7, slotY + 5 + maxBar - fillH, 2, fillH);
        } else if (unit.delays[slot] >= 0) {
          int maxBar = h - 10;
          int fillH;
          if (unit.slotPieces[slot].reloadTime > 0) {
            fillH = maxBar * unit.delays[slot] / unit.slotPieces[slot].reloadTime;
          } else {
            fillH = 0;
          }
          g.setColor(65280);
          g.fillRect(x + width - 7, slotY + 5 + fillH, 2, maxBar - fillH);
        }
        break;

      default:
        break;
    }
    // On the selection screen the chosen slot gets the animated highlight frame.
    if (screenId == 23 && unit.slot == slot) {
      slotFrames[2].draw(g, x, slotY, 0);
      slotFrames[2].nextFrame();
    }
  }

  /**
   * Steps the active unit's selection through slots 1 to 3 with wrap-around, skipping empty slots
   * and stopping on return to the start. Returns false only when it ends on the starting slot and
   * that slot is empty. Example: from slot 1 with counts 2, 0, 5 in slots 1 to 3, both directions
   * land on slot 3.
   */
  public static final boolean cycleSelection(boolean forward) {
    Unit active;
    if (!(active = ActorRegistry.focus).isHero()) {
      active = active.follower;
    }
    int slot = active.slot;
    if (forward) {
      do {
        if (++slot >= 4) {
          slot = 1;
        }
      }
      while (active.counts[slot] == 0 && slot != active.slot);
    } else {
      do {
        if (--slot < 1) {
          slot = 3;
        }
      }
      while (active.counts[slot] == 0 && slot != active.slot);
    }
    if (slot == active.slot && active.counts[slot] == 0) {
      return false;
    }
    active.slot = slot;
    return true;
  }

  /**
   * Starts a puzzle for the unit in selectedUnitId. A hero focus in state 2 only gets a message
   * and no puzzle. Otherwise the unit enters its use animation, the puzzle data is set up and
   * screen 22 opens in phase 0.
   */
  public final void startSelection(int mode, int op) {
    if (ActorRegistry.focus.state == 2 && ActorRegistry.focus.isHero()) {
      Messages.send(33554433, 0, 0, 0);
      return;
    }
    puzzleType = mode;
    phase = 0;
    Unit unit = ActorRegistry.find(selectedUnitId);
    if (selectedUnitId == ActorRegistry.playerId) {
      unit.animation = 7;
    } else {
      unit.animation = 6;
    }
    unit.currentSprite().setFrame(0);
    switch (mode) {
      case 0:
        setupDials(op);
        break;

      case 1:
        loadHexMap(op);
        break;

      default:
        break;
    }
    setScreen(22);
  }

  /**
   * Returns the puzzle unit to animation 0 and the game to screen 21; callers send the result
   * message before this.
   */
  public final void cancelSelection() {
    ActorRegistry.find(selectedUnitId).animation = 0;
    puzzleType = -1;
    setScreen(21);
  }

  /**
   * Per-frame puzzle logic for screen 22 in phases 1 and 2.
   */
  public final void updateSelector() {
    switch (puzzleType) {
      case 0:
        // With the secret flag, key 10 solves the dials at once, spending the hint item as a real
        // success would.
        if (secretFlag && isPressed(512)) {
          Unit unit;
          if (hintSlot >= 0 && (unit = ActorRegistry.find(selectedUnitId)).counts[hintSlot] > 0) {
            unit.counts[hintSlot]--;
          }
          Messages.send(67108896, selectedArg, 0, 0);
          cancelSelection();
          return;
        }
        if (phase == 2) {
          // Phase 2 waits for the handle animation to finish, then sends success (67108896) or
          // failure (67108880) with selectedArg; only success spends a hint item.
          if (handleSprite.finished) {
            if (allMatched) {
              Unit unit;
              if (hintSlot >= 0 && (unit = ActorRegistry.find(selectedUnitId)).counts[hintSlot] > 0) {
                unit.counts[hintSlot]--;
              }
              Messages.send(67108896, selectedArg, 0, 0);
            } else {
              Messages.send(67108880, selectedArg, 0, 0);
            }
            cancelSelection();
          }
          handleSprite.nextFrame();
          return;
        }
        // A turn is accepted only while the selected dial is at rest and confirming is not
        // finished; each turn is 18 degrees, one of 20 notches. Holding the key starts the next
        // turn as soon as the previous one ends.
        if (isHeld(131136) && requestedAngles[selectorIndex] == shownAngles[selectorIndex] && !allSlotsDone) {
          requestedAngles[selectorIndex] -= 18;
          pendingHint = true;
        } else if (isHeld(65552) && requestedAngles[selectorIndex] == shownAngles[selectorIndex] && !allSlotsDone) {
          requestedAngles[selectorIndex] += 18;
          pendingHint = true;
        } else if (isPressed(262176)) {
          if (allSlotsDone) {
            allMatched = allDialsSolved();
            if (allMatched) {
              handleSprite = unlockHandleSprite;
              queueSound((byte) 7, (byte) 1);
            } else {
              handleSprite = lockHandleSprite;
              queueSound((byte) 6, (byte) 1);
            }
            handleSprite.setFrame(0);
            phase = 2;
          } else {
            selectorIndex++;
            if (selectorIndex >= shownAngles.length) {
              selectorIndex = 0;
              allSlotsDone = true;
            }
          }
        }
        // Turn each shown dial a step toward its target angle
        for (int i = 0; i < shownAngles.length; i++) {
          // Here requestedAngles holds the requested angle and shownAngles the angle on screen. The
          // shown angle moves 8 degrees per frame toward the request and is clamped so it does not
          // overshoot.
          if (requestedAngles[i] > shownAngles[i]) {
            // Example: requested 36 with shown 18 gives 26, 34, then 42 clamped to 36, so one
            // notch takes three frames.
            shownAngles[i] += 8;
            if (requestedAngles[i] < shownAngles[i]) {
              shownAngles[i] = requestedAngles[i];
            }
          } else if (requestedAngles[i] < shownAngles[i]) {
            shownAngles[i] -= 8;
            if (requestedAngles[i] > shownAngles[i]) {
              shownAngles[i] = requestedAngles[i];
            }
          }
        }
        if (hintSlot >= 0) {
          // The flash sprite plays once, then the idle marker returns.
          if (marker == hintSpriteOn && marker.finished) {
            marker = hintSprite;
          }
          marker.nextFrame();
          // The hint fires once per turn, when the selected dial has just come to rest on its
          // answer: vibration, sound 0 and the flash sprite.
          if (!allSlotsDone && pendingHint && requestedAngles[selectorIndex] == shownAngles[selectorIndex] && matchesTarget(selectorIndex)) {
            vibrate(200);
            queueSound((byte) 0, (byte) 1);
            marker = hintSpriteOn;
            marker.setFrame(0);
            pendingHint = false;
            return;
          }
        }
        break;

      case 1:
        if (secretFlag && isPressed(512)) {
          Messages.send(67108896, selectedArg, 0, 0);
          cancelSelection();
          return;
        }
        if (phase == 2) {
          // resetSignals entered phase 2 with 20 ticks; once they run out, result 1 sends success
          // and 2 or 3 failure, then the puzzle closes.
          if (animTicks > 0) {
            animTicks--;
            return;
          }
          switch (hexResult) {
            case 1:
              Messages.send(67108896, selectedArg, 0, 0);
              cancelSelection();
              break;

            case 2:
              Messages.send(67108880, selectedArg, 0, 0);
              cancelSelection();
              break;

            case 3:
              Messages.send(67108880, selectedArg, 0, 0);
              cancelSelection();
              break;

            default:
              break;
          }
          return;
        }
        // A 60-degree turn animates in 20-degree frames: 20, 40, 60. The cell data itself only
        // rotates on the frame after the animation lands.
        if (stepTarget > stepOffset) {
          stepOffset += 20;
          if (stepOffset > stepTarget) {
            stepOffset = stepTarget;
            return;
          }
          break;
        }
        if (stepTarget < stepOffset) {
          stepOffset -= 20;
          if (stepOffset < stepTarget) {
            stepOffset = stepTarget;
            return;
          }
          break;
        }
        if (pendingDir != 0) {
          // Rotating first and then re-flooding lights up the new connections, and resetSignals
          // may end the puzzle.
          rotateCell(targetX, targetY, pendingDir);
          stepOffset = 0;
          stepTarget = 0;
          resetSignals();
          pendingDir = 0;
        }
        // Key 2 turns one way and keys 4, 6 or 16 the other; a held key starts another turn right
        // after the previous one has been applied.
        if (isHeld(2)) {
          stepTarget -= 60;
          pendingDir = -1;
        } else if (isHeld(8) || isHeld(262176)) {
          stepTarget += 60;
          pendingDir = 1;
        }
        // Cursor moves skip cells flagged 0x2000
        if (isPressed(131136)) {
          // If every cell up to the edge is fixed the cursor stays where it was; any cursor move
          // also resets the turn animation offsets.
          int savedX = targetX;
          do {
            targetX++;
            if (targetX >= mapWidth) {
              targetX = savedX;
              break;
            }
          } while ((mapCells[targetY][targetX] & 0x2000) != 0);
          stepOffset = 0;
          stepTarget = 0;
          return;
        }
        if (isPressed(65552)) {
          int savedX = targetX;
          do {
            targetX--;
            if (targetX < 0) {
              targetX = savedX;
              break;
            }
          } while ((mapCells[targetY][targetX] & 0x2000) != 0);
          stepOffset = 0;
          stepTarget = 0;
          return;
        }
        if (isPressed(16388)) {
          int savedY = targetY;
          do {
            targetY--;
            if (targetY < 0) {
              targetY = savedY;
              break;
            }
          } while ((mapCells[targetY][targetX] & 0x2000) != 0);
          stepOffset = 0;
          stepTarget = 0;
          return;
        }
        if (isPressed(33024)) {
          int savedY = targetY;
          do {
            targetY++;
            if (targetY >= mapHeight) {
              targetY = savedY;
              break;
            }
          } while ((mapCells[targetY][targetX] & 0x2000) != 0);
          stepOffset = 0;
          stepTarget = 0;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Draws the active puzzle. The dial view shifts the lock so the selected dial, or the handle
   * once all dials are confirmed, sits at the screen centre.
   */
  public final void paintSelector(Graphics g) {
    switch (puzzleType) {
      case 0: {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int backdropWidth = spriteLoader.frameRects[lockBackdrop.id][2] - spriteLoader.frameRects[lockBackdrop.id][0];
        int backdropHeight = spriteLoader.frameRects[lockBackdrop.id][3] - spriteLoader.frameRects[lockBackdrop.id][1];
        // Dials are spaced evenly: with a 200 px backdrop and three dials the spacing is 50, and
        // selecting dial 1 puts x = 100 of the backdrop at the screen centre.
        int pieceSpacing = backdropWidth / (shownAngles.length + 1);
        int sx;
        int sy;
        if (allSlotsDone) {
          sx = backdropWidth >> 1;
          sy = (backdropHeight >> 1) + 60;
        } else {
          sx = pieceSpacing + selectorIndex * pieceSpacing;
          sy = (backdropHeight >> 1) - 40;
        }
        int baseX = screenWidth / 2 - sx;
        int baseY = screenHeight / 2 - sy;
        g.setColor(2896192);
        g.fillRect(baseX + 10, baseY + 10, backdropWidth - 20, backdropHeight - 20);
        lockBackdrop.draw(g, baseX + (backdropWidth >> 1), baseY + (backdropHeight >> 1), 0);
        handleSprite.draw(g, baseX + (backdropWidth >> 1), baseY + (backdropHeight >> 1) + 60, 0);
        if (allSlotsDone) {
          cursorSprite.draw(g, baseX + (backdropWidth >> 1), baseY + (backdropHeight >> 1) + 60 - (spriteLoader.frameRects[arrowSprite.id][3] - spriteLoader.frameRects[arrowSprite.id][1]) / 2 - 10, 0);
        }
        int dialX = baseX + pieceSpacing;
        int dialY = baseY + ((backdropHeight >> 1) - 40);
        for (int i = 0; i < shownAngles.length; i++) {
          Sprite slotSprite;
          // A dial at rest uses the on slot sprite, a turning one the off sprite.
          if (requestedAngles[i] == shownAngles[i]) {
            slotSprite = slotOn;
          } else {
            slotSprite = slotOff;
          }
          slotSprite.draw(g, dialX, dialY, 0);
          slotSprite.nextFrame();
          paintDial(g, dialX, dialY, shownAngles[i]);
          if (i == selectorIndex && !allSlotsDone) {
            // Cursor 42 px above the selected dial; the hint marker goes 42 px below it, over a
            // black patch its own size.
            cursorSprite.draw(g, dialX, dialY - 42, 0);
            if (marker != null) {
              short cursorRectX = marker.getBounds()[0];
              short cursorRectY = marker.getBounds()[1];
              int cursorWidth = marker.getBounds()[2] - cursorRectX;
              int cursorHeight = marker.getBounds()[3] - cursorRectY;
              g.setColor(0);
              g.fillRect(dialX + cursorRectX, dialY + cursorRectY + 42, cursorWidth, cursorHeight);
              marker.draw(g, dialX, dialY + 42, 0);
            }
          }
          dialX += pieceSpacing;
        }
        // The corner icon shows while the hint item is in use.
        if (hintSlot >= 0) {
          cornerIcon.draw(g, screenWidth - 10, 10, 0);
          cornerIcon.nextFrame();
          return;
        }
        break;
      }

      case 1:
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintBackground(graphics, false);
        paintMap(g, screenWidth / 2, screenHeight / 2);
        break;

      default:
        break;
    }
  }

  /**
   * Loads the dial lock sprites. Digit d is sprite id 328 + d, which paintDial relies on when it
   * reads frameRects directly.
   */
  public final void loadDialSprites() {
    hintSprite = spriteLoader.request(505);
    hintSpriteOn = spriteLoader.newSprite(506, false);
    cornerIcon = spriteLoader.request(458);
    cursorSprite = spriteLoader.request(327);
    arrowSprite = spriteLoader.newSprite(489, false);
    unlockHandleSprite = spriteLoader.newSprite(503, false);
    lockHandleSprite = spriteLoader.newSprite(504, false);
    lockBackdrop = spriteLoader.request(488);
    slotOn = spriteLoader.request(325);
    slotOff = spriteLoader.request(326);
    numberSprites = new Sprite[10];
    for (int i = 0; i < numberSprites.length; i++) {
      numberSprites[i] = spriteLoader.request(328 + i);
    }
  }

  /**
   * Prepares the dials of one set. Each dial starts at (dialStart - dialShift) * 18 degrees with
   * its request equal, so nothing animates at first. The hint is armed only for unit type 0
   * holding an item in slot 0.
   */
  public final void setupDials(int kind) {
    byte[] dials = LevelData.dialSets[kind];
    dialSet = kind;
    shownAngles = new short[dials.length];
    requestedAngles = new short[dials.length];
    for (int i = 0; i < dials.length; i++) {
      byte dial = dials[i];
      shownAngles[i] = (short) toAngle(LevelData.dialStart[dial] - LevelData.dialShift[dial]);
      requestedAngles[i] = shownAngles[i];
    }
    selectorIndex = 0;
    allSlotsDone = false;
    pendingHint = false;
    allMatched = false;
    handleSprite = arrowSprite;
    hintSlot = -1;
    marker = null;
    Unit unit;
    if ((unit = ActorRegistry.find(selectedUnitId)).unitType == 0 && unit.counts[0] != 0) {
      hintSlot = 0;
      marker = hintSprite;
    }
  }

  /**
   * True only when every dial of the set shows its answer; stops at the first mismatch.
   */
  public final boolean allDialsSolved() {
    boolean solved = true;
    for (int i = 0; i < shownAngles.length; i++) {
      if (!matchesTarget(i)) {
        solved = false;
        break;
      }
    }
    return solved;
  }

  /**
   * A dial matches when the notch between its start angle and its shown angle equals its answer.
   * Example: dialStart 5 and shown 36 give 90 - 36 = 54, notch 3.
   */
  public final boolean matchesTarget(int index) {
    byte dial = LevelData.dialSets[dialSet][index];
    if (toNotch(toAngle(LevelData.dialStart[dial]) - shownAngles[index]) == LevelData.dialAnswer[dial]) {
      return true;
    }
    return false;
  }

  // Sine in degrees, scaled by 256
  public static final int sin(int degrees) {
    // Folds any angle into 0..90: 300 becomes 60 with a minus sign, giving -222; -30 wraps to 330
    // and gives -128.
    int sign = 1;
    int angle;
    if ((angle = degrees % 360) < 0) {
      angle += 360;
    }
    if (angle > 270) {
      angle = 90 - (angle - 270);
      sign = -1;
    } else if (angle > 180) {
      angle -= 180;
      sign = -1;
    } else if (angle > 90) {
      angle = 90 - (angle - 90);
    }
    return sign * sinTable[angle];
  }

  // Draws a dial face with 20 ticks and its numbers
  public final void paintDial(Graphics g, int cx, int cy, int angle) {
    // The 90-degree shift puts tick 0 at the top. Coordinates are divided by 256 twice: inner
    // radius 5760 or 6560 gives about 22 or 25 px, the outer end is 32 px and labels sit at 16 px.
    // Every fifth tick is long and labelled.
    angle -= 90;
    g.setColor(12439762);
    for (int tick = 0; tick < 20; tick++) {
      int inner;
      if (tick % 5 == 0) {
        inner = 5760;
      } else {
        inner = 6560;
      }
      int sinA = sin(angle);
      int cosA = sin(angle + 90);
      g.drawLine(cx + (inner * cosA >> 16), cy + (inner * sinA >> 16), cx + (32 * cosA >> 8), cy + (32 * sinA >> 8));
      if (inner == 5760) {
        int labelX = cx + (4096 * cosA >> 16);
        int labelY = cy + (4096 * sinA >> 16);
        // Labels 10 and 15 are drawn as two digits placed either side of the label point.
        if (tick < 10) {
          numberSprites[tick].draw(g, labelX, labelY, 0);
        } else {
          int ones = tick % 10;
          int tens = tick / 10;
          int tensWidth = spriteLoader.frameRects[328 + tens][2] - spriteLoader.frameRects[328 + tens][0];
          numberSprites[tens].draw(g, labelX - tensWidth / 2, labelY, 0);
          int onesWidth = spriteLoader.frameRects[328 + ones][2] - spriteLoader.frameRects[328 + ones][0];
          numberSprites[ones].draw(g, labelX + onesWidth / 2, labelY, 0);
        }
      }
      // 18 degrees per tick, so 20 ticks go once around.
      angle += 18;
    }
  }

  /**
   * Notches are 18 degrees apart, 20 per turn.
   */
  public final int toAngle(int notch) {
    return notch * 18;
  }

  /**
   * Wraps into 0..359 first, so -36 becomes 324 and gives notch 18.
   */
  public final int toNotch(int angle) {
    int wrapped;
    if ((wrapped = angle % 360) < 0) {
      wrapped += 360;
    }
    return wrapped / 18;
  }

  /**
   * Capacity is one place per map cell.
   */
  public final void initQueue() {
    queueBuf = new byte[mapWidth * mapHeight];
    clearQueue();
  }

  public final void clearQueue() {
    queueCount = 0;
    queueHead = 0;
    queueTail = queueHead;
  }

  public final boolean queueEmpty() {
    if (queueCount == 0) {
      return true;
    }
    return false;
  }

  /**
   * Appends at the tail, wrapping to 0; returns false without storing when full.
   */
  public final boolean enqueue(byte cell) {
    if (queueCount >= queueBuf.length) {
      return false;
    }
    queueBuf[queueTail] = cell;
    queueTail++;
    if (queueTail >= queueBuf.length) {
      queueTail = 0;
    }
    queueCount++;
    return true;
  }

  /**
   * Removes from the head; returns -1 when empty, a value resetSignals never meets because it
   * checks queueEmpty first.
   */
  public final byte dequeue() {
    if (queueCount <= 0) {
      return -1;
    }
    byte cell = queueBuf[queueHead];
    queueHead++;
    if (queueHead >= queueBuf.length) {
      queueHead = 0;
    }
    queueCount--;
    return cell;
  }

  // Floods the powered flag (0x1000) from the start cell through connected hex sides
  public final void resetSignals() {
    // Every powered flag is cleared before the flood, so only cells still connected after a turn
    // end up powered.
    int nx = 0;
    int ny = 0;
    clearQueue();
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        mapCells[y][x] &= ~0x1000;
      }
    }
    // Packed as x << 4 | y; dequeue recovers x with >> 4 & 0xf, which also works when x is 8 or
    // more and the byte is negative.
    enqueue((byte) (startX << 4 | startY & 0xf));
    while (!queueEmpty()) {
      byte cell = dequeue();
      int cx = cell >> 4 & 0xf;
      int cy = cell & 0xf;
      short bits = mapCells[cy][cx];
      int kind = (bits & 0xf00) >> 8;
      mapCells[cy][cx] |= 0x1000;
      // The first special cell reached sets the result and starts phase 2 for 20 ticks. Results 2
      // and 3 stick, but a 1 can still be replaced by a later 2 or 3 in the same flood.
      if (kind != 0 && hexResult != 3 && hexResult != 2) {
        hexResult = kind;
        phase = 2;
        animTicks = 20;
      }
      // Even rows sit half a cell to the right (paintMap indents them 12 px), so diagonal
      // neighbours depend on row parity. Sides run clockwise from east: on an even row side 1
      // leads to (x+1, y+1) and side 4 to (x, y-1).
      if (cy % 2 == 0) {
        for (int dir = 0; dir < 6; dir++) {
          if ((bits >> dir & 1) != 0) {
            boolean blocked = false;
            switch (dir) {
              case 0:
                if ((nx = cx + 1) >= mapWidth) {
                  blocked = true;
                  break;
                }
                ny = cy;
                break;
              case 1:
                nx = cx + 1;
                if ((ny = cy + 1) < mapHeight && nx < mapWidth) {
                  break;
                }
                blocked = true;
                break;
              case 2:
                if ((ny = cy + 1) >= mapHeight) {
                  blocked = true;
                  break;
                }
                nx = cx;
                break;
              case 3:
                if ((nx = cx - 1) < 0) {
                  blocked = true;
                  break;
                }
                ny = cy;
                break;
              case 4:
                if ((ny = cy - 1) < 0) {
                  blocked = true;
                  break;
                }
                nx = cx;
                break;
              case 5:
                nx = cx + 1;
                if ((ny = cy - 1) >= 0 && nx < mapWidth) {
                  break;
                }
                blocked = true;
                break;
              default:
                blocked = true;
                break;
            }
            if (!blocked) {
              int back = (dir + 3) % 6;
              // A neighbour joins only if its facing side (dir + 3) % 6 is open too and it is not
              // already powered; (bits & 0xf000) >> 12 & 1 is the 0x1000 flag.
              if ((mapCells[ny][nx] >> back & 1) != 0 && ((mapCells[ny][nx] & 0xf000) >> 12 & 1) == 0) {
                enqueue((byte) (nx << 4 | ny & 0xf));
              }
            }
          }
        }
        continue;
      }
      // Odd rows: side 1 leads straight down to (x, y+1), side 2 to (x-1, y+1), side 4 to (x-1,
      // y-1) and side 5 to (x, y-1).
      for (int dir = 0; dir < 6; dir++) {
        if ((bits >> dir & 1) != 0) {
          boolean blocked = false;
          switch (dir) {
            case 0:
              if ((nx = cx + 1) >= mapWidth) {
                blocked = true;
                break;
              }
              ny = cy;
              break;
            case 1:
              if ((ny = cy + 1) >= mapHeight) {
                blocked = true;
                break;
              }
              nx = cx;
              break;
            case 2:
              nx = cx - 1;
              ny = cy + 1;
              if (nx >= 0 && ny < mapHeight) {
                break;
              }
              blocked = true;
              break;
            case 3:
              if ((nx = cx - 1) < 0) {
                blocked = true;
                break;
              }
              ny = cy;
              break;
            case 4:
              nx = cx - 1;
              ny = cy - 1;
              if (nx >= 0 && ny >= 0) {
                break;
              }
              blocked = true;
              break;
            case 5:
              if ((ny = cy - 1) < 0) {
                blocked = true;
                break;
              }
              nx = cx;
              break;
            default:
              blocked = true;
              break;
          }
          if (!blocked) {
            int back = (dir + 3) % 6;
            if ((mapCells[ny][nx] >> back & 1) != 0 && ((mapCells[ny][nx] & 0xf000) >> 12 & 1) == 0) {
              enqueue((byte) (nx << 4 | ny & 0xf));
            }
          }
        }
      }
    }
  }

  // Rotates the six side bits of a cell by the given number of steps
  public final void rotateCell(int x, int y, int steps) {
    short cell;
    if (((cell = mapCells[y][x]) & 0x2000) != 0) {
      return;
    }
    // Rotates the six side bits with wrap-around: 100001 turned by +1 gives 000011, and 000011
    // turned by -1 gives 100001. Bits above 5 are kept, and a fixed cell (0x2000) is left alone.
    int sides = cell & 0x3f;
    int shifted;
    int wrapped;
    if (steps > 0) {
      shifted = sides << steps;
      wrapped = (shifted & ~0x3f) >> 6;
    } else {
      int amount = -steps;
      wrapped = sides << 6 - amount;
      shifted = sides >> amount;
    }
    mapCells[y][x] &= ~0x3f;
    mapCells[y][x] |= (shifted | wrapped) & 0x3f;
  }

  public final void loadTileSprites() {
    tileBase = spriteLoader.request(490);
    tileDefault = spriteLoader.request(493);
    tileHighlight = spriteLoader.request(494);
    tileStartMark = spriteLoader.request(495);
    tileBlocked = spriteLoader.request(496);
    tileLockOff = spriteLoader.request(497);
    tileLockOn = spriteLoader.request(498);
    tileGateOff = spriteLoader.request(499);
    tileGateOn = spriteLoader.request(500);
  }

  public final void loadHexMap(int index) {
    // Map data: width, height, start x and y, cursor x and y, then width * height cells row by
    // row. The flood runs once at load, so hexResult is cleared first.
    short[] data = LevelData.hexMaps[index];
    mapWidth = data[0];
    mapHeight = data[1];
    mapCells = new short[mapHeight][mapWidth];
    initQueue();
    hexResult = 0;
    for (int y = 0; y < mapHeight; y++) {
      for (int x = 0; x < mapWidth; x++) {
        mapCells[y][x] = data[6 + x + y * mapWidth];
      }
    }
    targetX = data[4];
    targetY = data[5];
    startX = data[2];
    startY = data[3];
    resetSignals();
  }

  /**
   * Draws the hex grid centred on (cx, cy) with 24 px columns and 20 px rows, even rows indented
   * 12 px. Example: a 5 by 4 grid at (120, 100) starts at left 54, top 54.
   */
  public final void paintMap(Graphics g, int cx, int cy) {
    tileBase.draw(g, cx, cy, 0);
    int left = cx - (mapWidth * 24 + 12 >> 1);
    int top = cy - (mapHeight * 20 + 12 >> 1);
    int rowY = top + 12;
    for (int row = 0; row < mapHeight; row++) {
      int colX = left + 12 + (row % 2 == 0 ? 12 : 0);
      for (int col = 0; col < mapWidth; col++) {
        short cell;
        // Cells with no open sides leave a gap.
        if (((cell = mapCells[row][col]) & 0x3f) == 0) {
          colX += 24;
        } else {
          int kind = (cell & 0xf00) >> 8;
          int lit = ((cell & 0xf000) >> 12 & 1) != 0 ? 1 : 0;
          short turn;
          Sprite tile;
          // The cursor cell uses the highlight tile and turns its spokes by stepOffset; special
          // kinds show lit or unlit tiles.
          if (targetX == col && targetY == row) {
            turn = stepOffset;
            tile = tileHighlight;
          } else {
            turn = 0;
            if (kind == 3) {
              if (lit != 0) {
                tile = tileLockOn;
              } else {
                tile = tileLockOff;
              }
            } else if (kind == 2) {
              if (lit != 0) {
                tile = tileGateOn;
              } else {
                tile = tileGateOff;
              }
            } else if (kind == 1) {
              tile = tileBlocked;
            } else if (startX == col && startY == row) {
              tile = tileStartMark;
            } else {
              tile = tileDefault;
            }
          }
          tile.draw(g, colX, rowY, 0);
          tile.nextFrame();
          // Spokes are drawn only on ordinary cells: a 12 px line per open side at side * 60
          // degrees, with a darker line on each side. Powered spokes blink on 3 of every 5 ticks
          // while the result is shown.
          if (kind != 3 && kind != 2 && tile != tileStartMark && tile != tileBlocked) {
            for (int side = 0; side < 6; side++) {
              if ((cell >> side & 1) != 0) {
                int angle = side * 60 + turn;
                int sinA = sin(angle);
                int dx = 12 * sin(angle + 90) >> 8;
                int dy = 12 * sinA >> 8;
                if (lit != 0) {
                  int color = 15881368;
                  if (phase == 2) {
                    if (animTicks % 5 < 3) {
                      g.setColor(4769941);
                      g.drawLine(colX, rowY - 1, colX + dx, rowY + dy - 1);
                      g.drawLine(colX, rowY + 1, colX + dx, rowY + dy + 1);
                      g.setColor(color);
                      g.drawLine(colX, rowY, colX + dx, rowY + dy);
                    }
                  } else {
                    g.setColor(4769941);
                    g.drawLine(colX, rowY - 1, colX + dx, rowY + dy - 1);
                    g.drawLine(colX, rowY + 1, colX + dx, rowY + dy + 1);
                    g.setColor(color);
                    g.drawLine(colX, rowY, colX + dx, rowY + dy);
                  }
                } else {
                  int color = 13428915;
                  g.setColor(4769941);
                  g.drawLine(colX, rowY - 1, colX + dx, rowY + dy - 1);
                  g.drawLine(colX, rowY + 1, colX + dx, rowY + dy + 1);
                  g.setColor(color);
                  g.drawLine(colX, rowY, colX + dx, rowY + dy);
                }
              }
            }
            colX += 24;
          } else {
            colX += 24;
          }
        }
      }
      rowY += 20;
    }
  }

  /**
   * Effect sprite 0 is the flying object, sprite 1 the impact; state -1 means no effect.
   */
  public static final void initEffects() {
    effectSprites = new Sprite[2];
    effectSprites[0] = spriteLoader.request(252);
    effectSprites[1] = spriteLoader.newSprite(253, false);
    animState = -1;
    animUnit = null;
  }

  /**
   * Throws an effect from the unit's facing side. Speed is the slot's range times 256 and the
   * angle facing * 90 - 90, so facing 0 goes up, 1 right, 2 down and 3 left. The start is moved
   * just past the unit's 16 px tile on that side.
   */
  public static final void launchEffect(Unit unit) {
    int speed = unit.slotPieces[unit.slot].range << 8;
    int angle = unit.facingCode * 90 - 90;
    int sinA = sin(angle);
    animDx = speed * sin(angle + 90) >> 8;
    animDy = speed * sinA >> 8;
    animX = unit.pixelX() << 8;
    animY = unit.pixelY() << 8;
    switch (unit.facingCode) {
      case 0:
        animY = (unit.row << 4) - 1 << 8;
        break;
      case 1:
        animX = (unit.col << 4) + 16 << 8;
        break;
      case 2:
        animY = (unit.row << 4) + 16 << 8;
        break;
      case 3:
        animX = (unit.col << 4) - 1 << 8;
        break;
      default:
        break;
    }
    stepX = 0;
    stepY = 0;
    animUnit = unit;
    animState = 0;
    animTimer = 50;
  }

  // Moves the thrown effect out and homes it back to its owner
  public final void updateEffect() {
    switch (animState) {
      case 0: {
        // Position >> 12 is the 16 px tile. A unit of type 7 or 8 in animation 0 gets a message,
        // types 21, 29, 37 and 38 take damage on every frame they are touched, and a tile with
        // flag 8 turns the effect into its impact.
        int tileX = animX >> 12;
        int tileY = animY >> 12;
        int hitId;
        if ((hitId = world.scene.map.firstAt(tileX, tileY)) > 0) {
          Unit hit;
          switch ((hit = ActorRegistry.find(hitId)).unitType) {
            case 7:
            case 8:
              if (hit.animation == 0) {
                Messages.send(67108865, hit.id, 0, 0);
              }
              break;
            case 21:
            case 29:
            case 37:
            case 38:
              world.scene.skills.hit(animUnit, hit, animUnit.slotPieces[animUnit.slot].damage);
              break;
            default:
              break;
          }
        }
        if ((world.scene.map.flagsAt(tileX, tileY) & 8) != 0) {
          animState = 1;
          return;
        }
        int homeX = (animUnit.col << 4) + animUnit.subCol << 8;
        int homeY = (animUnit.row << 4) + animUnit.subRow << 8;
        int dx = homeX - animX;
        int dy = homeY - animY;
        // The effect keeps flying unless it is within 16 px (4096) of its owner on both axes and
        // already moving toward the owner on both axes; then it disappears.
        if (dx == 0 && dy == 0 || ((dx > 0 ? 1 : 0) ^ (animDx > 0 ? 1 : 0)) != 0
            || ((dy > 0 ? 1 : 0) ^ (animDy > 0 ? 1 : 0)) != 0 || animX <= homeX - 4096 || animX >= homeX + 4096
            || animY <= homeY - 4096 || animY >= homeY + 4096) {
          int dist;
          if ((dist = distance(dx, dy)) == 0) {
            stepX = 0;
            stepY = 0;
          } else {
            // Pull toward the owner is 128, half a pixel per frame each frame, split along the
            // direction, less a drag that grows with the square of speed. Example: speed 2048
            // gives drag ((4096 >> 8) * 2048) >> 8 = 128 against the motion, cancelling the pull
            // at 8 px per frame.
            stepX = dx * 128 / dist;
            stepY = dy * 128 / dist;
            int speed;
            if ((speed = distance(animDx, animDy)) != 0) {
              int drag = (2 * speed >> 8) * speed >> 8;
              stepX += -animDx * drag / speed;
              stepY += -animDy * drag / speed;
            }
          }
          int accelX = stepX;
          int accelY = stepY;
          // During the first 50 frames the smaller pull component is multiplied by 16, bending the
          // path sideways toward the owner sooner.
          if (animTimer > 0) {
            if (Math.abs(accelX) > Math.abs(accelY)) {
              accelY *= 16;
            } else {
              accelX *= 16;
            }
            animTimer--;
          }
          animDx += accelX;
          animDy += accelY;
          animX += animDx;
          animY += animDy;
          effectSprites[animState].nextFrame();
          return;
        }
        animState = -1;
        return;
      }

      case 1:
        // The impact plays once and then the effect ends.
        if (effectSprites[animState].finished) {
          animState = -1;
          return;
        }
        effectSprites[animState].nextFrame();
        break;

      default:
        break;
    }
  }

  /**
   * Allocates the 50 particles and leaves them off until startStars.
   */
  public static final void initStars() {
    starX = new short[50];
    starY = new short[50];
    starSpeedY = new byte[50];
    starSpeedX = new byte[50];
    starSize = new byte[50];
    starMode = -1;
  }

  /**
   * Picks one of three presets and scatters all 50 particles across the play area with random
   * speeds and sizes from inclusive ranges, for example size 1 to 3 in mode 0.
   */
  public static final void startStars(int mode) {
    starMode = mode;
    int minSpeedY;
    int maxSpeedY;
    int minSize;
    int maxSize;
    switch (mode) {
      case 0:
        starMinSpeedX = 3;
        minSpeedY = 6;
        starMaxSpeedX = 6;
        maxSpeedY = 11;
        minSize = 1;
        maxSize = 3;
        windTimerMin = 200;
        windTimerMax = 280;
        windMin = -6;
        windMax = 6;
        starEnabled = true;
        break;
      case 1:
        starMinSpeedX = 0;
        minSpeedY = 10;
        starMaxSpeedX = 1;
        maxSpeedY = 15;
        minSize = 2;
        maxSize = 5;
        windTimerMin = 10;
        windTimerMax = 20;
        windMin = -2;
        windMax = 2;
        starEnabled = true;
        break;
      case 2:
        starMinSpeedX = 8;
        minSpeedY = 2;
        starMaxSpeedX = 12;
        maxSpeedY = 8;
        minSize = 1;
        maxSize = 2;
        windTimerMin = 400;
        windTimerMax = 500;
        windMin = 2;
        windMax = 5;
        starEnabled = true;
        break;
      default:
        return;
    }
    for (int i = 0; i < 50; i++) {
      starX[i] = (short) randomRange(0, playWidth - 1);
      starY[i] = (short) randomRange(0, playHeight - 1);
      starSpeedX[i] = (byte) randomRange(starMinSpeedX, starMaxSpeedX);
      starSpeedY[i] = (byte) randomRange(minSpeedY, maxSpeedY);
      starSize[i] = (byte) randomRange(minSize, maxSize);
    }
  }

  public static final void updateStars() {
    if (starMode == -1) {
      return;
    }
    int noise = 0;
    if (starEnabled) {
      // When windTimer reaches 1 a new wind offset and duration are drawn; mode 0 keeps each gust
      // 200 to 280 frames.
      if (windTimer > 1) {
        windTimer--;
      } else {
        windTimer = randomRange(windTimerMin, windTimerMax);
        windOffset = randomRange(windMin, windMax);
      }
    }
    for (int i = 0; i < 50; i++) {
      // One random value feeds sixteen particles, four bits each
      if (i % 16 == 0) {
        noise = randomRange(0, Integer.MAX_VALUE);
      }
      // A nibble of 13-15 speeds the particle up by one, 0-3 slows it, the rest leave it, and the
      // speed is then clamped to the mode's range.
      int bits = noise & 0xf;
      noise >>= 4;
      if (bits > 12) {
        starSpeedX[i]++;
      } else if (bits < 4) {
        starSpeedX[i]--;
      }
      starSpeedX[i] = (byte) clamp(starSpeedX[i], starMinSpeedX, starMaxSpeedX);
      // Particles wrap sideways and restart at the top after leaving the bottom.
      starX[i] += starSpeedX[i] + windOffset;
      if (starX[i] < 0) {
        starX[i] += playWidth;
      } else if (starX[i] > playWidth) {
        starX[i] -= playWidth;
      }
      starY[i] += starSpeedY[i];
      if (starY[i] > playHeight) {
        starY[i] = 0;
      }
    }
  }

  public static final void paintStars(Graphics g) {
    if (starMode == -1) {
      return;
    }
    // The clip keeps particles off the bottom two rows of the play area and is restored to the
    // full screen afterwards.
    g.setClip(0, 0, playWidth, playHeight - 2);
    switch (starMode) {
      case 0:
        g.setColor(16777215);
        for (int i = 0; i < 50; i++) {
          g.fillRect(starX[i], starY[i], starSize[i], starSize[i]);
        }
        break;
      case 1:
        g.setColor(7717375);
        for (int i = 0; i < 50; i++) {
          // Mode 1 draws streaks pointing back along the motion, size / 10 of the velocity long.
          int speedX = starSpeedX[i] + windOffset;
          int lengthX = speedX * starSize[i] / 10;
          int lengthY = starSpeedY[i] * starSize[i] / 10;
          g.drawLine(starX[i], starY[i], starX[i] - lengthX, starY[i] - lengthY);
        }
        break;
      case 2:
        g.setColor(16763471);
        for (int i = 0; i < 50; i++) {
          g.fillRect(starX[i], starY[i], starSize[i], starSize[i]);
        }
        break;
      default:
        break;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Mode 0 counts up from 0, mode 1 down from 15. A negative target means no screen change when
   * the count-down ends.
   */
  public static final void startFade(int mode, int target) {
    fadeMode = mode;
    fadeTarget = target;
    switch (mode) {
      case 0:
        fadeFrame = 0;
        break;
      case 1:
        fadeFrame = 15;
        return;
      default:
        break;
    }
  }

  public static final void updateFade() {
    switch (fadeMode) {
      case 0:
        fadeFrame++;
        // Fade-in counts 0..15 and stays at 15. Fade-out counts down to 0, then switches to screen
        // fadeTarget unless it is negative.
        if (fadeFrame >= 16) {
          fadeFrame = 15;
        }
        // Both modes force a full HUD redraw on every fade frame.
        resetSlotCache();
        break;
      case 1:
        fadeFrame--;
        if (fadeFrame < 0) {
          fadeFrame = 0;
          fadeMode = -1;
          if (fadeTarget >= 0) {
            setScreen(fadeTarget);
          }
        }
        resetSlotCache();
        return;
      default:
        break;
    }
  }

  public static final void initToast() {
    toastTimer = -1;
  }

  /**
   * A null message is ignored, and any toast already showing keeps its time.
   */
  public static final void showToast(String message) {
    if (message == null) {
      return;
    }
    toast = message;
    toastTimer = 50;
  }

  public static final void hideToast() {
    toastTimer = -1;
  }

  public static final void paintToast(Graphics g) {
    // Drawn before the countdown, so a 50-frame timer shows for 51 frames.
    if (toastTimer < 0) {
      return;
    }
    font.drawWrapped(g, toast, 0, 5, playWidth, playHeight, 2);
    toastTimer--;
  }

  /**
   * Frame sprite per dialog kind plus four portraits; the arrow sprite plays once per kind 0
   * dialog.
   */
  public final void loadDialogSprites() {
    dialogKind = -1;
    dialogFrames = new Sprite[2];
    portraits = new Sprite[4];
    dialogFrames[0] = spriteLoader.request(650);
    dialogFrames[1] = spriteLoader.request(485);
    dialogArrow = spriteLoader.newSprite(654, false);
    portraits[0] = spriteLoader.request(467);
    portraits[1] = spriteLoader.request(468);
    portraits[2] = spriteLoader.request(469);
    portraits[3] = spriteLoader.request(470);
  }

  /**
   * Draws the open dialog. Kind 0 is centred in the play area. Kind 1 drops from above while
   * dialogScroll is below the frame height, then its portrait slides left into place, and lines
   * appear only when fully in. Example: frame height 60 and portrait width 40 give six frames of
   * drop and four of portrait.
   */
  public final void paintDialog(Graphics g) {
    if (dialogKind == -1) {
      hudOffsetY = 0;
      return;
    }
    String title = dialogText;
    int lineHeight = font.lineHeight;
    int padTop = dialogPadTop[dialogKind];
    int padSide = dialogPadSide[dialogKind];
    int gap = 5;
    int textWidth = dialogTextWidth;
    int titleWidth;
    int titleHeight;
    if (title != null) {
      titleWidth = textWidth;
      titleHeight = font.wrappedHeight(dialogText, textWidth);
    } else {
      titleWidth = 0;
      titleHeight = 0;
      gap = 0;
      title = null;
    }
    String[] lines;
    int linesWidth;
    int linesHeight;
    if (dialogLines != null) {
      lines = dialogLines[dialogPage];
      int count = dialogLastLine - dialogFirstLine + 1;
      linesWidth = textWidth;
      linesHeight = count * lineHeight;
    } else {
      linesWidth = 0;
      linesHeight = 0;
      gap = 0;
      lines = null;
    }
    // Box size used when no frame sprite exists: text plus twice the padding plus 8. The gap
    // between title and lines is dropped when either part is missing.
    int boxWidth = (linesWidth == 0 ? titleWidth : linesWidth) + (padSide << 1) + 8;
    int boxHeight = titleHeight + gap + linesHeight + (padTop << 1) + 8;
    int frameWidth;
    int frameHeight;
    if (dialogFrames[dialogKind] != null) {
      short[] bounds = dialogFrames[dialogKind].getBounds();
      frameWidth = bounds[2] - bounds[0];
      frameHeight = bounds[3] - bounds[1];
    } else {
      frameWidth = boxWidth;
      frameHeight = boxHeight;
    }
    int frameX;
    int frameY;
    switch (dialogKind) {
      case 0:
        frameX = playWidth / 2 - (frameWidth >> 1);
        frameY = playHeight / 2 - (frameHeight >> 1);
        break;
      case 1: {
        int portraitWidth = portraits[0].getBounds()[2] - portraits[0].getBounds()[0];
        if (boxWidth + portraitWidth >= playWidth) {
          frameX = portraitWidth;
        } else {
          frameX = playWidth / 2 - (boxWidth + portraitWidth >> 1) + portraitWidth;
        }
        if ((frameY = dialogScroll - frameHeight) < portraitWidth) {
          lines = null;
        }
        if (frameY >= 0) {
          int portraitX = frameX + portraitWidth - frameY;
          frameY = 0;
          portraits[pagePortrait[dialogPage]].draw(g, portraitX, 11, 0);
          // The HUD bar moves below the portrait while it is shown.
          hudOffsetY = 11 + portraits[0].getBounds()[3] - portraits[0].getBounds()[1];
        }
        break;
      }
      default:
        return;
    }
    int textX = frameX + padSide + 4;
    int textY = frameY + padTop + 4;
    // For code cz a kind 0 dialog moves its text up 3 px.
    if (languageCode.equals("cz") && dialogKind == 0) {
      textY -= 3;
    }
    int lineX = textX;
    int lineY = textY + titleHeight + gap;
    if (dialogFrames[dialogKind] != null) {
      dialogFrames[dialogKind].draw(g, frameX, frameY, 0);
      if (dialogKind == 0 && !dialogArrow.finished) {
        dialogArrow.draw(g, frameX, frameY, 0);
        dialogArrow.nextFrame();
      }
    }
    if (title != null) {
      font.drawWrapped(g, title, textX, textY, titleWidth, titleHeight, 2);
    }
    // Lines are hidden while sliding out; the next-page arrow bobs 1 px every five frames.
    if (dialogState != 2 && lines != null) {
      for (int line = dialogFirstLine; line <= dialogLastLine; line++) {
        font.drawString(graphics, lines[line], lineX, lineY, linesWidth, linesHeight, 1);
        lineY += lineHeight;
      }
      graphics.setColor(4849663);
      int bob;
      if (frameCounter % 10 < 5) {
        bob = 1;
      } else {
        bob = 0;
      }
      paintArrow(graphics, 1, frameX + frameWidth - padSide - 2, frameY + frameHeight - padTop - 2 + bob);
      frameCounter++;
    }
  }

  // Pages in the text are separated by '|'; a page may start with "[n]" to pick a portrait
  public static final void openDialog(int kind, String title, String text, int offsetX, int offsetY) {
    dialogKind = kind;
    dialogText = title;
    dialogLines = null;
    dialogScroll = 0;
    dialogState = 1;
    switch (kind) {
      case 0: {
        // Code cz fits one line per kind 0 box, other languages two; kind 1 shows three.
        if (languageCode.equals("cz")) {
          dialogMaxLines = 1;
        } else {
          dialogMaxLines = 2;
        }
        // Text width = frame width - 8 - twice the side padding; a 200 px kind 0 frame gives 200 -
        // 8 - 56 = 136.
        dialogTextWidth = dialogFrames[kind].getBounds()[2] - dialogFrames[kind].getBounds()[0] - 8 - (dialogPadSide[kind] << 1);
        dialogArrow.setFrame(0);
        setScreen(24);
        break;
      }
      case 1: {
        dialogMaxLines = 3;
        dialogTextWidth = dialogFrames[kind].getBounds()[2] - dialogFrames[kind].getBounds()[0] - 8 - (dialogPadSide[kind] << 1);
        setScreen(24);
        break;
      }
      default:
        dialogMaxLines = -1;
        dialogTextWidth = -1;
        break;
    }
    dialogPage = 0;
    dialogFirstLine = 0;
    dialogLastLine = 0;
    if (text != null) {
      int from = 0;
      int pages = 0;
      int length = text.length();
      int bar;
      // Counts pages split by '|': a|b gives two pages, while a trailing a| still gives one.
      do {
        from = (bar = text.indexOf(124, from)) + 1;
        pages++;
      } while (bar >= 0 && from < length);
      dialogLines = new String[pages][];
      pagePortrait = new byte[pages];
      int wrapWidth = dialogTextWidth;
      int maxLines = dialogMaxLines;
      int start = 0;
      int page = 0;
      do {
        int end;
        if ((end = text.indexOf(124, start)) < 0) {
          end = length;
        }
        // A page starting with [n] takes digit n as its portrait and drops the three prefix
        // characters; other pages keep portrait 0.
        if (text.charAt(start) == '[') {
          start++;
          pagePortrait[page] = Byte.parseByte(text.substring(start, start + 1));
          start += 2;
        }
        String pageText = text.substring(start, end);
        dialogLines[page] = font.wrap(pageText, wrapWidth);
        start = end + 1;
      } while (++page < pages);
      int remaining;
      // The first box shows up to maxLines lines of page 0.
      if ((remaining = dialogLines[dialogPage].length - dialogFirstLine) > maxLines) {
        dialogLastLine = maxLines - 1;
      } else {
        dialogLastLine = remaining - 1;
      }
    }
    // Full HUD redraw and no toast while the dialog is open.
    resetSlotCache();
    hideToast();
  }

  /**
   * Returns kinds 0 and 1 to play and clears the dialog text.
   */
  public final void closeDialog() {
    switch (dialogKind) {
      case 0:
      case 1:
        setScreen(21);
        break;
      default:
        break;
    }
    dialogKind = -1;
    dialogText = null;
    dialogLines = null;
    resetSlotCache();
  }

  /**
   * Per-frame dialog logic. Confirm (keys 6/16) shows the next box of up to dialogMaxLines lines,
   * then the next page. After the last page kind 0 closes at once, while kind 1 keeps its last box
   * and starts sliding out.
   */
  public final void updateDialogState() {
    switch (dialogKind) {
      case 0:
      case 1:
        if (isPressed(262176)) {
          // Clearing keys keeps this press from being seen again in the same frame.
          clearKeys();
          String[][] pages = dialogLines;
          dialogFirstLine = dialogLastLine + 1;
          if (dialogFirstLine >= pages[dialogPage].length) {
            dialogPage++;
            if (dialogPage >= pages.length) {
              if (dialogKind != 1) {
                closeDialog();
                return;
              }
              dialogFirstLine--;
              dialogPage--;
              dialogState = 2;
            } else {
              dialogFirstLine = 0;
            }
          }
          int maxLines = dialogMaxLines;
          dialogLastLine = dialogFirstLine;
          int remaining;
          if ((remaining = dialogLines[dialogPage].length - dialogFirstLine) > maxLines) {
            dialogLastLine += maxLines - 1;
          } else {
            dialogLastLine += remaining - 1;
          }
        }
        dialogFrames[dialogKind].nextFrame();
        if (dialogKind == 1) {
          // Kind 1 slides in 10 px per frame up to frame height + portrait width, then stays in
          // state 0 animating the portrait; in state 2 it slides out and closes at 0.
          if (dialogState == 1) {
            int frameHeight = dialogFrames[dialogKind].getBounds()[3] - dialogFrames[dialogKind].getBounds()[1];
            int portraitWidth = portraits[0].getBounds()[2] - portraits[0].getBounds()[0];
            dialogScroll += 10;
            if (dialogScroll > frameHeight + portraitWidth) {
              dialogScroll = frameHeight + portraitWidth;
              dialogState = 0;
              return;
            }
          } else {
            if (dialogState != 2) {
              portraits[pagePortrait[dialogPage]].nextFrame();
              return;
            }
            dialogScroll -= 10;
            if (dialogScroll < 0) {
              dialogScroll = 0;
              closeDialog();
              return;
            }
          }
        }
        return;
      default:
        return;
    }
  }

  /**
   * Maps key numbers 1 to 20 to held bits, one bit each; for example key 19 sets 0x10000. Other
   * key numbers are ignored.
   */
  public final void onKeyDown(int key) {
    int held = keysHeld;
    switch (key) {
      case 1:
        held |= 1;
        break;
      case 2:
        held |= 2;
        break;
      case 3:
        held |= 4;
        break;
      case 4:
        held |= 8;
        break;
      case 5:
        held |= 0x10;
        break;
      case 6:
        held |= 0x20;
        break;
      case 7:
        held |= 0x40;
        break;
      case 8:
        held |= 0x80;
        break;
      case 9:
        held |= 0x100;
        break;
      case 10:
        held |= 0x200;
        break;
      case 11:
        held |= 0x400;
        break;
      case 12:
        held |= 0x800;
        break;
      case 13:
        // When extraFlags is set, key 13 acts as those keys instead of bit 0x80000. onKeyUp has
        // to use the same mapping, or the bit would stay set.
        if (extraFlags != 0) {
          held |= extraFlags;
          break;
        }
        held |= 0x80000;
        break;
      case 14:
        held |= 0x1000;
        break;
      case 15:
        held |= 0x2000;
        break;
      case 16:
        held |= 0x40000;
        break;
      case 17:
        held |= 0x4000;
        break;
      case 18:
        held |= 0x8000;
        break;
      case 19:
        held |= 0x10000;
        break;
      case 20:
        held |= 0x20000;
        break;
      default:
        break;
    }
    keysHeld = held;
  }

  /**
   * Clears the same bit onKeyDown set for each key, including the key 13 remapping.
   */
  public final void onKeyUp(int key) {
    int held = keysHeld;
    switch (key) {
      case 1:
        held &= ~1;
        break;
      case 2:
        held &= ~2;
        break;
      case 3:
        held &= ~4;
        break;
      case 4:
        held &= ~8;
        break;
      case 5:
        held &= ~0x10;
        break;
      case 6:
        held &= ~0x20;
        break;
      case 7:
        held &= ~0x40;
        break;
      case 8:
        held &= ~0x80;
        break;
      case 9:
        held &= ~0x100;
        break;
      case 10:
        held &= ~0x200;
        break;
      case 11:
        held &= ~0x400;
        break;
      case 12:
        held &= ~0x800;
        break;
      case 13:
        if (extraFlags != 0) {
          held &= ~extraFlags;
          break;
        }
        held &= ~0x80000;
        break;
      case 14:
        held &= ~0x1000;
        break;
      case 15:
        held &= ~0x2000;
        break;
      case 16:
        held &= ~0x40000;
        break;
      case 17:
        held &= ~0x4000;
        break;
      case 18:
        held &= ~0x8000;
        break;
      case 19:
        held &= ~0x10000;
        break;
      case 20:
        held &= ~0x20000;
        break;
      default:
        break;
    }
    keysHeld = held;
  }

  public static final void updateKeys() {
    // Edge detection: with last frame 0x10 and now 0x30, keysDown becomes 0x20.
    keysDown = ~keysPrev & keysHeld;
    keysPrev = keysHeld;
  }

  public static final void clearKeys() {
    // Drops held keys too, so a key still down counts again only after it is pressed anew.
    keysDown = 0;
    keysPrev = 0;
    keysHeld = 0;
  }

  /**
   * True when any bit of mask is held; most masks combine two keys, such as 262176 for keys 6 and
   * 16.
   */
  public static final boolean isHeld(int mask) {
    if ((keysHeld & mask) != 0) {
      return true;
    }
    return false;
  }

  public static final void setExtraFlags(int flags) {
    // Old extra bits are cleared from the held set first, so a key 13 held during the change does
    // not leave them stuck.
    keysHeld &= ~extraFlags;
    extraFlags = flags;
  }

  /**
   * True when any bit of mask was newly pressed this frame.
   */
  public static final boolean isPressed(int mask) {
    if ((keysDown & mask) != 0) {
      return true;
    }
    return false;
  }

  public static final boolean anyPressed() {
    if (keysDown != 0) {
      return true;
    }
    return false;
  }

  public static final void exitGame() {
    Device.exit();
  }

  public final void clearTexts() {
    textTable = null;
    levelTexts = null;
  }

  // Entries 0-22 and 23-49 are two alternative sets; only one of them is kept
  public static final void loadTexts(boolean firstSet) {
    try {
      // Each string is stored in readUTF form, a two-byte length then the bytes, so reading a
      // short and skipping that many bytes steps over one string. Strings 0 to 100 are read in
      // order, skipping only the set not chosen.
      textTable = new String[101];
      DataReader reader = ResourceLoader.open("/text__" + Config.languages[languageIndex].toLowerCase());
      reader.readHeader();
      int index;
      if (firstSet) {
        for (index = 0; index <= 22; index++) {
          textTable[index] = reader.readUTF();
        }
        for (; index <= 49; index++) {
          reader.skip(reader.readShort());
        }
      } else {
        for (index = 0; index <= 22; index++) {
          reader.skip(reader.readShort());
        }
        for (; index <= 49; index++) {
          textTable[index] = reader.readUTF();
        }
      }
      for (; index <= 100; index++) {
        textTable[index] = reader.readUTF();
      }
      reader.close();
      if (textTable[49] != null) {
        int star = textTable[49].indexOf(42);
        textTable[49] = textTable[49].substring(0, star) + platformId + textTable[49].substring(star + 1);
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Index -1 and other out-of-range values give null, which setHintLabels uses for no hint.
   */
  public static final String text(int index) {
    if (index >= 0 && index < 101) {
      return textTable[index];
    }
    return null;
  }

  /**
   * Reads a count and then that many strings from the level's text file for the current language.
   */
  public static final void loadLevelTexts(int level) {
    DataReader reader = ResourceLoader.open("/" + level + "_0__" + Config.languages[languageIndex].toLowerCase());
    int count = reader.readShort();
    levelTexts = new String[count];
    for (int i = 0; i < count; i++) {
      levelTexts[i] = reader.readUTF();
    }
    reader.close();
  }

  public static final String levelText(int index) {
    if (index >= 0 && index < levelTexts.length) {
      return levelTexts[index];
    }
    return null;
  }

  /**
   * Sets the current level and raises best* if the new position comes later in play order. Room,
   * floor and slot are 1-based indexes into LevelData.stages.
   */
  public final void moveTo(int room, int floor, int slot) {
    if (progressIndex(room, floor, slot) > progressIndex(bestRoom, bestFloor, bestSlot)) {
      bestRoom = room;
      bestFloor = floor;
      bestSlot = slot;
    }
    curRoom = room;
    curFloor = floor;
    curSlot = slot;
    levelId = LevelData.stages[room - 1][floor - 1][slot - 1];
  }

  public final int roomCount() {
    return LevelData.stages.length;
  }

  public final int floorCount(int room) {
    return LevelData.stages[room - 1].length;
  }

  public final int slotCount(int room, int floor) {
    return LevelData.stages[room - 1][floor - 1].length;
  }

  /**
   * Position in play order counting every slot of earlier rooms and floors. Example: room 1 with
   * floors of 2 and 3 slots puts (2, 1, 2) at 5 + 2 = 7.
   */
  public final int progressIndex(int room, int floor, int slot) {
    int total = 0;
    for (int r = 1; r < room; r++) {
      int floors = floorCount(r);
      for (int f = 1; f <= floors; f++) {
        total += slotCount(r, f);
      }
    }
    for (int f = 1; f < floor; f++) {
      total += slotCount(room, f);
    }
    return total + slot;
  }

  /**
   * Floors before this room plus the floor; the main menu uses it as the number of floors offered
   * in level select.
   */
  public final int floorIndex(int room, int floor) {
    int total = 0;
    for (int r = 1; r < room; r++) {
      total += floorCount(r);
    }
    return total + floor;
  }

  /**
   * The reverse of floorIndex. For example, floor counts {3,2} and index 4 give room 2, floor 1.
   * Indexes past the end leave levelRoom and levelFloor unchanged.
   */
  public final void locateFloor(int index) {
    int total = 0;
    for (int r = 1; r <= roomCount(); r++) {
      int floors = floorCount(r);
      if ((total += floors) >= index) {
        levelRoom = r;
        levelFloor = floors - (total - index);
        return;
      }
    }
  }

  /**
   * Record layout: current room, floor, slot; best room, floor, slot; vibration; language index;
   * completed flag. Each value is stored as a single byte.
   */
  public final void saveProgress() {
    byte[] data = new byte[9];
    data[0] = (byte) curRoom;
    data[1] = (byte) curFloor;
    data[2] = (byte) curSlot;
    data[3] = (byte) bestRoom;
    data[4] = (byte) bestFloor;
    data[5] = (byte) bestSlot;
    data[6] = vibrateEnabled ? (byte) 1 : (byte) 0;
    data[7] = (byte) languageIndex;
    data[8] = levelComplete ? (byte) 1 : (byte) 0;
    Device.saveRecord(1, data, data.length);
    hasSave = true;
  }

  public static final void loadProgress() {
    byte[] data;
    // Without a record hasSave becomes false and every other field keeps its value.
    if ((data = Device.loadRecord(1)) != null) {
      curRoom = data[0];
      curFloor = data[1];
      curSlot = data[2];
      bestRoom = data[3];
      bestFloor = data[4];
      bestSlot = data[5];
      hasSave = true;
      vibrateEnabled = data[6] == 1;
      languageIndex = data[7];
      // Scrolls the language list so the saved language is within its five rows: index 7 gives
      // scrollTop 3.
      if (scrollTop < languageIndex - 5 + 1) {
        scrollTop = languageIndex - 5 + 1;
      }
      levelComplete = data[8] == 1;
      return;
    }
    hasSave = false;
  }

  /**
   * Inclusive range, bounds swapped if reversed: (3, 6) gives abs(nextInt) % 4 + 3, one of 3 to 6.
   */
  public static final int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }
    if (max < min) {
      int swap = min;
      min = max;
      max = swap;
    }
    return Math.abs(rng.nextInt()) % (max - min + 1) + min;
  }

  public static final int clamp(int value, int min, int max) {
    if (value > max) {
      return max;
    }
    if (value < min) {
      return min;
    }
    return value;
  }

  // Approximate vector length without a square root
  public static final int distance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int shorter = dx > dy ? dy : dx;
    // The longer side plus about 3/8 of the shorter: (400, 300) gives 700 - 150 - 75 + 37 = 512
    // against a true length of 500.
    return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
  }

  /**
   * Small triangle with its tip at (x, y): dir 0 points up, 1 down, 2 left, 3 right.
   */
  public static final void paintArrow(Graphics g, int dir, int x, int y) {
    g.drawLine(x, y, x, y);
    switch (dir) {
      case 0:
        g.drawLine(x - 1, y + 1, x + 1, y + 1);
        g.drawLine(x - 2, y + 2, x + 2, y + 2);
        return;
      case 1:
        g.drawLine(x - 1, y - 1, x + 1, y - 1);
        g.drawLine(x - 2, y - 2, x + 2, y - 2);
        return;
      case 2:
        g.drawLine(x + 1, y - 1, x + 1, y + 1);
        g.drawLine(x + 2, y - 2, x + 2, y + 2);
        return;
      case 3:
        g.drawLine(x - 1, y - 1, x - 1, y + 1);
        g.drawLine(x - 2, y - 2, x - 2, y + 2);
        break;
      default:
        break;
    }
  }

  public StageScreen() {
    // Starts at -1 so the first update opens the language menu.
    screenId = -1;
    frameCounter = 0;
  }

  /**
   * Derives layout from the device size: the 240 by 64 panel is centred at the bottom and the play
   * area is everything above it. A 240 by 320 screen gives play height 256, the panel at (0, 256)
   * and the hint line at 280.
   */
  public final void layout() {
    screenWidth = Device.getWidth();
    screenHeight = Device.getHeight();
    panelWidth = 240;
    panelHeight = 64;
    playWidth = screenWidth;
    playHeight = screenHeight - panelHeight;
    blinkX = playWidth - 10;
    blinkY = 10;
    panelX = screenWidth / 2 - panelWidth / 2;
    panelY = screenHeight - panelHeight;
    iconX = panelX + 32;
    iconY = panelY + 15;
    slotX = panelX + 80;
    slotY = panelY + 5;
    slotGap = 1;
    creditsWidth = screenWidth - 40;
    dialogWidth = screenWidth * 2 / 3;
    helpLeft = screenWidth / 14;
    helpWidth = screenWidth - helpLeft * 2;
    progressMax = screenWidth - 20;
    titleY = screenHeight / 2 - 160 + 50;
    menuY = screenHeight / 2 - 160 + 160 + 30;
    subTitleY = screenHeight / 2 - 50;
    hintY = screenHeight * 7 / 8;
    if (hintY > screenHeight - 30) {
      hintY = screenHeight - 30;
    }
  }

  /**
   * Switches screens. Every switch records the previous screen, resets menu row, scroll and
   * markers and clears the keys; each case then sets up its screen and what key 13 means. Loader
   * screens 2 and 3 fall through to reset frameCounter, their step counter.
   */
  public static final void setScreen(int id) {
    prevScreenId = screenId;
    screenId = id;
    menuIndexSub = 0;
    scrollOffset = 0;
    downMarker = downMarkerIdle;
    upMarker = upMarkerIdle;
    clearKeys();
    switch (id) {
      case 0:
        // Splash counter of 140 frames: the title image shows above 50 and the splash image from
        // 50 down.
        frameCounter = 140;
        titleImage = Device.loadImage(0, "/disney.png");
        splashImage = Device.loadImage(0, "/enorbus.png");
        return;
      case 1:
        menuMusicPending = false;
        setSoundVolume(soundVolumes[1]);
        queueSound((byte) 29, (byte) -1);
        return;
      case 2:
        break;
      case 3:
        setExtraFlags(0);
        break;
      case 4:
        setExtraFlags(0);
        frameCounter = 0;
        stopSounds();
        return;
      case 5:
        setExtraFlags(0);
        return;
      case 6:
        setExtraFlags(8192);
        visibleRows = 8;
        menuPos = 0;
        menuCount = 0;
        // Builds the visible main menu entries from what is available
        for (int i = 0; i < menuLabelIds.length; i++) {
          // Entry 1 needs a save past level 2; entry 2 always shows with such a save and otherwise
          // only after completion; entries 3 and 4 need their links; the rest always show.
          if ((i != 1 || hasSave && levelId > 2)
              && (i == 2 && (!hasSave || levelId <= 2) ? levelComplete : (i != 3 || hasGamesLink) && (i != 4 || hasExtraLink))) {
            menuOrder[menuCount] = (byte) i;
            menuCount++;
          }
        }
        return;
      case 7:
        setExtraFlags(8192);
        return;
      case 8:
        setExtraFlags(8192);
        frameCounter = 0;
        return;
      case 9:
        setExtraFlags(8192);
        frameCounter = screenHeight - 15;
        // Credits start near the bottom edge and scroll up from there.
        creditLines = font.wrap(text(49), creditsWidth);
        return;
      case 11:
        return;
      case 12:
      case 13:
      case 14:
      case 15:
        setExtraFlags(0);
        menuIndexSub = 1;
        return;
      case 16:
        setExtraFlags(0);
        // Screen 16 uses a random text id from 5 to 8 as its question.
        frameCounter = randomRange(5, 8);
        return;
      case 17:
      case 18:
        setExtraFlags(0);
        return;
      case 19:
        stopSounds();
        setExtraFlags(0);
        return;
      case 20:
        setExtraFlags(8192);
        visibleRows = 8;
        return;
      case 21:
      case 23:
      case 24:
        // Play screens make key 13 act as the pause bit 4096.
        setExtraFlags(4096);
        resetSlotCache();
        return;
      case 22:
        setExtraFlags(4096);
        return;
      case 52:
        setExtraFlags(0);
        prepareLanguageMenu();
        return;
      default:
        return;
    }
    frameCounter = 0;
  }

  /**
   * Stops sounds and drops loaded assets, fonts, texts, the world, the launcher and the banner, so
   * the loaders start from empty.
   */
  public final void releaseResources() {
    stopSounds();
    pendingLoops = null;
    pendingSounds = null;
    if (spriteLoader != null) {
      spriteLoader.release();
    }
    titleImage = null;
    splashImage = null;
    splashTitleImage = null;
    fonts = null;
    font = null;
    clearTexts();
    if (world != null) {
      world.destroy();
    }
    if (AppLauncher.instance != null) {
      AppLauncher.instance.release();
    }
    if (Banner.instance != null) {
      Banner.instance.hide();
    }
  }

  // Loads the menu resources one step per call
  public final void loadMenuStep() {
    try {
      // frameCounter is 0 after setScreen(2); steps 0 and 1 only wait, and the progress bar reads
      // frameCounter / 18.
      switch (frameCounter) {
        case 2:
          Messages.attach(this);
          rng = new Random(System.currentTimeMillis());
          fadeMode = -1;
          menuOrder = new byte[menuLabelIds.length];
          loadSounds();
          // The sprite loader is created once and reused; releaseResources then calls release on
          // it and nulls the sound queue, so queueSound returns false until step 17.
          if (spriteLoader == null) {
            spriteLoader = new SpriteLoader("a");
            spriteLoader.open();
          }
          releaseResources();
          font = new Font();
          font.load(2, 1, Device.loadImage(0, "/font_s.png"));
          font.setSpacing(1);
          loadTexts(false);
          break;
        case 3:
          titleImage = Device.loadImage(0,
              "/title__" + Config.languages[languageIndex].toLowerCase() + ".png");
          bgTile = Device.loadImage(0, "/bg1.png");
          bgLine = Device.loadImage(0, "/bg2.png");
          menuSideBg = spriteLoader.request(644);
          menuTitle = spriteLoader.request(633);
          upMarkerIdle = spriteLoader.request(635);
          downMarkerIdle = spriteLoader.request(636);
          upMarkerFlash = spriteLoader.newSprite(637, false);
          downMarkerFlash = spriteLoader.newSprite(638, false);
          menuTitleSlide = spriteLoader.newSprite(634, false);
          scrollBody = spriteLoader.request(643);
          scrollBodyB = spriteLoader.request(641);
          scrollHeadA = spriteLoader.request(639);
          scrollBodyA = spriteLoader.request(642);
          scrollHeadB = spriteLoader.request(640);
          menuBarCenter = spriteLoader.request(645);
          menuBarFill = spriteLoader.request(646);
          menuBarLeftCap = spriteLoader.request(647);
          menuBarRightCap = spriteLoader.request(648);
          menuBarEdge = spriteLoader.request(649);
          break;
        case 4:
          LevelData.load();
          // Only the pass that follows the intro loads the save and its level.
          if (prevScreenId == 0) {
            splashImage = Device.loadImage(0, "/splash.png");
            splashTitleImage = Device.loadImage(0,
                "/splashTitle__" + Config.languages[languageIndex].toLowerCase() + ".png");
            loadProgress();
            // Vibration starts off even if the record had it on.
            vibrateEnabled = false;
            if (hasSave && curRoom != 0) {
              moveTo(curRoom, curFloor, curSlot);
            }
          }
          menuCursor = spriteLoader.request(651);
          hintCursor = spriteLoader.request(652);
          break;
        case 5:
          // Ten loadBatch calls, one per step 6 to 15, follow a batch size of 10.
          spriteLoader.setBatchSize(10);
          spriteLoader.prepare();
          hasGamesLink = false;
          if (Config.gamesUrl != null) {
            hasGamesLink = true;
          }
          hasExtraLink = false;
          if (Config.extraUrl != null) {
            hasExtraLink = true;
          }
          break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          spriteLoader.loadBatch();
          break;
        case 16:
          fonts = new Font[2];
          fonts[0] = new Font();
          fonts[0].load(1, 3, Device.loadImage(0, "/font_b_n.png"));
          fonts[0].setSpacing(2);
          fonts[1] = new Font();
          fonts[1].load(0, 2, Device.loadImage(0, "/font_b_h.png"));
          fonts[1].setSpacing(2);
          break;
        case 17:
          initSoundQueue();
          break;
        case 18:
          // The main menu is entered through the slide-in transition; other targets open directly.
          if (nextScreen == 6) {
            startTransition(0, 6);
            break;
          }
          setScreen(nextScreen);
          break;
        default:
          break;
      }
      // If a step throws, frameCounter does not advance and the same step runs again on the next
      // frame.
      System.gc();
      Thread.sleep(30L);
      frameCounter++;
      return;
    } catch (Exception e) {
      return;
    }
  }

  // Loads the level resources one step per call
  public final void loadLevelStep() {
    try {
      switch (frameCounter) {
        case 2:
          releaseResources();
          System.gc();
          Thread.sleep(30L);
          font = new Font();
          font.load(2, 1, Device.loadImage(0, "/font_s.png"));
          font.setSpacing(1);
          loadTexts(true);
          break;
        case 3: {
          MapView.reset();
          LevelData.load();
          world = new Cursor();
          // One map file per layer; layers with the same tileset id reuse the first loaded images,
          // and j == i means no earlier layer matched.
          for (int i = 0; i < MapView.tileSetData.length; i++) {
            MapView.tileSetData[i] = null;
          }
          int[] tilesetIds = new int[LevelData.mapFiles[levelId].length];
          for (int i = 0; i < LevelData.mapFiles[levelId].length; i++) {
            world.scene.map.load(LevelData.mapFiles[levelId][i]);
            world.level.initTileSet(i);
            int tileset = MapView.readTileSetId(LevelData.mapFiles[levelId][i]);
            int j;
            // Layers with the same tileset share its images
            for (j = 0; j < i; j++) {
              if (tileset == tilesetIds[j]) {
                MapView.tileSetSprites[i] = MapView.tileSetSprites[j];
                break;
              }
            }
            if (j == i) {
              // Tileset files are named from t plus the tileset id, with suffixes a, i, p and d.
              String base = "t" + tileset;
              LazyImageLoader source = new LazyImageLoader(base + "i", base + "p", base + "d");
              SpriteLoader loader = new SpriteLoader(base + "a", source);
              loader.open();
              loader.request(0);
              loader.setBatchSize(1);
              loader.prepare();
              loader.loadBatch();
              MapView.tileSetSprites[i] = source.frames;
            }
            tilesetIds[i] = tileset;
          }
          break;
        }
        case 4:
          world.load(levelId);
          break;
        case 5: {
          String base = "t" + MapView.readTileSetId("/" + levelId + "_0.map");
          LazyImageLoader source = new LazyImageLoader(base + "i", base + "p", base + "d");
          SpriteLoader loader = new SpriteLoader(base + "a", source);
          loader.open();
          loader.request(0);
          startFade(1, -1);
          // Level 14 sets settings.format to 1 on both loaders; step 18 sets the main loader back
          // to 0.
          if (levelId == 14) {
            loader.settings.format = 1;
            spriteLoader.settings.format = 1;
          }
          loader.setBatchSize(1);
          loader.prepare();
          loader.loadBatch();
          world.level.sprites = source.frames;
          break;
        }
        case 6:
          for (int i = 0; i < LevelData.stageSprites[levelId].length; i++) {
            spriteLoader.request(LevelData.stageSprites[levelId][i]);
          }
          initEffects();
          initStars();
          initToast();
          break;
        case 7:
          spriteLoader.setBatchSize(10);
          spriteLoader.prepare();
          break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
          spriteLoader.loadBatch();
          break;
        case 18:
          hintCursor = spriteLoader.request(652);
          loadDialogSprites();
          loadTileSprites();
          loadDialSprites();
          loadSprites();
          spriteLoader.settings.format = 0;
          spriteLoader.setBatchSize(2);
          spriteLoader.prepare();
          break;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
          spriteLoader.loadBatch();
          break;
        case 24:
          // Index 0 of units is skipped.
          for (int i = 1; i < ActorRegistry.units.length; i++) {
            ActorRegistry.units[i].loadSprites();
          }
          break;
        case 25:
          loadLevelTexts(levelId);
          break;
        case 26:
          Banner.instance.show();
          AppLauncher.instance.load("/gfgvm.app");
          break;
        case 27:
          // After centring, a nonzero offset turns off MapView.autoScroll.
          world.start(levelId);
          world.level.centerOn(world.level.startX, world.level.startY);
          if (world.level.offsetX != 0 || world.level.offsetY != 0) {
            MapView.autoScroll = false;
          }
          initSoundQueue();
          setScreen(21);
          // Sound volume is reapplied once play begins.
          applySound(soundSetting);
          break;
        default:
          break;
      }
      System.gc();
      Thread.sleep(30L);
      frameCounter++;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Input and state for non-play screens, one case per screenId.
   */
  public final void updateMenu() {
    switch (screenId) {
      case 0:
        try {
          // Confirm first skips to the second image (counter 50), then leaves; the counter
          // reaching 0 leaves too. Leaving frees both images and opens the menu loader with music
          // queued and screen 1 next.
          if (frameCounter == 0 || isPressed(262176)) {
            if (frameCounter > 50) {
              frameCounter = 50;
            } else {
              titleImage = null;
              splashImage = null;
              System.gc();
              Thread.sleep(50L);
              setScreen(2);
              queueSound((byte) 29, (byte) -1);
              nextScreen = 1;
            }
          }
          frameCounter--;
          return;
        } catch (Exception e) {
          return;
        }
      case 1:
        try {
          // Confirm slides to the main menu; the 0x80000 bit exits.
          if (isPressed(262176)) {
            splashImage = null;
            splashTitleImage = null;
            System.gc();
            Thread.sleep(50L);
            startTransition(0, 6);
          } else if (isPressed(524288)) {
            exitGame();
          }
          frameCounter++;
          return;
        } catch (Exception e) {
          return;
        }
      case 2:
        // The 0x80000 bit while loading straight after the intro exits; otherwise the loader
        // advances one step.
        if (isPressed(524288)) {
          if (prevScreenId == 0) {
            exitGame();
            return;
          }
          break;
        }
        loadMenuStep();
        return;
      case 3:
        loadLevelStep();
        return;
      case 4:
        // Demo end: confirm or the 4096 bit opens the buy URL, the 8192 or 0x80000 bit exits.
        if (frameCounter > 0) {
          frameCounter--;
        } else if (!isPressed(262176) && !isPressed(4096)) {
          if (isPressed(8192)) {
            exitGame();
          }
        } else {
          String url = Config.buyUrl;
          try {
            Device.openUrl(url);
          } catch (Exception e1) {
          }
        }
        if (isPressed(524288)) {
          exitGame();
          return;
        }
        break;
      case 5:
        if (!isPressed(262176) && !isPressed(4096)) {
          if (isPressed(8192)) {
            setScreen(13);
            return;
          }
          if (isPressed(524288)) {
            exitGame();
            return;
          }
          break;
        }
        setScreen(11);
        return;
      case 6:
        // Restarts menu music once after returning from play or finishing the game.
        if (menuMusicPending) {
          applySound(soundSetting);
          queueSound((byte) 29, (byte) -1);
          menuMusicPending = false;
        }
        updateKonami();
        // A flashing scroll marker plays once and then reverts to idle.
        if (downMarker == downMarkerFlash) {
          if (downMarker.finished) {
            downMarker.setFrame(0);
            downMarker = downMarkerIdle;
          }
        } else {
          downMarker = downMarkerIdle;
        }
        if (upMarker == upMarkerFlash) {
          if (upMarker.finished) {
            upMarker.setFrame(0);
            upMarker = upMarkerIdle;
          }
        } else {
          upMarker = upMarkerIdle;
        }
        // Keys 3/17 move up a row and wrap to the last, scrolling so it stays visible; keys 9/18
        // move down and wrap to the top. menuIndexSub takes the entry id at the new row.
        if (isPressed(16388)) {
          menuPos--;
          if (menuPos < 0) {
            menuPos = menuCount - 1;
            scrollOffset = menuCount - visibleRows;
            if (scrollOffset < 0) {
              scrollOffset = 0;
            }
          } else if (menuPos < scrollOffset) {
            scrollOffset--;
          }
          menuIndexSub = menuOrder[menuPos];
          upMarker = upMarkerFlash;
          return;
        }
        if (isPressed(33024)) {
          menuPos++;
          if (menuPos >= menuCount) {
            menuPos = 0;
            scrollOffset = 0;
          } else if (menuPos >= scrollOffset + visibleRows) {
            scrollOffset++;
          }
          menuIndexSub = menuOrder[menuPos];
          downMarker = downMarkerFlash;
          return;
        }
        if (!isPressed(262176) && !isPressed(4096)) {
          if (isPressed(8192)) {
            setScreen(13);
            return;
          }
          break;
        }
        // Entry 0 asks before overwriting a save past level 2 (screen 12) and otherwise starts a
        // new game at once; entry 1 continues from slot 1 of the furthest floor; entry 2 opens
        // level select with one row per floor reached, or 16 rows once complete.
        if (menuIndexSub == 0) {
          if (hasSave && levelId > 2) {
            startTransition(1, 12);
            return;
          }
          resetProgress();
          saveProgress();
          startTransition(1, 3);
          return;
        }
        if (menuIndexSub == 1) {
          moveTo(bestRoom, bestFloor, 1);
          startTransition(1, 3);
          return;
        }
        if (menuIndexSub == 2) {
          startTransition(2, 20);
          levelMenuCount = floorIndex(bestRoom, bestFloor);
          if (levelComplete) {
            levelMenuCount = 16;
          }
          menuIndexSub = 0;
          return;
        }
        if (menuIndexSub == 3) {
          startTransition(1, 17);
          return;
        }
        if (menuIndexSub == 4) {
          startTransition(1, 18);
          return;
        }
        if (menuIndexSub == 5) {
          // With several languages the options screen offers a second row.
          if (Config.languages.length != 1) {
            menuLimit = baseMenu + 1;
          }
          startTransition(2, 7);
          return;
        }
        if (menuIndexSub == 6) {
          startTransition(1, 8);
          return;
        }
        if (menuIndexSub == 7) {
          startTransition(1, 9);
          return;
        }
        if (menuIndexSub == 8) {
          startTransition(1, 13);
          return;
        }
        break;
      case 7:
        // Up and down move between rows only when there are several languages.
        if (isPressed(33024) && Config.languages.length != 1) {
          menuIndexSub++;
          if (menuIndexSub >= menuLimit) {
            menuIndexSub = 0;
            return;
          }
          break;
        }
        if (isPressed(16388) && Config.languages.length != 1) {
          menuIndexSub--;
          if (menuIndexSub < 0) {
            menuIndexSub = menuLimit - 1;
            return;
          }
          break;
        }
        if (!isPressed(262176) && !isPressed(4096)) {
          if (isPressed(8192)) {
            // Back returns to the pause menu when opened from it, otherwise to the main menu with
            // its music restarted.
            if (prevScreenId == 19) {
              setScreen(19);
              return;
            }
            queueSound((byte) 29, (byte) -1);
            startTransition(2, 6);
            return;
          }
          break;
        }
        // Row 0 toggles sound, stopping clips when off and otherwise playing a short effect (from
        // pause) or the menu music; any other row opens the language menu.
        if (menuIndexSub == 0) {
          cycleSound(true);
          if (soundSetting == 0) {
            stopSounds();
            return;
          }
          if (prevScreenId == 19) {
            applySound(soundSetting);
            queueSound((byte) 4, (byte) 1);
            return;
          }
          applySound(soundSetting);
          queueSound((byte) 29, (byte) -1);
          return;
        }
        if (menuIndexSub == 1) {
          setScreen(52);
          return;
        }
        setScreen(52);
        return;
      case 8:
        // Back leaves; confirm turns the page, wrapping after 15 pages.
        if (isPressed(8192)) {
          if (prevScreenId == 19) {
            setScreen(19);
            return;
          }
          startTransition(0, 6);
          return;
        }
        if (!isPressed(4096) && !isPressed(262176)) {
          break;
        }
        frameCounter++;
        if (frameCounter >= 15) {
          frameCounter = 0;
          return;
        }
        break;
      case 9:
        if (isPressed(8192)) {
          // Credits scroll up 2 px per frame.
          startTransition(0, 6);
        }
        frameCounter -= 2;
        return;
      case 10: {
        // Bits 1, 2 and 4 stay set while the title, side panel and bottom bar are still moving
        byte pending = 3;
        // Slide-in: each part loses its acceleration from its speed every frame; once the speed
        // turns negative it snaps to its resting place. The transition ends when the title
        // animation has finished and the side panel has stopped in the same frame.
        if (transitionMode == 0) {
          titleSpeed += titleAccel;
          titleX += titleSpeed;
          if (titleSpeed < 0) {
            titleSpeed = 0;
            titleAccel = 0;
            titleX = screenWidth / 2 - 120 + 120 << 8;
          } else if (titleSpeed == 0) {
            if (menuSlider.finished) {
              pending = 2;
            } else {
              menuSlider.nextFrame();
            }
          }
          sideSpeed += sideAccel;
          sideX += sideSpeed;
          if (sideSpeed > 0) {
            sideSpeed = 0;
            sideAccel = 0;
            sideX = screenWidth / 2 - 120 + 143 << 8;
          } else if (sideSpeed == 0) {
            pending &= ~2;
          }
          barSpeed += barAccel;
          barY += barSpeed;
          if (barSpeed > 0) {
            barSpeed = 0;
            barAccel = 0;
            barY = screenHeight << 8;
          } else if (barSpeed == 0) {
            pending &= ~4;
          }
          if (pending == 0) {
            menuSlider = menuTitle;
            setScreen(transitionTarget);
            return;
          }
          break;
        }
        // Slide-out: the title leaves only after its animation has played backward. Mode 2 then
        // starts a slide-in to the same target and keeps the original transitionFrom.
        if (menuSlider.finished) {
          titleSpeed += titleAccel;
          titleX += titleSpeed;
          if (titleSpeed > 0) {
            titleSpeed = 0;
            titleAccel = 0;
            titleX = -menuSlider.getBounds()[2] << 8;
          } else if (titleSpeed == 0) {
            pending = 2;
          }
        } else {
          menuSlider.nextFrame();
        }
        sideSpeed += sideAccel;
        sideX += sideSpeed;
        if (sideSpeed < 0) {
          sideSpeed = 0;
          sideAccel = 0;
          short[] bounds = menuSideBg.getBounds();
          sideX = screenWidth + Math.abs(bounds[0]) << 8;
        } else if (sideSpeed == 0) {
          pending &= ~2;
        }
        barSpeed += barAccel;
        barY += barSpeed;
        if (barSpeed < 0) {
          barSpeed = 0;
          barAccel = 0;
          short[] bounds = menuBarEdge.getBounds();
          barY = screenHeight + (bounds[3] - bounds[1]) << 8;
        } else if (barSpeed == 0) {
          pending &= ~4;
        }
        if (pending == 0) {
          if (transitionMode == 2) {
            int from = transitionFrom;
            startTransition(0, transitionTarget);
            transitionFrom = from;
            return;
          }
          menuSlider = menuTitle;
          setScreen(transitionTarget);
          return;
        }
        break;
      }
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        // Yes/no confirm screens: row 0 is yes, row 1 no, and up or down toggles. The 0x80000 bit
        // exits on screen 11 and otherwise selects no.
        if (isPressed(16388)) {
          menuIndexSub--;
          if (menuIndexSub < 0) {
            menuIndexSub = 1;
            return;
          }
          break;
        }
        if (isPressed(33024)) {
          menuIndexSub++;
          if (menuIndexSub > 1) {
            menuIndexSub = 0;
            return;
          }
          break;
        }
        if (!isPressed(262176) && !isPressed(4096) && !isPressed(524288)) {
          break;
        }
        if (isPressed(524288)) {
          if (screenId == 11) {
            exitGame();
            return;
          }
          menuIndexSub = 1;
        }
        switch (screenId) {
          // Screen 11 asks about sound at start: yes turns sound on, no off, then the intro runs.
          case 11:
            if (isPressed(524288)) {
              exitGame();
              return;
            }
            if (menuIndexSub == 0) {
              applySound(1);
            } else {
              applySound(0);
            }
            setScreen(0);
            break;
          case 12:
            // Overwrite question: yes resets progress and loads level 1.
            if (menuIndexSub == 0) {
              resetProgress();
              saveProgress();
              setScreen(3);
              break;
            }
            startTransition(0, 6);
            break;
          case 13:
            // Quit question: yes exits, or in demo builds shows the demo end screen unless coming
            // from screen 5; no returns to the previous screen, sliding back in when it was
            // reached from the main menu.
            if (menuIndexSub == 0) {
              if (demoMode && prevScreenId != 5) {
                setScreen(4);
                break;
              }
              exitGame();
              break;
            }
            if (prevScreenId == 10 && transitionFrom == 6) {
              startTransition(0, 6);
              break;
            }
            setScreen(prevScreenId);
            break;
          case 14:
            // Quit to menu from pause: yes reloads the menu with music pending; no returns to
            // pause.
            if (menuIndexSub == 0) {
              setScreen(2);
              nextScreen = 6;
              menuMusicPending = true;
              break;
            }
            setScreen(19);
            break;
          case 15:
            // Restart from pause: yes reloads the level.
            if (menuIndexSub == 0) {
              setScreen(3);
              break;
            }
            setScreen(19);
            break;
          case 16:
            // After a failure: yes retries the level, no reloads the menu.
            if (menuIndexSub == 0) {
              setScreen(3);
              break;
            }
            setScreen(2);
            nextScreen = 6;
            menuMusicPending = true;
            break;
          case 17:
            if (menuIndexSub == 0) {
              // Opens the games URL from a separate thread.
              new Thread() {
                public final void run() {
                  try {
                    PlatformMIDlet.instance.platformRequest(Config.gamesUrl);
                    return;
                  } catch (Exception e) {
                    return;
                  }
                }
              }.start();
              break;
            }
            startTransition(0, 6);
            break;
          case 18:
            if (menuIndexSub == 0) {
              try {
                Device.openUrl(Config.extraUrl);
                break;
              } catch (Exception e) {
                break;
              }
            }
            startTransition(0, 6);
            break;
          default:
            break;
        }
        return;
      case 19:
        // Pause rows are resume, restart, options, help and quit; the 0x80000 bit always resumes.
        if (isPressed(16388)) {
          menuIndexSub--;
          if (menuIndexSub < 0) {
            menuIndexSub = pauseMenuLabelIds.length - 1;
            return;
          }
          break;
        }
        if (isPressed(33024)) {
          menuIndexSub++;
          if (menuIndexSub >= pauseMenuLabelIds.length) {
            menuIndexSub = 0;
            return;
          }
          break;
        }
        if (!isPressed(262176) && !isPressed(4096) && !isPressed(524288)) {
          break;
        }
        if (isPressed(524288)) {
          menuIndexSub = 0;
        }
        if (menuIndexSub == 0) {
          // Resume restores the volume that pausing set to 0 and returns to the saved play screen.
          applySound(soundSetting);
          setScreen(returnScreen);
          clearKeys();
          return;
        }
        if (menuIndexSub == 1) {
          setScreen(15);
          return;
        }
        if (menuIndexSub == 2) {
          stopSounds();
          if (Config.languages.length != 1) {
            menuLimit = baseMenu;
          }
          setScreen(7);
          return;
        }
        if (menuIndexSub == 3) {
          setScreen(8);
          return;
        }
        if (menuIndexSub == 4) {
          setScreen(14);
          return;
        }
        if (menuIndexSub == 5) {
          setScreen(13);
          return;
        }
        break;
      case 20:
        // Level select: one row per floor reached, scrolling the same way as the main menu.
        frameCounter++;
        if (downMarker == downMarkerFlash) {
          if (downMarker.finished) {
            downMarker.setFrame(0);
            downMarker = downMarkerIdle;
          }
        } else {
          downMarker = downMarkerIdle;
        }
        if (upMarker == upMarkerFlash) {
          if (upMarker.finished) {
            upMarker.setFrame(0);
            upMarker = upMarkerIdle;
          }
        } else {
          upMarker = upMarkerIdle;
        }
        if (isPressed(33024)) {
          menuIndexSub++;
          if (menuIndexSub >= levelMenuCount) {
            menuIndexSub = 0;
            scrollOffset = 0;
          } else if (menuIndexSub >= scrollOffset + visibleRows) {
            scrollOffset++;
          }
          downMarker = downMarkerFlash;
          return;
        }
        if (isPressed(16388)) {
          menuIndexSub--;
          if (menuIndexSub < 0) {
            menuIndexSub = levelMenuCount - 1;
            scrollOffset = levelMenuCount - visibleRows;
            if (scrollOffset < 0) {
              scrollOffset = 0;
            }
          } else if (menuIndexSub < scrollOffset) {
            scrollOffset--;
          }
          upMarker = upMarkerFlash;
          return;
        }
        if (!isPressed(262176) && !isPressed(4096)) {
          if (isPressed(8192)) {
            startTransition(2, 6);
            return;
          }
          break;
        }
        // Menu row n is the (n + 1)-th floor counted across all rooms. levelFloor holds the floor
        // number inside that room.
        locateFloor(menuIndexSub + 1);
        // Starts that floor from slot 1 with a slide-out.
        moveTo(levelRoom, levelFloor, 1);
        startTransition(1, 3);
        return;
      case 26:
        // Back returns to returnScreen by assigning screenId directly, without setScreen's resets.
        if (!isPressed(8192) && !isPressed(524288)) {
          break;
        }
        screenId = returnScreen;
        break;
      default:
        break;
    }
  }

  /**
   * Drawing for non-play screens, one case per screenId; updateMenu has already run this frame.
   */
  public final void paintByScreen() {
    switch (screenId) {
      case 0:
        // Title image first, then the splash image for the last 50 frames, both centred on a
        // filled background.
        if (frameCounter <= 50) {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
        }
        if (isPressed(524288)) {
          exitGame();
          return;
        }
        break;
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        paintBackground(graphics, false);
        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
        graphics.drawImage(splashTitleImage, screenWidth / 2, screenHeight / 2 - 60, 3);
        // The press text blinks, shown on 7 of every 10 frames.
        if (frameCounter % 10 > 2) {
          font.drawString(graphics, text(27), 0, hintY, screenWidth, screenHeight, 2);
          return;
        }
        break;
      case 2: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The progress bar grows with the loader step: with progressMax 220 and step 9 of 18 it is
        // 110 px wide, outlined by three nested rectangles.
        int barWidth = progressMax * frameCounter / 18;
        int barTop = screenHeight - 15 - 6;
        graphics.setColor(647641);
        graphics.fillRect(10, barTop, barWidth, 6);
        for (int i = 0; i < stripeColors.length; i++) {
          graphics.setColor(stripeColors[i]);
          graphics.drawRect(10 + i, barTop + i, barWidth - i * 2, 6 - i * 2);
        }
        if (stripeSprite != null) {
          stripeSprite.draw(graphics, screenWidth / 2, screenHeight / 2, 0);
          stripeSprite.nextFrame();
        }
        if (font != null) {
          font.drawString(graphics, text(61), 0, barTop - font.lineHeight - 2, screenWidth, screenHeight, 2);
          return;
        }
        break;
      }
      case 3: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The level loader bar uses 27 steps.
        int barWidth = progressMax * frameCounter / 27;
        int barTop = screenHeight - 15 - 6;
        graphics.setColor(647641);
        graphics.fillRect(10, barTop, barWidth, 6);
        for (int i = 0; i < stripeColors.length; i++) {
          graphics.setColor(stripeColors[i]);
          graphics.drawRect(10 + i, barTop + i, barWidth - i * 2, 6 - i * 2);
        }
        if (stripeSprite != null) {
          stripeSprite.draw(graphics, screenWidth / 2, screenHeight / 2, 0);
          stripeSprite.nextFrame();
        }
        if (font != null) {
          font.drawString(graphics, text(61), 0, barTop - font.lineHeight - 2, screenWidth, screenHeight, 2);
          return;
        }
        break;
      }
      case 4: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int top = subTitleY;
        String message = Config.demoMessage;
        font.drawWrapped(graphics, message, 0, top, screenWidth, screenHeight, 2);
        return;
      }
      case 5: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        String message = text(32);
        font.drawWrapped(graphics, message, (screenWidth - dialogWidth) / 2, 50, dialogWidth, screenHeight, 2);
        return;
      }
      case 6: {
        paintBackground(graphics, false);
        paintMenuFrame();
        menuSlider.nextFrame();
        menuSideBg.nextFrame();
        int rowHeight = fonts[1].lineHeight;
        // Rows start 100 px above the centre line; only rows from scrollOffset up to visibleRows
        // further are drawn.
        int rowY = screenHeight / 2 - 160 + 165 - 65;
        int end;
        if ((end = scrollOffset + visibleRows) > menuCount) {
          end = menuCount;
        }
        for (int row = scrollOffset; row < end; row++) {
          byte entry = menuOrder[row];
          String label = text(menuLabelIds[entry]);
          // The selected entry, compared by entry id, is drawn with the highlight font and the
          // cursor.
          if (entry == menuIndexSub) {
            menuCursor.draw(graphics, screenWidth / 2, rowY + (rowHeight >> 1), 0);
            menuCursor.nextFrame();
            fonts[1].drawString(graphics, label, 0, rowY, screenWidth, screenHeight, 2);
          } else {
            fonts[0].drawString(graphics, label, 0, rowY, screenWidth, screenHeight, 2);
          }
          rowY += rowHeight;
        }
        upMarker.draw(graphics, screenWidth / 2 - 120 + 120, screenHeight / 2 - 160 + 165, 0);
        upMarker.nextFrame();
        downMarker.draw(graphics, screenWidth / 2 - 120 + 120, screenHeight / 2 - 160 + 165, 0);
        downMarker.nextFrame();
        return;
      }
      case 7: {
        paintBackground(graphics, false);
        // From pause the options screen draws only the sound row with the small font.
        if (prevScreenId == 19) {
          int rowHeight = font.lineHeight;
          int top = screenHeight / 2 - rowHeight;
          hintCursor.draw(graphics, screenWidth / 2, top + menuIndexSub * rowHeight + (rowHeight >> 1), 0);
          hintCursor.nextFrame();
          String label = text(51) + text(55) + " " + text(soundLabelIds[soundSetting]);
          font.drawString(graphics, label, 0, top, screenWidth, screenHeight, 2);
          return;
        }
        paintMenuFrame();
        menuSlider.nextFrame();
        menuSideBg.nextFrame();
        int rowHeight = fonts[1].lineHeight;
        int top = screenHeight / 2 - 160 + 165 - 65;
        menuCursor.draw(graphics, screenWidth / 2, top + menuIndexSub * rowHeight + (rowHeight >> 1), 0);
        menuCursor.nextFrame();
        if (menuIndexSub == 0) {
          String label = text(51) + text(55) + " " + text(soundLabelIds[soundSetting]);
          fonts[1].drawString(graphics, label, 0, top, screenWidth, screenHeight, 2);
          int next = top + rowHeight;
          if (Config.languages.length != 1) {
            String language = text(99);
            fonts[0].drawString(graphics, language, 0, next, screenWidth, screenHeight, 2);
            return;
          }
          break;
        }
        if (menuIndexSub == 1) {
          String label = text(51) + text(55) + " " + text(soundLabelIds[soundSetting]);
          fonts[0].drawString(graphics, label, 0, top, screenWidth, screenHeight, 2);
          int next = top + rowHeight;
          if (Config.languages.length != 1) {
            String language = text(99);
            fonts[1].drawString(graphics, language, 0, next, screenWidth, screenHeight, 2);
            return;
          }
          break;
        }
        String label = text(51) + text(55) + " " + text(soundLabelIds[soundSetting]);
        fonts[0].drawString(graphics, label, 0, top, screenWidth, screenHeight, 2);
        int next = top + rowHeight;
        if (Config.languages.length != 1) {
          String language = text(99);
          fonts[1].drawString(graphics, language, 0, next, screenWidth, screenHeight, 2);
          return;
        }
        break;
      }
      case 8: {
        int pageWidth = helpWidth;
        int pageLeft = helpLeft;
        paintBackground(graphics, false);
        String title;
        // Page titles: page 0 text 66, pages 1-2 text 67, page 3 text 68, pages 15-16 none, the
        // rest text 69. Page n shows text 70 + n and the number n + 1.
        if (frameCounter == 0) {
          title = text(66);
        } else if (frameCounter != 1 && frameCounter != 2) {
          if (frameCounter == 3) {
            title = text(68);
          } else if (frameCounter != 15 && frameCounter != 16) {
            title = text(69);
          } else {
            title = "";
          }
        } else {
          title = text(67);
        }
        font.drawString(graphics, title, 0, 45, screenWidth, screenHeight, 2);
        int top = 45 + (font.lineHeight << 1);
        String page = text(70 + frameCounter);
        // Help text is capped at 240 px wide and centred on wider screens.
        if (pageWidth > 240) {
          font.drawWrapped(graphics, page, (screenWidth - 240) / 2, top, 240, screenHeight, 1);
        } else {
          font.drawWrapped(graphics, page, pageLeft, top, pageWidth, screenHeight, 1);
        }
        font.drawString(graphics, "" + (frameCounter + 1), 0, screenHeight - 20 - font.lineHeight, screenWidth, screenHeight, 2);
        return;
      }
      case 9: {
        paintBackground(graphics, false);
        int rowHeight = font.lineHeight;
        // Once the last line has passed 15 px from the top, the credits restart from near the
        // bottom.
        if (frameCounter + rowHeight * creditLines.length < 15) {
          frameCounter = screenHeight - 15;
        }
        int top = frameCounter;
        for (int i = 0; i < creditLines.length; i++) {
          int y;
          // Only lines at least partly on screen are drawn.
          if ((y = top + i * rowHeight) >= -rowHeight && y <= screenHeight) {
            String line = creditLines[i];
            font.drawString(graphics, line, 20, top + i * rowHeight, creditsWidth, screenHeight, 2);
          }
        }
        break;
      }
      case 10:
        paintBackground(graphics, false);
        paintMenuFrame();
        return;
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18: {
        int top = titleY;
        int width = screenWidth;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Screen 11 keeps a plain background and an underline cursor; the other confirm screens
        // use the tiled background and the animated cursor once it is loaded.
        if (screenId != 11) {
          paintBackground(graphics, false);
        }
        int glyphHeight = font.glyphHeight();
        int rowHeight = font.lineHeight;
        if (screenId == 11) {
          graphics.setColor(13224921);
          graphics.drawLine(screenWidth / 2 - 20, menuY + menuIndexSub * rowHeight - 1, screenWidth / 2 + 20, menuY + menuIndexSub * rowHeight - 1);
          graphics.drawLine(screenWidth / 2 - 20, menuY + (menuIndexSub + 1) * rowHeight - 1, screenWidth / 2 + 20, menuY + (menuIndexSub + 1) * rowHeight - 1);
        } else if (hintCursor == null) {
          graphics.setColor(13224921);
          graphics.drawLine(screenWidth / 2 - 20, menuY + menuIndexSub * rowHeight - 1, screenWidth / 2 + 20, menuY + menuIndexSub * rowHeight - 1);
          graphics.drawLine(screenWidth / 2 - 20, menuY + (menuIndexSub + 1) * rowHeight - 1, screenWidth / 2 + 20, menuY + (menuIndexSub + 1) * rowHeight - 1);
        } else {
          hintCursor.draw(graphics, screenWidth / 2, menuY + menuIndexSub * rowHeight + (rowHeight - glyphHeight >> 1), 0);
          hintCursor.nextFrame();
        }
        String question;
        // Screen 16 reads its question from frameCounter and labels its rows with texts 22 and 2;
        // the others use confirmTextIds with texts 64 and 65.
        if (screenId == 16) {
          question = text(frameCounter);
        } else {
          question = text(confirmTextIds[screenId - 11]);
        }
        font.drawWrapped(graphics, question, 0, top, width, screenHeight, 2);
        int yesY = menuY;
        String yes;
        if (screenId == 16) {
          yes = text(22);
        } else {
          yes = text(64);
        }
        font.drawWrapped(graphics, yes, 0, yesY, screenWidth, screenHeight, 2);
        int noY = yesY + rowHeight;
        String no;
        if (screenId == 16) {
          no = text(2);
        } else {
          no = text(65);
        }
        font.drawWrapped(graphics, no, 0, noY, screenWidth, screenHeight, 2);
        return;
      }
      case 19: {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintBackground(graphics, false);
        int rowHeight = font.lineHeight;
        // Pause rows are 1.5 line heights apart, with the title two lines above the first row.
        int top = screenHeight / 2 - (rowHeight * pauseMenuLabelIds.length >> 1);
        hintCursor.draw(graphics, screenWidth / 2, top + menuIndexSub * (rowHeight + rowHeight / 2) + (rowHeight >> 1), 0);
        hintCursor.nextFrame();
        int titleTop = top - (rowHeight << 1);
        String title = text(93);
        font.drawString(graphics, title, 0, titleTop, screenWidth, screenHeight, 2);
        for (int i = 0; i < pauseMenuLabelIds.length; i++) {
          String label = text(pauseMenuLabelIds[i]);
          int y = top + i * (rowHeight + rowHeight / 2);
          font.drawString(graphics, label, 0, y, screenWidth, screenHeight, 2);
        }
        break;
      }
      case 20: {
        paintBackground(graphics, false);
        paintMenuFrame();
        menuSlider.nextFrame();
        menuSideBg.nextFrame();
        int rowHeight = fonts[1].lineHeight;
        int top = screenHeight / 2 - 160 + 165 - 65;
        // The cursor position is relative to the first visible row.
        menuCursor.draw(graphics, screenWidth / 2, top + (menuIndexSub - scrollOffset) * rowHeight + (rowHeight >> 1), 0);
        menuCursor.nextFrame();
        int end;
        if ((end = scrollOffset + visibleRows) > levelMenuCount) {
          end = levelMenuCount;
        }
        int y = top;
        for (int row = scrollOffset; row < end; row++) {
          // Row n is labelled with text 33 + n.
          String label = text(33 + row);
          if (menuIndexSub == row) {
            fonts[1].drawString(graphics, label, 0, y, screenWidth, screenHeight, 2);
          } else {
            fonts[0].drawString(graphics, label, 0, y, screenWidth, screenHeight, 2);
          }
          y += rowHeight;
        }
        if (levelMenuCount > 1) {
          upMarker.draw(graphics, screenWidth / 2 - 120 + 120, screenHeight / 2 - 160 + 165, 0);
          upMarker.nextFrame();
          downMarker.draw(graphics, screenWidth / 2 - 120 + 120, screenHeight / 2 - 160 + 165, 0);
          downMarker.nextFrame();
          return;
        }
        break;
      }
      case 26: {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int rowHeight = font.lineHeight;
        String title = text(93);
        font.drawString(graphics, title, 0, screenHeight / 2 - (rowHeight >> 1), screenWidth, screenHeight, 2);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Soft-key texts along the bottom: the left one 3 px from the left edge, the right one
   * right-aligned 3 px from the right.
   */
  public static final void paintHints(Graphics g, String left, String right) {
    if (left != null) {
      font.drawString(g, left, 3, screenHeight - 15, screenWidth, screenHeight, 1);
    }
    if (right != null) {
      font.drawString(g, right, screenWidth - 3 - font.stringWidth(right), screenHeight - 15, screenWidth, screenHeight, 1);
    }
  }

  public static final void setHintLabels(int id) {
    // -1 stays when a screen has no hint; text(-1) is null and paintHints then skips it.
    int left = -1;
    int right = -1;
    switch (id) {
      case 4:
        if (frameCounter <= 0) {
          left = 94;
          right = 90;
        }
        break;
      case 5:
        left = 24;
        right = 90;
        break;
      case 6:
        left = 59;
        right = 90;
        break;
      case 7:
        left = 59;
        right = 58;
        break;
      case 8:
        left = 57;
        right = 60;
        break;
      case 9:
        right = 58;
        break;
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
        left = 59;
        break;
      case 19:
        left = 59;
        break;
      case 20:
        left = 59;
        right = 58;
        break;
      case 22:
        left = 3;
        // On the puzzle screen the right hint appears only once input is taken.
        if (phase == 1) {
          right = 92;
        }
        break;
      case 26:
        right = 58;
        break;
      default:
        break;
    }
    leftHint = text(left);
    rightHint = text(right);
  }

  // Draws the sliding menu frame: title, scroll decorations, side panel and bottom bar
  public static final void paintMenuFrame() {
    // On screen 10 the title slides; updateMenu moves it there.
    if (screenId != 10)
      titleX = screenWidth / 2 - 120 + 120 << 8;
    // Positions are kept in pixels times 256; >> 8 gives whole pixels.
    int titleLeft = titleX >> 8;
    menuSlider.draw(graphics, titleLeft, screenHeight / 2 - 160 + 165, 0);
    int leftSpan;
    // The left scroll decoration fills the gap between the screen edge and the title in three
    // layers, each covering a third of the gap from the right, each lower layer drawn 3 px higher;
    // layers 2 and 1 start with an end piece.
    if ((leftSpan = menuSlider.getBounds()[0] + titleLeft) > 0) {
      for (int layer = 3; layer >= 1; layer--) {
        Sprite body;
        int x;
        if (layer == 3) {
          body = scrollBody;
          x = leftSpan * layer / 3;
        } else if (layer == 2) {
          Sprite head = scrollBodyA;
          short[] headBounds = head.getBounds();
          x = leftSpan * layer / 3 - (headBounds[2] - headBounds[0]);
          head.draw(graphics, x, screenHeight / 2 - 160 + 165 - 150 - (3 - layer) * 3, 0);
          body = scrollBodyB;
        } else {
          Sprite head = scrollHeadB;
          short[] headBounds = head.getBounds();
          x = leftSpan * layer / 3 - (headBounds[2] - headBounds[0]);
          head.draw(graphics, x, screenHeight / 2 - 160 + 165 - 150 - (3 - layer) * 3, 0);
          body = scrollHeadA;
        }
        short[] bodyBounds = body.getBounds();
        while (x >= leftSpan * (layer - 1) / 3) {
          x -= bodyBounds[2] - bodyBounds[0];
          body.draw(graphics, x, screenHeight / 2 - 160 + 165 - 150 - (3 - layer) * 3, 0);
        }
      }
    }
    int sideLeft = sideX >> 8;
    int rightSpan;
    // The right decoration mirrors the left one across the gap between the side panel's right edge
    // (side x + 102) and the screen edge, drawn with flag 1.
    if ((rightSpan = screenWidth - (sideLeft + 102)) > 0) {
      for (int layer = 3; layer >= 1; layer--) {
        Sprite body;
        int x;
        if (layer == 3) {
          body = scrollBody;
          x = rightSpan * layer / 3;
        } else if (layer == 2) {
          Sprite head = scrollBodyA;
          short[] headBounds = head.getBounds();
          int start = rightSpan * layer / 3;
          head.draw(graphics, screenWidth - start + (headBounds[2] - headBounds[0]), screenHeight / 2 - 160 + 30 - 27 - (3 - layer) * 3, 1);
          x = start - (headBounds[2] - headBounds[0]);
          body = scrollBodyB;
        } else {
          Sprite head = scrollHeadB;
          short[] headBounds = head.getBounds();
          int start = rightSpan * layer / 3;
          head.draw(graphics, screenWidth - start + (headBounds[2] - headBounds[0]), screenHeight / 2 - 160 + 30 - 27 - (3 - layer) * 3, 1);
          x = start - (headBounds[2] - headBounds[0]);
          body = scrollHeadA;
        }
        short[] bodyBounds = body.getBounds();
        for (; x >= rightSpan * (layer - 1) / 3; x -= bodyBounds[2] - bodyBounds[0]) {
          body.draw(graphics, screenWidth - x + (bodyBounds[2] - bodyBounds[0]), screenHeight / 2 - 160 + 30 - 27 - (3 - layer) * 3, 1);
        }
      }
    }
    menuSideBg.draw(graphics, sideLeft, screenHeight / 2 - 160 + 30, 0);
    // The title image is placed relative to the side panel so both slide together.
    graphics.drawImage(titleImage, sideLeft - 90, screenHeight / 2 - 160 + 30 - 18, 20);
    int barTop = barY >> 8;
    short[] centerBounds = menuBarCenter.getBounds();
    // Bottom bar: fill pieces tile outward from the centre piece and stop where the hint text, its
    // cap and 6 px need room; without a hint they run to the edge.
    int fillX = screenWidth / 2 + centerBounds[0];
    int leftEnd;
    if (leftTextWidth == 0) {
      leftEnd = 0;
    } else {
      short[] capBounds = menuBarLeftCap.getBounds();
      leftEnd = capBounds[2] - capBounds[0] + leftTextWidth + 6;
    }
    short[] fillBounds = menuBarFill.getBounds();
    while (fillX >= leftEnd) {
      fillX -= fillBounds[2] - fillBounds[0];
      menuBarFill.draw(graphics, fillX, barTop, 0);
    }
    if (leftEnd > 0) {
      short[] edgeBounds = menuBarEdge.getBounds();
      int edgeEnd = leftTextWidth + 6;
      for (int edgeX = 0; edgeX <= edgeEnd; edgeX += edgeBounds[2] - edgeBounds[0]) {
        menuBarEdge.draw(graphics, edgeX, barTop, 0);
      }
      menuBarLeftCap.draw(graphics, leftEnd, barTop, 0);
    }
    short[] rightCenterBounds = menuBarCenter.getBounds();
    int rightFillX = screenWidth / 2 + rightCenterBounds[2];
    int rightEnd;
    if (rightTextWidth == 0) {
      rightEnd = screenWidth;
    } else {
      short[] capBounds = menuBarRightCap.getBounds();
      rightEnd = screenWidth - (capBounds[2] - capBounds[0] + rightTextWidth + 6);
    }
    short[] rightFillBounds = menuBarFill.getBounds();
    for (; rightFillX <= rightEnd; rightFillX += rightFillBounds[2] - rightFillBounds[0]) {
      menuBarFill.draw(graphics, rightFillX, barTop, 0);
    }
    if (rightEnd < screenWidth) {
      short[] edgeBounds = menuBarEdge.getBounds();
      for (int edgeX = screenWidth - (rightTextWidth + 6); edgeX <= screenWidth; edgeX += edgeBounds[2] - edgeBounds[0]) {
        menuBarEdge.draw(graphics, edgeX, barTop, 0);
      }
      menuBarRightCap.draw(graphics, rightEnd, barTop, 0);
    }
    menuBarCenter.draw(graphics, screenWidth / 2, barTop, 0);
  }

  // Starts the sliding menu transition; mode 0 slides in, other modes slide out first
  public static final void startTransition(int mode, int target) {
    // Sets up a slide. The title and bar start with speed 5a and the side panel with 4a, each
    // losing a every frame, so they cover most of their path before updateMenu snaps them into
    // place. Mode 0 slides in from off-screen; other modes slide out from the resting places with
    // the title animation reversed.
    transitionFrom = screenId;
    transitionTarget = target;
    transitionMode = mode;
    menuSlider = menuTitleSlide;
    short[] bounds = menuSlider.getBounds();
    titleAccel = 2 * (screenWidth / 2 - 120 + 120 + Math.abs(bounds[2]) << 8) / 25;
    if (mode != 0) {
      titleAccel = -titleAccel;
      titleX = screenWidth / 2 - 120 + 120 << 8;
      menuSlider.playBackward();
      menuSlider.setFrame(menuTitleSlide.getFrameCount() - 1);
    } else {
      titleX = -bounds[2] << 8;
      menuSlider.playForward();
      menuSlider.setFrame(0);
    }
    titleSpeed = titleAccel * 5;
    titleAccel = -titleAccel;
    short[] sideBounds = menuSideBg.getBounds();
    sideAccel = 2 * (screenWidth / 2 - 120 + 97 + Math.abs(sideBounds[0]) << 8) / 4 / 4;
    if (mode != 0) {
      sideAccel = -sideAccel;
      sideX = screenWidth / 2 - 120 + 143 << 8;
    } else {
      sideX = screenWidth + Math.abs(sideBounds[0]) << 8;
    }
    sideSpeed = sideAccel * 4;
    sideSpeed = -sideSpeed;
    short[] barBounds = menuBarEdge.getBounds();
    barAccel = 2 * (barBounds[3] - barBounds[1] << 8) / 25;
    if (mode != 0) {
      barAccel = -barAccel;
      barY = screenHeight << 8;
    } else {
      barY = screenHeight + (barBounds[3] - barBounds[1]) << 8;
    }
    barSpeed = barAccel * 5;
    barSpeed = -barSpeed;
    // Hint widths come from the target screen when sliding in and from the current screen when
    // sliding out, so the bar's gaps fit the hints shown.
    if (mode == 0) {
      setHintLabels(transitionTarget);
    } else {
      setHintLabels(screenId);
    }
    if (leftHint == null) {
      leftTextWidth = 0;
    } else {
      leftTextWidth = font.stringWidth(leftHint);
    }
    if (rightHint == null) {
      rightTextWidth = 0;
    } else {
      rightTextWidth = font.stringWidth(rightHint);
    }
    setScreen(10);
  }

  /**
   * Steps through the sound settings with wrap-around; with two settings both directions toggle.
   */
  public static final void cycleSound(boolean forward) {
    if (forward) {
      soundSetting++;
      if (soundSetting >= soundVolumes.length) {
        soundSetting = 0;
        return;
      }
    } else {
      soundSetting--;
      if (soundSetting < 0) {
        soundSetting = soundVolumes.length - 1;
      }
    }
  }

  public static final void applySound(int setting) {
    int level;
    // Clamps the setting, stores it and applies its volume; setting 0 silences clips without
    // stopping them.
    soundSetting = level = clamp(setting, 0, soundVolumes.length - 1);
    setSoundVolume(soundVolumes[level]);
  }

  // Toggles the secret flag once the key sequence has been entered
  public static final void updateKonami() {
    // Only frames with a new press count. A matching press advances; any other press resets to 0
    // without being tried as the first key. Masks such as 131136 accept either of two keys.
    if (!anyPressed()) {
      return;
    }
    if (isPressed(secretCodeKeys[konamiPos])) {
      konamiPos++;
      if (konamiPos >= secretCodeKeys.length) {
        konamiPos = 0;
        secretFlag = !secretFlag;
        return;
      }
    } else {
      konamiPos = 0;
    }
  }

  /**
   * Keys are cleared so nothing stays held across the pause.
   */
  public final void onPause() {
    clearKeys();
    stopSounds();
  }

  public final void onResume() {
    // Resuming during play opens the pause menu with the play screen remembered for its resume
    // row.
    if (screenId == 21 || screenId == 22 || screenId == 23 || screenId == 24) {
      returnScreen = screenId;
      setScreen(19);
    }
    // Main menu, transition, press-start and option screens reached from the main menu are parked
    // on screen 53 until the player presses back, which restores them and the sound.
    if (screenId == 6 || screenId == 10 || screenId == 1 || prevScreenId != 19 && screenId == 7 || prevScreenId == 7 && screenId == 52 || (prevScreenId == 6
        || prevScreenId == 10 && transitionFrom == 6)
        && (screenId == 12 || screenId == 8 || screenId == 9 || screenId == 7 || screenId == 20 || screenId == 13 || screenId == 17 || screenId == 18)) {
      screenFromBack = screenId;
      screenId = 53;
    }
  }

  public final void onEnter() {
    layout();
  }

  /**
   * Tiles the background outward from the centre line in both directions. A 240 px screen with 32
   * px tiles places tiles at 120, 152, 184, 216 and 88, 56, 24, -8. With withLine, bgLine is added
   * down the centre.
   */
  public static final void paintBackground(Graphics g, boolean withLine) {
    if (bgTile == null) {
      return;
    }
    int tileWidth = bgTile.getWidth();
    int tileHeight = bgTile.getHeight();
    int center = screenWidth >> 1;
    int columns = center / tileWidth + 1;
    int rows = screenHeight / tileHeight + 1;
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        g.drawImage(bgTile, center + column * tileWidth, row * tileHeight, 20);
        g.drawImage(bgTile, center - column * tileWidth - tileWidth, row * tileHeight, 20);
      }
      if (withLine) {
        g.drawImage(bgLine, center, row * tileHeight, 17);
      }
    }
  }

  /**
   * Reads config and save before the language menu shows. A single language is applied at once;
   * the first screen after start with a save keeps the saved language; otherwise the flag images
   * and the OK icon are loaded.
   */
  private static void prepareLanguageMenu() {
    savedLanguage = languageIndex;
    Config.load();
    loadProgress();
    if (Config.languages.length == 1) {
      Config.setLanguage(languageIndex);
      return;
    }
    loadProgress();
    if (hasSave && prevScreenId == -1) {
      return;
    }
    languageFlags = new Frame[Config.languages.length];
    for (int i = 0; i < Config.languages.length; i++) {
      languageFlags[i] = Device.loadImage(0, "/__" + Config.languages[i].toLowerCase() + ".png");
    }
    okIcon = Device.loadImage(0, "/ok.png");
  }

  private void runLanguageMenu(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    // The list takes input only with several languages, outside the first screen after start with
    // a save, and until confirm; every other case applies the current language immediately.
    if (Config.languages.length != 1 && (!hasSave || prevScreenId != -1) && !isPressed(262176) && !isPressed(4096)) {
      if (!isPressed(8192)) {
        if (isPressed(524288)) {
          // Back restores the language held on entry and returns, or exits when this is the first
          // screen after start.
          languageIndex = savedLanguage;
          if (prevScreenId != -1) {
            screenId = prevScreenId;
            setExtraFlags(8192);
          } else {
            exitGame();
          }
          if (languageFlags != null) {
            languageFlags = null;
            System.gc();
          }
        } else if (isPressed(16388)) {
          // Moving up or down keeps the selection within the five visible rows and wraps at both
          // ends.
          languageIndex--;
          if (scrollTop > languageIndex) {
            scrollTop = languageIndex;
          }
          if (languageIndex < 0) {
            languageIndex = Config.languages.length - 1;
            scrollTop = Config.languages.length - 5;
            if (scrollTop < 0) {
              scrollTop = 0;
            }
          }
        } else if (isPressed(33024)) {
          languageIndex++;
          if (scrollTop < languageIndex - 5 + 1) {
            scrollTop = languageIndex - 5 + 1;
          }
          if (languageIndex > Config.languages.length - 1) {
            languageIndex = 0;
            scrollTop = 0;
          }
        }
      }
    } else {
      // Applying a language loads its patch, title image, font and texts, decides demo mode, then
      // opens the previous screen, or after start the demo screen (5) or the sound question (11),
      // and saves the choice.
      Config.setLanguage(languageIndex);
      applyLanguagePatch();
      titleImage = Device.loadImage(0, "/title__" + Config.languages[languageIndex].toLowerCase() + ".png");
      languageCode = Config.languages[languageIndex].toLowerCase();
      // Without a DemoMode application property the config decides; with one, Device.isDemo
      // decides.
      if (((MIDlet) PlatformMIDlet.instance).getAppProperty("DemoMode") == null) {
        demoMode = Config.demo;
      } else {
        demoMode = Device.isDemo();
      }
      if (demoMode) {
        demoLimit = 2;
      }
      font = new Font();
      font.load(2, 1, Device.loadImage(0, "/font_s.png"));
      font.setSpacing(1);
      loadTexts(false);
      if (prevScreenId != -1) {
        screenId = prevScreenId;
        setExtraFlags(8192);
      } else if (demoMode) {
        screenId = 5;
      } else {
        screenId = 11;
      }
      if (languageFlags != null) {
        languageFlags = null;
        System.gc();
      }
      saveProgress();
    }
    if (languageFlags == null) {
      return;
    }
    // Five 25 px rows in a 125 px box centred vertically, each flag centred in its row; the
    // selected flag is framed by two lines.
    int top = screenHeight - 125 >> 1;
    for (int row = 0; row < 5 && row + scrollTop <= Config.languages.length - 1; row++) {
      int pad = (25 - languageFlags[row + scrollTop].getHeight()) / 2;
      g.drawImage(languageFlags[row + scrollTop], screenWidth >> 1, top + pad + row * 25, 17);
      if (languageIndex == row + scrollTop) {
        g.setColor(16777215);
        int flagWidth = languageFlags[row + scrollTop].getWidth();
        g.drawLine((screenWidth - flagWidth) / 2, top + row * 25, (screenWidth + flagWidth) / 2, top + row * 25);
        g.drawLine((screenWidth - flagWidth) / 2, top + (row + 1) * 25, (screenWidth + flagWidth) / 2, top + (row + 1) * 25);
      }
    }
    g.setColor(39372);
    paintUpArrow(g, screenWidth / 2 - 5, top - 14, 10, 10);
    paintDownArrow(g, screenWidth / 2 - 5, top + 125 + 4, 10, 10);
    g.drawImage(okIcon, 3, screenHeight - 3, 36);
  }

  /**
   * Applies the language patch resource only when one exists for the chosen language.
   */
  private static void applyLanguagePatch() {
    if (!LanguagePatch.exists(Config.languages[languageIndex].toLowerCase())) {
      return;
    }
    DataReader reader = ResourceLoader.open(LanguagePatch.file);
    LanguagePatch.apply(reader, Config.languages[languageIndex].toLowerCase());
    reader.close();
  }

  /**
   * Each row is 2 px shorter and starts 1 px further in: width 10 gives spans of 9, 7, 5, 3 and 1
   * from the bottom up, so the tip points up.
   */
  private static final void paintUpArrow(Graphics g, int x, int y, int width, int height) {
    int row = 0;
    for (int span = width - 1; span >= 0; span -= 2) {
      g.drawLine(row + x, y + height - row - 2, x + row + span, y + height - row - 2);
      row++;
    }
  }

  /**
   * Same rows drawn from the top down, so the tip points down.
   */
  private static final void paintDownArrow(Graphics g, int x, int y, int width, int height) {
    int row = 0;
    for (int span = width - 1; span >= 0; span -= 2) {
      g.drawLine(row + x, row + y, row + x + span, row + y);
      row++;
    }
  }

  /**
   * Progress is saved whenever the application exits.
   */
  public final void onExit() {
    saveProgress();
  }
}
