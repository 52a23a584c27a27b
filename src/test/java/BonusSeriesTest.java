/*
 * Clears every entry of the game's locked array, starts the challenge series from the game-type
 * menu and checks that its first match runs in bonus mode against an opponent other than bowler 0.
 * It then fakes the end of a third match on a lane built outside the frame loop and checks that
 * startTurn returns mode 8 with a gold cup and no bowler unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The challenge series once every bowler is unlocked: it picks its opponents at random. */
public class BonusSeriesTest {
    @Test
    public void withAllSixUnlockedASeriesStartsAndItsWinUnlocksNothing() throws Exception {
        Harness.toMainMenu();
        boolean[] locked = (boolean[]) Harness.get("BowlingGame", "locked");
        // The array is the game's own, so filling it changes what the running game reads.
        java.util.Arrays.fill(locked, false);
        Harness.openMainMenuItem(0);
        Harness.awaitMenu(10);
        Harness.choose(2);
        Harness.lanesIn();
        Harness.press(Harness.FIRE);
        Harness.await("match 1 is announced", () -> Harness.game("mode") == 11, 10000);
        assertEquals("six unlocked bowlers", 1, Harness.num("BowlingScreen", "bonusMode"));
        assertNotEquals("an opponent other than the player's bowler", 0, Harness.num("BowlingGame", "secondCharacter"));

        // Three wins of a series in bonus mode: the gold cup, and no bowler left to unlock.
        Object screen = Harness.make("BowlingScreen");
        // Match 3 with two earlier wins, plus the player's win in this match, makes a three-win
        // series.
        Harness.set("BowlingScreen", "matchNumber", (byte) 3);
        Harness.set("BowlingScreen", "matchesWon", (byte) 2);
        ((byte[]) Harness.get(screen, "framesPlayed"))[0] = 10;
        ((byte[]) Harness.get(screen, "framesPlayed"))[1] = 10;
        // Ten frames each with player 1 up is the state in which startTurn reports the series
        // result.
        Harness.set(screen, "currentPlayer", (byte) 1);
        assertEquals("the series result", 8, Harness.call(screen, "startTurn"));
        assertEquals("gold", 0, Harness.num("BowlingGame", "cupWon"));
        assertEquals(-1, Harness.num("BowlingScreen", "unlockedCharacter"));
        for (boolean l : locked) {
            assertTrue(!l);
        }
        Harness.assertCleanLog();
    }
}
