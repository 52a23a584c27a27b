/*
 * Tests the computer bowler of game types 1 and 2, first on the running lane and then on a lane
 * built outside the frame loop. After the player's strike, the first test checks that the computer
 * aims off centre by about half of strengthFor(2) and bowls its own frame. The second stands
 * chosen pin groups up, reruns one update from state 1 ten times per group and checks every aim
 * falls in the range given for that group.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The computer opponent of game types 1 and 2. */
public class ComputerTest {
    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
    }

    @Test
    public void theComputerRollsItsFrameOnItsOwn() throws Exception {
        Harness.startLane(1, 0, 0, 2);
        Harness.roll(Harness.ALL_PINS);
        assertEquals("the computer's turn", 1, Harness.screen("currentPlayer"));
        Harness.await("it aims and throws", () -> Harness.screen("gameState") >= 5, 10000);
        // The distance from 9830 is what is compared with the expected spread.
        int offCentre = Math.abs(Harness.screen("aimX") - 9830);
        // The shift halves the strength, for example 4000 gives 2000.
        int spread = (Integer) Harness.call("BowlingScreen", "strengthFor", 2) >> 1;
        // Half its strength off centre, less a jitter below 1638.
        assertTrue(offCentre + " off centre", Math.abs(offCentre - spread) < 1638);
        Harness.await("its frame is played", () -> Harness.screen("currentPlayer") == 0, 40000);
        assertEquals(1, ((byte[]) Harness.get(Harness.screen(), "framesPlayed"))[1]);
        Harness.assertCleanLog();
    }

    /** Where the computer aims its second roll at these standing pins, over ten tries. */
    private static int[] secondRollAims(Object screen, int... standing) {
        Object[] pins = (Object[]) Harness.get(screen, "pins");
        for (int pin = 0; pin < 10; pin++) {
            // Every pin is knocked down first so that pins from the previous group do not stay up.
            Harness.set(pins[pin], "fallen", true);
        }
        for (int pin : standing) {
            Harness.set(pins[pin], "fallen", false);
        }
        // pinsDown matches the standing list, for example 8 when two pins stand.
        Harness.set(screen, "pinsDown", (byte) (10 - standing.length));
        int[] aims = new int[10];
        for (int i = 0; i < aims.length; i++) {
            // Each try resets the state to 1 before one update, so all ten aims come from the same
            // step, which can differ by jitter.
            Harness.set(screen, "gameState", 1);
            Harness.call(screen, "update", 1);
            aims[i] = Harness.num(screen, "aimX");
        }
        return aims;
    }

    private static void allWithin(int[] aims, int low, int high) {
        for (int aim : aims) {
            assertTrue(aim + " not in " + low + ".." + high, aim >= low && aim <= high);
        }
    }

    @Test
    public void theSecondRollAimsAtTheZoneWithMostStandingPins() {
        Harness.set("BowlingGame", "gameType", 1);
        byte[] characters = (byte[]) Harness.get("BowlingGame", "selectedCharacters");
        characters[0] = 0;
        characters[1] = 2;
        Object screen = Harness.make("BowlingScreen"); // a lane the frame loop does not drive
        Harness.set(screen, "currentPlayer", (byte) 1);

        // Pins 0 and 6 standing aim at the centre range although pin 6 alone aims far left.
        allWithin(secondRollAims(screen, 0, 6), 5461, 14199); // the head pin: the centre
        allWithin(secondRollAims(screen, 1, 2), 5461, 14199); // both sides
        allWithin(secondRollAims(screen, 1), 4915, 8737); // left
        allWithin(secondRollAims(screen, 2, 4), 10923, 14745); // right
        allWithin(secondRollAims(screen, 6), 3276, 6551); // far left corner
        allWithin(secondRollAims(screen, 5, 9), 13109, 16384); // far right corner
    }
}
