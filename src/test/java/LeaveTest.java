import org.junit.Test;

/** # leaves from anywhere; F2 in the main menu is covered by MainMenuTest. */
public class LeaveTest {
    @Test
    public void hashEndsTheProgramFromTheBowlerSelection() throws Exception {
        Harness.toMainMenu();
        Harness.openMainMenuItem(0);
        Harness.await("the game types", () -> Harness.game("menu") == 10, 5000);
        Harness.choose(0);
        Harness.await("the bowler selection", () -> Harness.game("mode") == 6, 10000);
        Harness.press('#');
        Harness.await("the MIDlet is destroyed", () -> Harness.get("GameMIDlet", "canvas") == null, 5000);
        Harness.assertCleanLog();
    }
}
