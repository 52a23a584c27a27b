/*
 * Pauses a lane while aiming and checks the pause menu. Fire opens the scoreboard, whose pages
 * flip with left and right. The sound option toggles and relabels itself. F1 resumes, and F2 twice
 * quits to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu of the lane. */
public class PauseTest {
    private static boolean sound() {
        return Harness.num("MidiPlayer", "soundEnabled") == 1;
    }

    @Test
    public void pauseShowsTheScoreboardPagesTogglesSoundResumesAndQuits() throws Exception {
        Harness.toMainMenu();
        Harness.startLane(3, 1, 0, 1, 2);
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        // F2 pauses (state 9) and keeps state 2 in previousState so it can be resumed.
        Harness.press(Harness.SOFT2);
        assertEquals("paused", 9, Harness.screen("gameState"));
        assertEquals(2, Harness.screen("previousState"));

        Harness.press(Harness.FIRE);
        assertEquals("the scoreboard", 1, Harness.screen("pausePage"));
        Harness.press(Harness.RIGHT);
        // The second page shows players 3 and 4.
        assertEquals("players 3 and 4", 1, Harness.screen("scorePage"));
        Harness.press(Harness.LEFT);
        assertEquals("players 1 and 2", 0, Harness.screen("scorePage"));
        Harness.press(Harness.SOFT1);
        assertEquals("back to the options", 0, Harness.screen("pausePage"));
        assertEquals(9, Harness.screen("gameState"));

        // The sound is toggled twice so the test leaves it as it found it.
        boolean before = sound();
        Harness.press(Harness.DOWN, Harness.FIRE);
        assertEquals(!before, sound());
        // Label 1 of the pause options follows the current sound setting.
        assertEquals(sound() ? "sound on" : "sound off", ((String[]) Harness.get(Harness.screen(), "labels"))[1]);
        Harness.press(Harness.FIRE);
        assertEquals(before, sound());

        Harness.press(Harness.SOFT1);
        // F1 counts as fire too, so the press that resumes aiming may also start the throw.
        assertTrue("resumed", Harness.screen("gameState") == 2 || Harness.screen("gameState") == 3);
        // The first F2 pauses again, and the second quits.
        Harness.press(Harness.SOFT2, Harness.SOFT2);
        Harness.await("quit to the main menu", () -> Harness.game("mode") == 3 && Harness.game("menu") == 3, 10000);
        Harness.assertCleanLog();
    }
}
