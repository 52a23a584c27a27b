/*
 * Starts the program from scratch, answers yes to the music question, and checks that the title
 * theme plays. It then turns the main menu's music option off and back on. The theme player is
 * read from BowlingGame.musicPlayer, and the sound switch from MidiPlayer.soundEnabled, stored as
 * 1 for on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The music question, and the music option of the main menu. */
public class MusicTest {
    private static boolean soundEnabled() {
        return Harness.num("MidiPlayer", "soundEnabled") == 1;
    }

    private static Player theme() {
        return (Player) Harness.get("BowlingGame", "musicPlayer");
    }

    @Test
    public void yesPlaysTheThemeAndTheMusicOptionTurnsItOffAndOn() throws Exception {
        Harness.start();
        Harness.await("the music question", () -> Harness.game("menu") == 1 && Harness.game("state") == 2, 20000);
        // Fire takes the answer the question starts on, which is yes, since sound is on right
        // after.
        Harness.press(Harness.FIRE);
        assertTrue(soundEnabled());
        Harness.await("the title theme plays", () -> theme() != null && theme().getState() == Player.STARTED, 5000);
        Harness.await("the disco drop", () -> Harness.game("menu") == 2, 5000);
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 10000);

        Harness.openMainMenuItem(4);
        Harness.await("the music option", () -> Harness.game("menu") == 8, 5000);
        // The option opens on off (0), so a single fire turns the music off.
        assertEquals("off", 0, Harness.game("selection"));
        Harness.press(Harness.FIRE);
        assertFalse(soundEnabled());
        Harness.await("the theme stops", () -> theme().getState() != Player.STARTED, 5000);
        Harness.await("back in the main menu", () -> Harness.game("menu") == 3, 5000);

        Harness.openMainMenuItem(4);
        Harness.await("the music option", () -> Harness.game("menu") == 8, 5000);
        // Down moves the option to on before fire picks it.
        Harness.press(Harness.DOWN, Harness.FIRE);
        assertTrue(soundEnabled());
        // MidiPlayer keeps the request until the stopped player reports "stopped", as MMAPI has it;
        // MicroEmulator's MIDI player sends no such event, so the test delivers it.
        Object midi = Harness.call("MidiPlayer", "getInstance");
        // The theme waits as the pending request until its stop is reported.
        assertEquals(theme(), Harness.get(midi, "pending"));
        Harness.call(midi, "playerUpdate", theme(), "stopped", null);
        Harness.await("the theme plays again", () -> theme().getState() == Player.STARTED, 5000);
        Harness.assertCleanLog();
    }
}
