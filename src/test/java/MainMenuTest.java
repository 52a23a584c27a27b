/*
 * Checks that the main menu's five items wrap at both ends, that each item opens its own menu and
 * returns on its back key, and that F2 plays the outro and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu, and F2's way out of it. */
public class MainMenuTest {
    /**
     * Opens the item, waits for its menu, then leaves with the given key and waits for the main
     * menu (3).
     */
    private static void opens(int item, int menu, int back) throws Exception {
        Harness.openMainMenuItem(item);
        Harness.await("menu " + menu, () -> Harness.game("menu") == menu, 5000);
        Harness.press(back);
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 5000);
    }

    @Test
    public void itemsWrapOpenTheirMenusAndF2EndsTheProgram() throws Exception {
        Harness.toMainMenu();
        assertEquals(0, Harness.game("selection"));
        Harness.press(Harness.UP);
        // Up from item 0 wraps to item 4, the last of the five.
        assertEquals("up wraps to the last item", 4, Harness.game("selection"));
        Harness.press(Harness.DOWN);
        assertEquals("down wraps to the first item", 0, Harness.game("selection"));

        opens(0, 10, Harness.SOFT2);
        opens(1, 4, Harness.FIRE);
        opens(2, 6, Harness.FIRE);
        opens(3, 7, Harness.SOFT1);
        opens(4, 8, Harness.SOFT2);

        // F2 pressed in the main menu ends the program.
        Harness.press(Harness.SOFT2);
        Harness.await("the outro", () -> Harness.game("state") == 3, 5000);
        Harness.await("the MIDlet is destroyed", () -> Harness.get("GameMIDlet", "canvas") == null, 10000);
        Harness.assertCleanLog();
    }
}
