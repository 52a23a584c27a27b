/*
 * Plays whole games on BowlingScreen through Harness reflection and reads the score sheet the
 * screen keeps. roll fakes one ball: it fells pins, puts the screen in state 7 and runs update
 * once, which must leave it in state 8, then calls startTurn. The tests expect startTurn to return
 * 73 while the game goes on and 9 after the last roll. Each test starts with newSingleGame, so no
 * pins or sheet carry over from another test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules scoring rests on: strikes, spares, their bonuses and the tenth frame, as update case 7
 * scores each roll and startTurn settles each frame. Each game runs on a BowlingScreen of its
 * own that the frame loop does not drive, and each roll is placed at the end of the lane with
 * the pins it knocked down.
 */
public class ScoringTest {
    private Object screen;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
    }

    private void newSingleGame() {
        Harness.set("BowlingGame", "gameType", 0);
        screen = Harness.make("BowlingScreen");
    }

    private Object[] pins() {
        return (Object[]) Harness.get(screen, "pins");
    }

    private static boolean down(Object pin) {
        return Harness.num(pin, "fallen") == 1;
    }

    /** Knocks down the first standing pins and ends the roll; returns what startTurn returns. */
    private int roll(int pins) {
        // Pins left down by an earlier roll of the frame are skipped, so only standing pins are
        // counted, and any surplus in pins is ignored.
        for (Object pin : pins()) {
            if (pins > 0 && !down(pin)) {
                Harness.set(pin, "fallen", true);
                pins--;
            }
        }
        // These fields are set before gameState 7 so that one update call ends the roll, as the
        // assertion below checks.
        Harness.set(Harness.get(screen, "ball"), "posY", 132792);
        Harness.set(screen, "cameraMode", 1);
        Harness.set(screen, "cameraOffset", 1 << 30);
        Harness.set(screen, "gameState", 7);
        Harness.call(screen, "update", 1);
        assertEquals("the roll has ended", 8, Harness.num(screen, "gameState"));
        return (Integer) Harness.call(screen, "startTurn");
    }

    private int rolls(int... pins) {
        int next = 0;
        for (int p : pins) {
            next = roll(p);
        }
        return next;
    }

    private short[] sheet() {
        // Row 0 holds the first player's sheet, five shorts per frame: first roll, second roll,
        // frame score, running total, and a mark that is 2 after a strike and 1 after a spare.
        return ((short[][]) Harness.get(screen, "frames"))[0];
    }

    private int total(int frame) {
        return sheet()[frame * 5 + 3];
    }

    @Test
    public void strikesAndSparesEarnTheNextRollsOnly() {
        newSingleGame();
        // Frames are 7 2, X, X, 7 2, 5/, 3 0, X, 4 4, 1 1, and the nine frame scores sum to 108.
        rolls(7, 2, 10, 10, 7, 2, 5, 5, 3, 0, 10, 4, 4, 1, 1);
        int[] scores = new int[9];
        for (int frame = 0; frame < 9; frame++) {
            scores[frame] = sheet()[frame * 5 + 2];
        }
        // 9; X X 7 = 27; X 7 2 = 19; 9; 5/ 3 = 13; 3; X 4 4 = 18; 8; 2
        assertArrayEquals(new int[] {9, 27, 19, 9, 13, 3, 18, 8, 2}, scores);
        assertEquals("the running total of the frame just played", 108, total(8));
        assertEquals(2, sheet()[1 * 5 + 4]);
        assertEquals(1, sheet()[4 * 5 + 4]);
    }

    @Test
    public void aSpareInTheTenthGivesOneBonusRoll() {
        newSingleGame();
        // Eighteen zeros fill nine frames and the 5 opens the tenth; the next 5 makes a spare, so
        // one more ball follows and the frame totals 5 + 5 + 7 = 17.
        rolls(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5);
        assertEquals(73, roll(5));
        assertEquals("results", 9, roll(7));
        assertEquals(17, total(9));
    }

    @Test
    public void aStrikeInTheTenthGivesTwoBonusRollsAndTwelveStrikesMakeThreeHundred() {
        newSingleGame();
        for (int strike = 1; strike < 12; strike++) {
            assertEquals(73, roll(10));
        }
        assertEquals("results", 9, roll(10));
        assertEquals(300, total(9));
        assertEquals(300, ((int[]) Harness.get("BowlingGame", "totalScore"))[0]);
    }

    @Test
    public void pinsDownAfterTheFirstRollStayDownUntilTheFrameEnds() {
        newSingleGame();
        roll(3);
        int parked = 0;
        for (Object pin : pins()) {
            if (down(pin)) {
                assertEquals(-16384, Harness.num(pin, "posX"));
                parked++;
            }
        }
        assertEquals(3, parked);
        roll(4);
        for (Object pin : pins()) {
            assertTrue("a new frame stands every pin up", !down(pin) && Harness.num(pin, "posX") > 0);
        }
        assertEquals(7, total(0));
    }

    @Test
    public void aSecondBallThatLeavesTheLaneKeepsTheFirstRollsPins() {
        newSingleGame();
        roll(6);
        // Set between rolls, so only the second ball leaves the lane: it records 0, and the first
        // roll's 6 pins stand as the frame total.
        Harness.set(screen, "outOfBounds", true);
        roll(0);
        assertEquals(6, sheet()[0]);
        assertEquals(0, sheet()[1]);
        assertEquals(6, total(0));
    }
}
