/*
 * Seeds the totals and score sheets of a finished game for one to three players, switches to
 * results mode 9 and walks the screens. For a match these are the winner screen (menu 18), the
 * score sheet (12) and the stats (16), then the name entry (5) or the table (4). Tests a and b run
 * in name order in one program and leave it at the main menu or the table. Test c only asks a new
 * BowlingScreen for ratings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Who won, the score sheet pages and each player's stats, after the tenth frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
    private static String[] texts;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
        // Read once, so the assertions compare lines with the game's own strings.
        texts = (String[]) Harness.get("BowlingGame", "texts");
    }

    /** A score sheet row with these marks (2 strike, 1 spare) on its first frames. */
    private static short[] sheet(int... marks) {
        // Five shorts per frame, with the mark at offset 4, so marks (2, 2, 1, 0) mean two strikes
        // and one spare.
        short[] frames = new short[60];
        for (int frame = 0; frame < marks.length; frame++) {
            frames[frame * 5 + 4] = (short) marks[frame];
        }
        return frames;
    }

    private static void gameOver(int gameType, int extraPlayers, int... totals) throws Exception {
        Harness.set("BowlingGame", "gameType", gameType);
        Harness.set("BowlingGame", "extraPlayers", extraPlayers);
        String[] ratings = {"PRO", "NOVICE", "AMATEUR"};
        for (int player = 0; player < totals.length; player++) {
            Harness.call(Harness.game(), "setFrameData", player, totals[player], (byte) (4 - player), (byte) 3, 1,
                    ratings[player], sheet(2, 2, 1, 0));
        }
        Harness.switchTo(9);
    }

    @Test
    public void a_oneMatchShowsTheWinnerTheSheetAndBothPlayersStats() throws Exception {
        gameOver(1, 1, 150, 120);
        // A match (type 1) first shows the winner screen, which a single game skips.
        Harness.awaitMenu(18);
        int[] totals = (int[]) Harness.get("BowlingGame", "totalScore");
        assertTrue("player 1 won: texts 72", totals[0] > totals[1]);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(12);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(16);
        String[] stats = Harness.lines();
        assertEquals(texts[73] + "1", stats[0]);
        assertTrue(stats[1], stats[1].startsWith(texts[23]) && stats[1].endsWith("150"));
        assertTrue(stats[2], stats[2].startsWith(texts[19]) && stats[2].endsWith("4"));
        assertTrue(stats[3], stats[3].startsWith(texts[20]) && stats[3].endsWith("3"));
        assertTrue(stats[4], stats[4].startsWith(texts[21]) && stats[4].endsWith("x 1"));
        assertTrue(stats[5], stats[5].startsWith(texts[22]) && stats[5].endsWith("PRO"));

        // Right turns to the second player, headed by texts[68]. Its strikes and spares come from
        // its sheet, 2 and 1, not from the 3 and 1 passed in.
        Harness.press(Harness.RIGHT);
        String[] computer = Harness.lines();
        assertEquals(texts[68], computer[0]);
        assertTrue(computer[1], computer[1].endsWith("120"));
        assertTrue("strikes read from its sheet: " + computer[2], computer[2].endsWith("2"));
        assertTrue("spares read from its sheet: " + computer[3], computer[3].endsWith("1"));
        Harness.press(Harness.LEFT);
        assertEquals(texts[73] + "1", Harness.lines()[0]);

        Harness.press(Harness.FIRE);
        // 150 is high enough, so the name entry opens; F1 saves the name and shows the table.
        Harness.awaitMenu(5); // 150 makes the table
        Harness.press(Harness.SOFT1);
        Harness.awaitMenu(4);
        Harness.press(Harness.FIRE);
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 10000);
    }

    @Test
    public void b_threePlayersPageTheSheetAndTheStats() throws Exception {
        // Type 3 with two extra players gives three players, totals 30, 40 and 20.
        gameOver(3, 2, 30, 40, 20);
        Harness.awaitMenu(12);
        Harness.press(Harness.RIGHT);
        assertEquals("players 3 and 4", 1, Harness.game("scorePage"));
        Harness.press(Harness.LEFT);
        assertEquals(0, Harness.game("scorePage"));
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(16);
        // Two presses of right reach the third player, who was given AMATEUR.
        Harness.press(Harness.RIGHT, Harness.RIGHT);
        assertEquals(texts[73] + "3", Harness.lines()[0]);
        assertTrue(Harness.lines()[5], Harness.lines()[5].endsWith("AMATEUR"));
        Harness.press(Harness.FIRE);
        // 30 is too low, so the table opens without name entry.
        Harness.awaitMenu(4); // 30 does not make the table
        Harness.assertCleanLog();
    }

    @Test
    public void c_theRatingRisesWithTheRankPoints() {
        Object screen = Harness.make("BowlingScreen");
        // Each rating holds from its value up to the next: 0 and 3 give NOVICE, 8 AMATEUR, 11
        // SEMI-PRO and 15 PRO.
        int[] points = {0, 3, 8, 11, 15};
        String[] ratings = {"NOVICE", "NOVICE", "AMATEUR", "SEMI-PRO", "PRO"};
        for (int i = 0; i < points.length; i++) {
            assertEquals(points[i] + " points", ratings[i], Harness.call(screen, "skillFor", points[i]));
        }
    }
}
