/*
 * Walks the running game through the game-type menu and the bowler selection. Test a checks that
 * type 1 sets one extra player, and that type 3 with player count item 1 sets gameType 3 with two
 * extra players, leaving three players to choose. Test b carries on from that selection, hence the
 * fixed order: a locked bowler is refused, each of the three players picks one, and the lane that
 * loads holds their choices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game type, then the bowler selection that follows it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSetupTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
    }

    private static void chooseGameType(int type) throws Exception {
        Harness.openMainMenuItem(0);
        // Menu 10 lists the game types.
        Harness.await("the game types", () -> Harness.game("menu") == 10, 5000);
        Harness.choose(type);
    }

    private static Object lane(int index) {
        return ((Object[]) Harness.get(Harness.game(), "backgrounds"))[index];
    }

    @Test
    public void a_gameTypesSetTheMatchAndPlayerCount() throws Exception {
        chooseGameType(1);
        Harness.await("the bowler selection", () -> Harness.game("mode") == 6, 10000);
        assertEquals("one match against the computer", 1, Harness.num("BowlingGame", "gameType"));
        assertEquals(1, Harness.num("BowlingGame", "extraPlayers"));

        // Mode 3 rebuilds the menus, so the second type starts from the main menu without back
        // keys.
        Harness.switchTo(3);
        chooseGameType(3);
        // Type 3 asks for the player count in menu 9 before the bowler selection.
        Harness.await("the player count", () -> Harness.game("menu") == 9, 5000);
        Harness.choose(1);
        Harness.await("the bowler selection", () -> Harness.game("mode") == 6, 10000);
        assertEquals("multi-player", 3, Harness.num("BowlingGame", "gameType"));
        assertEquals("three players", 2, Harness.num("BowlingGame", "extraPlayers"));
    }

    @Test
    public void b_eachPlayerChoosesAnUnlockedBowlerThenTheLaneLoads() throws Exception {
        Harness.lanesIn();
        // From selection 0, three RIGHT presses reach bowler 3, which is still locked here.
        Harness.press(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        assertEquals(3, Harness.game("selection"));
        Harness.press(Harness.FIRE);
        // The pause gives the frame loop time to start a slide if the choice were taken; a refused
        // choice starts none.
        Thread.sleep(300);
        // firstColumn indexes the leftmost of the three lanes in view.
        assertFalse("a locked bowler refuses", Harness.num(lane(Harness.game("firstColumn")), "moving") == 1);
        assertEquals(0, Harness.game("choosingPlayer"));

        // Two LEFT presses bring the selection from 3 to bowler 1 for player 1.
        Harness.press(Harness.LEFT, Harness.LEFT, Harness.FIRE);
        Harness.await("player 2 chooses", () -> Harness.game("choosingPlayer") == 1, 5000);
        Harness.lanesIn();
        Harness.press(Harness.RIGHT, Harness.FIRE);
        Harness.await("player 3 chooses", () -> Harness.game("choosingPlayer") == 2, 5000);
        Harness.lanesIn();
        Harness.press(Harness.LEFT, Harness.LEFT, Harness.FIRE);

        Harness.await("the lane opens", () -> Harness.game("mode") == 7, 20000);
        // Choices are kept in player order; the fourth slot is untouched.
        assertArrayEquals(new byte[] {1, 2, 0, 0}, (byte[]) Harness.get("BowlingGame", "selectedCharacters"));
        assertTrue("the loading screen counted up", Harness.num("BowlingGame", "loadProgress") >= 100);
        Object screen = Harness.get(Harness.game(), "bowlingScreen");
        // maxPlayers is 2 for three players, the same count as extraPlayers.
        assertEquals(2, Harness.num(screen, "maxPlayers"));
        // The lane copies the choices into a six-slot array, leaving the rest 0.
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0}, (byte[]) Harness.get(screen, "playerCharacters"));
        Harness.assertCleanLog();
    }
}
