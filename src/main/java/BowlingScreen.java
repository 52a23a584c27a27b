/*
 * Runs the bowling match. setState(73) loads every sprite sheet and score table, then startTurn
 * racks the pins and prepares a throw. renderFrame is called each frame: it first runs update for
 * the game logic, then draws the view chosen by gameState. A throw moves gameState through 0 (far
 * shutter), 1 (computer aim) or 2 (player aim), 3 (power, aim and spin bars) or 4 (funky shot), 5
 * (walk-up), 6 (ball in far view), 7 (pins in close view) and 8 (shutter sweep). After that,
 * startTurn scores the frame and picks the next bowler. Static fields carry a series against the
 * computer across instances: initGame starts it, and startTurn calls nextOpponent between matches.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BowlingScreen {
    private static final byte[] tickAnimation;
    private static final byte[][] spinTable;
    private static final byte[] cycleOrder;
    /**
     * Paired by index with skillNames. skillFor returns the first name whose threshold the points
     * reach, so these values must stay in descending order.
     */
    private static final int[] scoreThresholds;
    private static final String[] skillNames;
    /**
     * Eleven sound paths. The same index in soundLevels holds a level for each path.
     */
    public final String[] soundFiles;
    public final byte[] soundLevels;
    private SpriteSheet arrowLeftA;
    private SpriteSheet arrowLeftB;
    public byte[] stateBuf4;
    public byte[] stateBuf8;
    int pendingLength;
    private String tempText;
    private boolean ballVisible;
    /**
     * Step of the throw bars in gameState 3. At 0 the power bar fills while arrow keys are
     * entered, 1 runs the aim swing, 2 runs the spin swing, and 3 means the ball has been
     * launched.
     */
    private int throwPhase;
    /**
     * Packed animation counters in the stepCounter layout, one int per animated item. holeCycle
     * drives the ball's finger holes, sparkleCycles the disco-ball glints and bodyCycles each
     * character's body. The others drive aim bob, crowd, tiles, pins and stars.
     */
    private int[] holeCycle;
    private int[] sparkleCycles;
    private int[] bodyCycles;
    private int[] aimCycle;
    private int[] crowdCycles;
    private int[] discoCycle;
    private int[] pinIdleCycles;
    private int[] pinFallCycles;
    private int[] pinBounceCycles;
    private int[] starCycle;
    /**
     * Ball body. A radius of 131072 marks the normal ball; any larger radius is the funky ball set
     * in gameState 4.
     */
    private PhysicsBody ball;
    /**
     * Ball-sprite frame to draw in the bowler's hand for each body frame; -1 means the hand is
     * empty. Row 1 serves character 5 and row 0 all others.
     */
    private static final byte[][] overlayFrames;
    /**
     * Per-character x, y pairs for the in-hand ball, two bytes per body frame. An x of 0 stops the
     * ball from being drawn for that frame.
     */
    private static final byte[][] overlayOffsets;
    /**
     * 0 while the view follows the ball. It becomes 1 once the ball reaches 132792 in gameState 7:
     * the ball is then frozen, cameraOffset grows and ball drawing is clipped to the pit window.
     */
    private int cameraMode;
    /**
     * Screen spots of the three disco-ball glints, with x in the low 16 bits and y above. -1 hides
     * a glint for its current cycle.
     */
    private int[] sparklePositions;
    private boolean lastFrameStrike;
    /**
     * Extra rolls owed in the tenth frame: 2 after a strike, 1 after a spare. While it is
     * positive, startTurn keeps the same bowler and counts it down once per turn.
     */
    private byte bonusCounter;
    /**
     * Per-letter speed and y for drawWavyText. resetDrop parks every letter above the screen.
     */
    private int[] letterSpeeds;
    private int[] letterYs;
    public byte[] playerCharacters;
    private byte[] playerFlags;
    private StringBuffer[] textBuffers;
    /**
     * Sign of motion, +1 or -1: for the far shutter in gameState 0 and for the swing in gameState
     * 3.
     */
    private int direction;
    /**
     * Frame streams for cycleFrame. The low 16 bits hold a tile frame; the high bits hold the
     * timer of the single active entry.
     */
    private int[] leftTiles;
    private int[] rightTiles;
    /**
     * Counts from 2048 down to -2048 during the walk-up. The disco tiles show while it is
     * positive.
     */
    private int tileFlashTimer;
    /**
     * Set by drawWavyText once every letter of the strike, spare or frame-total message has
     * landed. Shutter state 2 waits for it before starting the next turn.
     */
    private boolean messageLanded;
    private TextFont font;
    /**
     * Frames completed by each player. It is also the index of the frame in progress, so frame f
     * of player p starts at frames[p][f * 5].
     */
    private byte[] framesPlayed;
    /**
     * Pins this roll added to the frame. hitCount subtracts it to count new hits in the following
     * roll.
     */
    private byte pinsKnocked;
    private int stripeTimer;
    private int[] stripeOffsets;
    /**
     * The power bar fills by one per time unit, from powerLevel 1 up to powerTarget. While it
     * fills, the arrow keys are read.
     */
    private int powerTarget;
    private int powerLevel;
    private byte matchType;
    public int currentScreen;
    /**
     * Arrow keys hit per player, summed over throws. Reaching the character's stats[4] caps it and
     * triggers the funky shot, which then sets it back to 0.
     */
    private byte[] energyLevels;
    public int gameState;
    /**
     * Time left before the power bar starts filling and the arrow prompt appears. startTurn sets
     * it to 32768.
     */
    private int pressDelay;
    private int messageTimer;
    /**
     * Pins down in the current frame so far, including earlier rolls. A value of 10 means a strike
     * or spare.
     */
    private byte pinsDown;
    /**
     * Negative while the finger-hole animation pauses between cycles. drawBallSprite counts it up
     * toward 0.
     */
    private int holePause;
    /**
     * Set when the ball leaves the lane sideways. The roll then scores 0 and the ball is hidden
     * when the roll ends.
     */
    private boolean outOfBounds;
    /**
     * Arrow codes 0 to 3 that the player must enter in order, one per key slot. keysHit marks each
     * slot entered correctly.
     */
    private byte[] pressKeys;
    private int textWidth;
    /**
     * Slot of the next expected arrow in pressKeys.
     */
    private byte pressIndex;
    private byte[] keysHit;
    private int dropPhase;
    /**
     * Projection parameters for projectPoint. startTurn sets the far-view values and gameState 6
     * the close-view ones. laneSpan is (laneRight - laneLeft) << 14, and laneHeight scales lane x
     * to screen pixels.
     */
    private int laneTop;
    private int laneLeft;
    private int laneRight;
    private int offsetX;
    private int offsetY;
    String[] labels;
    public SpriteSheet menuArrow;
    int menuIndex;
    public int screenState;
    /**
     * Highest player index in use, set by getPlayerMode. It is 0 for one player and at most 3.
     */
    private byte maxPlayers;
    private StringBuffer scoreBuffer;
    private int[] sparkFrames;
    private int[] sparkXs;
    private int[] sparkYs;
    /**
     * 0 shows player rows 0 and 1 in drawScoreboard; 1 shows rows 2 and 3.
     */
    private byte scorePage;
    private PhysicsBody[] pins;
    /**
     * 1 once a pin has passed into the pit. The pin then stops, sinks by pitDepths and takes part
     * in no collision.
     */
    private int[] inPit;
    /**
     * Player whose turn it is, an index into the per-player arrays from 0 to maxPlayers.
     */
    private byte currentPlayer;
    public int previousState;
    private int laneHeight;
    /**
     * Points earned at game end; skillFor maps them to a skill name.
     */
    private byte[] rankPoints;
    /**
     * Score cells per player, five shorts per frame: 0 first roll, 1 second roll, 2 frame score
     * with bonuses, 3 running total, 4 mark (1 spare, 2 strike). Slot 48 is frame 9's total cell
     * (9 * 5 + 3), where the final score is read. Bonus frames 10 and 11 reach up to slot 59.
     */
    private short[][] frames;
    /**
     * Playable area, with width capped at 176 and height at 208 pixels. Smaller screens keep their
     * own size.
     */
    public static int screenHeight;
    public static int screenWidth = GameCanvas.screenWidth > 176 ? 176 : GameCanvas.screenWidth;
    /**
     * Pins knocked during the current roll, counted as fallen pins minus pinsKnocked. It picks
     * which impact sound plays.
     */
    private int hitCount;
    /**
     * Set once the impact sound for this roll has been chosen; cleared when the roll ends.
     */
    private boolean hitFlag;
    private Object[] screenObjects;
    /**
     * Close-view shutter. shutterRestY is its resting screen y, and stays 0 until pin 0 is first
     * drawn close up. shutterState is 0 while lowering, 1 while sweeping and 2 while lifting.
     * shutterSweepY is 25 pixels above rest.
     */
    private int shutterRestY;
    private int shutterState;
    private int shutterSweepY;
    SpriteSheet[] softkeys;
    /**
     * Time spent in close view. The impact sound waits until it passes 8500.
     */
    private int elapsedTicks;
    private byte[] spares;
    /**
     * Per-pin fall animation period. It starts at 64 and grows each frame the pin falls.
     */
    private int[] fallPeriods;
    private int[] pinFlags;
    /**
     * -1 or 1 when a funky shot aims at the left or right pin pair. On entering close view, pin 6
     * or pin 9 is then nudged 1638 toward the middle.
     */
    byte sideHit;
    private String gameText;
    private String pressText;
    private byte[] strikes;
    private byte[] funkyShots;
    /**
     * Roll within the frame: 0 first, 1 second, 2 frame finished. At 2, startTurn scores the frame
     * and reracks.
     */
    private byte rollIndex;
    /**
     * Arrow keys hit per player over the game. They are added only against the computer or in
     * matchType 1, and every 20 give one rank point.
     */
    private int[] keyHitTotals;
    /**
     * Height of the sky band in close view, derived from the screen height.
     */
    private int skyHeight;
    /**
     * Set for a strike or spare so its message is shown.
     */
    private boolean spareMode;
    private boolean strikeMode;
    private int[] bounceTimers;
    /**
     * Pin indices in close-view drawing order, shared by all instances.
     */
    private static int[] sortOrder;
    /**
     * Throw parameters. spinAmount is handed to launchBall, spinTarget feeds curveAccel to bend
     * the ball in gameState 6, launchSpeed is the launch speed and aimX is the lane x of the
     * throw.
     */
    private int spinAmount;
    /**
     * Scroll of the close view after the ball stops, with 14 fraction bits.
     */
    private int cameraOffset;
    private int launchSpeed;
    private int spinTarget;
    private int curveAccel;
    private int aimX;
    /**
     * Walk-up progress, at most 983040 (60 << 14), which lifts the bowler 60 pixels.
     */
    private int characterOffset;
    /**
     * Per-pin sinking depth in the pit, with 14 fraction bits.
     */
    private int[] pitDepths;
    /**
     * Shutter y with 14 fraction bits. It is shared by the far shutter (moving between 0 and minus
     * its height) and the close shutter.
     */
    private int shutterY;
    private int aimSpeed;
    /**
     * Swing position between 1 and 16383, moved at aimSpeed. It marks where the aim or spin bar
     * points.
     */
    private int aimSwing;
    private int laneSpan;
    /**
     * Zoom of the close view. It is 16384 at the start of a turn and grows to 17694 in gameState
     * 7.
     */
    private int laneScale;
    private SpriteSheet aimingBar;
    private SpriteSheet aimingAnim;
    private SpriteSheet ballSprite;
    private SpriteSheet reflectionSprite;
    private SpriteSheet[] headSprites;
    private SpriteSheet avatarSprite;
    private SpriteSheet[] legSprites;
    private SpriteSheet flyTailSprite;
    private SpriteSheet[] torsoSprites;
    private SpriteSheet crowdLeft;
    private SpriteSheet crowdRight;
    private SpriteSheet discoBall;
    private SpriteSheet discoTilesLeft;
    private SpriteSheet discoTilesRight;
    private SpriteSheet floorCloseLeft;
    private SpriteSheet floorCloseRight;
    private SpriteSheet floorFarLeft;
    private SpriteSheet floorFarRight;
    private SpriteSheet floorFarTop;
    private SpriteSheet floorFarTopAlt;
    private SpriteSheet ballSpriteAlt;
    private SpriteSheet funkBar;
    private SpriteSheet powerBar;
    private SpriteSheet powerFill;
    private SpriteSheet funkyFill;
    private SpriteSheet starSprite;
    private SpriteSheet blingSprite;
    private SpriteSheet gutterLeft;
    private SpriteSheet gutterRight;
    private SpriteSheet holeSprite;
    private SpriteSheet pinSprite;
    private SpriteSheet pressSprite;
    private SpriteSheet scoreFont;
    private SpriteSheet scoreSheet;
    private SpriteSheet shutterLeft;
    private SpriteSheet shutterRight;
    private SpriteSheet shutterLeftFar;
    private SpriteSheet shutterRightFar;
    private SpriteSheet spareStrikeSprite;
    private SpriteSheet spinningBar;
    private SpriteSheet spinningAnim;
    private SpriteSheet stepText;
    private SpriteSheet styleArrow;
    private SpriteSheet styleNumSprite;
    private SpriteSheet arrowSprite;
    private SpriteSheet wallLeft;
    private SpriteSheet wallRight;
    private int pausePage = 0;
    private static Random random = new Random();
    /**
     * Sum of player 0's scores over the matches of a series. It is static so it outlives each
     * screen instance.
     */
    private static short seriesScore;
    /**
     * Set by initGame when all six characters are unlocked. Opponents are then drawn at random,
     * and winning all three matches unlocks nothing.
     */
    public static boolean bonusMode;
    /**
     * Opponent strength from strengthFor. Higher values narrow the computer's aim spread and its
     * random spin.
     */
    private static int cpuStrength;
    public static BowlingScreen instance;
    /**
     * Character unlocked by the last series, or -1 if none.
     */
    public static byte unlockedCharacter;
    /**
     * True only for gameType 2, the series against the computer.
     */
    private static boolean cpuPlayer;
    /**
     * matchNumber counts matches of the series from 1. usedOpponents lists the opponents picked in
     * bonus mode, and matchesWon counts player 0's wins.
     */
    private static byte matchNumber;
    private static byte[] usedOpponents;
    private static byte matchesWon;
    private StringBuffer scratchBuffer;

    static {
        // Screen height capped at 208, matching the width cap of 176.
        screenHeight = GameCanvas.screenHeight > 208 ? 208 : GameCanvas.screenHeight;
        skillNames = new String[]{"PRO", "SEMI-PRO", "AMATEUR", "NOVICE"};
        // Example: 12 points fail 15 but reach 11, so skillFor returns SEMI-PRO. 2 points reach no
        // threshold and fall through to NOVICE.
        scoreThresholds = new int[]{15, 11, 8, 3};
        cycleOrder = new byte[]{0, 1, 2, 1, 2, 3, 4, 1, 2, 5, 5};
        tickAnimation = new byte[]{0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0};
        spinTable = new byte[][]{{0, -2, -3}, {0, 2, 0}, {0, 0, 4}, {0, 0, 4}, {0, 0, 4}};
        // One row per character, 0 to 5. Each row lists x, y pairs per body frame, followed by
        // zero pairs after the frames that hold a ball.
        overlayOffsets = new byte[][]{{53, 77, 52, 77, 52, 78, 53, 77, 54, 77, 54, 78, 40, 63, 29, 51, 28, 43, 31, 43, 33, 50, 41,
                67, 53, 87, 51, 81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {51, 65, 54, 67, 55, 66, 54, 66, 54, 67, 52, 66, 42, 55, 38, 49, 35, 36, 34, 33, 43, 56, 53, 66, 52, 53,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {53, 77, 52, 77, 52, 78, 53, 77, 54, 77, 54, 78, 40, 63, 29, 51, 28, 43, 31, 43, 33, 50, 41, 67, 53, 87,
                51, 81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {53, 77, 52, 77, 52, 78, 53, 77, 54, 77, 54, 78, 40, 63, 29, 51, 28, 43, 31, 43, 33, 50, 41, 67, 53, 87,
                51, 81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {53, 77, 52, 77, 52, 78, 53, 77, 54, 77, 54, 78, 40, 63, 29, 51, 28, 43, 31, 43, 33, 50, 41, 67, 53, 87,
                51, 81, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {68, 73, 68, 71, 67, 71, 68, 72, 69, 71, 70, 71, 69, 72, 68, 71, 63, 69, 60, 60, 61, 54, 63, 56, 66, 69,
                68, 73, 71, 66, 0, 0, 0, 0, 0, 0}};
        // Row 0 serves characters 0 to 4 with 14 in-hand frames; row 1 serves character 5 with 15.
        // -1 ends the in-hand run.
        overlayFrames = new byte[][]{{4, 4, 4, 4, 4, 4, 3, 2, 2, 2, 2, 3, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1},
                {4, 4, 4, 4, 4, 4, 4, 4, 3, 2, 2, 2, 3, 4, 4, -1, -1, -1}};
    }

    /**
     * Builds the screen for the selected game type and characters, and sets instance to itself.
     * loadProgress is bumped between steps to move the loading bar.
     */
    public BowlingScreen() {
        labels = new String[2];
        menuIndex = 0;
        softkeys = null;
        letterYs = new int[16];
        letterSpeeds = new int[16];
        stripeOffsets = new int[4];
        soundFiles = new String[]{"/select", "/back", "/aim_spin", "/impact_big", "/impact_med", "/impact_small",
                "/pin_fall", "/shutter", "/funky_style", "/gutterball", "/strike_spare"};
        soundLevels = new byte[]{20, 21, 22, 25, 24, 23, 23, 0, 30, 100, 100};
        elapsedTicks = 0;
        hitFlag = false;
        tempText = new String();
        pendingLength = 0;
        stateBuf8 = new byte[8];
        stateBuf4 = new byte[4];
        instance = this;
        labels[0] = "Score";
        if (MidiPlayer.soundEnabled) {
            labels[1] = "sound on";
        } else {
            labels[1] = "sound off";
        }
        BowlingGame.loadProgress += 2;
        font = new TextFont(0);
        BowlingGame.loadProgress += 2;
        // The sky takes half of what the screen has beyond 128 pixels: a 176-pixel screen gives
        // (176 - 128) >> 1 = 24.
        if (screenHeight > 128 && screenHeight < 200) {
            skyHeight = screenHeight - 128 >> 1;
        }
        if (screenHeight > 208 && screenHeight <= 220) {
            skyHeight = screenHeight - 208;
        }
        BowlingGame.loadProgress += 2;
        random = new Random();
        scoreBuffer = new StringBuffer();
        scratchBuffer = new StringBuffer();
        textBuffers = new StringBuffer[8];
        for (int i = 0; i < textBuffers.length; i++) {
            textBuffers[i] = new StringBuffer();
        }
        BowlingGame.loadProgress += 2;
        usedOpponents = new byte[6];
        playerFlags = new byte[6];
        keyHitTotals = new int[6];
        BowlingGame.loadProgress += 2;
        // getPlayerMode also sets maxPlayers, which the next loop needs to copy the chosen
        // characters for players 0 to maxPlayers.
        matchType = getPlayerMode();
        playerCharacters = new byte[6];
        BowlingGame.loadProgress += 2;
        for (int i = 0; i < maxPlayers + 1; i++) {
            playerCharacters[i] = BowlingGame.selectedCharacters[i];
        }
        BowlingGame.loadProgress += 2;
        // In matchType 1 player 1 is the computer opponent, so its strength comes from its
        // character.
        if (matchType == 1) {
            cpuStrength = strengthFor(playerCharacters[1]);
        }
        BowlingGame.loadProgress += 2;
        sparkXs = new int[10];
        sparkYs = new int[10];
        sparkFrames = new int[10];
        // setState loads every sprite and starts the first turn, so playerCharacters and maxPlayers
        // must be set before it.
        setState(73);
    }

    /**
     * Advances a packed animation counter (time << 16 | frame << 11 | frame count << 6 | first frame).
     * Mode 2 stops at the last frame, modes 1 and 2 count forward, other modes count backward.
     */
    public final int stepCounter(int[] state, int idx, int dt, int step, int mode) {
        // The timer sits in the high 16 bits, and >>> keeps it unsigned. Example: packState(0, 5)
        // is 320. With step 1024, two calls with dt 600 give elapsed 600 and then 1200, which
        // moves frame 0 to 1 and resets elapsed to 0.
        int packed = state[idx] >>> 16;
        state[idx] &= 0xffff;
        int frame = state[idx] >> 11;
        int frameCount = state[idx] >> 6 & 0x1f;
        int firstFrame = state[idx] & 0x3f;
        // The word is cleared and rebuilt from its parts below, so firstFrame and frameCount pass
        // through unchanged.
        state[idx] = 0;
        int elapsed = packed + dt;
        if (elapsed >= step) {
            // Leftover time is dropped, so one call moves at most one frame however large dt is.
            elapsed = 0;
            if (frame < frameCount) {
                frame++;
            }
            // Looping modes wrap to frame 0 after the last frame; mode 2 holds on frameCount - 1.
            if (frame == frameCount && mode != 2) {
                frame = 0;
            }
            if (frame == frameCount && mode == 2) {
                frame = frameCount - 1;
            }
        }
        state[idx] |= elapsed << 16 | frame << 11 | frameCount << 6 | firstFrame;
        // Backward modes count down from the last frame. With firstFrame 11, frameCount 8 and
        // frame 1, it returns 11 + 7 - 1 = 17.
        if (mode != 1 && mode != 2) {
            return firstFrame + (frameCount - 1) - frame;
        }
        return firstFrame + frame;
    }

    /**
     * Advances the active entry of a frame sequence and hands the timer over to the next entry when it expires.
     */
    public final int cycleFrame(int[] stream, int dt, int maxstep) {
        // An entry is active when its timer bits are nonzero, and the loop takes the first such
        // entry. A newly active entry gets timer 1 (0x10000) rather than 0, so the next call finds
        // it.
        int i = 0;
        while (i < stream.length) {
            int relative_time = stream[i] >> 16;
            if (relative_time == 0) {
                i++;
                continue;
            }
            relative_time += dt;
            // Example: leftTiles starts with entry 0 at timer 1. After dt 3276 the time reaches
            // 3277, so entry 0's timer is cleared and entry 1 becomes active. This call still
            // returns entry 0's frame 0; the next call returns entry 1's frame 2.
            if (relative_time >= maxstep) {
                relative_time = 0;
                if (i < stream.length - 1) {
                    stream[i + 1] |= 0x10000;
                } else {
                    // The last entry hands over to entry 0, so the sequence loops.
                    stream[0] |= 0x10000;
                }
            }
            stream[i] &= 0xffff;
            stream[i] |= relative_time << 16;
            break;
        }
        return stream[i] & 0xffff;
    }

    /**
     * Draws the ball at screen (x, y), raised by lift, with its reflection, its rolling finger
     * holes and, for the funky ball, sparkles. renderFrame calls it at most once per frame, either
     * before or after the pins, so the hole timers advance once per frame.
     */
    public final void drawBallSprite(Graphics graphics, int frame, int x, int y, int lift, int dt, boolean closeView) {
        if (closeView) {
            // In close view the caller's frame is ignored, and the frame shrinks with distance to
            // 131072. Example: posY 110000 leaves 21072, which is under 24576 but not under 12288,
            // so frame 2.
            int distance = 131072 - ball.posY;
            frame = 0;
            if (distance < 36864) {
                frame = 1;
            }
            if (distance < 24576) {
                frame = 2;
            }
            if (distance < 12288) {
                frame = 3;
            }
        }
        // Once the camera scrolls, the ball moves down with cameraOffset and is clipped to a 110
        // by 100 window centered across the screen.
        if (cameraMode == 1) {
            y += cameraOffset >> 14;
            graphics.setClip(screenWidth - 110 >> 1, 0, 110, 100);
        }
        // Both ball sheets are placed using ballSprite's width and y offsets.
        if (ball.radius == 131072) {
            ballSprite.drawFrame(graphics, frame, x - (ballSprite.width >> 1), y - ballSprite.offsetY[frame] - lift);
        } else {
            ballSpriteAlt.drawFrame(graphics, frame, x - (ballSprite.width >> 1), y - ballSprite.offsetY[frame] - lift);
        }
        // The reflection is drawn only while the ball is short of 114688 and still on the lane.
        if (closeView && ball.posY < 114688 && !outOfBounds) {
            reflectionSprite.drawFrame(graphics, frame, x - (ballSprite.width >> 1), y - ballSprite.offsetY[frame] - lift);
        }
        // Faster balls turn the holes quicker: velY 32000 gives 2500 - 1000 = 1500 per hole frame.
        // The period never drops below 0.
        int holePeriod = 2500 - (ball.velY >> 5);
        if (holePeriod < 0) {
            holePeriod = 0;
        }
        // A negative holePause is a pause between hole cycles; when it runs out, the cycle
        // restarts at frame 0.
        if (holePause < 0) {
            holePause += dt;
            if (holePause >= 0) {
                holeCycle[0] = withFrame(holeCycle[0], 0);
            }
        }
        if (holePause >= 0) {
            int holeFrame = stepCounter(holeCycle, 0, dt, holePeriod, 1);
            // The hole sheet has five frames per ball frame, so ball frame f uses hole frames 5 *
            // f to 5 * f + 4.
            holeSprite.drawFrame(graphics, holeFrame + 5 * frame, x - (ballSprite.width >> 1), y - ballSprite.offsetY[frame] - lift);
            // After the last hole frame, a pause four periods long begins.
            if (holeFrame == 4) {
                holePause = -holePeriod << 2;
            }
        }
        if (cameraMode == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // Sparkles follow the funky ball only until the camera starts scrolling.
        if (ball.radius > 131072 && cameraOffset == 0) {
            drawSparkles(graphics, x, y, frame, dt);
        }
    }

    /**
     * Draws value in scoreFont digits from x, either left-aligned or centered on x. Negative
     * values are drawn as 666. When visible is false, nothing is drawn and x does not advance.
     */
    public final void drawNumber(Graphics graphics, int value, int x, int y, boolean centered, boolean visible) {
        if (value < 0) {
            value = 666;
        }
        scoreBuffer.delete(0, scoreBuffer.length());
        scoreBuffer.append(value);
        if (centered) {
            x -= scoreBuffer.length() * scoreFont.width >> 1;
        }
        for (int digit = 0; digit < scoreBuffer.length(); digit++) {
            if (visible) {
                // Digit characters map to frames 0 to 9 by subtracting '0' (48).
                scoreFont.drawFrame(graphics, scoreBuffer.charAt(digit) - 48, x, y);
                x += scoreFont.frames[0].getWidth();
            }
        }
    }

    /**
     * Keeps ten sparks around (x, y). A spark whose x is 0 is respawned at a random angle, within
     * half the ball frame's width, on a random frame 0 to 3. It is retired once its frame passes
     * the last bling frame.
     */
    public final void drawSparkles(Graphics graphics, int x, int y, int ballFrame, int dt) {
        int centerX = x;
        int centerY = y;
        for (int spark = 0; spark < 10; spark++) {
            int frame = sparkFrames[spark] >> 14;
            if (sparkXs[spark] == 0) {
                // nextInt() % 512 ranges from -511 to 511.
                int angle = random.nextInt() % 512;
                sparkXs[spark] = centerX + BowlingGame.cosine(angle) % (ballSprite.frames[ballFrame].getWidth() >> 1);
                sparkYs[spark] = centerY + BowlingGame.sine(angle) % (ballSprite.frames[ballFrame].getWidth() >> 1);
                sparkFrames[spark] = (random.nextInt() & 3) << 14;
            }
            int drawX = sparkXs[spark] - blingSprite.offsetX[frame];
            int drawY = sparkYs[spark] - blingSprite.offsetY[frame];
            blingSprite.drawFrame(graphics, frame, drawX, drawY);
            // The spark frame counter has 14 fraction bits, so adding dt << 4 advances one frame
            // per 1024 time units.
            sparkFrames[spark] += dt << 4;
            if (sparkFrames[spark] >> 14 >= blingSprite.frameCount) {
                sparkFrames[spark] = 0;
                sparkXs[spark] = 0;
            }
        }
    }

    /**
     * Draws the pause scoreboard with two players' rows per page. Each row has an avatar, a total
     * and up to ten cells laid out five per line. Arrow hints show when a third or fourth player
     * is on the other page.
     */
    public final void drawScoreboard(Graphics graphics) {
        if (arrowLeftA == null || arrowLeftB == null) {
            arrowLeftA = new SpriteSheet("/menu_arrowleft.bin", 2, null, null);
            arrowLeftB = new SpriteSheet("/menu_arrowleft.bin", 1, null, null);
        }
        // Page 0 shows player rows 0 and 1, page 2 shows rows 2 and 3. While paused with more than
        // two players, left and right switch scorePage.
        int page = scorePage == 0 ? 0 : 2;
        int secondRowOffset = 0;
        graphics.setColor(11931347);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (scorePage == 0 && maxPlayers >= 2) {
            // A hint arrow appears on page 0 at the right and on page 1 at the left, only with
            // three or four players.
            arrowLeftB.drawFrame(graphics, 0, screenWidth - (arrowLeftB.width + 4), screenHeight - arrowLeftA.height >> 1);
        }
        if (scorePage == 1 && maxPlayers >= 2) {
            arrowLeftA.drawFrame(graphics, 0, 4, screenHeight - arrowLeftA.height >> 1);
        }
        int left = avatarSprite.width + 2;
        int top = font.lineHeight;
        avatarSprite.drawFrame(graphics, playerCharacters[0 + page], 2, top);
        // The shown total comes from the running-total cell of the last finished frame, or from
        // frame 0 before any frame is finished.
        int lastFrame = framesPlayed[0 + page] > 0 ? framesPlayed[0 + page] - 1 : framesPlayed[0 + page];
        short total = frames[0 + page][lastFrame * 5 + 3];
        font.drawText(graphics, new StringBuffer().append(total).append("").toString(), 6, top + avatarSprite.height);
        // The second row appears for multiplayer types. It is skipped on page 1 when maxPlayers is
        // 2, since there is no fourth player.
        if (getPlayerMode() != 0 && (maxPlayers != 2 || scorePage != 1)) {
            // The second row starts three cell heights lower, leaving room for the first row's two
            // lines of cells.
            secondRowOffset = scoreSheet.height * 3;
            avatarSprite.drawFrame(graphics, playerCharacters[1 + page], 2, top + secondRowOffset);
            int secondLastFrame = framesPlayed[1 + page] > 0 ? framesPlayed[1 + page] - 1 : framesPlayed[1 + page];
            short secondTotal = frames[1 + page][secondLastFrame * 5 + 3];
            font.drawText(graphics, new StringBuffer().append(secondTotal).append("").toString(), 6,
                    top + avatarSprite.height + secondRowOffset);
        }
        int width = scoreSheet.width;
        int height = scoreSheet.height;
        byte firstCount = framesPlayed[0 + page];
        byte secondCount = framesPlayed[1 + page];
        int startX = left;
        for (int frame = 0; frame < firstCount; frame++) {
            // Frames 5 to 9 go on a second line under frames 0 to 4.
            if (frame == 5) {
                top += height;
            }
            int base = frame * 5;
            int cellX = startX + frame % 5 * width;
            // Highlights the frame in progress, compared against the current player's frame count.
            if (frame == framesPlayed[currentPlayer]) {
                drawCellBox(graphics, cellX, top, true);
            } else {
                drawCellBox(graphics, cellX, top, false);
            }
            drawNumber(graphics, frame + 1, cellX + (width >> 1), top + 2, true, true);
            // Each cell shows the strike or spare mark sprite, or else the second roll. It then
            // shows the first roll, with 10 drawn as scoreFont frame 10, and the running total at
            // the bottom.
            if (frames[0 + page][base + 4] == 2) {
                spareStrikeSprite.drawFrame(graphics, 0, cellX, top);
            } else if (frames[0 + page][base + 4] == 1) {
                spareStrikeSprite.drawFrame(graphics, 1, cellX, top);
            } else {
                drawNumber(graphics, frames[0 + page][base + 1], cellX + width - scoreFont.width - 3,
                        top + (height - scoreFont.height >> 1), false, true);
            }
            short firstRoll = frames[0 + page][base + 0];
            if (firstRoll < 10) {
                drawNumber(graphics, firstRoll, cellX + 5, top + (height - scoreFont.height >> 1), false, true);
            } else {
                scoreFont.drawFrame(graphics, 10, cellX + 5, top + (height - scoreFont.height >> 1));
            }
            drawNumber(graphics, frames[0 + page][base + 3], cellX + (width >> 1),
                    top + width - (scoreFont.height >> 1) - 1, true, true);
        }
        // Cells for the page's second player, placed secondRowOffset lower. They are drawn on page
        // 0 with two or more players, or on page 1 with four.
        if (BowlingGame.gameType != 0 && (page == 2 && maxPlayers == 3 || page == 0 && maxPlayers >= 1)) {
            int rowTop = top + secondRowOffset;
            for (int frame = 0; frame < secondCount; frame++) {
                if (frame == 5) {
                    rowTop += height;
                }
                int base = frame * 5;
                int cellX = startX + frame % 5 * width;
                if (frame == framesPlayed[1 + page]) {
                    drawCellBox(graphics, cellX, rowTop, true);
                } else {
                    drawCellBox(graphics, cellX, rowTop, false);
                }
                drawNumber(graphics, frame + 1, cellX + (width >> 1), rowTop + 2, true, true);
                if (frames[1 + page][base + 4] == 2) {
                    spareStrikeSprite.drawFrame(graphics, 0, cellX, rowTop);
                } else if (frames[1 + page][base + 4] == 1) {
                    spareStrikeSprite.drawFrame(graphics, 1, cellX, rowTop);
                } else {
                    drawNumber(graphics, frames[1 + page][base + 1], cellX + width - scoreFont.width - 3,
                            rowTop + (height - scoreFont.height >> 1), false, true);
                }
                short firstRoll = frames[1 + page][base + 0];
                if (firstRoll < 10) {
                    drawNumber(graphics, firstRoll, cellX + 5, rowTop + (height - scoreFont.height >> 1), false, true);
                } else {
                    scoreFont.drawFrame(graphics, 10, cellX + 5, rowTop + (height - scoreFont.height >> 1));
                }
                drawNumber(graphics, frames[1 + page][base + 3], cellX + (width >> 1),
                        rowTop + width - (scoreFont.height >> 1) - 1, true, true);
            }
        }
    }

    /**
     * Frame 1 of scoreSheet is the highlighted cell and frame 0 the plain one.
     */
    public final void drawCellBox(Graphics graphics, int x, int y, boolean highlighted) {
        if (!highlighted) {
            scoreSheet.drawFrame(graphics, 0, x, y);
        } else {
            scoreSheet.drawFrame(graphics, 1, x, y);
        }
    }

    /**
     * Drops the text's letters one after another onto targetY and draws them. Returns true when
     * the first and last letters have the same y; a one-letter text returns true at once.
     */
    public final boolean drawWavyText(Graphics graphics, String text, int cursor, int targetY, int dt) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int length = text.length();
        // letterYs and letterSpeeds are reused as each letter's y and speed with 14 fraction bits,
        // so the text must have 1 to 16 characters.
        letterSpeeds[0] += dt << 6;
        letterYs[0] += letterSpeeds[0];
        for (int letter = 0; letter < length; letter++) {
            // A letter starts falling once the letter before it passes a quarter of the target
            // (targetY << 12 against << 14). With targetY 64, that is after y 16. Later letters
            // accelerate at dt << 7, twice the first letter's rate.
            if (letter > 0 && letterYs[letter - 1] >= targetY << 12) {
                letterSpeeds[letter] += dt << 7;
                letterYs[letter] += letterSpeeds[letter];
            }
            // On landing, y is clamped to the target and the letter stops.
            if (letterYs[letter] >= targetY << 14) {
                letterYs[letter] = targetY << 14;
                letterSpeeds[letter] = 0;
            }
            if (text.charAt(letter) != ' ') {
                font.drawText(graphics, new StringBuffer().append("").append(text.charAt(letter)).toString(), cursor,
                        letterYs[letter] >> 14);
                // Letters overlap by 3 pixels: the cursor moves by the glyph width minus 3. Spaces
                // move it by the font's space width.
                cursor += font.baseFont.font.frames[font.baseFont.glyphIndex[text.charAt(letter) & 0xFF] & 0xFF].getWidth() - 3;
            } else {
                cursor += font.baseFont.spaceWidth;
            }
        }
        if (letterYs[0] == letterYs[length - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Method called at the beginning of a turn.
     *
     * @return Screen to which the game is transiting.
     */
    public final int startTurn() {
        // Clears per-throw state: messages, sparks, bars, camera and ball size. The far shutter
        // starts one far-shutter height above its rest.
        sideHit = 0;
        resetDrop();
        spareMode = false;
        strikeMode = false;
        dropPhase = 49152;
        for (int spark = 0; spark < 10; spark++) {
            sparkXs[spark] = 0;
        }
        for (int stripe = 0; stripe < stripeOffsets.length; stripe++) {
            // Funky bar stripes start stacked one fill height plus one pixel apart.
            stripeOffsets[stripe] = (funkyFill.height + 1) * stripe;
        }
        stripeTimer = 0;
        pressDelay = 32768;
        // Puts the walk-up body animation back to frame 0.
        bodyCycles[playerCharacters[currentPlayer]] = withFrame(bodyCycles[playerCharacters[currentPlayer]], 0);
        characterOffset = 0;
        ballVisible = false;
        cameraOffset = 0;
        laneScale = 16384;
        direction = 1;
        spinAmount = -16384;
        curveAccel = 0;
        spinTarget = 0;
        ball.size = 1720;
        ball.radius = 131072;
        cameraMode = 0;
        shutterY = -(shutterLeftFar.height << 14);
        shutterState = 0;
        // The arrow key arrays are made once, sized for up to ten keys.
        if (pressKeys == null) {
            pressKeys = new byte[10];
            keysHit = new byte[10];
        }
        ball.clearState();
        outOfBounds = false;
        // Rack example: pin 0 sits at x 9830 (half the 19660 lane width), y 115508. Each finished
        // row moves 4096 deeper and starts at 9830 - rowLength * 2048. So row 2 starts at 7782,
        // row 3 at 5734 and row 4 at 3686, with pins 4096 apart.
        int pinX = 9830;
        int pinY = 115508;
        int rowLength = 1;
        int column = 0;
        int pinCounter = 0;
        // pins are placed row by row in a triangle
        for (int pin = 0; pin < 10; pin++) {
            // Pins are created once, with size 1015, and kept. index records the rack position and
            // serves as the drawing tie-break.
            if (pins[pin] == null) {
                pins[pin] = new PhysicsBody(pinX, pinY, 1015, 19660);
                pins[pin].index = (byte) pin;
            }
            bounceTimers[pin] = 0;
            pinFlags[pin] = 0;
            fallPeriods[pin] = 64;
            // group is pin + 1, while the ball uses -1.
            pins[pin].group = (byte) (pin + 1);
            pins[pin].clearState();
            inPit[pin] = 0;
            pitDepths[pin] = 0;
            pins[pin].posX = pinX;
            pins[pin].angle = 0;
            pins[pin].posY = pinY;
            // A finished frame, or a tenth-frame extra rack with no bonus left, stands every pin
            // again. Otherwise, pins that fell in the first roll stay down.
            if (rollIndex == 2 || bonusCounter == 0 && framesPlayed[currentPlayer] > 9) {
                pins[pin].fallen = false;
            }
            // Fallen pins are moved off the lane to -16384, where drawing and collisions skip
            // them.
            if (pins[pin].fallen) {
                pins[pin].posX = -16384;
                pins[pin].posY = -16384;
            }
            pinCounter += 2;
            column++;
            pinX += 4096;
            if (column == rowLength) {
                column = 0;
                pinX = 9830 - (rowLength * 4096 >> 1);
                rowLength++;
                pinY += 4096;
            }
        }
        // Closes the frame: adds strike and spare bonuses to the two previous frames, stores the
        // running total and moves on to the next frame and player.
        if (rollIndex == 2 || framesPlayed[currentPlayer] > 9 && bonusCounter <= 0) {
            pinsDown = 0;
            // Example: frame 3 is a strike (slot 2 = 10) and frame 4 rolls 3 and 4 (slot 2 = 7).
            // Closing frame 4 raises frame 3's slot 2 to 17.
            for (int frame = framesPlayed[currentPlayer] - 2; frame < framesPlayed[currentPlayer]; frame++) {
                int frameBase = frame * 5;
                if (frame >= 0) {
                    // For the frame just before this one, a spare adds this frame's first roll and
                    // a strike adds this frame's pin count. A strike two frames back, followed by
                    // a strike, also gets this frame's first roll.
                    if (framesPlayed[currentPlayer] - frame == 1) {
                        if (frames[currentPlayer][frameBase + 4] == 1) {
                            frames[currentPlayer][frameBase + 2] += frames[currentPlayer][(frame + 1) * 5 + 0];
                        }
                        if (frames[currentPlayer][frameBase + 4] == 2) {
                            frames[currentPlayer][frameBase + 2] += frames[currentPlayer][(frame + 1) * 5 + 2];
                        }
                    } else if (frames[currentPlayer][frameBase + 4] == 2 && frames[currentPlayer][(frame + 1) * 5 + 4] == 2) {
                        frames[currentPlayer][frameBase + 2] += frames[currentPlayer][(frame + 2) * 5 + 0];
                    }
                }
            }
            // The running total sums slot 2 of frames 0 through the current one, at most frames 0
            // to 9. Once ten frames are done, it goes to slot 48, frame 9's total cell.
            int total = 0;
            int currentBase = framesPlayed[currentPlayer] * 5;
            for (int frame = 0; frame <= framesPlayed[currentPlayer] && frame < 10; frame++) {
                total += frames[currentPlayer][frame * 5 + 2];
            }
            if (framesPlayed[currentPlayer] < 10) {
                frames[currentPlayer][currentBase + 3] = (short) total;
            } else {
                frames[currentPlayer][48] = (short) total;
            }
            // framesPlayed grows for the bowler who just finished. During tenth-frame bonus turns
            // the same bowler stays up.
            framesPlayed[currentPlayer]++;
            if (bonusCounter <= 0) {
                currentPlayer++;
            }
            rollIndex = 0;
            if (currentPlayer > maxPlayers) {
                currentPlayer = 0;
            }
        }
        // At game end each player earns rank points. For example, a final score of 180 gives 1, 45
        // keys hit give 2, 6 strikes give 2, 5 spares give 1 and 3 funky shots give 1, for 7 in
        // all.
        if (framesPlayed[currentPlayer] >= 10 && bonusCounter == 0) {
            rankPoints[currentPlayer] += frames[0][48] / 100;
            rankPoints[currentPlayer] += keyHitTotals[currentPlayer] / 20;
            rankPoints[currentPlayer] += strikes[currentPlayer] / 5 * 2;
            rankPoints[currentPlayer] += spares[currentPlayer] / 5;
            rankPoints[currentPlayer] += funkyShots[currentPlayer] / 2;
            // The chosen characters are copied into BowlingGame.playerAvatars.
            for (int player = 0; player < BowlingGame.selectedCharacters.length; player++) {
                BowlingGame.playerAvatars[player] = BowlingGame.selectedCharacters[player];
            }
            // Against the computer each game is one match of a series. A match counts as won when
            // player 0's final score is at least player 1's, and after match 3 the number of wins
            // sets the cup.
            if (cpuPlayer) {
                if (frames[0][48] >= frames[1][48]) {
                    matchesWon++;
                }
                // seriesScore collects player 0's score from each match.
                seriesScore += frames[0][48];
                short playerScore = frames[0][48];
                short cpuScore = frames[1][48];
                // Both bowlers' totals, strikes, spares, funky shots and skill names go to
                // BowlingGame.
                BowlingGame.getInstance().setFrameData(0, playerScore, strikes[0], spares[0], funkyShots[0], skillFor(rankPoints[0]),
                        frames[0]);
                BowlingGame.getInstance().setFrameData(1, cpuScore, strikes[1], spares[1], funkyShots[1], skillFor(rankPoints[1]),
                        frames[1]);
                // Matches 1 and 2 lead to the next opponent and screen 10. Match 3 ends the series
                // with screen 8.
                if (matchNumber < 3) {
                    nextOpponent();
                    return 10;
                }
                System.out.println(new StringBuffer().append("nwins:").append(matchesWon).toString());
                // Wins map to cup codes: 1 win gives setCupWon(2), 2 wins give 1, 3 wins give 0,
                // and no win gives 4.
                switch (matchesWon) {
                    case 1:
                        BowlingGame.getInstance().setCupWon(2);
                        break;
                    case 2:
                        BowlingGame.getInstance().setCupWon(1);
                        break;
                    case 3:
                        if (!bonusMode) {
                            int character;
                            // Stops at the first index whose locked flag is true;
                            // unlockedCharacter records which bowler was unlocked.
                            for (character = 0; !BowlingGame.locked[character] && character < 6; character++) {}
                            unlockedCharacter = (byte) character;
                            BowlingGame.getInstance().unlockCharacter(character, true);
                        }
                        BowlingGame.getInstance().setCupWon(0);
                        break;
                    default:
                        BowlingGame.getInstance().setCupWon(4);
                        break;
                }
                return 8;
            }
            // Other game types report every player from 0 to maxPlayers, plus one more index in
            // matchType 1, and move to screen 9.
            int lastPlayer = maxPlayers;
            if (matchType == 1) {
                lastPlayer++;
            }
            for (int player = 0; player <= lastPlayer; player++) {
                BowlingGame.getInstance().setFrameData(player, frames[player][48], strikes[player], spares[player],
                        funkyShots[player], skillFor(rankPoints[player]), frames[player]);
            }
            return 9;
        }
        // Each bonus turn uses up one of the owed rolls.
        if (bonusCounter > 0) {
            bonusCounter--;
        }
        // Returns to the far view, aiming at lane center with the far-view projection values.
        aimX = 9830;
        laneTop = 98;
        laneLeft = 48;
        laneRight = 110;
        offsetX = 34;
        offsetY = 55;
        laneSpan = laneRight - laneLeft << 14;
        // laneHeight comes from laneRight divided by the lane width 19660.
        laneHeight = GameCanvas.fixedDivide(laneRight << 14, 19660) >> 14;
        gameState = 0;
        direction = 1;
        throwPhase = 0;
        // pressText gets one digit per arrow key appended below.
        pressText = BowlingGame.texts[78];
        textWidth = font.measureWidth(pressText);
        gameText = BowlingGame.texts[79];
        pressIndex = 0;
        powerTarget = 24576;
        powerLevel = 1;
        // One random arrow per key slot; the number of slots is the character's stats[3].
        // nextInt() % 10 gives -9 to 9, and a 5 is replaced by the clock modulo 4. The absolute
        // value modulo 4 then gives 0 to 3. Example: -7 becomes 7, then 3.
        for (int key = 0; key < CharacterData.stats[playerCharacters[currentPlayer]][3]; key++) {
            keysHit[key] = 0;
            int roll = random.nextInt() % 10;
            if (roll == 5) {
                roll = (int) System.currentTimeMillis() % 4;
            }
            pressKeys[key] = (byte) (roll > 0 ? roll : -roll);
            pressKeys[key] = (byte) (pressKeys[key] % 4);
            pressText = new StringBuffer().append(pressText).append(pressKeys[key]).toString();
        }
        System.out.println("game entered");
        // screenState is returned unchanged here, so the caller stays on this screen.
        return screenState;
    }

    /**
     * Reads the frame stepCounter would return for a packed counter, without advancing it. Mode -1
     * counts backward; any other mode counts forward. Example: packState(0, 19) moved to frame 3
     * gives 3 forward, or 0 + 18 - 3 = 15 backward.
     */
    public final int decodeSlot(int state, int mode) {
        int frame;
        if (mode != -1) {
            frame = (state & 0x3f) + (state >> 11 & 0x1f);
        } else {
            frame = (state & 0x3f) + ((state >> 6 & 0x1f) - 1) - (state >> 11 & 0x1f);
        }
        return frame;
    }

    /**
     * Returns the match type and sets maxPlayers to the highest player index in use. cpuPlayer is
     * set only for gameType 2, and unknown counts return -1.
     */
    public final byte getPlayerMode() {
        cpuPlayer = false;
        switch (BowlingGame.gameType) {
            case 0:
                maxPlayers = 0;
                return 0;
            case 1:
                maxPlayers = 1;
                return 1;
            case 2:
                cpuPlayer = true;
                maxPlayers = 1;
                return 1;
            case 3:
                // Selections 0 to 2 give matchType 2 with two to four players; selection 3 gives
                // matchType 3 with two.
                switch (BowlingGame.playersSelection) {
                    case 0:
                        maxPlayers = 1;
                        return 2;
                    case 1:
                        maxPlayers = 2;
                        return 2;
                    case 2:
                        maxPlayers = 3;
                        return 2;
                    case 3:
                        maxPlayers = 1;
                        return 3;
                    default:
                        return -1;
                }
            default:
                break;
        }
        return -1;
    }

    /**
     * Returns the first skill name whose threshold the points reach. Below every threshold it
     * falls back to the last name.
     */
    public final String skillFor(int points) {
        for (int level = 0; level < skillNames.length; level++) {
            if (points >= scoreThresholds[level]) {
                return skillNames[level];
            }
        }
        return skillNames[skillNames.length - 1];
    }

    /**
     * Builds a counter at frame 0 with zero time, with firstFrame in bits 0 to 5 and frameCount in
     * bits 6 to 10. Example: packState(11, 8) is 11 | 512 = 523.
     */
    public final int packState(int firstFrame, int frameCount) {
        return firstFrame | frameCount << 6;
    }

    /**
     * Projects a lane position to the screen; returns x in the low 16 bits and y in the high bits.
     */
    public final int projectPoint(int x, int height, int depth, boolean closeView, boolean clampToLane) {
        // distance is the depth as a fraction with 14 bits. The far view spans 0 to 131072. The
        // close view starts at 98304 and spans 32768, so depth 114688 there gives a half (8192).
        int distance;
        if (closeView) {
            distance = GameCanvas.fixedDivide(depth - 98304, 32768);
        } else {
            distance = GameCanvas.fixedDivide(depth, 131072);
        }
        // Balls in a gutter are pulled toward the lane by four times the zoom beyond 16384, times
        // the distance capped at one. Nothing moves while laneScale is 16384.
        if (clampToLane) {
            if (x < 1638) {
                x += GameCanvas.fixedMultiply(laneScale - 16384 << 2, distance <= 16384 ? distance : 16384);
            }
            if (x >= 18022) {
                x -= GameCanvas.fixedMultiply(laneScale - 16384 << 2, distance <= 16384 ? distance : 16384);
            }
        }
        // fromCenter is the offset from the lane middle as a share of the lane width. Example: x
        // 4915 gives (4915 << 14) / 19660 = 4096, a quarter.
        int fromCenter = (9830 - x << 14) / 19660;
        // narrowing pulls distant points toward the middle in proportion to their distance.
        int narrowing = GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(laneSpan, fromCenter), distance) >> 14;
        int screenX = (x * laneHeight >> 14) + narrowing;
        // Points at distance 0 sit at laneTop and rise to 0 at full distance; height lifts the
        // point further.
        int screenY = laneTop - (distance * laneTop >> 14) - ((height >> 3) * (laneHeight >> 3) >> 14);
        // Callers read x with & 0xffff and y with >> 16.
        return screenX + offsetX | screenY + offsetY << 16;
    }

    /**
     * Sets the opponent for the next match of the series. Outside bonus mode this is the next
     * character index after the current opponent, skipping player 0's character. In bonus mode it
     * is a random unused one. It then updates cpuStrength and resets the turn to player 0.
     */
    public final void nextOpponent() {
        int opponent;
        if (!bonusMode) {
            for (opponent = playerCharacters[1] + 1; opponent == BowlingGame.selectedCharacters[0]; opponent++) {}
        } else {
            opponent = pickDifferent();
        }
        BowlingGame.selectedCharacters[1] = (byte) opponent;
        playerCharacters[1] = BowlingGame.selectedCharacters[1];
        // matchNumber counts matches in the series and indexes usedOpponents, so it must stay
        // below 6.
        matchNumber++;
        cpuStrength = strengthFor(opponent);
        currentPlayer = 0;
        BowlingGame.getInstance().setChoices(matchNumber, playerCharacters[0], playerCharacters[1]);
    }

    /**
     * Runs update, then draws the match for the current gameState. Returns the screen id from
     * update when it is below 70, and 0 otherwise.
     */
    public final int renderFrame(Graphics graphics, int dt) {
        // update runs before drawing. A result below 70 means leaving this screen, so only the
        // loading screen is drawn.
        int nextScreen = update(dt);
        // When update switches to another screen id of 70 or more, that screen is set up before
        // drawing.
        if (nextScreen != currentScreen && nextScreen >= 70) {
            setState(screenState);
        }
        if (nextScreen < 70) {
            BowlingGame.getInstance().drawLoadingScreen(graphics);
            return nextScreen;
        }
        switch (currentScreen) {
            case 73: {
                // While paused, only the menu is drawn: pausePage 0 is the options list and 1 the
                // full scoreboard.
                if (gameState == 9) {
                    switch (pausePage) {
                        case 0: {
                            // The softkey sheets are loaded on first use.
                            if (softkeys == null) {
                                softkeys = new SpriteSheet[2];
                                softkeys[0] = SpriteSheet.loadSheet("/softkey.bin", 0, null);
                                softkeys[1] = SpriteSheet.loadSheet("/softkey.bin", 1, null);
                            }
                            graphics.setColor(11931347);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            // Draws the current option label in the middle, with the left and
                            // right softkey texts in the bottom corners.
                            font.drawCentered(graphics, labels[menuIndex], screenHeight >> 1);
                            int margin = 12;
                            softkeys[1].drawFrame(graphics, 0, screenWidth - (font.measureWidth(BowlingGame.texts[82]) + margin),
                                    screenHeight - softkeys[0].height);
                            softkeys[0].drawFrame(graphics, 0, font.measureWidth(BowlingGame.texts[62]) + margin - softkeys[0].width,
                                    screenHeight - softkeys[0].height);
                            font.drawText(graphics, BowlingGame.texts[62], 2, screenHeight - font.lineHeight);
                            font.drawText(graphics, BowlingGame.texts[82], screenWidth - font.measureWidth(BowlingGame.texts[82]),
                                    screenHeight - font.lineHeight);
                            // Keys 8 and 16 cycle through the two options. Key 1 opens the
                            // scoreboard page or toggles sound.
                            if (GameCanvas.isJustReleased(8)) {
                                menuIndex = (menuIndex + labels.length - 1) % labels.length;
                            }
                            if (GameCanvas.isJustReleased(16)) {
                                menuIndex = (menuIndex + 1) % labels.length;
                            }
                            if (GameCanvas.isJustPressed(1)) {
                                if (menuIndex == 0) {
                                    pausePage = 1;
                                }
                                if (menuIndex == 1) {
                                    // Turning sound on restarts the music if a music player
                                    // exists; turning it off stops playback.
                                    MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
                                    if (MidiPlayer.soundEnabled) {
                                        labels[1] = "sound on";
                                        if (BowlingGame.musicPlayer != null) {
                                            MidiPlayer.getInstance().play(BowlingGame.musicPlayer, 0);
                                        }
                                    } else {
                                        labels[1] = "sound off";
                                        MidiPlayer.getInstance().stopPlayer();
                                    }
                                }
                            }
                            if (menuArrow == null) {
                                menuArrow = SpriteSheet.loadSheet("/menu_arrow.bin", 0, null);
                            }
                            int arrowX = screenWidth - menuArrow.width >> 1;
                            if (menuIndex == 1) {
                                menuArrow.drawFrame(graphics, 0, arrowX, (screenHeight >> 1) - (font.lineHeight >> 1));
                            }
                            if (menuIndex == 0) {
                                menuArrow.drawFrame(graphics, 1, arrowX, (screenHeight >> 1) + font.lineHeight);
                            }
                            break;
                        }
                        case 1: {
                            drawScoreboard(graphics);
                            font.drawCentered(graphics, BowlingGame.texts[51], 2);
                            if (softkeys == null) {
                                softkeys = new SpriteSheet[2];
                                softkeys[0] = SpriteSheet.loadSheet("/softkey.bin", 0, null);
                                softkeys[1] = SpriteSheet.loadSheet("/softkey.bin", 1, null);
                            }
                            softkeys[0].drawFrame(graphics, 0, font.measureWidth(BowlingGame.texts[62]) + 12 - softkeys[0].width,
                                    screenHeight - softkeys[0].height);
                            font.drawText(graphics, BowlingGame.texts[62], 2, screenHeight - font.lineHeight);
                            // Key 32 returns from the scoreboard to the options page.
                            if (GameCanvas.isJustPressed(32)) {
                                pausePage = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Paused frames return 0 and draw nothing of the lane.
                    return 0;
                }
                int screenY = 0;
                // States 7 and 8 use the close view of the pins; all other states use the far view
                // with the bowler.
                boolean closeView = gameState == 7 || gameState == 8;
                if (!closeView) {
                    // Zeroed in far view, so the impact-sound delay in gameState 7 counts from
                    // entering close view.
                    elapsedTicks = 0;
                    if (screenHeight > 208) {
                        floorFarTop.drawFrame(graphics, 0, (screenWidth >> 1) - floorFarTop.width, 0);
                        floorFarTopAlt.drawFrame(graphics, 0, screenWidth >> 1, 0);
                    }
                    floorFarLeft.drawFrame(graphics, 0, (screenWidth >> 1) - floorFarLeft.width, 0);
                    floorFarRight.drawFrame(graphics, 0, screenWidth >> 1, 0);
                    if (gameState != 3 && gameState != 2 && gameState != 0) {
                        // During the walk-up all tiles flash together: on for 2048 and off for
                        // 2048 as tileFlashTimer runs from 2048 down to -2048.
                        if (gameState == 5) {
                            if (tileFlashTimer > 0) {
                                for (int tile = 0; tile < discoTilesLeft.frameCount; tile++) {
                                    discoTilesLeft.drawFrame(graphics, tile, 0, 0);
                                    discoTilesRight.drawFrame(graphics, tile, screenWidth >> 1, 0);
                                }
                            }
                            tileFlashTimer -= dt;
                            if (tileFlashTimer < -2048) {
                                tileFlashTimer = 2048;
                            }
                        } else {
                            // Other states cycle the tiles one frame per 1638.
                            int tileFrame = stepCounter(discoCycle, 0, dt, 1638, 1);
                            discoTilesLeft.drawFrame(graphics, tileFrame, 0, 0);
                            discoTilesRight.drawFrame(graphics, tileFrame, screenWidth >> 1, 0);
                        }
                    } else {
                        // While the shutter moves, while aiming and while charging, the tiles
                        // follow the fixed sequences in leftTiles and rightTiles.
                        discoTilesLeft.drawFrame(graphics, cycleFrame(leftTiles, dt, 3276), 0, 0);
                        discoTilesRight.drawFrame(graphics, cycleFrame(rightTiles, dt, 3276), screenWidth >> 1, 0);
                    }
                    crowdLeft.drawFrame(graphics, 0, 0, 0);
                    crowdRight.drawFrame(graphics, 0, screenWidth >> 1, 0);
                    // Each of the four rows calls stepCounter again with the same dt, so the crowd
                    // counters advance by four times dt per frame. Row r draws frame 2r plus the
                    // counter's frame, which is 1 or 2.
                    for (int row = 0; row < 4; row++) {
                        crowdLeft.drawFrame(graphics, stepCounter(crowdCycles, 0, dt, 16384, 1) + (row << 1), 0, 0);
                        crowdRight.drawFrame(graphics, stepCounter(crowdCycles, 1, dt, 13107, 1) + (row << 1), screenWidth >> 1, 0);
                    }
                    discoBall.drawFrame(graphics, 0, screenWidth - discoBall.width >> 1, 0);
                    for (int spark = 0; spark < sparkleCycles.length; spark++) {
                        // A glint at frame 0 of its cycle picks a new spot around the disco ball's
                        // center, and a negative random y hides it for that cycle. While frame 0
                        // lasts, the spot is picked again each frame.
                        if (decodeSlot(sparkleCycles[spark], 1) == 0) {
                            sparklePositions[spark] = (screenWidth - blingSprite.width >> 1) + random.nextInt() % (discoBall.width >> 1);
                            screenY = random.nextInt() % (discoBall.height >> 1);
                            if (screenY < 0) {
                                sparklePositions[spark] = -1;
                            } else {
                                sparklePositions[spark] |= screenY << 16;
                            }
                        }
                        if (sparklePositions[spark] != -1) {
                            blingSprite.drawFrame(graphics, stepCounter(sparkleCycles, spark, dt, 3276, 1), sparklePositions[spark] & 0xffff,
                                    sparklePositions[spark] >> 16);
                        }
                    }
                } else {
                    graphics.setColor(1185577);
                    // Close view: the sky band, then the floor color, then the floor halves along
                    // the bottom.
                    graphics.fillRect(0, 0, screenWidth, skyHeight);
                    graphics.setColor(6825473);
                    graphics.fillRect(0, skyHeight, screenWidth, screenHeight - skyHeight);
                    floorCloseLeft.drawFrame(graphics, 0, 0, screenHeight - floorCloseLeft.height);
                    floorCloseRight.drawFrame(graphics, 0, screenWidth >> 1, screenHeight - floorCloseLeft.height);
                    // Walls and gutters slide outward as laneScale grows. With a 176-pixel screen
                    // and a 40-pixel wall, wallShift is 136 at 16384, putting the left wall at 0.
                    // At 17694 it is 146, moving the left wall to -10.
                    int wallShift = (screenWidth - wallRight.width) * laneScale >> 14;
                    wallLeft.drawFrame(graphics, 0, screenWidth - wallRight.width - wallShift, 0);
                    wallRight.drawFrame(graphics, 0, wallShift, 0);
                    int gutterShift = (screenWidth - gutterRight.width) * laneScale >> 14;
                    // Gutters sit 20 pixels below the wall top, scaled by the zoom.
                    screenY = (wallLeft.height - 20) * laneScale >> 14;
                    gutterLeft.drawFrame(graphics, 0, screenWidth - gutterRight.width - gutterShift, screenY);
                    gutterRight.drawFrame(graphics, 0, gutterShift, screenY);
                }
                // A ball in a gutter is drawn before the pins so the pins cover it; otherwise it
                // is drawn after them. lift raises the sprite by the ball's 1720 size in screen
                // pixels.
                if (ballVisible && (ball.posX <= 1638 || ball.posX >= 18021 && closeView)) {
                    int projected = projectPoint(ball.posX, 0, ball.posY, closeView, true);
                    int lift = 1720 * laneHeight >> 14;
                    screenY = projected >> 16;
                    drawBallSprite(graphics, 4, projected & 0xffff, screenY, lift, dt, closeView);
                }
                if (closeView) {
                    // sort pins back to front
                    for (int pin = 0; pin < 10; pin++) {
                        // Each pin's slot is the number of pins with a larger y, plus those with
                        // an equal y and a lower index. So every slot from 0 to 9 is used once,
                        // and the pin with the smallest y is drawn last.
                        int depth = 0;
                        for (int other = 0; other < 10; other++) {
                            if (pin != other) {
                                if (pins[pin].posY < pins[other].posY) {
                                    depth++;
                                }
                                if (pins[pin].posY == pins[other].posY && pins[pin].index > pins[other].index) {
                                    depth++;
                                }
                            }
                        }
                        sortOrder[depth] = pin;
                    }
                }
                for (int order = 0; order < 10; order++) {
                    int pin;
                    if (!closeView) {
                        // The far view draws in a fixed order from pin 9 to pin 0, deepest row
                        // first.
                        pin = 9 - order;
                    } else {
                        pin = sortOrder[order];
                    }
                    // Pins moved off the lane (x at or below 0) or past 131072 are not drawn.
                    if (pins[pin].posX > 0 && pins[pin].posY <= 131072) {
                        int projected = projectPoint(pins[pin].posX, 0, pins[pin].posY, closeView, false);
                        screenY = projected >> 16;
                        int screenX = projected & 0xffff;
                        if (!closeView) {
                            // While the far shutter descends at the start of a turn, the pins move
                            // with it and are clipped below y 32.
                            if (gameState == 0 && direction == 1) {
                                screenY += shutterY >> 14;
                                graphics.setClip(0, 32, screenWidth, screenHeight - 32);
                            }
                            // The far view always uses pin frame 27.
                            pinSprite.drawFrame(graphics, 27, screenX - (pinSprite.width >> 1),
                                    screenY - pinSprite.frames[27].getHeight() - pinSprite.offsetY[27] + 6);
                        } else {
                            // Frame 8 is a standing pin. The frame otherwise follows the pin's
                            // animation: 1 loops the idle cycle, 4 the bounce cycle, and 2 and 3
                            // play the fall cycle forward or backward.
                            int pinFrame = 8;
                            if (pins[pin].collided && pins[pin].animation == 1) {
                                pinFrame = stepCounter(pinIdleCycles, pin, dt, 2048, 1);
                                if (gameState == 8) {
                                    pinFrame = -1;
                                }
                            }
                            if (pins[pin].collided && pins[pin].animation == 4) {
                                pinFrame = stepCounter(pinBounceCycles, order, dt, 2000, 1);
                                bounceTimers[pin] += dt;
                                // After 24576 time units of bouncing, the pin switches to fall
                                // animation 2 or 3 according to its side.
                                if (bounceTimers[pin] > 24576) {
                                    pins[pin].animation = (byte) (2 + pins[pin].side);
                                    pins[pin].slowFall = true;
                                    pins[pin].falling = false;
                                }
                            }
                            if (pins[pin].falling) {
                                // The fall period grows every frame from 64, so a falling pin
                                // slows down; slowFall doubles the period.
                                fallPeriods[pin] += dt >> 1;
                                int period = pins[pin].slowFall ? fallPeriods[pin] << 1 : fallPeriods[pin];
                                if (pins[pin].animation == 2) {
                                    pinFrame = stepCounter(pinFallCycles, order, dt, period, 1);
                                } else {
                                    pinFrame = stepCounter(pinFallCycles, order, dt, period, 0);
                                }
                            }
                            // The first frame of a fall shows frame 9 or 10; the fall animation
                            // then starts on the next frame.
                            if (pins[pin].collided && pins[pin].animation == 2 && !pins[pin].falling) {
                                pinFrame = 9;
                                pins[pin].falling = true;
                            }
                            if (pins[pin].collided && pins[pin].animation == 3 && !pins[pin].falling) {
                                pinFrame = 10;
                                pins[pin].falling = true;
                            }
                            if (inPit[pin] == 1) {
                                if (pins[pin].animation == 1) {
                                    // A pin in the pit that is still on animation 1 shows frame 9,
                                    // or frame 10 when the random low 16 bits are under 255.
                                    if ((random.nextInt() & 0xffff) >= 255) {
                                        pinFrame = 9;
                                    } else {
                                        pinFrame = 10;
                                    }
                                }
                                // Pit pins sink by pitDepths and are clipped to the same 110 x 100
                                // pit window as the ball.
                                screenY += pitDepths[pin] >> 14;
                                graphics.setClip(screenWidth - 110 >> 1, 0, 110, 100);
                            }
                            pinSprite.drawFrame(graphics, pinFrame, screenX - (pinSprite.width >> 1),
                                    screenY - pinSprite.frames[8].getHeight() - pinSprite.offsetY[8] + 8);
                            // Pin 0's screen y on the first close-view frame fixes where the
                            // shutter rests (shutterRestY), where it pauses during the sweep (25
                            // pixels higher) and its start two shutter heights above.
                            if (shutterRestY == 0 && pin == 0) {
                                shutterRestY = screenY - shutterLeft.height + 8;
                                shutterSweepY = shutterRestY - 25;
                                shutterY = shutterRestY - (shutterLeft.height << 1) << 14;
                            }
                            if (inPit[pin] == 1) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                        }
                    }
                    if (order == 9) {
                        // After the last pin, the far shutter is drawn relative to that pin's
                        // screen y. While it rises (direction -1), shutterY moves it; during the
                        // descent the pins have already moved with it.
                        graphics.setClip(0, 32, screenWidth, screenHeight - 32);
                        if (direction == -1) {
                            screenY += shutterY >> 14;
                        }
                        if (gameState == 0) {
                            shutterLeftFar.drawFrame(graphics, 0, screenWidth - (shutterLeftFar.width << 1) >> 1,
                                    screenY - shutterLeftFar.height + 6);
                            shutterRightFar.drawFrame(graphics, 0,
                                    (screenWidth - (shutterLeftFar.width << 1) >> 1) + shutterLeftFar.width,
                                    screenY - shutterLeftFar.height + 6);
                        }
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Pins count as settled once none is in bounce animation 4.
                boolean pinsSettled = true;
                for (int pin = 0; pin < 10; pin++) {
                    if (pins[pin].animation == 4) {
                        pinsSettled = false;
                    }
                }
                if (gameState == 8 && pinsSettled) {
                    int shutterShift = 0;
                    // Shutter sequence: state 0 lowers it to shutterRestY, state 1 raises it 25
                    // pixels while sweeping pins, and state 2 lifts it off screen and then starts
                    // the next turn.
                    if (shutterState == 0 && shutterY < shutterRestY << 14) {
                        // The close shutter lowers at dt << 8 per frame, rises for the sweep at dt
                        // << 5 and lifts away at dt << 7.
                        shutterY += dt << 8;
                        if (shutterY >= shutterRestY << 14) {
                            shutterY = shutterRestY << 14;
                            shutterState = 1;
                        }
                    }
                    if (shutterState == 1) {
                        if (shutterY > shutterSweepY << 14) {
                            shutterY -= dt << 5;
                            if (shutterY <= shutterSweepY << 14) {
                                shutterState = 2;
                            }
                        }
                        // The shutter halves close in as it rises: 25 pixels above the sweep y
                        // gives shift 0, and the sweep y gives 12.
                        shutterShift = 25 - ((shutterY >> 14) - shutterSweepY) >> 1;
                        int drop = (shutterY >> 14) - shutterSweepY;
                        // Pins get acceleration ((2 * pin + 5) << 14) through setAccel and are
                        // moved as the shutter rises. Pins 0, 1 and 5 move from the start, 2 to 4
                        // once the shutter is within 12 pixels of the sweep y, and 6 to 9 within
                        // 6. Pins still on animation 0 get fall animation 2 or 3 at random.
                        for (int pin = 0; pin < 10; pin++) {
                            if ((pin <= 5 || drop <= 6) && (pin < 2 || pin >= 5 || drop <= 12)) {
                                pins[pin].setAccel(0, 0, (pin << 1) + 5 << 14, dt);
                                pins[pin].computeStep(dt);
                                pins[pin].move(false, 16384);
                                if (pins[pin].animation == 0) {
                                    int variant = (random.nextInt() & 0xff) < 127 ? 0 : 1;
                                    pins[pin].collided = true;
                                    pins[pin].animation = (byte) (2 + variant);
                                }
                            }
                        }
                    }
                    if (shutterState == 2) {
                        if (shutterY > -shutterLeft.height << 14) {
                            shutterY -= dt << 7;
                        } else if (messageLanded || rollIndex == 1) {
                            screenState = startTurn();
                        }
                        shutterShift = 12;
                    }
                    int shutterX = screenWidth - (shutterLeft.width << 1) >> 1;
                    // The shutter is clipped to the lane window at 22, 42, 134 by 150.
                    graphics.setClip(22, 42, 134, 150);
                    shutterLeft.drawFrame(graphics, 0, shutterX + shutterShift, shutterY >> 14);
                    shutterRight.drawFrame(graphics, 0, shutterX + shutterLeft.width - shutterShift, shutterY >> 14);
                }
                int textY = 64;
                // Once the pins settle, a message drops in: strike, spare or, after the second
                // roll, the frame's pin count followed by text 77. Its landing releases the
                // shutter.
                if (pinsSettled) {
                    if (strikeMode) {
                        int textX = screenWidth - font.measureWidth(BowlingGame.texts[75]) >> 1;
                        messageLanded = drawWavyText(graphics, BowlingGame.texts[75], textX, textY, dt);
                    } else if (spareMode) {
                        int textX = screenWidth - font.measureWidth(BowlingGame.texts[76]) >> 1;
                        messageLanded = drawWavyText(graphics, BowlingGame.texts[76], textX, textY, dt);
                    } else if (rollIndex == 2) {
                        String message = new StringBuffer()
                                .append(frames[currentPlayer][framesPlayed[currentPlayer] * 5 + 0]
                                        + frames[currentPlayer][framesPlayed[currentPlayer] * 5 + 1])
                                .append(BowlingGame.texts[77]).toString();
                        messageLanded = drawWavyText(graphics, message, (screenWidth - font.measureWidth(message) >> 1) - 12, textY, dt);
                    }
                }
                if (ballVisible && ball.posX > 1638 && (ball.posX < 18021 || !closeView)) {
                    int projected = projectPoint(ball.posX, 0, ball.posY, closeView, true);
                    drawBallSprite(graphics, 4, projected & 0xffff, projected >> 16, 1720 * laneHeight >> 14, dt, closeView);
                }
                if (!closeView) {
                    // The bowler's x follows aimX scaled to the screen, plus a per-character
                    // offset. The y rises by characterOffset during the walk-up.
                    int characterX = (aimX * laneHeight >> 14) + CharacterData.drawOffsets[playerCharacters[currentPlayer]];
                    int characterHeight = legSprites[playerCharacters[currentPlayer]].frames[0].getHeight()
                            + torsoSprites[playerCharacters[currentPlayer]].frames[0].getHeight();
                    int characterY = screenHeight - characterHeight - (characterOffset >> 14);
                    int bodyFrame = decodeSlot(bodyCycles[playerCharacters[currentPlayer]], 0);
                    int legFrame = bodyFrame;
                    // A 40 by 22 shadow ellipse under the feet, centered on the torso frame.
                    graphics.setColor(7814667);
                    graphics.fillArc(characterX + torsoSprites[playerCharacters[currentPlayer]].offsetX[bodyFrame]
                                    + (torsoSprites[playerCharacters[currentPlayer]].frames[bodyFrame].getWidth() + 40 >> 1) - 40 + 2,
                            characterY + legSprites[playerCharacters[currentPlayer]].offsetY[legFrame]
                                    + legSprites[playerCharacters[currentPlayer]].frames[legFrame].getHeight() - 11 - 4,
                            40, 22, 0, 360);
                    boolean holdsBall = false;
                    // Character 5 uses overlay row 1 and all others row 0. holdsBall is set while
                    // the body frame is within the in-hand run.
                    int overlaySet = playerCharacters[currentPlayer] != 5 ? 0 : 1;
                    if (bodyFrame < overlayFrames[overlaySet].length && overlayFrames[overlaySet][bodyFrame] != -1) {
                        holdsBall = true;
                    }
                    int aimLift = 0;
                    boolean aiming = false;
                    // While aiming with key 2 or 4 held, the legs take the aim cycle frame, and
                    // torso and head are drawn at that frame's y offsets so the body bobs. aimLift
                    // carries the head's bob to the ball in hand.
                    if (gameState == 2 && (GameCanvas.wasHeld(2) || GameCanvas.wasHeld(4))) {
                        legFrame = decodeSlot(aimCycle[0], 0);
                        aimLift = headSprites[playerCharacters[currentPlayer]].offsetY[legFrame]
                                - headSprites[playerCharacters[currentPlayer]].offsetY[0];
                        aiming = true;
                    }
                    // Character 1 draws its legs 2 pixels to the left while aiming.
                    if (aiming && playerCharacters[currentPlayer] == 1) {
                        legSprites[playerCharacters[currentPlayer]].drawFrame(graphics, legFrame, characterX - 2, characterY);
                    } else {
                        legSprites[playerCharacters[currentPlayer]].drawFrame(graphics, legFrame, characterX, characterY);
                    }
                    if (aiming) {
                        graphics.drawImage(torsoSprites[playerCharacters[currentPlayer]].frames[bodyFrame],
                                characterX + torsoSprites[playerCharacters[currentPlayer]].offsetX[bodyFrame],
                                characterY + torsoSprites[playerCharacters[currentPlayer]].offsetY[legFrame], 0);
                        graphics.drawImage(headSprites[playerCharacters[currentPlayer]].frames[bodyFrame],
                                characterX + headSprites[playerCharacters[currentPlayer]].offsetX[bodyFrame],
                                characterY + headSprites[playerCharacters[currentPlayer]].offsetY[legFrame], 0);
                    } else {
                        torsoSprites[playerCharacters[currentPlayer]].drawFrame(graphics, bodyFrame, characterX, characterY);
                        headSprites[playerCharacters[currentPlayer]].drawFrame(graphics, bodyFrame, characterX, characterY);
                    }
                    // The ball stays in hand until release (ballVisible), placed with the
                    // character's overlayOffsets. The funky ball also gets sparkles around its
                    // center.
                    if (holdsBall && !ballVisible && overlayOffsets[playerCharacters[currentPlayer]][bodyFrame << 1] != 0) {
                        if (ball.radius == 131072) {
                            graphics.drawImage(ballSprite.frames[overlayFrames[overlaySet][bodyFrame]],
                                    characterX + overlayOffsets[playerCharacters[currentPlayer]][bodyFrame << 1],
                                    characterY + overlayOffsets[playerCharacters[currentPlayer]][(bodyFrame << 1) + 1] + aimLift, 0);
                        } else {
                            graphics.drawImage(ballSpriteAlt.frames[overlayFrames[overlaySet][bodyFrame]],
                                    characterX + overlayOffsets[playerCharacters[currentPlayer]][bodyFrame << 1],
                                    characterY + overlayOffsets[playerCharacters[currentPlayer]][(bodyFrame << 1) + 1], 0);
                            drawSparkles(graphics,
                                    characterX + overlayOffsets[playerCharacters[currentPlayer]][bodyFrame << 1]
                                            + (ballSpriteAlt.frames[overlayFrames[overlaySet][bodyFrame]].getWidth() >> 1),
                                    characterY + overlayOffsets[playerCharacters[currentPlayer]][(bodyFrame << 1) + 1]
                                            + (ballSpriteAlt.frames[overlayFrames[overlaySet][bodyFrame]].getHeight() >> 1),
                                    overlayFrames[overlaySet][bodyFrame], dt);
                        }
                    }
                    // Character 1 has an extra tail sheet drawn over the body.
                    if (playerCharacters[currentPlayer] == 1) {
                        flyTailSprite.drawFrame(graphics, bodyFrame, characterX, characterY);
                    }
                    int starX = 2 + starSprite.frames[0].getWidth();
                    // The power bar and key stars are skipped only for player 1 in matchType 1 or
                    // 4, the same case that sends the turn to gameState 1.
                    if (currentPlayer != 1 || currentPlayer == 1 && matchType != 4 && matchType != 1) {
                        powerBar.drawFrame(graphics, 0, 2, screenHeight - powerBar.height - 2);
                        // The bar holds segments fill pieces, each the fill height plus one pixel.
                        // filled is energyLevels' share of the character's stats[4], times
                        // segments. Example: with 11 segments and energy 5 of 10, 5 pieces are
                        // drawn from the bottom up.
                        int segments = GameCanvas.fixedDivide(powerBar.height - 4 << 14, powerFill.height + 1 << 14);
                        int filled = GameCanvas.fixedMultiply(GameCanvas.fixedDivide(energyLevels[currentPlayer] << 14,
                                CharacterData.stats[playerCharacters[currentPlayer]][4] << 14), segments) >> 14;
                        int fillY = screenHeight - 5 - powerFill.height;
                        if (ball.radius == 131072) {
                            for (int segment = 0; segment < filled; segment++) {
                                powerFill.drawFrame(graphics, 0, 4, fillY);
                                fillY -= powerFill.height + 1;
                            }
                        } else {
                            // Funky ball: four stripes scroll up one fill step every 819 time
                            // units inside the clipped bar, wrapping to the bottom once they pass
                            // its top.
                            graphics.setClip(4, screenHeight - powerBar.height, powerBar.width, powerBar.height - 5);
                            int stripeTop = screenHeight - powerBar.height;
                            stripeTimer -= dt;
                            for (int stripe = 0; stripe < stripeOffsets.length; stripe++) {
                                funkyFill.drawFrame(graphics, 0, 4, stripeTop + stripeOffsets[stripe]);
                                if (stripeTimer <= 0) {
                                    stripeOffsets[stripe] -= powerFill.height + 1;
                                }
                                if (stripeOffsets[stripe] < -funkyFill.height) {
                                    stripeOffsets[stripe] += funkyFill.height * stripeOffsets.length;
                                }
                            }
                            if (stripeTimer <= 0) {
                                stripeTimer = 819;
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // One star per arrow key, stacked upward from the bottom. Keys not yet hit
                        // show frame 4; hit keys play the star cycle.
                        stepCounter(starCycle, 0, dt, 1024, 1);
                        for (int key = 0; key < CharacterData.stats[playerCharacters[currentPlayer]][3]; key++) {
                            if (keysHit[key] == 0) {
                                starSprite.drawFrame(graphics, 4, starX,
                                        screenHeight - 2 - starSprite.offsetX[0] - (key + 1) * starSprite.frames[0].getHeight());
                            } else {
                                starSprite.drawFrame(graphics, decodeSlot(starCycle[0], 0), starX,
                                        screenHeight - 2 - starSprite.offsetX[0] - (key + 1) * starSprite.frames[0].getHeight());
                            }
                        }
                    }
                }
                // The funky prompt blinks: it is visible while messageTimer is positive, and
                // messageTimer cycles from 2048 down to -2048.
                if (gameState == 4) {
                    messageTimer -= dt;
                    if (messageTimer <= -2048) {
                        messageTimer = 2048;
                    }
                    if (messageTimer > 0) {
                        stepText.drawFrame(graphics, 0, screenWidth - stepText.width >> 1, (screenHeight - stepText.height >> 1) - 6);
                    }
                }
                if (gameState == 3) {
                    int barY = 0;
                    if (throwPhase == 0) {
                        int barTop = (screenHeight - funkBar.height >> 1) - 4;
                        funkBar.drawFrame(graphics, 0, screenWidth - funkBar.width >> 1, barTop);
                        graphics.setColor(71, 35, 74);
                        // fillWidth is powerLevel's share of powerTarget across the bar's inner
                        // width. The dark rectangle covers the rest, so the bar fills as power
                        // grows. Example: 12288 of 24576 leaves half uncovered.
                        int fillWidth = (powerLevel << 14) / powerTarget * (funkBar.width - 6) >> 14;
                        graphics.fillRect((screenWidth - funkBar.width >> 1) + 3, barTop + 3, funkBar.width - 6 - fillWidth,
                                funkBar.height - 6);
                        int textTop = barTop + funkBar.height;
                        // Once pressDelay runs out, the prompt shows the arrows not yet entered;
                        // before that, gameText blinks.
                        if (pressDelay <= 0) {
                            int pressX = screenWidth - (font.measureWidth("Press ")
                                    + arrowSprite.frames[0].getWidth() * CharacterData.stats[playerCharacters[currentPlayer]][3]) >> 1;
                            font.drawText(graphics, "Press ", pressX, textTop);
                            int arrowX = pressX + font.measureWidth("Press ");
                            for (int key = 0; key < CharacterData.stats[playerCharacters[currentPlayer]][3]; key++) {
                                graphics.setColor(0, 255, 0);
                                arrowX += arrowSprite.width >> 1;
                                if (key >= pressIndex) {
                                    arrowSprite.drawFrame(graphics, pressKeys[key], arrowX, textTop);
                                }
                            }
                        } else if (messageTimer > 0) {
                            font.drawCentered(graphics, gameText, textTop);
                        }
                        barY = screenHeight - spinningBar.height >> 1;
                    }
                    if (throwPhase == 1) {
                        barY = screenHeight - aimingBar.height >> 1;
                        aimingBar.drawFrame(graphics, 0, screenWidth - aimingBar.width >> 1, barY);
                        // The aim frame is aimSwing's share of the frame count, so aimSwing 8192
                        // of 16384 picks the middle frame.
                        aimingAnim.drawFrame(graphics, aimSwing * aimingAnim.frameCount >> 14, (screenWidth - aimingBar.width >> 1) - 5,
                                barY - 2);
                    }
                    if (throwPhase == 2) {
                        // Spin frames cover only the character's stats[2] share of the sheet,
                        // centered. Example: 20 frames and a stat of 8192 give a range of 10
                        // starting at 5, and aimSwing 8192 picks frame 10.
                        int range = CharacterData.stats[playerCharacters[currentPlayer]][2] * spinningAnim.frameCount >> 14;
                        int spinFrame = (spinningAnim.frameCount - range >> 1) + (aimSwing * range >> 14);
                        barY = screenHeight - spinningBar.height >> 1;
                        spinningBar.drawFrame(graphics, 0, screenWidth - spinningBar.width >> 1, barY);
                        spinningAnim.drawFrame(graphics, spinFrame, (screenWidth - spinningBar.width >> 1) - 2, barY);
                    }
                    // The stepText frame follows throwPhase.
                    stepText.drawFrame(graphics, throwPhase, screenWidth - stepText.width >> 1, barY - (stepText.height >> 1) - 4);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                avatarSprite.drawFrame(graphics, playerCharacters[currentPlayer], -5, -2);
                // The current bowler's avatar and total at top left, with the total taken from the
                // last finished frame.
                int lastFrame = framesPlayed[currentPlayer] > 0 ? framesPlayed[currentPlayer] - 1 : framesPlayed[currentPlayer];
                short total = frames[currentPlayer][lastFrame * 5 + 3];
                font.drawText(graphics, new StringBuffer().append(total).append("").toString(), 6, 2 + (avatarSprite.height << 1) / 3);
                if (!closeView) {
                    int width = scoreSheet.width;
                    int height = scoreSheet.height;
                    int cellX = screenWidth - (width + 3);
                    int firstFrame = 0;
                    int cellY = 3;
                    // The far view shows three cells ending at the frame in progress, starting at
                    // framesPlayed - 2 but never past 7. After 5 frames it shows cells 3, 4 and 5;
                    // before the third frame, cells start at 0.
                    if (framesPlayed[currentPlayer] >= 3) {
                        firstFrame = framesPlayed[currentPlayer] - 2;
                        if (firstFrame > 7) {
                            firstFrame = 7;
                        }
                    }
                    for (int frame = firstFrame; frame < firstFrame + 3 && frame <= framesPlayed[currentPlayer]; frame++) {
                        int base = frame * 5;
                        if (frame == framesPlayed[currentPlayer]) {
                            drawCellBox(graphics, cellX, cellY, true);
                        } else {
                            drawCellBox(graphics, cellX, cellY, false);
                        }
                        drawNumber(graphics, frame + 1, cellX + (width >> 1), cellY + 2, true, true);
                        if (frames[currentPlayer][base + 4] == 2) {
                            spareStrikeSprite.drawFrame(graphics, 0, cellX, cellY);
                        } else if (frames[currentPlayer][base + 4] == 1) {
                            spareStrikeSprite.drawFrame(graphics, 1, cellX, cellY);
                        } else {
                            drawNumber(graphics, frames[currentPlayer][base + 1], cellX + width - scoreFont.width - 3,
                                    cellY + (height - scoreFont.height >> 1), false, true);
                        }
                        short firstRoll = frames[currentPlayer][base + 0];
                        if (firstRoll < 10) {
                            drawNumber(graphics, firstRoll, cellX + 5, cellY + (height - scoreFont.height >> 1), false, true);
                        } else {
                            scoreFont.drawFrame(graphics, 10, cellX + 5, cellY + (height - scoreFont.height >> 1));
                        }
                        drawNumber(graphics, frames[currentPlayer][base + 3], cellX + (width >> 1),
                                cellY + width - (scoreFont.height >> 1) - 1, true, true);
                        cellY += height + 3;
                    }
                }
                // When a turn returned another screen, the loading screen is drawn over this
                // frame.
                if (screenState == 10 || screenState == 8 || screenState == 9) {
                    BowlingGame.getInstance().drawLoadingScreen(graphics);
                }
                // Before the first roll of a frame in multiplayer, shows the bowler's label: text
                // 54 for player 1 in matchType 1, otherwise text 27 and the player number.
                if (gameState == 0 && pinsDown == 0 && matchType != 0) {
                    if (currentPlayer == 1 && matchType == 1) {
                        font.drawCentered(graphics, BowlingGame.texts[54], screenHeight / 3);
                    } else {
                        font.drawCentered(graphics,
                                new StringBuffer().append(BowlingGame.texts[27]).append(" ").append(currentPlayer + 1).toString(),
                                screenHeight / 3);
                    }
                }
                return 0;
            }
            default:
                return 0;
        }
    }

    public final void playCue(int cue, int variant, boolean queued) {}

    /**
     * Picks a random opponent 0 to 5 for bonus mode and stores it at usedOpponents[matchNumber],
     * so later matches avoid it. initGame fills the slots with -1, so an empty slot matches no
     * character.
     */
    public static final int pickDifferent() {
        int found = 0;
        int character = 0;
        // Draws 0-5 until a character is neither player 0's nor in usedOpponents; if none remains,
        // the loop never ends.
        while (found == 0) {
            found = 1;
            // nextInt() % 6 gives -5 to 5, and the sign is dropped below.
            character = random.nextInt() % 6;
            if (character < 0) {
                character = -character;
            }
            if (character == BowlingGame.selectedCharacters[0]) {
                found = 0;
            }
            for (int used = 0; used < usedOpponents.length; used++) {
                if (character == usedOpponents[used]) {
                    found = 0;
                    break;
                }
            }
        }
        usedOpponents[matchNumber] = (byte) character;
        return character;
    }

    /**
     * Called by startTurn, so every throw starts with a fresh message drop.
     */
    public final void resetDrop() {
        System.out.println("ResetDrop()");
        for (int letter = 0; letter < letterYs.length; letter++) {
            // -491520 is -30 << 14, so every letter starts 30 pixels above the top. Clearing
            // messageLanded makes the settle step wait for the next message.
            letterYs[letter] = -491520;
            letterSpeeds[letter] = 0;
        }
        messageLanded = false;
    }

    /**
     * Strength grows by 1365 per character index from 2730, with an extra 4096 for character 4 and
     * 8192 for character 5. Examples: character 2 gives 5460, 4 gives 12286 and 5 gives 17747.
     */
    public static final int strengthFor(int character) {
        int angle = 2730 + 1365 * character;
        if (character == 4) {
            angle += 4096;
        }
        if (character == 5) {
            angle += 8192;
        }
        return angle;
    }

    /**
     * Replaces the frame bits 11 to 15 and keeps the timer, count and first frame. Example:
     * withFrame(packState(1, 2), 1) is 129 | 2048 = 2177.
     */
    public final int withFrame(int state, int frame) {
        return state & ~0xf800 | frame << 11;
    }

    /**
     * Places the ball at (x, y) and hands spin and speed to setAccel with a time step of 32768.
     * Callers launch from y -8192 at the aim x.
     */
    public final void launchBall(int x, int y, int spin, int speed) {
        ball.posX = x;
        ball.posY = y;
        ball.setAccel(spin, 0, speed, 32768);
    }

    /**
     * Starts a series against the computer before the screen exists. It resets the static series
     * counters, marks every used-opponent slot -1, sets bonusMode when all six characters are
     * unlocked and chooses the first opponent.
     */
    public static final void initGame() {
        cpuPlayer = true;
        unlockedCharacter = -1;
        int unlockedCount = 0;
        usedOpponents = new byte[6];
        for (int slot = 0; slot < 6; slot++) {
            usedOpponents[slot] = -1;
            if (!BowlingGame.locked[slot]) {
                unlockedCount++;
            }
        }
        if (unlockedCount == 6) {
            bonusMode = true;
        }
        seriesScore = 0;
        matchNumber = 1;
        matchesWon = 0;
        int opponent;
        // The first opponent starts at unlockedCount - 3 and skips player 0's character.
        for (opponent = unlockedCount - 3; opponent == BowlingGame.selectedCharacters[0]; opponent++) {}
        // Example: with four characters unlocked the first opponent is 1, or 2 if player 0 uses
        // character 1. In bonus mode the pick is random instead.
        if (bonusMode) {
            opponent = pickDifferent();
        }
        cpuStrength = strengthFor(opponent);
        BowlingGame.selectedCharacters[1] = (byte) opponent;
        BowlingGame.getInstance().setChoices(matchNumber, BowlingGame.selectedCharacters[0], opponent);
    }

    /**
     * Screen 73 loads every sheet, builds the score arrays and animation counters, creates the
     * ball and pin arrays, and then calls startTurn. Any other screen id only records the id.
     * Loading and setup times go to BowlingGame.
     */
    public final void setState(int screen) {
        currentScreen = screen;
        screenState = currentScreen;
        BowlingGame.loadProgress += 2;
        switch (currentScreen) {
            case 73: {
                BowlingGame.loadProgress += 2;
                screenObjects = new Object[11];
                BowlingGame.loadProgress += 2;
                BowlingGame.spriteLoadTime = System.currentTimeMillis();
                if (headSprites == null) {
                    headSprites = new SpriteSheet[6];
                    torsoSprites = new SpriteSheet[6];
                    legSprites = new SpriteSheet[6];
                }
                BowlingGame.loadProgress += 2;
                byte[] loaded = {-1, -1, -1, -1, -1, -1};
                byte[] cycleFlags = new byte[cycleOrder.length];
                BowlingGame.loadProgress += 2;
                // Sheets are loaded only for the characters in play. Characters 2, 3 and 4 share
                // the ace torso and leg sheets, recolored by a palette: jack for 2, walk_park for
                // 3 and 4. The others load their own three sheets named after the character.
                for (int player = 0; player <= maxPlayers; player++) {
                    loaded[playerCharacters[player]] = playerCharacters[player];
                    if (playerCharacters[player] != 2 && playerCharacters[player] != 3 && playerCharacters[player] != 4) {
                        headSprites[playerCharacters[player]] = SpriteSheet.loadSheet(new StringBuffer().append("/chr_")
                                .append(CharacterData.names[playerCharacters[player]].toLowerCase()).append("_h.bin").toString(), 0, null);
                        torsoSprites[playerCharacters[player]] = SpriteSheet.loadSheet(new StringBuffer().append("/chr_")
                                .append(CharacterData.names[playerCharacters[player]].toLowerCase()).append("_t.bin").toString(), 0, null);
                        legSprites[playerCharacters[player]] = SpriteSheet.loadSheet(new StringBuffer().append("/chr_")
                                .append(CharacterData.names[playerCharacters[player]].toLowerCase()).append("_l.bin").toString(), 0, null);
                        if (playerCharacters[player] == 1) {
                            flyTailSprite = SpriteSheet.loadSheet("/chr_fly_tail.bin", 0, null);
                        }
                    } else {
                        headSprites[playerCharacters[player]] = SpriteSheet.loadSheet(new StringBuffer().append("/chr_")
                                .append(CharacterData.names[playerCharacters[player]].toLowerCase()).append("_h.bin").toString(), 0, null);
                        byte[] torsoPalette;
                        byte[] legPalette;
                        if (playerCharacters[player] != 3 && playerCharacters[player] != 4) {
                            torsoPalette = SpriteSheet.readPalette("/chr_jack_t.pal", true);
                            legPalette = SpriteSheet.readPalette("/chr_jack_l.pal", true);
                        } else {
                            torsoPalette = SpriteSheet.readPalette("/chr_walk_park_t.pal", true);
                            legPalette = SpriteSheet.readPalette("/chr_walk_park_l.pal", true);
                        }
                        torsoSprites[playerCharacters[player]] = new SpriteSheet("/chr_ace_t.bin", 0, torsoPalette, null);
                        legSprites[playerCharacters[player]] = new SpriteSheet("/chr_ace_l.bin", 0, legPalette, null);
                    }
                }
                BowlingGame.loadProgress += 10;
                avatarSprite = SpriteSheet.loadSheet("/avatars.bin", 0, null);
                BowlingGame.loadProgress += 2;
                floorFarLeft = SpriteSheet.loadSheet("/floor_far.bin", 4, null);
                floorCloseLeft = SpriteSheet.loadSheet("/floor_close.bin", 4, null);
                BowlingGame.loadProgress += 2;
                if (screenHeight > 208) {
                    floorFarTop = SpriteSheet.loadSheet("/floor_far_top.bin", 4, null);
                    floorFarTopAlt = SpriteSheet.loadSheet("/floor_far_top.bin", 5, null);
                }
                BowlingGame.loadProgress += 2;
                floorFarRight = SpriteSheet.loadSheet("/floor_far.bin", 5, null);
                floorCloseRight = SpriteSheet.loadSheet("/floor_close.bin", 5, null);
                BowlingGame.loadProgress += 2;
                BowlingGame.loadProgress += 2;
                shutterLeft = SpriteSheet.loadSheet("/shutter.bin", 0, null);
                BowlingGame.loadProgress += 3;
                shutterRight = SpriteSheet.loadSheet("/shutter.bin", 1, null);
                BowlingGame.loadProgress += 2;
                shutterLeftFar = SpriteSheet.loadSheet("/shutter_far.bin", 0, null);
                BowlingGame.loadProgress += 2;
                shutterRightFar = SpriteSheet.loadSheet("/shutter_far.bin", 1, null);
                BowlingGame.loadProgress += 2;
                gutterLeft = SpriteSheet.loadSheet("/gutter.bin", 0, null);
                BowlingGame.loadProgress += 2;
                gutterRight = SpriteSheet.loadSheet("/gutter.bin", 1, null);
                BowlingGame.loadProgress += 2;
                reflectionSprite = SpriteSheet.loadSheet("/spr_refl.bin", 0, null);
                BowlingGame.loadProgress += 2;
                scoreSheet = SpriteSheet.loadSheet("/scoresheet.bin", 0, null);
                BowlingGame.loadProgress += 2;
                powerBar = SpriteSheet.loadImage("/fs_powerbar.png");
                BowlingGame.loadProgress++;
                powerFill = SpriteSheet.loadImage("/fs_barfill.png");
                BowlingGame.loadProgress += 2;
                funkyFill = SpriteSheet.loadImage("/fs_barfillfunky.png");
                ballSpriteAlt = new SpriteSheet("/spr_fs_ball.bin", 0, null, null);
                funkyFill = SpriteSheet.loadImage("/fs_barfillfunky.png");
                BowlingGame.loadProgress += 2;
                discoBall = SpriteSheet.loadImage("/discoball.png");
                crowdLeft = SpriteSheet.loadSheet("/crowd.bin", 0, null);
                crowdRight = SpriteSheet.loadSheet("/crowd.bin", 1, null);
                discoTilesLeft = SpriteSheet.loadSheet("/disco_tiles.bin", 0, null);
                discoTilesRight = SpriteSheet.loadSheet("/disco_tiles.bin", 1, null);
                wallLeft = SpriteSheet.loadSheet("/wall.bin", 4, null);
                wallRight = SpriteSheet.loadSheet("/wall.bin", 5, null);
                blingSprite = SpriteSheet.loadSheet("/fx_bling.bin", 0, null);
                BowlingGame.loadProgress += 2;
                pinSprite = SpriteSheet.loadSheet("/spr_pins.bin", 0, null);
                BowlingGame.loadProgress++;
                ballSprite = SpriteSheet.loadSheet("/spr_ball.bin", 0, null);
                BowlingGame.loadProgress += 2;
                holeSprite = SpriteSheet.loadSheet("/spr_holes.bin", 0, null);
                BowlingGame.loadProgress += 2;
                stepText = SpriteSheet.loadSheet("/step_txt.bin", 0, null);
                BowlingGame.loadProgress += 2;
                aimingBar = SpriteSheet.loadImage("/aiming_bar.png");
                BowlingGame.loadProgress += 2;
                spinningBar = SpriteSheet.loadImage("/spinning_bar.png");
                BowlingGame.loadProgress += 2;
                funkBar = SpriteSheet.loadImage("/fs_bar.png");
                BowlingGame.loadProgress += 2;
                starSprite = SpriteSheet.loadSheet("/star_1.bin", 0, null);
                BowlingGame.loadProgress += 2;
                aimingAnim = SpriteSheet.loadSheet("/aiming_ani.bin", 0, null);
                BowlingGame.loadProgress += 2;
                spinningAnim = SpriteSheet.loadSheet("/spinning_ani.bin", 0, null);
                BowlingGame.loadProgress += 2;
                spareStrikeSprite = SpriteSheet.loadSheet("/spare_strike.bin", 0, null);
                BowlingGame.loadProgress += 2;
                scoreFont = SpriteSheet.loadSheet("/score_font.bin", 0, null);
                BowlingGame.loadProgress += 3;
                styleNumSprite = SpriteSheet.loadSheet("/style_num.bin", 0, null);
                BowlingGame.loadProgress += 2;
                pressSprite = SpriteSheet.loadImage("/press.png");
                BowlingGame.loadProgress += 2;
                styleArrow = SpriteSheet.loadImage("/style_arrow.png");
                BowlingGame.loadProgress += 2;
                arrowSprite = SpriteSheet.loadSheet("/arrows.bin", 0, null);
                BowlingGame.loadProgress += 2;
                SpriteSheet.dumpCache();
                BowlingGame.spriteLoadTime = System.currentTimeMillis() - BowlingGame.spriteLoadTime;
                BowlingGame.setupTime = System.currentTimeMillis();
                // Score arrays hold six players; frames gives each player 60 cells, room for
                // twelve frames of five.
                energyLevels = new byte[6];
                framesPlayed = new byte[6];
                frames = new short[6][60];
                rankPoints = new byte[6];
                spares = new byte[6];
                strikes = new byte[6];
                funkyShots = new byte[6];
                BowlingGame.loadProgress += 2;
                holeCycle = new int[1];
                pinIdleCycles = new int[10];
                pinFallCycles = new int[10];
                pinBounceCycles = new int[10];
                bounceTimers = new int[10];
                pinFlags = new int[10];
                fallPeriods = new int[10];
                bodyCycles = new int[6];
                aimCycle = new int[1];
                starCycle = new int[1];
                sparkleCycles = new int[3];
                sparklePositions = new int[3];
                BowlingGame.loadProgress += 2;
                crowdCycles = new int[2];
                discoCycle = new int[1];
                BowlingGame.loadProgress += 2;
                leftTiles = new int[10];
                // leftTiles starts with entry 0 active (timer 1, frame 0), followed by the
                // remaining tile frames of the sequence.
                leftTiles[0] = 65536;
                leftTiles[1] = 2;
                leftTiles[2] = 1;
                leftTiles[3] = 3;
                leftTiles[4] = 4;
                leftTiles[5] = 1;
                leftTiles[6] = 3;
                leftTiles[7] = 2;
                leftTiles[8] = 0;
                leftTiles[9] = 4;
                rightTiles = new int[10];
                for (int tile = 0; tile < rightTiles.length; tile++) {
                    rightTiles[tile] = leftTiles[9 - tile];
                }
                // rightTiles is leftTiles reversed, so the active flag arrived on entry 9. It is
                // moved back to entry 0 so that exactly one entry is active.
                rightTiles[0] |= 0x10000;
                rightTiles[9] &= 0xffff;
                BowlingGame.loadProgress += 2;
                // Pin sheet layout: idle frames 0 to 7, fall frames 11 to 18, bounce frames 19 to
                // 25.
                for (int pin = 0; pin < pinIdleCycles.length; pin++) {
                    pinIdleCycles[pin] = packState(0, 8);
                    pinFallCycles[pin] = packState(11, 8);
                    pinBounceCycles[pin] = packState(19, 7);
                }
                BowlingGame.loadProgress += 2;
                holeCycle[0] = packState(0, 5);
                // Body cycles have 19 frames, or 18 for character 5.
                bodyCycles[0] = packState(0, 19);
                bodyCycles[2] = packState(0, 19);
                bodyCycles[1] = packState(0, 19);
                bodyCycles[3] = packState(0, 19);
                bodyCycles[4] = packState(0, 19);
                bodyCycles[5] = packState(0, 18);
                aimCycle[0] = packState(0, 9);
                BowlingGame.loadProgress += 2;
                starCycle[0] = packState(0, 4);
                // Both crowd halves use frames 1 and 2. The right half starts on the second frame,
                // so the two alternate.
                crowdCycles[0] = packState(1, 2);
                crowdCycles[1] = packState(1, 2);
                crowdCycles[1] = withFrame(crowdCycles[1], 1);
                discoCycle[0] = packState(0, 5);
                BowlingGame.loadProgress += 2;
                for (int spark = 0; spark < 3; spark++) {
                    sparkleCycles[spark] = packState(0, blingSprite.frameCount);
                }
                // The ball starts behind the line at y -16384 with group -1, apart from the pins'
                // groups 1 to 10.
                ball = new PhysicsBody(0, -16384, 1720, 131072);
                ball.group = -1;
                pins = new PhysicsBody[10];
                inPit = new int[10];
                pitDepths = new int[10];
                sortOrder = new int[10];
                System.out.println("state entered");
                System.out.println(new StringBuffer().append("counter").append(BowlingGame.loadProgress).toString());
                // The screen id returned by startTurn is dropped, since screenState already holds
                // 73.
                startTurn();
                break;
            }
            default:
                break;
        }
        BowlingGame.setupTime = System.currentTimeMillis() - BowlingGame.setupTime;
    }

    /**
     * Advances the game play by one step.
     *
     * @param deltaTime Time difference from the previous frame.
     * @return Screen to which the game is transiting.
     */
    public final int update(int deltaTime) {
        // On the pause options page, key 64 leaves to screen 3 and key 32 resumes the saved state.
        if (gameState == 9 && pausePage == 0) {
            if (GameCanvas.isJustPressed(64)) {
                GameMIDlet.paused = false;
                scorePage = 0;
                return 3;
            }
            if (GameCanvas.isJustPressed(32)) {
                GameMIDlet.paused = false;
                gameState = previousState;
                scorePage = 0;
            }
        }
        // Key 64 saves gameState and opens the pause options page. Clearing justPressed keeps the
        // rest of this frame from seeing the same press.
        if (GameCanvas.isJustPressed(64) && currentScreen == 73) {
            previousState = gameState;
            gameState = 9;
            pausePage = 0;
            GameCanvas.justPressed = 0;
        }
        // With three or four players, keys 2 and 4 switch scoreboard pages while paused.
        if (gameState == 9 && maxPlayers >= 2) {
            if (GameCanvas.isJustPressed(2) && scorePage == 1) {
                scorePage = 0;
            }
            if (GameCanvas.isJustPressed(4) && scorePage == 0) {
                scorePage = 1;
            }
        }
        switch (currentScreen) {
            case 73:
                switch (gameState) {
                    case 0:
                        // The far shutter moves down until shutterY reaches 0, then back up until
                        // it is one far-shutter height above.
                        shutterY += (deltaTime << 6) * direction;
                        if (shutterY >= 0 && direction == 1) {
                            shutterY = 0;
                            direction = -1;
                        }
                        if (shutterY <= -(shutterLeftFar.height << 14) && direction == -1) {
                            // The computer bowls in state 1 when player 1's turn comes in
                            // matchType 1 or 4; everyone else aims in state 2.
                            if (matchType != 1 && matchType != 4 || currentPlayer != 1) {
                                gameState = 2;
                            } else {
                                gameState = 1;
                            }
                            // shutterY is reset here for reuse by the close shutter.
                            shutterY = 0;
                            // Once pin 0's position is known, the close shutter starts two heights
                            // above shutterRestY for the next settle.
                            if (shutterRestY != 0) {
                                shutterY = shutterRestY - (shutterLeft.height << 1) << 14;
                            }
                        }
                        break;
                    case 1: {
                        // computer opponent picks its aim and spin
                        launchSpeed = 24576;
                        // First roll of a frame: aim off center by half the strength (at most
                        // 6553) on a random side, then move back toward the middle by up to 1637.
                        if (pinsDown == 0) {
                            int side = 0;
                            int spread = cpuStrength >> 1 > 6553 ? 6553 : cpuStrength >> 1;
                            // nextInt() % 2 gives -1, 0 or 1, and the loop redraws until the side
                            // is nonzero.
                            for (; side == 0; side = random.nextInt() % 2) {}
                            // Example: cpuStrength 5460 gives a spread of 2730, so side -1 aims at
                            // 7100 before the jitter moves it toward 9830.
                            aimX = 9830 + spread * side;
                            if (side < 0) {
                                side = random.nextInt() % 1638;
                                if (side < 0) {
                                    side = -side;
                                }
                                aimX += side;
                            } else if (side > 0) {
                                int jitter = random.nextInt() % 1638;
                                if (jitter < 0) {
                                    jitter = -jitter;
                                }
                                aimX -= jitter;
                            }
                            // The random spin range shrinks as cpuStrength grows.
                            int spin = random.nextInt() % (GameCanvas.fixedMultiply(1638, 16384 - cpuStrength) + 1);
                            spinAmount = spin;
                            // spinTarget steers the ball back toward the center from aimX, harder
                            // for a higher cpuStrength, minus a share of the random spin.
                            spinTarget = (9830 - aimX) * (GameCanvas.fixedMultiply(65536, cpuStrength) >> 14);
                            spinTarget += -spin * (cpuStrength * 16 >> 14);
                        } else {
                            // Second roll: count the standing pins in overlapping groups and aim
                            // at the group that wins the comparisons below. The groups are pins 1
                            // to 4, 7 and 8 for center; 3, 6 and 7 for farLeft; 5, 8 and 9 for
                            // farRight; 1, 3 and 7 for left; and 2, 4 and 8 for right.
                            byte farLeft = 0;
                            byte left = 0;
                            byte center = 0;
                            byte right = 0;
                            byte farRight = 0;
                            for (int pin = 0; pin < 10; pin++) {
                                if (!pins[pin].fallen) {
                                    if (pin == 1 || pin == 2 || pin == 3 || pin == 4 || pin == 7 || pin == 8) {
                                        center++;
                                    }
                                    if (pin == 3 || pin == 6 || pin == 7) {
                                        farLeft++;
                                    }
                                    if (pin == 5 || pin == 8 || pin == 9) {
                                        farRight++;
                                    }
                                    if (pin == 1 || pin == 3 || pin == 7) {
                                        left++;
                                    }
                                    if (pin == 2 || pin == 4 || pin == 8) {
                                        right++;
                                    }
                                }
                            }
                            // Center wins when it beats both sides or head pin 0 still stands; its
                            // aim spreads less and its spin shrinks as cpuStrength rises. One of
                            // the last two branches always matches, so aimX is always set.
                            if (center > left && center > right || !pins[0].fallen) {
                                aimX = 9830 + random.nextInt() % (GameCanvas.fixedMultiply(16384 - cpuStrength, 6553) + 1);
                                spinAmount = GameCanvas.fixedMultiply(16384 - cpuStrength, 1638);
                            } else if (left >= right && left > farRight) {
                                int offset = random.nextInt() % (GameCanvas.fixedMultiply(24576 - cpuStrength, 3276) + 1);
                                if (offset < 0) {
                                    offset = -offset;
                                }
                                aimX = 4915 + offset;
                                spinAmount = aimX - 4915 >> 1;
                            } else if (right > left && right > farLeft) {
                                int offset = random.nextInt() % (GameCanvas.fixedMultiply(24576 - cpuStrength, 3276) + 1);
                                if (offset < 0) {
                                    offset = -offset;
                                }
                                aimX = 14745 - offset;
                                spinAmount = aimX - 14745 >> 1;
                            } else if (farLeft > farRight) {
                                int offset = random.nextInt() % 3276;
                                if (offset < 0) {
                                    offset = -offset;
                                }
                                aimX = 3276 + offset;
                                spinAmount = GameCanvas.fixedMultiply(16384 - cpuStrength, 1638);
                            } else if (farRight >= farLeft) {
                                int offset = random.nextInt() % 3276;
                                if (offset < 0) {
                                    offset = -offset;
                                }
                                aimX = 16384 - offset;
                                spinAmount = GameCanvas.fixedMultiply(16384 - cpuStrength, 1638);
                            }
                            // spinTarget gets six times spinAmount in the opposite direction,
                            // added to the value startTurn cleared.
                            spinTarget += -spinAmount * 6;
                        }
                        launchBall(aimX, -8192, spinAmount, launchSpeed);
                        gameState = 5;
                        break;
                    }
                    case 2: {
                        // Aim: keys 2 and 4 move aimX by dt per frame within 1721 to 17939, and
                        // hitting a limit resets the aim animation. Key 1 moves on to the bars.
                        stepCounter(aimCycle, 0, deltaTime, 1024, 1);
                        if (GameCanvas.wasHeld(2) && aimX > 1720) {
                            aimX -= deltaTime;
                            if (aimX <= 1720) {
                                aimX = 1721;
                                aimCycle[0] = withFrame(aimCycle[0], 0);
                            }
                        }
                        if (GameCanvas.wasHeld(4) && aimX < 17940) {
                            aimX += deltaTime;
                            if (aimX >= 17940) {
                                aimX = 17939;
                                aimCycle[0] = withFrame(aimCycle[0], 0);
                            }
                        }
                        if (GameCanvas.isJustPressed(1)) {
                            gameState = 3;
                        }
                        break;
                    }
                    case 3:
                        // aimSwing bounces between 1 and 16383, turning at each end.
                        aimSwing += (deltaTime * aimSpeed >> 14) * direction;
                        if (aimSwing >= 16384) {
                            aimSwing = 16383;
                            direction = -direction;
                        }
                        if (aimSwing <= 0) {
                            aimSwing = 1;
                            direction = -direction;
                        }
                        // pressDelay must run out before the power bar fills and keys are
                        // accepted.
                        pressDelay -= deltaTime;
                        messageTimer -= deltaTime;
                        if (messageTimer <= -2048) {
                            messageTimer = 2048;
                        }
                        if (powerLevel < powerTarget && pressDelay <= 0) {
                            powerLevel += deltaTime;
                            if (powerLevel > powerTarget) {
                                powerLevel = powerTarget;
                            }
                            // Each key is compared with the next expected arrow. A correct press
                            // marks keysHit and moves pressIndex on; a wrong one only plays the
                            // miss cue. Once every key is in, presses count for nothing.
                            if (pressIndex >= CharacterData.stats[playerCharacters[currentPlayer]][3]) {
                            } else if (GameCanvas.isJustPressed(16)) {
                                // Key codes pair with arrow codes: 16 with 3, 2 with 0, 8 with 2
                                // and 4 with 1.
                                if (pressKeys[pressIndex] == 3) {
                                    playCue(0, 0, true);
                                    keysHit[pressIndex++] = 1;
                                } else {
                                    playCue(1, 0, true);
                                }
                            } else if (GameCanvas.isJustPressed(2)) {
                                if (pressKeys[pressIndex] == 0) {
                                    playCue(0, 0, true);
                                    keysHit[pressIndex++] = 1;
                                } else {
                                    playCue(1, 0, true);
                                }
                            } else if (GameCanvas.isJustPressed(8)) {
                                if (pressKeys[pressIndex] == 2) {
                                    playCue(0, 0, true);
                                    keysHit[pressIndex++] = 1;
                                } else {
                                    playCue(1, 0, true);
                                }
                            } else if (GameCanvas.isJustPressed(4)) {
                                if (pressKeys[pressIndex] == 1) {
                                    playCue(0, 0, true);
                                    keysHit[pressIndex++] = 1;
                                } else {
                                    playCue(1, 0, true);
                                }
                            }
                        }
                        // Power full: accuracy is hits over keys, and each miss speeds up the aim
                        // swing. Example: 3 of 4 keys gives accuracy 12288, adding a quarter of
                        // 9830 (about 2457) to the character's stats[0].
                        if (throwPhase == 0 && powerLevel == powerTarget) {
                            int hits = 0;
                            for (int key = 0; key < CharacterData.stats[playerCharacters[currentPlayer]][3]; key++) {
                                hits += keysHit[key];
                            }
                            int accuracy = GameCanvas.fixedDivide(hits << 14, CharacterData.stats[playerCharacters[currentPlayer]][3] << 14);
                            aimSpeed = CharacterData.stats[playerCharacters[currentPlayer]][0];
                            aimSpeed += GameCanvas.fixedMultiply(16384 - accuracy, 9830);
                            System.out.println(aimSpeed);
                            // Hits fill energy. When energy reaches stats[4], the funky shot
                            // replaces the aim and spin steps.
                            energyLevels[currentPlayer] += hits;
                            if (cpuPlayer || matchType == 1) {
                                keyHitTotals[currentPlayer] += hits;
                            }
                            if (energyLevels[currentPlayer] >= CharacterData.stats[playerCharacters[currentPlayer]][4]) {
                                energyLevels[currentPlayer] = (byte) CharacterData.stats[playerCharacters[currentPlayer]][4];
                                gameState = 4;
                                playCue(8, 0, true);
                                break;
                            }
                            playCue(2, -1, true);
                            throwPhase++;
                            break;
                        }
                        // Aim press: spinAmount is a quarter of the gap between where the swing
                        // points across the 19660 lane and aimX, so swing 8192 with aimX 9830
                        // gives 0. The swing then restarts from the middle, faster by stats[1].
                        if (GameCanvas.isJustPressed(1) && throwPhase == 1) {
                            throwPhase++;
                            spinAmount = (GameCanvas.fixedMultiply(19660, aimSwing) - aimX) / 4;
                            aimSwing = 8192;
                            direction = 1;
                            aimSpeed += CharacterData.stats[playerCharacters[currentPlayer]][1];
                            break;
                        }
                        // Spin press: aimSwing is centered on 8192, scaled by fixedMultiply with
                        // 32768 and then doubled. The ball launches and the walk-up starts.
                        if (GameCanvas.isJustPressed(1) && throwPhase == 2) {
                            throwPhase++;
                            spinTarget = -8192 + aimSwing;
                            launchSpeed = 24576;
                            spinTarget = GameCanvas.fixedMultiply(spinTarget, 32768);
                            spinTarget += spinTarget;
                            direction = 1;
                            aimSwing = 1;
                            launchBall(aimX, -8192, spinAmount, launchSpeed);
                            gameState = 5;
                        }
                        break;
                    case 4:
                        // The funky ball is marked by a radius far above 131072, and the energy is
                        // spent at once.
                        ball.radius = 33554432;
                        energyLevels[currentPlayer] = 0;
                        if (GameCanvas.isJustPressed(1)) {
                            // Launches at twice the normal throw speed (49152) and with no spin.
                            funkyShots[currentPlayer]++;
                            launchSpeed = 49152;
                            spinAmount = 0;
                            spinTarget = 0;
                            int sideShot = 0;
                            byte side = 0;
                            // With front pins 0 to 2 down, aim at whichever side pair still
                            // stands, 3 and 6 or 5 and 9. If both sides have pins, side counts
                            // whole pairs and falls back to aimX's side on a tie. With front pins
                            // up, the ball grows by half, its radius is quartered and it steers
                            // toward the middle.
                            if (pins[0].fallen && pins[1].fallen && pins[2].fallen) {
                                if (!pins[3].fallen || !pins[6].fallen) {
                                    if (pins[5].fallen && pins[9].fallen) {
                                        aimX = 3276;
                                    } else {
                                        sideShot = 1;
                                        if (!pins[3].fallen && !pins[6].fallen) {
                                            side = -1;
                                        }
                                    }
                                }
                                if (!pins[5].fallen || !pins[9].fallen) {
                                    if (pins[3].fallen && pins[6].fallen) {
                                        aimX = 16384;
                                    } else {
                                        sideShot = 1;
                                        if (!pins[5].fallen && !pins[9].fallen) {
                                            side++;
                                        }
                                    }
                                }
                            } else {
                                ball.size += ball.size >> 1;
                                ball.radius >>= 2;
                                spinAmount = 0;
                                spinTarget = (9830 - aimX) * 20;
                            }
                            if (sideShot != 0 && side == 0) {
                                if (aimX < 9830) {
                                    side = -1;
                                } else {
                                    side = 1;
                                }
                            }
                            // The chosen pair is flagged, and sideHit makes state 6 nudge pin 6 or
                            // 9 inward.
                            if (side == -1) {
                                aimX = 3276;
                                pins[3].flagged = true;
                                pins[6].flagged = true;
                                sideHit = -1;
                            }
                            if (side == 1) {
                                aimX = 16384;
                                pins[5].flagged = true;
                                pins[9].flagged = true;
                                sideHit = 1;
                            }
                            launchBall(aimX, -8192, spinAmount, launchSpeed);
                            gameState = 5;
                        }
                        break;
                    case 5:
                        // Walk-up: lifts the bowler by up to 60 pixels and plays the body cycle
                        // until the character's release frame from CharacterData.advances, then
                        // shows the ball.
                        if (characterOffset < 983040) {
                            characterOffset += deltaTime << 5;
                            if (characterOffset > 983040) {
                                characterOffset = 983040;
                            }
                        }
                        if (decodeSlot(bodyCycles[playerCharacters[currentPlayer]], 0) < CharacterData.advances[playerCharacters[currentPlayer]]) {
                            stepCounter(bodyCycles, playerCharacters[currentPlayer], deltaTime, 1024, 1);
                            break;
                        }
                        gameState = 6;
                        ballVisible = true;
                        break;
                    case 6: {
                        // A ball past 98304 switches to the close-view projection values, and
                        // sparks are cleared so they respawn around the new ball position.
                        if (ball.posY >= 98304) {
                            laneTop = 100;
                            laneLeft = 100;
                            laneRight = 296;
                            offsetX = -59;
                            offsetY = 92;
                            laneSpan = laneRight - laneLeft << 14;
                            laneHeight = GameCanvas.fixedDivide(laneRight << 14, 19660) >> 14;
                            for (int spark = 0; spark < 10; spark++) {
                                sparkXs[spark] = 0;
                            }
                            if (sideHit == -1) {
                                pins[6].posX += 1638;
                            }
                            if (sideHit == 1) {
                                pins[9].posX -= 1638;
                            }
                            ballVisible = true;
                            gameState = 7;
                            break;
                        }
                        // Body follow-through: near the line it runs only up to
                        // CharacterData.widths, and later it keeps going. Mode 2 stops at the last
                        // frame.
                        if (ball.posY < 32768) {
                            if (decodeSlot(bodyCycles[playerCharacters[currentPlayer]], 0) < CharacterData.widths[playerCharacters[currentPlayer]]) {
                                stepCounter(bodyCycles, playerCharacters[currentPlayer], deltaTime, 1024, 2);
                            }
                        } else {
                            stepCounter(bodyCycles, playerCharacters[currentPlayer], deltaTime, 1024, 2);
                        }
                        ball.computeStep(deltaTime);
                        // curveAccel grows by spinTarget each step, so the hook strengthens the
                        // longer the ball rolls; a quarter of it becomes side acceleration.
                        ball.setAccel(curveAccel >> 2, 0, 0, deltaTime);
                        curveAccel += GameCanvas.fixedMultiply(spinTarget, deltaTime >> 1);
                        // Past either lane edge by the ball's size, the ball is held at the edge,
                        // stops moving sideways and counts as out.
                        if (ball.posX < -ball.size) {
                            ball.posX = -ball.size;
                            ball.velX = 0;
                            outOfBounds = true;
                        }
                        if (ball.posX > 19660 + ball.size) {
                            ball.posX = 19660 + ball.size;
                            ball.velX = 0;
                            outOfBounds = true;
                        }
                        ball.move(false, 16384);
                        // A ball beyond 134348 in the far view ends the turn.
                        if (ball.posY > 134348) {
                            screenState = startTurn();
                        }
                        break;
                    }
                    case 7: {
                        // The impact sound plays once per roll after 8500 time units in close
                        // view: big for a hitCount of 6 or more, medium for 2 to 5, small for 1.
                        elapsedTicks += deltaTime;
                        if (elapsedTicks > 8500) {
                            if (hitCount >= 6) {
                                if (!hitFlag) {
                                    System.out.println("BIG_HIT");
                                    playCue(3, 0, false);
                                    hitFlag = true;
                                }
                            } else if (hitCount <= 5 && hitCount >= 2) {
                                if (!hitFlag) {
                                    System.out.println("MED_HIT");
                                    playCue(4, 0, false);
                                    hitFlag = true;
                                }
                            } else if (hitCount > 0) {
                                if (!hitFlag) {
                                    System.out.println("SMALL_HIT");
                                    playCue(5, 0, false);
                                    hitFlag = true;
                                }
                            } else {
                                System.out.println("NO_HIT");
                            }
                        }
                        // While the camera follows, the ball moves with drag 1638. After it stops
                        // at the pit, the ball is held still and the view scrolls.
                        if (cameraMode == 0) {
                            ball.computeStep(deltaTime);
                            ball.applyDrag(1638, deltaTime);
                            if (ball.posX < -ball.size) {
                                ball.posX = -ball.size;
                                ball.velX = 0;
                                outOfBounds = true;
                            }
                            if (ball.posX > 19660 + ball.size) {
                                ball.posX = 19660 + ball.size;
                                ball.velX = 0;
                                outOfBounds = true;
                            }
                        } else {
                            cameraOffset += deltaTime << 8;
                            ball.accelY = 0;
                            ball.accelX = 0;
                            ball.velY = 0;
                            ball.velX = 0;
                        }
                        for (int pin = 0; pin < 10; pin++) {
                            pins[pin].computeStep(deltaTime);
                            pins[pin].applyDrag(8192, deltaTime);
                            // Pins in the pit sink by dt << 6 per frame and stop moving.
                            if (inPit[pin] != 0) {
                                pitDepths[pin] += deltaTime << 6;
                                pins[pin].accelY = 0;
                                pins[pin].accelX = 0;
                                pins[pin].velY = 0;
                                pins[pin].velX = 0;
                            }
                            // Side walls: a pin reaching 1015 (its size) or 18645 (19660 - 1015)
                            // bounces back at an eighth of its speed and is placed just inside.
                            if (pins[pin].posX <= 1015) {
                                pins[pin].velX = -pins[pin].velX >> 3;
                                pins[pin].stepDelta[0] = -pins[pin].stepDelta[0] >> 3;
                                pins[pin].accelX = -pins[pin].accelX >> 3;
                                pins[pin].posX = pins[pin].size + 1;
                            }
                            if (pins[pin].posX >= 18645) {
                                pins[pin].velX = -pins[pin].velX >> 3;
                                pins[pin].stepDelta[0] = -pins[pin].stepDelta[0] >> 3;
                                pins[pin].accelX = -pins[pin].accelX >> 3;
                                pins[pin].posX = 19660 - pins[pin].size - 1;
                            }
                        }
                        // The ball hits only pins on the deck, between 0 and 131072 and not in the
                        // pit, and only before the camera scrolls.
                        if (cameraMode == 0) {
                            for (int pin = 0; pin < 10; pin++) {
                                if (pins[pin].posY > 0 && pins[pin].posY < 131072 && inPit[pin] == 0) {
                                    ball.collide(pins[pin]);
                                }
                            }
                        }
                        // Each pair of pins on the deck is tested in both orders.
                        for (int pin = 0; pin < 10; pin++) {
                            for (int other = 0; other < 10; other++) {
                                if (pin != other && pins[pin].posY > 0 && pins[pin].posY < 131072 && inPit[pin] == 0
                                        && inPit[other] == 0 && pins[other].posY > 0 && pins[other].posY < 131072
                                        && pins[other].posX > 0 && pins[other].posX < 19660) {
                                    pins[pin].collide(pins[other]);
                                }
                            }
                        }
                        boolean allStopped = true;
                        // The ball stopping at 132792 starts the camera scroll.
                        ball.move(false, 16384);
                        if (ball.posY >= 132792) {
                            ball.posY = 132792;
                            cameraMode = 1;
                        }
                        for (int pin = 0; pin < 10; pin++) {
                            // move returns 1 while the body is still moving.
                            if (pins[pin].move(false, 16384) == 1) {
                                allStopped = false;
                            }
                            // A pin passing 131072 on the lane stops there and drops into the pit.
                            if (pins[pin].posY >= 131072 && pins[pin].posX > 0 && pins[pin].posX < 19660) {
                                pins[pin].posY = 131072;
                                inPit[pin] = 1;
                            }
                        }
                        // Zooms laneScale toward 17694 by dt >> 3 and recomputes laneHeight. The
                        // view also shifts one pixel down and left per frame until offsetY reaches
                        // 92 times laneScale (1507328 is 92 << 14).
                        if (laneScale < 17694) {
                            laneScale += deltaTime >> 3;
                            if (laneScale > 17694) {
                                laneScale = 17694;
                            }
                            laneHeight = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(laneRight << 14, laneScale), 19660) >> 14;
                            if (offsetY < GameCanvas.fixedMultiply(1507328, laneScale) >> 14) {
                                offsetY++;
                                offsetX--;
                            }
                        }
                        // hitCount is the number of fallen pins minus pinsKnocked, the value the
                        // previous roll left.
                        hitCount = -pinsKnocked;
                        for (int pin = 0; pin < 10; pin++) {
                            if (pins[pin].fallen) {
                                hitCount++;
                            }
                        }
                        // A funky ball reaching the pit topples every pin still standing.
                        if (ball.radius > 131072 && ball.posY >= 131072) {
                            for (int pin = 0; pin < 10; pin++) {
                                if (!pins[pin].fallen) {
                                    int variant;
                                    // Variant 1 is most likely; the chance of variant 0 is 255 in
                                    // 65536.
                                    if ((random.nextInt() & 0xffff) >= 255) {
                                        variant = 1;
                                    } else {
                                        variant = 0;
                                    }
                                    pins[pin].fallen = true;
                                    pins[pin].collided = true;
                                    pins[pin].animation = (byte) (2 + variant);
                                    pins[pin].falling = false;
                                }
                            }
                        }
                        // The roll ends when all pins have stopped, the ball is at the pit and the
                        // camera has scrolled one ball height, or when an out ball is past the
                        // pit.
                        if (allStopped && ball.posY >= 131072 && cameraOffset > ballSprite.height * 16384
                                || outOfBounds && ball.posY > 131072) {
                            if (outOfBounds) {
                                ballVisible = false;
                            }
                            int base = framesPlayed[currentPlayer] * 5;
                            // pinsDown still holds the pins down after the first roll, so
                            // pinsKnocked becomes the pins this roll added. A ball that left the
                            // lane scores 0.
                            pinsKnocked = (byte) -pinsDown;
                            if (!outOfBounds) {
                                pinsDown = 0;
                                for (int pin = 0; pin < 10; pin++) {
                                    if (pins[pin].fallen) {
                                        pinsDown++;
                                        pinsKnocked++;
                                    }
                                }
                            } else {
                                pinsKnocked = 0;
                            }
                            hitCount = -pinsKnocked;
                            if (pinsKnocked == 0) {
                                playCue(9, 0, true);
                            }
                            // Example: a first roll knocks 7, storing 7 in slots 0 and 2 and
                            // setting rollIndex to 1. The second roll starts pinsKnocked at -7 and
                            // counts 10 fallen, giving 3. Slot 1 becomes 3, slot 4 marks a spare
                            // and slot 2 becomes 10.
                            if (rollIndex == 0) {
                                frames[currentPlayer][base + rollIndex] = (short) pinsKnocked;
                                if (pinsDown == 10) {
                                    strikes[currentPlayer]++;
                                    strikeMode = true;
                                    frames[currentPlayer][base + 4] = 2;
                                    // A strike in frame 9, the tenth frame, grants two bonus
                                    // rolls; a spare there grants one.
                                    if (framesPlayed[currentPlayer] == 9) {
                                        bonusCounter = 2;
                                        lastFrameStrike = true;
                                    }
                                }
                            } else {
                                frames[currentPlayer][base + rollIndex] = (short) pinsKnocked;
                                if (pinsDown == 10) {
                                    spares[currentPlayer]++;
                                    spareMode = true;
                                    frames[currentPlayer][base + 4] = 1;
                                    if (framesPlayed[currentPlayer] == 9) {
                                        bonusCounter = 1;
                                    }
                                }
                            }
                            frames[currentPlayer][base + 2] = (short) pinsDown;
                            rollIndex++;
                            if (spareMode || strikeMode) {
                                playCue(10, 1, true);
                            }
                            // All pins down ends the frame at once, so startTurn closes it and
                            // reracks.
                            if (pinsDown == 10) {
                                rollIndex = 2;
                                hitCount = 0;
                            }
                            // State 8 lets the pins settle and runs the shutter. hitFlag is
                            // cleared for the next roll.
                            gameState = 8;
                            hitFlag = false;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Returns screenState, which startTurn may have set to 8, 9 or 10 to leave this screen.
        return screenState;
    }
}
