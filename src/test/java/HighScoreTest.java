/*
 * Drives a single-player game's results into the high-score name entry and checks what the entry
 * types, deletes and saves. The class setup reaches the main menu once, and both tests then run in
 * name order in that same program. The order matters: test b expects its 195 one row below test
 * a's 200. Each test seeds its game through resultsOfSingleGame, types with the number keys, and
 * reads the name back from the game's enteredName field. It then reads the saved record through
 * saved().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A single-player score above the table's last opens multi-tap name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    /**
     * Runs once for the class, so both tests share one running program and one saved score table.
     */
    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
    }

    /** A single game by Fly that ended with this score, at its results (mode 9). */
    private static void resultsOfSingleGame(int score) throws Exception {
        // Game type 0 with no extra players gives the one-player game whose results lead to name
        // entry.
        Harness.set("BowlingGame", "gameType", 0);
        Harness.set("BowlingGame", "extraPlayers", 0);
        ((byte[]) Harness.get("BowlingGame", "selectedCharacters"))[0] = 1;
        Harness.call(Harness.game(), "setFrameData", 0, score, (byte) 3, (byte) 2, 1, "PRO", new short[60]);
        // The results open on the score sheet (menu 12); fire leads to the stats (16), and fire
        // again leads to name entry.
        Harness.switchTo(9);
        Harness.awaitMenu(12);
        Harness.press(Harness.FIRE);
        Harness.await("the player's stats", () -> Harness.game("menu") == 16, 5000);
        Harness.press(Harness.FIRE);
        Harness.await("name entry", () -> Harness.game("menu") == 5 && Harness.game("state") == 2, 5000);
    }

    /**
     * Holds only committed letters: a letter still cycling on its key is absent until another key
     * or a pause takes it.
     */
    private static String entered() {
        return (String) Harness.get(Harness.game(), "enteredName");
    }

    /**
     * Parses the HISCORES record as stored, so the assertions see what was persisted and not only
     * the screen.
     */
    private static ScoreTable saved() {
        return new ScoreTable((byte[]) Harness.call("PaletteLoader", "loadRecord", "HISCORES"));
    }

    @Test
    public void a_theNameTypedIsSavedAndShownByTheTable() throws Exception {
        resultsOfSingleGame(200);
        // Two presses of 2 give B, and 3 commits B and leaves D pending; the pause that follows
        // commits D, giving "BD".
        Harness.press('2', '2', '3');
        Thread.sleep(500);
        Harness.await("the pending letter is taken", () -> "BD".equals(entered()), 2000);
        Harness.press(Harness.SOFT1);
        Harness.await("the table", () -> Harness.game("menu") == 4, 5000);
        assertEquals("BD", saved().names[2]);
        assertEquals(200, saved().scores[2]);
        assertTrue(Harness.lines()[3], Harness.lines()[3].contains("3.  BD"));

        Harness.switchTo(3); // a new screen reads the table from the record
        Harness.openMainMenuItem(1);
        Harness.await("the table", () -> Harness.game("menu") == 4, 5000);
        assertTrue(Harness.lines()[3], Harness.lines()[3].contains("3.  BD") && Harness.lines()[3].endsWith("200"));
        Harness.press(Harness.FIRE);
        Harness.assertCleanLog();
    }

    @Test
    public void b_multiTapCyclesCommitsCapsDeletesAndFallsBackToTheBowlersName() throws Exception {
        resultsOfSingleGame(195);
        // ABC2 holds four letters, so the fifth press wraps to index 0, A.
        Harness.press('2', '2', '2', '2', '2');
        assertEquals("ABC2 wraps to A", 0, Harness.game("letterIndex"));
        Harness.press('3');
        assertEquals("another key takes the letter", "A", entered());
        Thread.sleep(500);
        Harness.await("a timeout takes the letter", () -> "AD".equals(entered()), 2000);

        // Each key commits the one before it, so G, J and M are taken, and the timeout then takes
        // P.
        Harness.press('4', '5', '6', '7');
        Thread.sleep(500);
        Harness.await("six letters", () -> "ADGJMP".equals(entered()), 2000);
        Harness.press('8');
        assertEquals("names stop at six letters", -1, Harness.game("currentKey"));

        Harness.press(Harness.SOFT2);
        assertEquals("ADGJM", entered());
        Harness.press('2', Harness.SOFT2);
        assertEquals("delete drops the pending letter first", "ADGJM", entered());
        // Five presses of 7 leave a letter pending; the delete drops it, so 3 starts fresh at
        // index 0.
        Harness.press('7', '7', '7', '7', '7', Harness.SOFT2, '3');
        assertEquals("a key pressed right after a delete starts at its first letter", 1, Harness.game("currentKey"));
        assertEquals(0, Harness.game("letterIndex"));
        Harness.press(Harness.SOFT2);
        assertEquals("ADGJM", entered());
        Harness.press(Harness.SOFT2, Harness.SOFT2, Harness.SOFT2, Harness.SOFT2, Harness.SOFT2);
        assertEquals("", entered());

        // With nothing typed, confirming saves the bowler's name, which ranks below test a's 200.
        Harness.press(Harness.SOFT1);
        Harness.await("the table", () -> Harness.game("menu") == 4, 5000);
        assertEquals("an empty name takes the bowler's", "FLY", saved().names[3]);
        assertEquals(195, saved().scores[3]);
    }
}
