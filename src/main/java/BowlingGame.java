/*
 * Runs the game's whole front end outside the bowling itself: splash screens, the title and menu
 * system with its animated logo, disco ball and soft-key bar, character selection lanes, a versus
 * intro, a loading screen, the in-game frame (delegated to BowlingScreen) and the result,
 * score-sheet, cup and high-score screens. Each constructor call builds the screen for one mode
 * and becomes the static instance; updateFrame is then called once per frame and returns 0 to
 * stay, -1 to quit, or another mode number. Texts, unlock settings, per-player results, game type
 * and player count are static, so they outlive each instance and carry data from one screen to the
 * next. The SETTINGS and HISCORES records hold persistent data through PaletteLoader, and a worker
 * thread loads music or builds the bowling screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Most animation values here are 14-bit fixed point, where 16384 stands for 1.0; angles shifted
 * right by 14 give an index into the 1024-step sine period.
 */
public final class BowlingGame implements Runnable {
    /**
     * Score-sheet page arrows, loaded on first use by menus 11 to 13; the Held variants are drawn
     * while the matching direction is down.
     */
    public SpriteSheet leftArrow;
    public SpriteSheet leftArrowHeld;
    public SpriteSheet rightArrow;
    public SpriteSheet rightArrowHeld;
    /**
     * All UI strings, filled by loadText from /text.bin and read by index throughout; indices up
     * to 73 are used.
     */
    public static String[] texts;
    /**
     * Logo top in pixels, 5% of screen height; for a height of 208 this is 10.
     */
    private static final int topMargin;
    /**
     * Baseline for the current menu item, 70% of screen height; the scroll arrows sit 12 pixels
     * above and below it.
     */
    private static final int menuItemY;
    private static final long[] durations;
    public static int height;
    public static int width;
    /**
     * Quarter sine wave of 256 entries, read only through sine.
     */
    private static final byte[] sinTable;
    /**
     * MIDP key codes for the number keys 2 to 9; a key's position here is also its index into
     * keyLetters.
     */
    private static final int[] keyCodes;
    Object resource;
    InputStream resourceStream;
    public static long spriteLoadTime;
    public static long setupTime;
    /**
     * Per player, the frame of the avatars sheet drawn beside that player's score-sheet rows.
     */
    public static byte[] playerAvatars;
    /**
     * Set by loadMusic so that run loads music instead of building the bowling screen.
     */
    private boolean loadingMusic = false;
    private boolean finished;
    /**
     * Percentage shown by mode 12; values over 100 are clamped when drawn.
     */
    public static int loadProgress = 0;
    private String[] secondPageLines;
    private SpriteSheet avatars;
    public BowlingScreen bowlingScreen;
    /**
     * Lane column size in pixels; both must be set before createBackground, which sizes column
     * backgrounds from them.
     */
    private int columnHeight;
    /**
     * Random vertical offset of each lane column, filled by initColumns.
     */
    private int[] columnOffsets;
    private int columnWidth;
    /**
     * Index of the leftmost of the three visible lanes, kept within 0 to 3.
     */
    private int firstColumn;
    private String enteredName;
    /**
     * Horizontal scroll of the lane strip, 14-bit fixed point, eased toward firstColumn times the
     * lane pitch.
     */
    private int columnScroll;
    /**
     * Fade amount for states 0 and 4, 0 to 16384.
     */
    private int fade;
    private int arrowPhase;
    /**
     * Disco ball height as a fraction of screen height in 14-bit fixed point: 16384 puts it at the
     * bottom edge, 0 at the top.
     */
    private long discoPosition;
    /**
     * logoAmplitude scales logoWave; logoAngle holds the wave phase, shifted right by 14 to get a
     * sine index.
     */
    private int logoAmplitude;
    private int logoAngle;
    private long discoDelay;
    private long[] timers;
    /**
     * Phases of the shake and sway applied to the selected lane's frame and character.
     */
    private int shakeAngle;
    private int swayAngle;
    /**
     * Vertical scroll of list menus in 14-bit fixed point pixels.
     */
    private int scrollPosition;
    public TextFont font;
    /**
     * Table row that receives the new high score while its name is typed.
     */
    private int highscoreIndex;
    private String[] highscoreLines;
    private ScoreTable scoreTable;
    private String[] firstPageLines;
    private String newScoreTitle;
    private String scoresTitle;
    private SpriteSheet lockSprite;
    private SpriteSheet logo;
    private int mainMenuSelection;
    private String[] menuItems;
    public SpriteSheet arrow;
    private SpriteSheet arrowHighlighted;
    private Background[] backgrounds;
    private SpriteSheet cup;
    private SpriteSheet disco;
    private int discoX;
    private int logoOffset;
    /**
     * Logo motion: 0 draws neither logo nor disco, 1 a decaying wobble, 2 a return into place, 3 a
     * move out, 4 holds the last offset.
     */
    private int logoState;
    /**
     * Shared cursor: the menu item in readInput, the lane in character selection and the page in
     * the result menus.
     */
    private int selection;
    public SpriteSheet star;
    /**
     * Which player is picking a character in mode 6, from 0 up to extraPlayers.
     */
    private int choosingPlayer;
    /**
     * Score-sheet page: 0 shows players 0 and 1, 1 shows players 2 and up.
     */
    private int scorePage;
    private SpriteSheet attributes;
    private SpriteSheet characters;
    private SpriteSheet lockedCharacters;
    private SpriteSheet selectionFrame;
    private SpriteSheet names;
    private SoftKeyBar softKeys;
    /**
     * Current menu number; setMenu assigns it last, after reading the previous value.
     */
    private int menu;
    /**
     * Menu screen phase: 0 fade in, 1 background intro, 2 interactive, 3 outro, 4 fade out.
     */
    public int state;
    /**
     * True while a name is typed; clearing it makes currentName commit any pending letter at once.
     */
    private boolean editing;
    /**
     * One string of letters per number key, split from texts[69].
     */
    private String[] keyLetters;
    /**
     * Key whose letters are being cycled, or -1 when no letter is pending.
     */
    private int currentKey;
    private int letterIndex;
    /**
     * Time after which the pending multi-tap letter is committed.
     */
    private long keyTimeout;
    private String[] lines;
    /**
     * Worker thread; a new one is made for each music load and each bowling-screen build.
     */
    private volatile Thread thread;
    /**
     * Volatile because run sets it to 7 from the worker thread while the UI thread reads it.
     */
    public volatile int mode;
    private int holdTime;
    private SpriteSheet scoreFont;
    private SpriteSheet scoreSheet;
    private SpriteSheet strikeSpare;
    /**
     * The first title screen opens the music prompt (menu 1); later ones open the disco drop (menu
     * 2).
     */
    private static boolean menuShownBefore;
    /**
     * Three bar lengths per character, read from selection times 3 by drawAttributes.
     */
    private static final byte[] attributeLevels;
    public static BowlingGame instance;
    /**
     * Makes the first constructed instance load settings and texts.
     */
    private static boolean firstInstance;
    private static Random random;
    /**
     * Winning score and player, found from totalScore for result screens or set by
     * setupNewHighScore.
     */
    public static int topScore;
    public static int topPlayer;
    /**
     * Per player, 5 shorts per frame: slot 0 is drawn on the left, slot 1 on the right unless a
     * mark replaces it, slot 3 centred below, and slot 4 is the mark, 2 for strike and 1 for
     * spare.
     */
    private static short[][] frames;
    /**
     * One flag per selectable character; the defaults are replaced by the SETTINGS record when it
     * holds data.
     */
    public static boolean[] locked;
    public static byte[] selectedCharacters;
    /**
     * Chooses the cup text and cup sheet on menu 15: 0, 1 or 2 select a cup, 4 shows the no-cup
     * text.
     */
    private static int cupWon;
    /**
     * Game mode picked on menu 10 (0 to 3); 1 and 2 pit player 0 against a second player, and 3
     * asks for the player count.
     */
    public static int gameType;
    private static int firstCharacter;
    private static int secondCharacter;
    private static int matchNumber;
    public static int playersSelection;
    /**
     * Players beyond the first, so player indices run from 0 to extraPlayers.
     */
    public static int extraPlayers;
    private static String[] ratings;
    private static int[] totalScore;
    public static int musicOption;
    private static byte[] spareCounts;
    private static byte[] strikeCounts;
    private static int[] funkyShotCounts;
    /**
     * Time until which updateFrame returns 0 without drawing; 0 means no hold.
     */
    private static long splashUntil;
    private static boolean musicStarted;
    public static Object musicPlayer;

    static {
        // The sine table loads first, and the screen size is copied from GameCanvas, so GameCanvas
        // must know its size before this class initialises.
        sinTable = PaletteLoader.loadResource("/sinus.bin", 0);
        width = GameCanvas.screenWidth;
        height = GameCanvas.screenHeight;
        // For a 208-pixel-high screen, topMargin is 10 and menuItemY is 145.
        topMargin = height * 5 / 100;
        menuItemY = height * 70 / 100;
        splashUntil = 0L;
        extraPlayers = 0;
        selectedCharacters = new byte[4];
        musicOption = 0;
        gameType = 0;
        playersSelection = 0;
        // Characters 3 to 5 start locked until unlockCharacter or a saved SETTINGS record frees
        // them.
        locked = new boolean[]{false, false, false, true, true, true};
        totalScore = new int[4];
        strikeCounts = new byte[4];
        spareCounts = new byte[4];
        funkyShotCounts = new int[4];
        ratings = new String[4];
        // Four players with 60 shorts each, which is 12 frames of 5 slots.
        frames = new short[4][60];
        cupWon = 0;
        attributeLevels = new byte[]{1, 0, 3, 2, 2, 2, 1, 0, 3, 3, 1, 1, 0, 3, 2, 1, 0, 3, 2, 2, 2};
        firstInstance = true;
        durations = new long[]{140L, 270L, 480L, 200L, 100L, 350L};
        keyCodes = new int[]{50, 51, 52, 53, 54, 55, 56, 57};
        random = new Random();
        menuShownBefore = false;
        playerAvatars = new byte[4];
        spriteLoadTime = 0L;
        setupTime = 0L;
    }

    /**
     * Builds the screen for one mode: 0 and 2 are splash images, 3 and 8 to 10 the menu system, 6
     * character selection, 7 the game loader and 11 the versus intro. The static instance is set
     * before anything loads, so other code can reach this object during construction.
     */
    public BowlingGame(int mode) {
        resource = null;
        resourceStream = null;
        thread = null;
        finished = false;
        shakeAngle = 0;
        swayAngle = 0;
        selection = 0;
        mainMenuSelection = 0;
        timers = new long[6];
        holdTime = 0;
        arrowPhase = 0;
        scorePage = 0;
        scoreTable = null;
        enteredName = "";
        editing = true;
        currentKey = -1;
        columnScroll = 0;
        firstColumn = 0;
        instance = this;
        // Settings and texts load once per program run here; the menu modes load them again below.
        if (firstInstance) {
            firstInstance = false;
            loadSettings();
        }
        // Any exception during loading is printed and leaves the instance partly built.
        try {
            this.mode = mode;
            switch (this.mode) {
            case 0:
                logo = SpriteSheet.loadImage("/overloaded.png");
                return;
            case 2:
                logo = SpriteSheet.loadImage("/funkycops.png");
                return;
            case 3:
            case 8:
            case 9:
            case 10:
                loadSettings();
                font = new TextFont(0);
                softKeys = new SoftKeyBar(font);
                backgrounds = new Background[1];
                try {
                    // Type 3 fills the whole screen, so the zero column size does not matter here.
                    // If it fails, the break skips every menu setup below and the constructor
                    // returns.
                    backgrounds[0] = createBackground(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
                backgrounds[0].reset();
                logo = SpriteSheet.loadSheet("/menu_logo.bin", 0, null);
                disco = SpriteSheet.loadSheet("/menu_disco.bin", 0, null);
                arrow = SpriteSheet.loadSheet("/menu_arrow.bin", 0, null);
                // A second load of the arrow sheet with flag 1024, drawn while the arrow's
                // direction is held.
                arrowHighlighted = SpriteSheet.loadSheet("/menu_arrow.bin", 1024, null);

                fade = 0;
                state = 0;
                scoresTitle = texts[4];
                // Body text of menus 6 and 7, wrapped once with an 18-pixel margin on each side.
                firstPageLines = BitmapFont.wrapText(texts[6], width - 36, true,
                        font.baseFont);
                secondPageLines = BitmapFont.wrapText(texts[7], width - 36, true,
                        font.baseFont);
                switch (this.mode) {
                case 3:
                    setLogoState(1);
                    setMenu(menuShownBefore ? 2 : 1);
                    menuShownBefore = true;
                    // musicStarted is set so that readInput does not start a second load; the
                    // worker thread fills musicPlayer.
                    loadMusic();
                    musicStarted = true;
                    break;
                case 8:
                case 9:
                case 10: {
                    // Finds the winner; the strict comparison keeps the lower index on a tie, and
                    // all-zero totals leave player 0.
                    topScore = 0;
                    topPlayer = 0;
                    for (int i = 0; i < extraPlayers + 1; i++) {
                        if (topScore < totalScore[i]) {
                            topScore = totalScore[i];
                            topPlayer = i;
                        }
                    }
                    setLogoState(0);
                    int next;
                    // Modes 8, 9 and 10 open the result banners 19, 18 and 20, which lead to score
                    // sheets 11, 12 and 13; mode 9 with game type 0 or 3 skips the banner and
                    // opens sheet 12 directly.
                    switch (this.mode) {
                    case 8:
                        next = 19;
                        break;
                    case 9:
                        if (gameType != 0 && gameType != 3) {
                            next = 18;
                            break;
                        }
                        next = 12;
                        break;
                    default:
                        next = 20;
                        break;
                    }
                    setMenu(next);
                    // Clearing musicStarted makes the next readInput load the title music again.
                    musicStarted = false;
                    MidiPlayer.getInstance().play(
                            musicPlayer, 0);

                    break;
                }
                default:
                    break;
                }

                // With more than one player the new-score title names the winner, numbered from 1.
                if (extraPlayers > 0) {
                    newScoreTitle = new StringBuffer().append(texts[65]).append(
                            topPlayer + 1).toString();

                } else {
                    newScoreTitle = texts[55];

                }
                // Modes 8 to 10 are entry points only; from here on updateFrame runs them as mode
                // 3.
                this.mode = 3;
                return;
            case 6:
                // Select a Bowler menu
                selectionFrame = SpriteSheet.loadSheet("/selection_cut_off.bin", 0, null);
                characters = SpriteSheet.loadSheet("/characters.bin", 0, null);
                names = SpriteSheet.loadSheet("/names.bin", 0, null);
                attributes = SpriteSheet.loadSheet("/attributes.bin", 0, null);
                lockedCharacters = SpriteSheet.loadSheet("/characters.bin", 4096, null);
                lines = new String[3];
                lines[0] = texts[53];
                lines[1] = texts[27];
                lines[2] = texts[54];
                font = new TextFont(0);
                softKeys = new SoftKeyBar(font);

                // Three lanes share the width less 100 pixels; a width of 176 gives lanes 25
                // pixels wide.
                columnWidth = (width - 100) / 3;
                // Leaves room for two text lines and 16 pixels; initColumns may then cap this at
                // 126.
                columnHeight = height - (font.lineHeight << 1) - 16;
                initColumns(6);
                // One background per character; the colour cycles through the three types, so
                // characters 0 and 3 share a colour, as do 1 and 4, and 2 and 5.
                backgrounds = new Background[6];
                backgrounds[0] = createBackground(0);
                backgrounds[1] = createBackground(1);
                backgrounds[2] = createBackground(2);
                backgrounds[3] = createBackground(0);
                backgrounds[4] = createBackground(1);
                backgrounds[5] = createBackground(2);
                choosingPlayer = 0;
                // A fresh array drops picks from a previous game.
                selectedCharacters = new byte[4];
                startSlideIn();
                return;
            // Shows the loading screen (mode 12) while the worker thread builds the bowling screen
            // and then sets mode 7. The UI thread runs at top priority and the builder at the
            // lowest.
            case 7:
                finished = false;
                this.mode = 12;
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                thread = new Thread(this);
                thread.setPriority(Thread.MIN_PRIORITY);

                thread.start();
                font = new TextFont(0);
                System.out.println("new bowling");
                return;
            // Versus intro between the two characters set through setChoices, which must be called
            // first.
            case 11:
                font = new TextFont(0);

                lines = new String[3];
                lines[0] = texts[56];
                lines[1] = texts[64];
                lines[2] = texts[63];
                // Appends the match number to the heading text.
                lines[0] += matchNumber;
                columnWidth = (width - 100) / 3;
                columnHeight = height - (font.lineHeight << 1) - 16;
                backgrounds = new Background[2];
                // Uses the same colour cycle as character selection, so each character keeps its
                // lane colour.
                backgrounds[0] = createBackground(firstCharacter % 3);
                backgrounds[1] = createBackground(secondCharacter % 3);
                selectionFrame = SpriteSheet.loadSheet("/selection_cut_off.bin", 0, null);
                characters = SpriteSheet.loadSheet("/characters.bin", 0, null);
                names = SpriteSheet.loadSheet("/names.bin", 0, null);
                initColumns(3);
                startSlideIn();
                return;
            default:
                return;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records score and player as topScore and topPlayer. Returns whether score beats the last
     * table entry; an equal score does not qualify.
     */
    public final boolean setupNewHighScore(int score, int player) {
        if (this.scoreTable == null) { // Table not loaded yet
            loadScores();
        }
        topScore = score;
        topPlayer = player;
        return scoreTable.scores[scoreTable.scores.length - 1] < score;
    }

    /**
     * Shifts the phase by a quarter period of 256; cosine(0) is sine(256), which reads
     * sinTable[255].
     */
    public static final int cosine(int value) {
        return sine(value + 256);
    }

    /**
     * Builds a lane or full-screen background: types 0 to 2 set a name, two colours and a flag
     * OR'd with 4 for the sheet load, and any other type keeps the default colours. Types other
     * than 3 are sized from columnWidth and columnHeight plus 4, so those must be set first.
     */
    public final Background createBackground(int type) {
        String id = "Main";
        int color = 11931347;
        int color2 = 14170867;
        int tweak = 0;
        int backgroundWidth = columnWidth + 4;
        int backgroundHeight = columnHeight + 4;
        switch (type) {
        case 0:
            id = "Green";
            tweak = 512;
            color = 6673936;
            color2 = 3700489;
            break;
        case 1:
            id = "Pink";
            tweak = 256;
            color = 16601321;
            color2 = 9636273;
            break;
        case 2:
            id = "Orange";
            tweak = 2048;
            color = 16566796;
            color2 = 16089612;
            break;
        case 3:
            backgroundWidth = width;
            backgroundHeight = height;
            break;
        default:
            break;
        }
        return new Background(id, SpriteSheet.loadSheet("/menu_background.bin", 4 | tweak,
                null), backgroundWidth, backgroundHeight, color, color2);
    }

    /**
     * Counts the slot-4 marks of player 1 over all 12 frames (60 shorts): value 2 into strikes,
     * value 1 into spares. An index error is caught and printed.
     */
    private void buildComputerScores() {
        int strikes = 0, spares = 0;
        try {
            for (int frame = 0; frame < 12; frame++) {
                int base = frame * 5;
                if (frames[1][base + 4] == 2) {
                    strikes++;
                } else if (frames[1][base + 4] == 1) {
                    spares++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Four lines for the second player's page: heading, total, strikes and spares. The labels
        // come from menuItems, so setMenu 11 to 13 must fill it first; alignRight pads each value
        // to the 140-pixel column.
        lines = new String[4];
        lines[0] = texts[68];
        lines[1] = new StringBuffer().append(menuItems[1]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(totalScore[1]).toString()))
                .toString();
        lines[2] = new StringBuffer().append(menuItems[2]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(strikes).toString()))
                .toString();
        lines[3] = new StringBuffer().append(menuItems[3]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(spares).toString()))
                .toString();
    }

    /**
     * Six lines for one player's page: a heading numbered from 1, then total, strikes, spares,
     * count with its prefix, and rating. Needs menuItems from setMenu 11 to 13 and index 0 to 3.
     */
    private void buildScoresFor(int index) {
        lines = new String[6];

        lines[0] = new StringBuffer().append(menuItems[0]).append(index + 1).toString();
        lines[1] = new StringBuffer().append(menuItems[1]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(totalScore[index])
                                .toString())).toString();
        lines[2] = new StringBuffer().append(menuItems[2]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(
                                strikeCounts[index]).toString()))
                .toString();
        lines[3] = new StringBuffer().append(menuItems[3]).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(
                                spareCounts[index]).toString()))
                .toString();
        lines[4] = new StringBuffer().append(menuItems[4])
                .append(
                        font.baseFont.alignRight(
                                140,
                                new StringBuffer().append("\ufe00x ").append(
                                        funkyShotCounts[index]).toString()))
                .toString();
        lines[5] = new StringBuffer().append(menuItems[5]).append(
                font.baseFont.alignRight(140, ratings[index])).toString();
    }

    /**
     * Draws a number with the digit sheet, whose frame n is digit n. Negative values are shown as
     * 666, and when centred x moves left by half of digits times the sheet width: 3 digits at
     * width 6 move it by 9 pixels. With draw false nothing is drawn.
     */
    public final void drawNumber(Graphics g, int num, int x, int y,
            boolean centered, boolean draw) {
        StringBuffer digits = new StringBuffer();
        if (num < 0) {
            num = 666;
        }
        digits.append(num);
        if (centered) {
            x -= (digits.length() * scoreFont.width) >> 1;
        }
        for (int spriteId = 0; spriteId < digits.length(); spriteId++) {
            if (draw) {
                scoreFont.drawFrame(g, digits.charAt(spriteId) - '0', x, y);
                x += scoreFont.frames[0].getWidth();
            }
        }
    }

    private String formatScoreLine(int index, String name) {
        if (scoreTable == null) {
            loadScores();
        }
        // Rank right-aligned in 36 pixels, then the name, then the score right-aligned in 140; a
        // non-null name replaces the stored one so the name being typed shows live.
        String line = font.baseFont.alignRight(36,
                new StringBuffer().append("").append(scoreTable.ranks[index])
                        .append(".  ").toString());
        line = new StringBuffer().append(line).append(
                name == null ? scoreTable.names[index] : name).toString();
        line = new StringBuffer().append(line).append(
                font.baseFont.alignRight(140,
                        new StringBuffer().append("").append(
                                scoreTable.scores[index]).toString())).toString();
        return line;
    }

    /**
     * Returns a header plus ten ranked rows. newScore picks the new-score title.
     */
    private String[] buildScoreLines(boolean newScore) {
        String[] strings = new String[11];
        if (scoreTable == null) {
            loadScores();
        }

        strings[0] = newScore ? newScoreTitle : scoresTitle;
        // Reads ten rows, so the table must hold at least ten entries.
        for (int i = 0; i < 10; i++) {
            strings[i + 1] = formatScoreLine(i, null);
        }
        return strings;
    }

    /**
     * Uses only the first half of the sine period (index & 511). With add set it returns about the
     * full height, amplitude times 100 over 16384, less the wave: with topMargin 10 and a 40-pixel
     * logo, setLogoState gives amplitude 8355, and 8355 times 100 shifted right by 14 is 50.
     */
    private int logoWave(boolean add, int amplitude) {
        int ret = sine(logoAngle >> 14 & 511) * amplitude >> 14;
        return add ? (amplitude * 100 >> 14) - ret : ret;
    }

    /**
     * Reduces a random int modulo range; a range of zero throws ArithmeticException, and
     * initColumns keeps it at 1 or more.
     */
    public static final int randomBelow(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * Counts discoPosition down to 0 and then discoDelay down to 0, both by the elapsed time,
     * before opening the main menu. A press on mask 1024 restarts the drop through setMenu(2).
     */
    private void updateDiscoDrop(long timeChange) {
        if (GameCanvas.isJustPressed(1024)) {
            setMenu(2);
        }
        discoPosition -= timeChange;
        if (discoPosition < 0L) {
            discoPosition = 0L;
            discoDelay -= timeChange;
            if (discoDelay < 0L) {
                discoDelay = 0L;
                // The logo wobble gets at least 1000 of amplitude as the main menu opens.
                if (logoAmplitude < 1000) {
                    logoAmplitude = 1000;
                }
                setMenu(3);
            }
        }
    }

    // Name being typed; a pending multi-tap letter is committed once its key times out
    private String currentName() {
        long curTime = System.currentTimeMillis();
        // When editing ends, a pending letter is committed at once whatever its timeout.
        if (currentKey != -1 && (!editing || keyTimeout < curTime)) {
            enteredName = new StringBuffer().append(enteredName).append(
                    keyLetters[currentKey].charAt(letterIndex)).toString();
            currentKey = -1;
            letterIndex = 0;
        }
        if (currentKey == -1) {
            // With no pending letter the cursor blinks on bit 8 of the clock, roughly every 256
            // ms, and is hidden once the name reaches 6 letters.
            return new StringBuffer().append(enteredName).append(
                    enteredName.length() != 6 && editing && (curTime & 0x100L) != 0L ? "_" : "")
                    .toString();
        }
        // A pending letter is shown after the name in place of the cursor.
        return new StringBuffer().append(enteredName).append(
                keyLetters[currentKey].charAt(letterIndex)).toString();
    }

    /**
     * Sets up multi-tap entry for menu 5; the letter table is split once and kept.
     */
    private void startNameEntry() {
        editing = true;
        if (keyLetters == null) {
            keyLetters = PaletteLoader.splitString(texts[69]);
        }
        currentKey = -1;
        letterIndex = 0;
    }

    public static final BowlingGame getInstance() {
        return instance;
    }

    // Multi-tap text entry on the number keys
    private void handleKey(int keyCode) {
        long curTime = System.currentTimeMillis();
        // Called first so that a letter whose timeout has passed is committed before the new key
        // is handled.
        currentName();
        if (editing && enteredName.length() < 6) {
            for (int keyId = 0; keyId < keyCodes.length; keyId++) {
                if (keyCodes[keyId] == keyCode) {
                    // Pressing the same key again steps to its next letter and wraps at the end:
                    // with letters of length 3, index 2 goes back to 0.
                    if (currentKey == keyId) {
                        letterIndex++;
                        if (letterIndex == keyLetters[keyId].length()) {
                            letterIndex = 0;
                        }
                    } else {
                        // A different key first commits the pending letter if it is still within
                        // its timeout; a timed-out letter was already committed by currentName
                        // above.
                        if (currentKey != -1 && curTime < keyTimeout) {
                            enteredName = new StringBuffer().append(enteredName).append(
                                    keyLetters[currentKey].charAt(letterIndex)).toString();
                            letterIndex = 0;
                        }
                        // The new key only starts a letter while the name is under 6 letters.
                        if (enteredName.length() < 6) {
                            currentKey = keyId;
                        } else {
                            currentKey = -1;
                        }
                    }
                    // Each recognised key press pushes the commit 400 ms into the future; other
                    // keys leave it as it was.
                    keyTimeout = curTime + 400L;
                }
            }
            return;
        }
    }

    /**
     * Starts leaving the menu screen: the logo moves out, the soft keys animate with -1, and state
     * 3 runs the background outro, after which updateFrame quits (main menu) or fades out.
     */
    public final void startOutro() {
        setLogoState(3);
        softKeys.setAnimate(false, -1);
        state = 3;
    }

    private void loadScores() {
        // An empty record builds the table from default names in texts[57] and scores in
        // texts[58].
        byte[] data = PaletteLoader.loadRecord("HISCORES");
        if (data.length == 0) {
            scoreTable = new ScoreTable(PaletteLoader.splitString(texts[57]),
                    PaletteLoader.parseInts(texts[58]));
        } else {
            scoreTable = new ScoreTable(data);
        }
    }

    /**
     * Reads one boolean per locked flag, in the order saveSettings writes them; an empty record
     * keeps the defaults. Errors are printed and the texts still load afterwards.
     */
    public final void loadSettings() {
        try {
            byte[] data = PaletteLoader.loadRecord("SETTINGS");
            DataInputStream dis = new DataInputStream(
                    new ByteArrayInputStream(data));

            if (data.length > 0) {
                for (int settingsId = 0; settingsId < locked.length; settingsId++) {
                    locked[settingsId] = dis.readBoolean();
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadText();
    }

    private void loadText() {
        try {
            InputStream stream = GameMIDlet.instance.getClass()
                    .getResourceAsStream("/text.bin");
            // The count is a 16-bit little-endian value: bytes 0x4A and 0x00 give 74 strings. Each
            // string then follows in DataInput UTF form.
            int textCount = (stream.read() & 0xff)
                    | ((stream.read() & 0xff) << 8);

            texts = new String[textCount];
            DataInputStream dis = new DataInputStream(stream);
            for (int textIndex = 0; textIndex < textCount; textIndex++) {
                texts[textIndex] = dis.readUTF();
            }

            dis.close();
        } catch (Exception ex) {
            System.out
                    .println(new StringBuffer()
                            .append("Error while loading the game text! ")
                            .append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * The flag must be set before start so that run takes the music branch; the thread field is
     * replaced by this new thread.
     */
    public final void loadMusic() {
        loadingMusic = true;
        thread = new Thread(this);
        thread.start();

    }

    public final void drawLoadingScreen(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Black screen with texts[9] centred vertically.
        font.drawCentered(g, texts[9], (height - font.lineHeight) >> 1);
    }

    /**
     * Draws one frame and returns 0 to stay, -1 to quit, or the next mode number: 2 and 3 after
     * the splashes, 6 or 11 after the menu fade-out, 7 to start a game, 11 for a versus intro, or
     * whatever the bowling screen returns. A release on mask 256 quits from any mode.
     */
    public final int updateFrame(Graphics g, int elapsedTime) {
        long curTime = System.currentTimeMillis();
        if (GameCanvas.isJustReleased(256)) {
            return -1;
        }
        // splashUntil is static, so the two-second hold set by drawSplash delays whichever
        // instance runs updateFrame next.
        if (splashUntil > 0L) {
            if (splashUntil > curTime) {

                return 0;
            }
            splashUntil = 0L;
        }

        switch (mode) {

        case 0:
            drawSplash(g);
            return 2;
        case 2:
            drawSplash(g);

            return 3;
        case 3:
            switch (state) {
            case 0:
                // Adds the elapsed time to fade and blends from white toward (216, 58, 243) as
                // fade nears 16384, then moves to the background intro.
                fade += 16384 * elapsedTime >> 14;
                if (fade < 16384) {
                    g.setColor(255 - (39 * fade >> 14), 255 - (197 * fade >> 14),
                            255 - (12 * fade >> 14));

                    g.fillRect(0, 0, width, height);

                    break;
                }
                state = 1;
                break;

            case 4:
                // Subtracts the elapsed time from fade and darkens the background colour from full
                // brightness at 16384 down to black.
                fade -= 32768 * elapsedTime >> 15;
                if (fade > 0) {

                    g.setColor(
                            ((backgrounds[0].color & 0xff0000) >> 16)
                                    * fade >> 14,
                            (((backgrounds[0].color & 0xff00) >> 8)
                                    * fade >> 14),
                            ((backgrounds[0].color & 0xff) >> 0) * fade >> 14);

                    g.fillRect(0, 0, width, height);
                    break;
                }
                // Leaving from menu 17 goes to the versus intro (11); every other exit goes to
                // character selection (6).
                drawLoadingScreen(g);

                return menu == 17 ? 11 : 6;
            default: {
                switch (state) {
                case 1:
                    // State 1 plays the background intro until it reports done, then the menu
                    // becomes interactive (state 2).
                    if (backgrounds[0].updateIntro(elapsedTime)) {
                        state = 2;
                    }
                    break;
                case 3:
                    backgrounds[0].updateOutro(elapsedTime);
                    break;
                default:
                    break;
                }

                // The background reports its outro finished: from the main menu music stops and
                // the game quits, from any other menu the fade-out starts at full strength.
                if (backgrounds[0].draw(g, elapsedTime) && state == 3) {
                    if (menu == 3) {
                        MidiPlayer.getInstance().stopPlayer();
                        return -1;
                    }
                    fade = 0x4000;

                    state = 4;
                }
                // Name entry draws nothing more until the screen is interactive.
                if (menu == 5 && state != 2) {
                    return 0;
                }

                if (state != 3 && state != 4) {
                    updateTransition(g, elapsedTime);
                }

                switch (menu) {
                case 1:
                    // Music prompt: confirm turns music on and starts the title theme, back turns
                    // it off, and both go on to the disco drop (menu 2).
                    switch (readInput(g, elapsedTime, false)) {
                    case 0:
                        softKeys.setAnimate(false, 2);
                        MidiPlayer.getInstance().setEnabled(true);
                        MidiPlayer.getInstance().play(
                                musicPlayer, 0);
                        break;
                    case 255:
                        softKeys.setAnimate(false, 2);
                        MidiPlayer.getInstance().setEnabled(false);
                        break;
                    default:
                        break;
                    }

                    break;
                case 2:
                    updateDiscoDrop(elapsedTime);
                    break;
                case 3: {

                    // Any non-negative result, including 255 for back, is stored as the item to
                    // reselect next time.
                    int next = readInput(g, elapsedTime, true);
                    if (next >= 0) {
                        mainMenuSelection = next;

                    }
                    switch (next) {
                    case 255:
                        startOutro();
                        break;

                    // Item 0 opens the game type menu (10), 1 the score table (4), 2 and 3 the two
                    // help pages (6 and 7), and 4 the music options (8). Each target is passed to
                    // softKeys.setAnimate, and a non-negative value from softKeys.render at the
                    // end of the frame is what opens a menu through setMenu.
                    case 0:

                        softKeys.setAnimate(false, 10);
                        break;
                    case 1:
                        // Items 1 to 3 also move the logo out with setLogoState(3).
                        setLogoState(3);
                        softKeys.setAnimate(false, 4);
                        break;
                    case 2:
                        setLogoState(3);
                        softKeys.setAnimate(false, 6);
                        break;
                    case 3:
                        setLogoState(3);

                        softKeys.setAnimate(false, 7);
                        break;
                    case 4:
                        softKeys.setAnimate(false, 8);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // List screens: score table (4), name entry (5), help pages (6 and 7), and result
                // pages (14 to 17), all drawn by the code below.
                case 4:

                case 5:

                case 6:
                case 7:
                case 14:

                case 15:
                case 16:

                case 17:
                    if (menu == 5) {

                        // Mask 32 ends editing first, so that currentName below commits any
                        // pending letter before the row is redrawn and saved.
                        if (GameCanvas.isJustReleased(32)) {
                            editing = false;
                        }
                        // Mask 64 deletes the last letter, or drops the pending letter if one is
                        // cycling.
                        if (GameCanvas.isJustReleased(64)) {
                            if (currentKey == -1 && enteredName.length() > 0) {
                                enteredName = enteredName.substring(0, enteredName.length() - 1);
                            } else {
                                currentKey = -1;
                                letterIndex = 0;
                            }
                        }
                        lines[highscoreIndex + 1] = formatScoreLine(highscoreIndex, currentName());
                        if (GameCanvas.isJustReleased(32)) {
                            // An empty name becomes the default name of the winner's character,
                            // taken from texts[70].
                            if (enteredName.length() == 0) {
                                enteredName = PaletteLoader.splitString(
                                        texts[70])[selectedCharacters[topPlayer]];
                            }
                            scoreTable.names[highscoreIndex] = enteredName;
                            PaletteLoader.saveRecord("HISCORES",
                                    scoreTable.toBytes());
                        }
                    }

                    if (state != 3 && state != 4) {
                        int scrollMax = (lines.length - 1) * font.lineHeight;
                        int clip = height - 50 - 30;
                        int upArrowY = 38;
                        int downArrowY = 62 + clip;
                        if (scrollMax > clip) {

                            // scroll position is kept in 14-bit fixed point
                            if (menu == 5) {
                                // Centres the new entry's row in the clip area, so name entry
                                // needs no scroll keys.
                                scrollPosition = highscoreIndex * font.lineHeight
                                        - (clip - font.lineHeight) / 2 << 14;

                            } else {
                                if (GameCanvas.wasHeld(8)) {
                                    // Holding up or down scrolls by 80 fixed-point units per unit
                                    // of elapsed time.
                                    scrollPosition -= elapsedTime * 80;

                                }
                                if (GameCanvas.wasHeld(16)) {
                                    scrollPosition += elapsedTime * 80;

                                }
                            }
                            // Setting upArrowY or downArrowY to -1 hides that arrow at the ends of
                            // the scroll.
                            if (scrollPosition <= 0) {
                                scrollPosition = 0;
                                upArrowY = -1;
                            }
                            if (scrollPosition >= scrollMax - clip << 14) {
                                scrollPosition = scrollMax - clip << 14;
                                downArrowY = -1;
                            }
                            if (menu != 5) {
                                drawArrows(g, elapsedTime, upArrowY, downArrowY);
                            }
                        }
                        // Pages run from 0 to lastPage: one extra page for game type 1, otherwise
                        // one per extra player. Game types 1 and 2 show the computer's totals on the
                        // pages after the first.
                        int lastPage = gameType == 1 ? 1 : extraPlayers;
                        // Result pages with more than one page switch with masks 2 and 4; each
                        // switch rebuilds lines and scrolls back to the top.
                        if ((menu == 16 || menu == 17 || menu == 14)
                                && lastPage > 0) {

                            if (selection > 0) {
                                if (GameCanvas.isJustReleased(2)) {
                                    selection--;
                                    scrollPosition = 0;
                                    buildScoresFor(selection);
                                }
                            } else {
                                upArrowY = -1;
                            }
                            if (selection < lastPage) {
                                if (GameCanvas.isJustReleased(4)) {
                                    scrollPosition = 0;
                                    selection++;

                                    if (gameType != 1 && gameType != 2) {
                                        buildScoresFor(selection);
                                    } else {
                                        buildComputerScores();
                                    }
                                }
                            } else {
                                downArrowY = -1;
                            }
                            if (scrollPosition <= 0) {
                                scrollPosition = 0;
                                upArrowY = -1;
                            }

                            if (scrollPosition >= scrollMax - clip << 14) {
                                downArrowY = -1;
                            }

                            drawArrows(g, elapsedTime, upArrowY, downArrowY);

                            // Side arrows appear only for game types 1 to 3, and a direction is
                            // drawn only when there is a page that way.
                            if (gameType == 1 || gameType == 2
                                    || gameType == 3) {

                                if (selection < lastPage) {
                                    if (GameCanvas.wasHeld(4)) {
                                        rightArrowHeld.drawFrame(g, 0,
                                                GameCanvas.screenWidth
                                                        - (rightArrow.width + 2),
                                                (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                                    } else {
                                        rightArrow.drawFrame(g, 0,
                                                GameCanvas.screenWidth
                                                        - (rightArrow.width + 2),
                                                (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                                    }
                                }
                                if (selection > 0) {
                                    if (GameCanvas.wasHeld(2)) {
                                        leftArrowHeld.drawFrame(g, 0, 2,
                                                (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                                    } else {
                                        leftArrow.drawFrame(g, 0, 2,
                                                (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                                    }
                                }
                            }
                        }

                        // n is the y offset of the first body line after scrolling, in whole
                        // pixels.
                        int n = 0 - (scrollPosition >> 14);
                        int i = 0;

                        // Header band 26 pixels high with a 1-pixel rule under it; lines[0] is the
                        // title and the body starts at y 50.
                        g.setColor(11931347);
                        g.fillRect(0, 0, width, 26);

                        g.setColor(4856967);
                        g.fillRect(0, 26, width, 1);
                        font.drawCentered(g, lines[i++], 2);
                        g.setClip(0, 50, width, clip);

                        // The cup screen drops the clip and draws either the no-cup text or the
                        // cup with the score line under it.
                        if (menu == 15) {
                            g.setClip(0, 0, width, height);
                            if (cupWon == 4) {
                                font.drawCentered(g, lines[1], 50 + (font.lineHeight << 1));
                            } else {
                                cup.drawFrame(g, 0, width - cup.width >> 1, 26 + font.lineHeight);
                                font.drawCentered(g, lines[3], 28 + cup.height + (font.lineHeight << 1));
                            }
                        } else {
                            // Only lines that reach into the clip are drawn, and the loop stops
                            // once n passes the clip height.
                            for (; i < lines.length && n < clip; i++, n += font.lineHeight) {
                                if (n + font.lineHeight > 0) {
                                    font.drawCentered(g, lines[i], 50 + n);
                                }
                            }
                        }

                        g.setClip(0, 0, width, height);

                        // Confirm uses mask 33, but name entry accepts only mask 32. The default
                        // target is the main menu (3).
                        if (GameCanvas.isJustReleased(0x20 | (menu == 5 ? 0 : 1))) {
                            int next = 3;
                            holdTime = 0;
                            if (menu == 5) {
                                next = 4;
                            }
                            if (menu == 14) {
                                next = 15;
                            }
                            if (menu == 15) {
                                next = 3;
                            }
                            if (menu == 16) {
                                // A qualifying score is inserted with an empty name and name entry
                                // opens; otherwise the score table is shown.
                                if (setupNewHighScore(topScore,
                                        topPlayer)) {
                                    next = 5;
                                    highscoreIndex = scoreTable.insert("",
                                            topScore);
                                } else {

                                    next = 4;
                                }
                            }
                            // Menu 17 leaves through the outro and fade-out, which then returns
                            // 11.
                            if (menu == 17) {
                                softKeys.setAnimate(false, -1);
                                state = 3;
                                next = -1;
                            }
                            softKeys.setAnimate(false, next);
                        }
                    }
                    break;

                case 8:
                    // Music options: item 0 stops and disables music, item 1 turns it on; music
                    // restarts only when it was off. Every choice and back return to the main
                    // menu.
                    switch (readInput(g, elapsedTime, true)) {
                    case 0:

                        MidiPlayer.getInstance().stopPlayer();
                        MidiPlayer.getInstance().setEnabled(false);
                        musicOption = 0;
                        softKeys.setAnimate(false, 3);
                        break;
                    case 1:

                        if (musicOption == 0) {
                            MidiPlayer.getInstance().setEnabled(true);
                            MidiPlayer.getInstance().play(
                                    musicPlayer, 0);
                        }
                        musicOption = 1;
                        softKeys.setAnimate(false, 3);

                        break;
                    case 2:
                        if (musicOption == 0) {
                            MidiPlayer.getInstance().setEnabled(true);
                            MidiPlayer.getInstance().play(
                                    musicPlayer, 0);
                        }

                        musicOption = 2;
                        softKeys.setAnimate(false, 3);
                        break;
                    case 255:

                        softKeys.setAnimate(false, 3);
                        break;
                    default:
                        break;
                    }

                    break;
                case 9: {
                    // Player count: items 0 to 2 set 1 to 3 extra players, so 2 to 4 players, then
                    // leave for character selection; back returns to the game type menu.
                    int choice = readInput(g, elapsedTime, true);

                    switch (choice) {
                    case 255:
                        softKeys.setAnimate(false, 10);
                        break;
                    case 3:
                        extraPlayers = 0;
                        playersSelection = choice;
                        startOutro();
                        break;
                    case 0:

                    case 1:
                    case 2:
                        extraPlayers = choice + 1;
                        playersSelection = choice;
                        startOutro();
                        break;
                    default:
                        break;
                    }
                    break;
                }
                case 10:
                    // Game type: 0 is one player, 1 and 2 add a second player, and 3 opens the
                    // player count menu (9). Types 0 to 2 leave for character selection at once.
                    switch (readInput(g, elapsedTime, true)) {
                    case 0:
                        extraPlayers = 0;

                        gameType = 0;
                        startOutro();
                        break;
                    case 1:
                        extraPlayers = 1;
                        gameType = 1;
                        startOutro();
                        break;
                    case 2:
                        extraPlayers = 1;
                        gameType = 2;
                        startOutro();
                        break;
                    case 3:

                        gameType = 3;
                        softKeys.setAnimate(false, 9);
                        break;
                    case 255:
                        softKeys.setAnimate(false, 3);
                        break;
                    default:
                        break;
                    }
                    break;
                case 11:

                case 12:

                case 13: {

                    // Score sheets for the result menus 11 to 13; sprites load on first use and
                    // stay for later frames.
                    if (state != 3 && state != 4) {
                        g.setColor(11931347);
                        g.fillRect(0, 0, width, 26);

                        g.setColor(4856967);
                        g.fillRect(0, 26, width, 1);
                        font.drawCentered(g, texts[65], 2);
                    }

                    if (leftArrow == null || rightArrow == null) {
                        leftArrow = new SpriteSheet("/menu_arrowleft.bin", 2, null, null);
                        rightArrow = new SpriteSheet("/menu_arrowleft.bin", 1, null, null);

                        // The memory limit is lifted while the two Held arrow sheets load and is
                        // restored right after.
                        int oldLimit = SpriteSheet.memoryLimit;
                        SpriteSheet.memoryLimit = Integer.MAX_VALUE;

                        leftArrowHeld = new SpriteSheet("/menu_arrowleft.bin", 66, null,
                                null);

                        rightArrowHeld = new SpriteSheet("/menu_arrowleft.bin", 65, null,
                                null);
                        SpriteSheet.memoryLimit = oldLimit;
                    }

                    if (scoreSheet == null) {
                        scoreSheet = new SpriteSheet("/scoresheet.bin", 1, null,
                                null);

                    }
                    if (scoreFont == null) {
                        scoreFont = SpriteSheet.loadSheet("/score_font.bin", 0,
                                null);

                    }

                    if (strikeSpare == null) {
                        strikeSpare = SpriteSheet.loadSheet("/spare_strike.bin", 0,
                                null);

                    }

                    if (avatars == null) {
                        avatars = new SpriteSheet("/avatars.bin", 0, null,
                                null);

                    }
                    int xOffset = avatars.width + 2;
                    int y = 28;

                    // Page 0 shows player 0, and player 1 too when there is one; page 1 shows
                    // players 2 to extraPlayers. With 4 players, page 0 has 0 and 1 and page 1 has
                    // 2 and 3.
                    int firstPlayer = scorePage == 0 ? 0 : 2;

                    int lastPlayer = scorePage == 1 ? extraPlayers + 1 : extraPlayers == 0 ? 1 : 2;

                    int cellWidth = scoreSheet.width;
                    int cellHeight = scoreSheet.height;

                    for (int player = firstPlayer; player < lastPlayer; player++) {

                        // Even players take the top block and odd players sit two cell heights
                        // plus 8 pixels lower, or three cell heights plus 8 with three or more
                        // players.
                        int rowOffset = (player % 2 == 0 ? 0 : cellHeight * 2 + 8);

                        if (extraPlayers >= 2 && rowOffset > 0) {
                            rowOffset += cellHeight;
                        }

                        int rowY = y + rowOffset;

                        avatars.drawFrame(g, playerAvatars[player], 2, rowY);

                        int playerScore = totalScore[player];
                        font.drawText(g,
                                new StringBuffer()
                                        .append(playerScore).append("")
                                        .toString(), 6, rowY + avatars.height);

                        // Ten frames as two rows of five cells; rowY steps down one cell height
                        // plus 2 at the sixth frame.
                        for (int frameIndex = 0; frameIndex < 10; frameIndex++) {

                            if (frameIndex == 5) {
                                rowY += cellHeight + 2;
                            }
                            int base = frameIndex * 5;
                            int cellX = xOffset + frameIndex % 5 * cellWidth;

                            scoreSheet.drawFrame(g, 0, cellX, rowY);
                            drawNumber(g, frameIndex + 1, cellX
                                    + (cellWidth >> 1), rowY + 2, true, true);
                            // Slot 4 replaces the right-hand number with a strike (frame 0) or
                            // spare (frame 1) mark.
                            if (frames[player][base + 4] == 2) {

                                strikeSpare.drawFrame(g, 0, cellX, rowY);

                            } else if (frames[player][base + 4] == 1) {

                                // spare
                                strikeSpare.drawFrame(g, 1, cellX, rowY);

                            } else {
                                drawNumber(g, frames[player][base + 1], cellX
                                        + cellWidth - scoreFont.width - 3, rowY
                                        + (cellHeight - scoreFont.height >> 1), false,
                                        true);

                            }
                            short score = frames[player][base + 0];

                            // A left-hand value of 10 or more is drawn with digit sheet frame 10
                            // instead of digits.
                            if (score < 10) {
                                drawNumber(g, score, cellX + 5, rowY
                                        + (cellHeight - scoreFont.height >> 1), false,
                                        true);
                            } else {
                                scoreFont.drawFrame(g, 10, cellX + 5, rowY
                                        + (cellHeight - scoreFont.height >> 1));
                            }
                            drawNumber(g, frames[player][base + 3], cellX
                                    + (cellWidth >> 1), rowY + cellHeight
                                    - (scoreFont.height >> 1) - 1, true, true);

                        }

                    }

                    // On the paged sheet the right arrow shows on page 0 and the left arrow on
                    // page 1, using the pressed sprite on the frame a key goes down.
                    if (scorePage == 0 && extraPlayers >= 2) {
                        if (GameCanvas.isJustPressed(4)) {
                            rightArrowHeld.drawFrame(g, 0, GameCanvas.screenWidth
                                    - (rightArrow.width + 4), (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                        } else {
                            rightArrow.drawFrame(g, 0, GameCanvas.screenWidth - (rightArrow.width + 4),
                                    (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                        }
                    }
                    if (scorePage == 1 && extraPlayers >= 2) {
                        if (GameCanvas.isJustPressed(2)) {
                            leftArrowHeld.drawFrame(g, 0, 4,
                                    (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                        } else {
                            leftArrow.drawFrame(g, 0, 4,
                                    (GameCanvas.screenHeight - leftArrow.height >> 1) - 4);
                        }
                    }

                    if (GameCanvas.isJustReleased(2) && scorePage == 1) {
                        scorePage = 0;
                    }
                    if (GameCanvas.isJustReleased(4) && scorePage == 0
                            && extraPlayers >= 2) {
                        scorePage = 1;
                    }
                    // Confirm moves sheet 11 to 14, 12 to 16 and 13 to 17.
                    if (GameCanvas.isJustReleased(33)) {
                        int next = 0;
                        switch (menu) {
                        case 11:
                            next = 14;
                            break;
                        case 12:
                            next = 16;
                            break;
                        case 13:
                            next = 17;
                            break;
                        default:
                            break;
                        }

                        softKeys.setAnimate(false, next);
                    }
                    break;
                }

                case 18:
                case 19:
                case 20:

                    g.setColor(11931347);
                    g.fillRect(0, 0, width, height);
                    // Result banner: texts[72] when player 0 outscored player 1, texts[71]
                    // otherwise, ties included. Confirm then opens the matching score sheet.
                    if (totalScore[0] > totalScore[1]) {
                        font.drawCentered(g, texts[72], (GameCanvas.screenHeight - font.lineHeight)
                                >> 1);
                    } else {
                        font.drawCentered(g, texts[71], (GameCanvas.screenHeight - font.lineHeight)
                                >> 1);
                    }
                    if (GameCanvas.isJustReleased(33)) {
                        int next = 0;
                        switch (menu) {
                        case 18:
                            next = 12;
                            break;
                        case 19:
                            next = 11;
                            break;
                        case 20:
                            next = 13;
                            break;
                        default:
                            break;
                        }

                        softKeys.setAnimate(false, next);
                    }
                    break;
                default:
                    break;
                }

                // Soft keys draw last, over the menu content.
                int ret = softKeys.render(g, elapsedTime);

                // The cup screen shows the newly unlocked character's avatar with lock frame 2
                // beside it, centred at the bottom; menu 15 loads both sheets.
                if (BowlingScreen.unlockedCharacter != -1 && menu == 15) {
                    int x = (width
                            - avatars.width
                            - lockSprite.width) >> 1;
                    avatars.drawFrame(g, BowlingScreen.unlockedCharacter, x, GameCanvas.screenHeight
                            - avatars.height);

                    lockSprite.drawFrame(g, 2, x + lockSprite.width + 4,
                            GameCanvas.screenHeight - lockSprite.height);
                }

                if (ret >= 0) {
                    setMenu(ret);
                }
                break;
            }
            }
            break;
        case 6: {

            g.setColor(0x0);
            g.fillRect(0, 0, width, height);

            // Centres three lanes with 30-pixel gaps: width 176 and lanes 25 wide give offset 20
            // and pitch 55.
            int offset = (width - (columnWidth * 3) - 60) >> 1;
            int pitch = columnWidth + 30;

            // Keeps the selected lane in the middle where possible: selection 0 or 1 gives 0,
            // selection 5 gives 3.
            firstColumn = Math.min(3, Math.max(selection - 1, 0));

            int desired = firstColumn * pitch << 14;
            if (columnScroll < desired) {
                // Eases the strip by 250 fixed-point units per unit of elapsed time toward the
                // target, without overshooting.
                columnScroll += elapsedTime * 250;
                if (columnScroll > desired) {
                    columnScroll = desired;
                }
            } else {
                columnScroll -= elapsedTime * 250;
                if (columnScroll < desired) {
                    columnScroll = desired;
                }
            }
            int curx = offset - (columnScroll >> 14);

            int count = backgrounds.length;
            for (int bg = 0; bg < count; bg++) {
                drawLane(g, elapsedTime, bg, bg,
                        curx + backgrounds[bg].getOffset(elapsedTime), columnOffsets[bg]);
                curx += pitch;
            }

            // With game type 1 the second pick shows lines[2]; every other pick shows lines[1]
            // with the player number from 1.
            font.drawCentered(g, choosingPlayer == 1 && gameType == 1 ? lines[2]
                    : new StringBuffer().append(lines[1]).append(choosingPlayer + 1).toString(), 4);
            drawAttributes(g);

            if (GameCanvas.isJustReleased(2)) {
                selection = Math.max(selection - 1, 0);
            }
            if (GameCanvas.isJustReleased(4)) {
                selection = Math.min(selection + 1, 5);
            }
            // A pick needs an unlocked character and backgrounds[2] at rest at offset 0. The three
            // visible lanes then slide out past the right edge, each with its own first argument.
            if (GameCanvas.isJustReleased(1)
                    && (!locked[selection]) && (backgrounds[2].getOffset(0) == 0)) {
                backgrounds[firstColumn + 0].slideTo(
                        9830, GameCanvas.screenWidth + 3, false);
                backgrounds[firstColumn + 1].slideTo(4915,
                        GameCanvas.screenWidth + 3, false);
                backgrounds[firstColumn + 2].slideTo(0,
                        GameCanvas.screenWidth + 3, false);
            }
            int cx = backgrounds[firstColumn + 0].getOffset(0);
            // Once the leftmost visible lane has stopped off screen, the pick is stored and either
            // the next player picks, game type 2 goes to the versus intro, or the game load
            // starts.
            if (!backgrounds[firstColumn + 0].moving && cx >= GameCanvas.screenWidth) {
                selectedCharacters[choosingPlayer] = (byte) selection;
                if (choosingPlayer < extraPlayers && gameType != 2) {

                    choosingPlayer++;

                    startSlideIn();
                    break;
                }
                if (gameType == 2) {
                    drawLoadingScreen(g);
                    BowlingScreen.initGame();
                    return 11;
                }
                drawLoadingScreen(g);

                loadProgress = 0;
                return 7;
            }
            break;
        }
        case 7: {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Centres the bowling screen and clips to it; the translation and clip are undone
            // before returning its result.
            int x = GameCanvas.screenWidth - BowlingScreen.screenWidth >> 1;
            int y = GameCanvas.screenHeight - BowlingScreen.screenHeight >> 1;

            g.translate(x, y);
            g.setClip(0, 0, BowlingScreen.screenWidth, BowlingScreen.screenHeight);

            int next = bowlingScreen.renderFrame(g, elapsedTime);

            g.translate(-x, -y);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return next;
        }

        case 11: {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // Centres two lanes with a 30-pixel gap; both animate at half speed.
            int laneX = width - (columnWidth << 1) - 30 >> 1;

            // drawLane animates only the lane equal to selection, so selection is set before each
            // call to animate both.
            selection = 0;
            drawLane(g, elapsedTime >> 1, selection, firstCharacter,
                    laneX + backgrounds[0].getOffset(elapsedTime),
                    columnOffsets[0]);

            selection = 1;
            drawLane(g, elapsedTime >> 1, selection, secondCharacter,
                    laneX + backgrounds[1].getOffset(elapsedTime) + 30 + columnWidth, columnOffsets[1]);

            // Text appears once the second lane has arrived; lines[2] blinks every 256 ms.
            if (backgrounds[1].getOffset(0) == 0) {
                font.drawCentered(g, lines[0], 4);
                font.drawCentered(g, lines[1], height >> 1);
                if ((curTime >> 8 & 1L) == 1L) {
                    font.drawCentered(g, lines[2], height - font.lineHeight - 2);
                }
                if (GameCanvas.isJustReleased(1)) {
                    backgrounds[0].slideTo(
                            4915, width, false);
                    backgrounds[1].slideTo(0, width,
                            false);
                }
            }
            // Once the first lane has stopped at the right edge, the game load starts.
            if (!backgrounds[0].moving && backgrounds[0].getOffset(0) == width) {
                drawLoadingScreen(g);
                return 7;
            }
            break;
        }

        // Loading screen with a percentage; the 10 ms sleep gives time to the low-priority builder
        // thread.
        case 12: {
            drawLoadingScreen(g);
            if (loadProgress > 100) {
                loadProgress = 100;
            }
            String text = new StringBuffer().append("").append(loadProgress)
                    .toString();
            font.drawCentered(g, text, (
                    (height - font.lineHeight) >> 1)
                    + font.lineHeight);

            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            break;
        }

        default:
            break;
        }
        return 0;
    }

    private void drawArrows(Graphics g, int elapsedTime, int upArrowY, int downArrowY) {

        // The arrows bob together with the sine of arrowPhase shifted right by 5, in opposite
        // directions; -1 for either y hides that arrow.
        arrowPhase += elapsedTime * 2048;

        int offset = (width - arrow.width) >> 1;
        int col = sine(arrowPhase >> 14) >> 5;
        SpriteSheet up = GameCanvas.wasHeld(8) ? arrowHighlighted : arrow;
        SpriteSheet down = GameCanvas.wasHeld(16) ? arrowHighlighted : arrow;
        if (upArrowY >= 0) {
            up.drawFrame(g, 0, offset,
                    upArrowY - col - (up.height >> 1));
        }
        if (downArrowY >= 0) {
            down.drawFrame(g, 1, offset,
                    downArrowY + col - (up.height >> 1));
        }
    }

    /**
     * Draws one lane column at x, y. Only the lane equal to selection shakes, sways and animates;
     * the others get elapsed time 0, which freezes their background.
     */
    private void drawLane(Graphics g, int elapsedTime, int num, int bowler, int x, int y) {
        int shakeX = 0, shakeY = 0;
        int swayX = 0, swayY = 0;
        if (num == selection) {
            shakeAngle += 4096 * elapsedTime;

            swayAngle += 2048 * elapsedTime;
            shakeX = (sine(shakeAngle >> 14) / 50);
            shakeY = (cosine(shakeAngle >> 14) / 50);
            swayX = (sine(0 - (swayAngle >> 14)) / 20);
            swayY = (cosine(0 - (swayAngle >> 14)) / 20);
        } else {
            elapsedTime = 0;
        }

        g.setColor(0);
        g.fillRect(x, 0, columnWidth, height);
        // The clip is set in screen coordinates before the translate, so it follows the shaken
        // frame.
        g.setClip(x + shakeX, y + shakeY, columnWidth, columnHeight);
        g.translate(x, y);

        backgrounds[num].draw(g, elapsedTime);

        // Mode 11 shows every character unlocked; elsewhere a locked one uses the locked sheet and
        // the last name frame.
        boolean isLocked = locked[bowler] && mode != 11;
        (isLocked ? this.lockedCharacters : this.characters).drawFrame(g, bowler,
                swayX - (characters.width - columnWidth >> 1), swayY + 2);
        if (num == selection) {

            names.drawFrame(g, isLocked ? names.frameCount - 1 : bowler,
                    columnWidth - names.width >> 1, selectionFrame.height);
        }

        // Frame 0 forms the top edge of the selection frame and frame 1 the bottom edge.
        this.selectionFrame.drawFrame(g, 0, shakeX, shakeY);
        this.selectionFrame.drawFrame(g, 1, shakeX,
                shakeY + columnHeight - this.selectionFrame.height);
        g.translate(-x, -y);
        g.setClip(0, 0, width, height);

    }

    /**
     * Draws the current item and wraps selection on masks 8 and 16. Confirm (33) returns the index
     * and 64 returns 255. With afterIntro set, these count only once the intro has reached state
     * 2.
     * -1 means no choice was made this frame. On first use the music is started.
     */
    private int readInput(Graphics g, int elapsedTime, boolean afterIntro) {
        int ret = -1;
        if (!musicStarted) {
            loadMusic();
            musicStarted = true;
            MidiPlayer.getInstance().play(
                    musicPlayer, 0);

        }
        if (state != 3 && state != 4) {
            font.drawCentered(g, menuItems[selection], menuItemY);

            if (menuItems.length > 1) {
                drawArrows(
                        g, elapsedTime, menuItemY - 12, menuItemY + font.lineHeight + 12);
            }
        }
        if ((GameCanvas.isJustReleased(8))) {
            // Wraps both ways: with 5 items, up from 0 goes to (0 + 5 - 1) % 5 = 4.
            selection = (selection + menuItems.length - 1) % menuItems.length;
        }
        if ((GameCanvas.isJustReleased(16))) {
            selection = (selection + 1) % menuItems.length;
        }

        if (!afterIntro || state == 2) {
            if ((GameCanvas.isJustReleased(33))) {
                ret = selection;
            }
            if ((GameCanvas.isJustReleased(64))) {
                ret = 255;
            }
        }

        return ret;
    }

    private void drawDisco(Graphics g, long elapsedTime) {
        if (logoState != 2 && logoState != 3) {
            // In logo states 2 and 3 the disco follows the logo wave across, but is never drawn
            // left of centre.
            discoX = width - disco.width >> 1;
        } else {
            discoX = logoWave(true, width << 14) / 100;
            if (discoX < width - disco.width >> 1) {
                discoX = width - disco.width >> 1;
            }
        }
        // discoPosition 16384 puts the ball at y equal to height; 0 puts it at the top.
        int y = (int) (height * discoPosition / 16384L);
        disco.drawFrame(g, 0, discoX, y);
    }

    private void updateTransition(Graphics g, long elapsedTime) {
        switch (logoState) {
        case 0:
            return;
        case 1:
            // State 1 advances the phase while the amplitude shrinks; when it drops below 0, both
            // reset and the offset becomes 0.
            logoAngle = (int) (logoAngle + 512L * elapsedTime);
            logoAmplitude = (int) (logoAmplitude - (4915L * elapsedTime >> 14));
            if (logoAmplitude < 0) {
                logoAmplitude = 0;
                logoAngle = 0;
                logoState = 4;
            }
            logoOffset = logoWave(false, logoAmplitude);
            break;
        case 2:
            // State 2 winds the phase back from index 512 to 256 and then settles in state 4.
            logoAngle = (int) (logoAngle - 512L * elapsedTime);
            if (logoAngle < 0x400000) {
                logoAngle = 0x400000;
                logoState = 4;
            }
            logoOffset = logoWave(true, logoAmplitude);
            break;
        case 3:
            // State 3 winds the phase down to 0, which moves the logo up by close to its full
            // height.
            logoAngle = (int) (logoAngle - 512L * elapsedTime);
            if (logoAngle < 0) {
                logoAngle = 0;
            }
            logoOffset = logoWave(true, logoAmplitude);
            break;
        default:
            break;
        }
        // The three logo frames are drawn at the same spot, stacked.
        for (int i = 0; i < 3; i++) {
            logo.drawFrame(g, i, width - logo.width >> 1, topMargin - logoOffset);
        }
        // The disco is hidden on the music prompt, score table and help pages.
        if (menu != 1 && menu != 4 && menu != 6 && menu != 7) {
            drawDisco(g, elapsedTime);
        }
    }

    /**
     * Draws count frames starting at frame 1 + firstFrame, stacked in one place; a count of 0
     * draws nothing.
     */
    public final void drawAttributeBar(Graphics g, int count, int firstFrame) {
        for (int i = 0; i < count; i++) {
            attributes.drawFrame(g, 1 + firstFrame + i, width - attributes.width >> 1, height - attributes.height);
        }
    }

    public final void drawAttributes(Graphics g) {
        // Draws every fourth frame first, then the three bars of an unlocked character: selection
        // 1 reads levels 2, 2 and 2.
        for (int i = 0; i < attributes.frameCount; i += 4) {
            attributes.drawFrame(g, i, width - attributes.width >> 1, height - attributes.height);
        }
        if (!locked[selection]) {
            int level = selection * 3;
            this.drawAttributeBar(g, attributeLevels[level++], 0);

            this.drawAttributeBar(g, attributeLevels[level++], 4);
            this.drawAttributeBar(g, attributeLevels[level], 8);
        }

    }

    private void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        if (this.logo != null) {

            logo.drawFrame(g, 0,
                    width - this.logo.width >> 1,
                    ((height)
                            - this.logo.height >> 1));

            // Each call restarts the two-second hold.
            splashUntil = System.currentTimeMillis() + 2000L;

        }

    }

    /**
     * Caps columnHeight at 126 and uses the extra height as random vertical offsets: a height of
     * 150 gives offsets of lineHeight + 4 plus 0 to 23. Below 126 the range is 1, so every offset
     * is lineHeight + 4.
     */
    private void initColumns(int count) {
        columnOffsets = new int[count];
        int r;
        if (columnHeight < 126) {
            r = 1;
        } else {
            r = columnHeight - 126;
            columnHeight = 126;
        }
        for (int i = 0; i < count; i++) {
            columnOffsets[i] = font.lineHeight + 4 + randomBelow(r);
        }
    }

    /**
     * Writes one boolean per locked flag, in the order loadSettings reads them.
     */
    private void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int settingsId = 0; settingsId < locked.length; settingsId++) {
                dos.writeBoolean(locked[settingsId]);
            }
            PaletteLoader.saveRecord("SETTINGS", baos.toByteArray());
            dos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setCupWon(int cup) {
        cupWon = cup;

    }

    /**
     * Any state but 4 resets the amplitude to the logo's full height and the phase to index 256,
     * or 512 for state 2.
     */
    private void setLogoState(int state) {
        logoState = state;
        if (logoState != 4) {
            // Amplitude is the height over 100 in fixed point, so logoWave can recover the pixel
            // height by multiplying by 100.
            logoAmplitude = (topMargin + logo.height + 1 << 14) / 100;
            if (logoState == 2) {
                logoAngle = 0x800000;
            } else {
                logoAngle = 0x400000;
            }
        }
    }

    public final void setChoices(int match, int first, int second) {
        matchNumber = match;
        firstCharacter = first;
        secondCharacter = second;
    }

    /**
     * Sets up one menu's items, lines and soft-key labels, then stores the menu number and
     * restarts the soft-key animation.
     */
    private void setMenu(int menu) {
        String[] labels = null;
        softKeys.setHighlighted(true);
        switch (menu) {
        case 1:
            menuItems = new String[1];
            menuItems[0] = texts[26];

            labels = new String[2];
            labels[0] = texts[39];
            labels[1] = texts[40];
            break;
        case 2:
            // Restarts the disco drop. A discoPosition of 16384 puts it at the bottom of the
            // screen. updateDiscoDrop counts that down, then discoDelay, before opening menu 3.
            discoPosition = 16384L;
            discoDelay = 6553L;
            discoX = 0;
            labels = new String[0];
            break;
        case 3:
            // This reads the previous menu, so this.menu must be assigned only after the switch.
            // Returning from these submenus brings the logo back with setLogoState(2).
            switch (this.menu) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 15:
                setLogoState(2);
                break;
            default:
                break;
            }

            selection = mainMenuSelection;
            menuItems = new String[5];
            menuItems[0] = texts[1];
            menuItems[1] = texts[4];
            menuItems[2] = texts[2];
            menuItems[3] = texts[3];
            menuItems[4] = texts[5];

            labels = new String[2];
            labels[0] = texts[41];
            labels[1] = texts[43];
            break;
        case 4:
            labels = new String[1];
            labels[0] = texts[62];

            // The table is built from the stored scores and views start at the top.
            highscoreLines = buildScoreLines(false);
            lines = highscoreLines;
            scrollPosition = 0;
            break;
        case 5:
            labels = new String[1];
            labels[0] = texts[41];

            highscoreLines = buildScoreLines(true);
            lines = highscoreLines;
            scrollPosition = 0;
            // The new-score title is used, name entry starts, and the soft keys are not
            // highlighted while typing.
            startNameEntry();
            softKeys.setHighlighted(false);
            break;
        case 6:
            // Help pages: the title followed by the wrapped lines from the constructor.
            lines = new String[firstPageLines.length + 1];
            lines[0] = texts[2];

            for (int i = 0; i < firstPageLines.length; i++) {
                lines[i + 1] = firstPageLines[i];
            }
            scrollPosition = 0;
            labels = new String[1];
            labels[0] = texts[41];
            break;
        case 7:
            lines = new String[secondPageLines.length + 1];

            lines[0] = texts[3];
            for (int i = 0; i < secondPageLines.length; i++) {
                lines[i + 1] = secondPageLines[i];
            }
            scrollPosition = 0;
            labels = new String[1];
            labels[0] = texts[41];
            break;
        case 8:
            // Opens on the current music option.
            selection = musicOption;
            menuItems = new String[2];
            menuItems[0] = texts[60];
            menuItems[1] = texts[59];

            labels = new String[1];
            labels[0] = texts[41];
            break;
        case 9:
            // Items read texts[52] followed by 2, 3 or 4.
            selection = playersSelection;
            menuItems = new String[3];
            menuItems[0] = new StringBuffer().append(texts[52]).append(
                    " 2").toString();
            menuItems[1] = new StringBuffer().append(texts[52]).append(
                    " 3").toString();
            menuItems[2] = new StringBuffer().append(texts[52]).append(
                    " 4").toString();

            labels = new String[2];
            labels[0] = texts[41];
            labels[1] = texts[42];
            break;
        case 10:
            selection = gameType;
            menuItems = new String[4];
            menuItems[0] = texts[35];
            menuItems[1] = texts[37];
            menuItems[2] = texts[36];
            menuItems[3] = texts[38];

            labels = new String[2];
            labels[0] = texts[41];
            labels[1] = texts[42];
            break;
        case 11:
        case 12:
        case 13:
            star = SpriteSheet.loadImage("/menu_star.png");
            menuItems = new String[7];
            menuItems[0] = texts[73];
            menuItems[1] = texts[23];
            menuItems[2] = texts[19];
            menuItems[3] = texts[20];
            menuItems[4] = texts[21];
            menuItems[5] = texts[22];
            menuItems[6] = texts[65];

            // Pages start at player 0's page.
            if (gameType == 1
                    || gameType == 2) {
                buildComputerScores();
            }
            buildScoresFor(0);
            scrollPosition = 0;
            selection = 0;

            labels = new String[1];
            labels[0] = texts[41];
            break;
        case 14:
        case 16:

        case 17:
        case 18:
        case 19:
        case 20:
            labels = new String[1];
            labels[0] = texts[41];
            break;
        case 15:
            // Cup screen: four lines where lines[0] gives the cup or unlock message and lines[3]
            // the score.
            lockSprite = SpriteSheet.loadSheet("/lock.bin", 0, null);
            lines = new String[4];
            for (int i = 0; i < 3; i++) {
                lines[i] = "";
            }
            lines[3] = new StringBuffer().append(texts[25]).append(" ").toString();

            menuItems = new String[7];
            menuItems[0] = texts[73];
            menuItems[1] = texts[23];
            menuItems[2] = texts[19];
            menuItems[3] = texts[20];
            menuItems[4] = texts[21];
            menuItems[5] = texts[22];
            menuItems[6] = texts[65];

            // An unlocked character's message takes the place of the cup text.
            if (BowlingScreen.unlockedCharacter == -1) {
                switch (cupWon) {
                case 0:
                    lines[0] = texts[30];

                    break;
                case 1:
                    lines[0] = texts[29];

                    break;
                case 2:
                    lines[0] = texts[28];

                    break;
                default:
                    break;
                }
            } else {
                lines[0] = new StringBuffer().append(
                        CharacterData.names[BowlingScreen.unlockedCharacter]).append(" ")
                        .append(texts[66]).toString();

            }
            lines[3] += topScore;
            // No cup (4) replaces the four lines with two. The menu 15 drawing then reads
            // lines[1], and lines[3] otherwise.
            if (cupWon == 4) {
                lines = new String[2];
                lines[0] = texts[67];
                lines[1] = new StringBuffer().append(texts[25]).append(
                        topScore).toString();
            }
            scrollPosition = 0;
            labels = new String[1];
            labels[0] = texts[41];

            // The cup sheet flag depends on cupWon: 0 gives 0, 1 gives 32768 and anything else
            // 16384.
            cup = SpriteSheet.loadSheet("/menu_cup.bin", cupWon == 0 ? 0
                    : cupWon == 1 ? 32768 : 16384, null);

            avatars = SpriteSheet.loadSheet("/avatars.bin", 0, null);

            break;
        default:
            break;
        }
        this.menu = menu;
        String left = null;
        String right = null;
        // labels is read here, so every menu handled above must set it.
        if (labels.length > 0) {
            left = labels[0];
        }
        if (labels.length > 1) {
            right = labels[1];
        }
        softKeys.setLabels(left, right);
        softKeys.setAnimate(true, 0);

    }

    /**
     * Stores one player's results for the score and result screens; player must be 0 to 3, the
     * array size.
     */
    public final void setFrameData(int player, int total, byte strikes, byte spares, int funkyShots, String rating, short[] playerFrames) {
        // frames[player] keeps a reference to playerFrames, not a copy, so later changes by the
        // caller show on the score sheet.
        totalScore[player] = total;
        strikeCounts[player] = strikes;
        spareCounts[player] = spares;
        funkyShotCounts[player] = funkyShots;
        ratings[player] = rating;
        frames[player] = playerFrames;
    }

    // Quarter-wave sine table mirrored into a full 1024-step period
    public static final int sine(int iter) {
        // Wraps to one period, then mirrors the quarter table: sine(300) reads sinTable[211], and
        // sine(-1) becomes index 1023 and returns -sinTable[0].
        iter &= 1023;
        if (iter < 256) {
            return sinTable[iter];
        } else if (iter < 256 * 2) {
            return sinTable[256 * 2 - 1 - iter];
        } else if (iter < 256 * 3) {
            return -sinTable[iter - 256 * 2];
        } else {
            return -sinTable[(256 * 4 - 1) - iter];
        }

    }

    /**
     * Slides the visible lanes in from the right edge, each with its own first argument; with only
     * two backgrounds the third is skipped.
     */
    private void startSlideIn() {
        backgrounds[firstColumn + 0].slideTo(
                1638, width, true);
        backgrounds[firstColumn + 1].slideTo(6553, width,
                true);
        if (backgrounds.length > 2) {
            backgrounds[firstColumn + 2].slideTo(11468, width,
                    true);
        }
    }

    public final void unlockCharacter(int character, boolean save) {
        // With save false the change stays in memory only.
        locked[character] = false;
        if (save) {
            saveSettings();
        }
    }

    public final void keyPressed(int keyCode) {
        // Only name entry uses raw key codes.
        if (menu == 5) {
            handleKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void run() {
        // One Runnable does two jobs. If loadMusic set loadingMusic, it loads the title theme.
        // Otherwise it builds the bowling screen and moves from the loading screen to play.
        if (loadingMusic) {
            musicPlayer = MidiPlayer.getInstance().getPlayer("/title_theme");
            loadingMusic = false;
            return;
        }
        // Writing the volatile mode switches the UI thread from the loading screen to play on its
        // next frame.
        bowlingScreen = new BowlingScreen();
        mode = 7;
    }

}
