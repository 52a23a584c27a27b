/*
 * Plays the challenge series (game type 2) on the running game. Test a builds a lane outside the
 * frame loop for each win count from 0 to 2, forces the last match's result and reads the cup
 * named on the cup screen. Test b plays three matches with Harness ending every roll, then checks
 * the gold cup, the unlock of bowler 3, the SETTINGS record and that a restart reads the unlock
 * back. Alphabetical order matters: b starts from the main menu that a returns to and needs bowler
 * 3 still locked, which a, never sweeping, leaves as it is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three-match challenge series and its cup, and the bowler its sweep unlocks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    private static String[] texts;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
        // Menu lines are compared with entries of the game's own texts array rather than fixed
        // words.
        texts = (String[]) Harness.get("BowlingGame", "texts");
    }

    /** From the series result (mode 8) through both stats pages to the cup screen. */
    private static void toTheCup() throws Exception {
        Harness.awaitMenu(19);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(11);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(14);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(15);
    }

    @Test
    public void a_theCupGoesByTheNumberOfWins() throws Exception {
        // Indexed by wins: 0 wins shows texts[67], 1 shows texts[28] and 2 shows texts[29].
        String[] cups = {texts[67], texts[28], texts[29]};
        for (int wins = 0; wins < 3; wins++) {
            Harness.set("BowlingGame", "gameType", 2);
            // initGame runs after gameType is set to 2, so each pass starts a fresh series.
            Harness.call("BowlingScreen", "initGame"); // a series starts
            Object screen = Harness.make("BowlingScreen"); // a lane the frame loop does not drive
            Harness.set("BowlingScreen", "matchNumber", (byte) 3);
            Harness.set("BowlingScreen", "matchesWon", (byte) wins);
            byte[] played = (byte[]) Harness.get(screen, "framesPlayed");
            played[0] = 10;
            played[1] = 10;
            ((short[][]) Harness.get(screen, "frames"))[1][2] = 5; // the computer wins the last match
            Harness.set(screen, "currentPlayer", (byte) 1);
            assertEquals("the series result", 8, Harness.call(screen, "startTurn"));
            // The lane here is not the frame loop's, so the mode its startTurn returned has to be
            // built by hand.
            Harness.switchTo(8);
            toTheCup();
            assertEquals(wins + " wins", cups[wins], Harness.lines()[0]);
            Harness.press(Harness.FIRE);
            // Menu 3 is the main menu, where the next pass and test b begin.
            Harness.await("the main menu", () -> Harness.game("menu") == 3, 10000);
        }
    }

    private static void startMatch(int number, int opponent) throws Exception {
        Harness.await("match " + number, () -> Harness.game("mode") == 11, 20000);
        // The announcement line is texts[56] followed by the match number.
        assertEquals(texts[56] + number, Harness.lines()[0]);
        assertEquals(0, Harness.num("BowlingGame", "firstCharacter"));
        assertEquals(opponent, Harness.num("BowlingGame", "secondCharacter"));
        // getOffset with 0 reads the second lane's offset without advancing its slide.
        Harness.await("both bowlers are in", () -> (Integer) Harness.call(((Object[]) Harness.get(Harness.game(), "backgrounds"))[1], "getOffset", 0) == 0, 5000);
        Harness.press(Harness.FIRE);
        Harness.await("the lane", () -> Harness.game("mode") == 7 && Harness.screen() != null, 20000);
        // The lane must take its second bowler from the opponent the announcement used.
        assertEquals(opponent, ((byte[]) Harness.get(Harness.screen(), "playerCharacters"))[1]);
    }

    /** Skips to the tenth frame, bowls three strikes in it, and lets the computer finish. */
    private static void winMatch() throws Exception {
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        Object screen = Harness.screen();
        byte[] played = (byte[]) Harness.get(screen, "framesPlayed");
        // Frames 9 and 9 put both players in their tenth frame, so the three strikes below fill
        // the player's last frame.
        played[0] = 9;
        played[1] = 9;
        Harness.roll(Harness.ALL_PINS);
        Harness.roll(Harness.ALL_PINS);
        Harness.roll(Harness.ALL_PINS);
        // Each Harness.roll with no pins ends a computer roll; once the lane object is replaced
        // the match is over and the loop stops.
        while (Harness.screen() == screen) {
            Harness.roll();
        }
    }

    /** From a match result (mode 10) through its pages to the next match. */
    private static void nextMatch() throws Exception {
        Harness.awaitMenu(20);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(13);
        Harness.press(Harness.FIRE);
        Harness.awaitMenu(17);
        Harness.press(Harness.FIRE);
    }

    @Test
    public void b_sweepingTheSeriesWinsGoldAndUnlocksTheFirstLockedBowler() throws Exception {
        boolean[] locked = (boolean[]) Harness.get("BowlingGame", "locked");
        assertTrue(locked[3]);
        Harness.openMainMenuItem(0);
        Harness.awaitMenu(10);
        Harness.choose(2);
        Harness.lanesIn();
        Harness.press(Harness.FIRE); // Ace
        for (int match = 1; match <= 3; match++) {
            // The opponent of match n is bowler n.
            startMatch(match, match); // Fly, Jack, then Parker
            winMatch();
            if (match < 3) {
                nextMatch();
            }
        }
        toTheCup();
        assertEquals("gold", 0, Harness.num("BowlingGame", "cupWon"));
        // Bowler 3 was checked locked at the start, so the sweep unlocks it.
        assertEquals(3, Harness.num("BowlingScreen", "unlockedCharacter"));
        assertEquals("the unlocked bowler is named", "Parker " + texts[66], Harness.lines()[0]);
        assertFalse(locked[3]);
        byte[] settings = (byte[]) Harness.call("PaletteLoader", "loadRecord", "SETTINGS");
        // The whole record is compared, so any change to what SETTINGS holds fails here.
        assertEquals("saved to SETTINGS", "[0, 0, 0, 0, 1, 1]", java.util.Arrays.toString(settings));
        Harness.press(Harness.FIRE);
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 10000);

        // Only memory is relocked; the assert after the switch to mode 3 shows the main menu reads
        // the record back.
        locked[3] = true; // as a restart begins, before the settings are read
        Harness.switchTo(3);
        Harness.awaitMenu(3);
        assertFalse("read back from SETTINGS", locked[3]);
        Harness.openMainMenuItem(0);
        Harness.awaitMenu(10);
        Harness.choose(0);
        Harness.lanesIn();
        // Three RIGHT presses move the selection from 0 to bowler 3, which can now be chosen.
        Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
        Harness.await("Parker bowls", () -> Harness.game("mode") == 7 && Harness.screen() != null, 20000);
        assertEquals(3, ((byte[]) Harness.get("BowlingGame", "selectedCharacters"))[0]);
        Harness.assertCleanLog();
    }
}
