/*
 * Plays rolls on the lane, with the keys or through Harness.roll, and checks the pins, score sheet
 * and stats that the screen keeps in its fields. In a keyed roll, fire shows the arrows to press
 * while the power bar fills. Fire then stops the aim swing and the spin swing, and the ball runs
 * through the walk-up, the pin deck and the sweep. The sheet keeps five shorts per frame: offset 0
 * is the first roll, 2 the frame score with its bonus, 3 the running total and 4 the mark. The
 * class setup reaches the main menu once, and each test starts its own lane from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A roll by keys, scoring as players take turns, and the funky shot. */
public class RollTest {
    /**
     * Indexed by the values in pressKeys, 0 to 3.
     */
    private static final int[] ARROWS = {Harness.LEFT, Harness.RIGHT, Harness.UP, Harness.DOWN};

    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
    }

    private static short[] sheet(int player) {
        // One sheet row per player, read from the current screen each time.
        return ((short[][]) Harness.get(Harness.screen(), "frames"))[player];
    }

    private static byte stat(String name, int player) {
        return ((byte[]) Harness.get(Harness.screen(), name))[player];
    }

    private static Object pin(int pin) {
        return ((Object[]) Harness.get(Harness.screen(), "pins"))[pin];
    }

    /**
     * Sums the 0-or-1 fallen flag over the ten pins.
     */
    private static int pinsDown() {
        int down = 0;
        for (int pin = 0; pin < 10; pin++) {
            down += Harness.num(pin(pin), "fallen");
        }
        return down;
    }

    /** Fires, then presses the first arrows shown while the power bar fills. */
    private static void fireAndPressTheArrows(int count) throws Exception {
        // Waits for aiming (2), fires, and waits for the arrows (state 3 with no press delay left)
        // before reading them.
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        Harness.press(Harness.FIRE);
        Harness.await("the arrows show", () -> Harness.screen("gameState") == 3 && Harness.screen("pressDelay") <= 0, 5000);
        byte[] keys = (byte[]) Harness.get(Harness.screen(), "pressKeys");
        for (int key = 0; key < count; key++) {
            Harness.press(ARROWS[keys[key]]);
        }
    }

    @Test
    public void aRollByKeysKnocksPinsDownAndIsScored() throws Exception {
        Harness.startLane(0, 0, 0);
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        // The aim is recorded before left is held and compared with it afterwards.
        int aim = Harness.screen("aimX");
        Harness.hold(Harness.LEFT, 300);
        assertTrue("left moves the aim", Harness.screen("aimX") < aim);
        // Holding right for the same time moves the aim back toward where it started.
        Harness.hold(Harness.RIGHT, 300);

        Harness.press(Harness.FIRE);
        Harness.await("the arrows show", () -> Harness.screen("gameState") == 3 && Harness.screen("pressDelay") <= 0, 5000);
        Harness.hide(150000); // the next step is capped at 0.1 s
        byte[] keys = (byte[]) Harness.get(Harness.screen(), "pressKeys");
        for (int key = 0; key < 11; key++) { // past the 4 keys, matching arrows count for nothing
            // The index stops at 9, so the eleven presses all read from the first ten entries.
            Harness.press(ARROWS[keys[Math.min(key, 9)]]);
        }
        // The index stops at 4 after the four counted keys.
        assertEquals(4, Harness.screen("pressIndex"));
        byte[] hits = (byte[]) Harness.get(Harness.screen(), "keysHit");
        assertEquals("every arrow hit", 4, hits[0] + hits[1] + hits[2] + hits[3]);
        Harness.await("the power bar is full", () -> Harness.screen("throwPhase") == 1, 5000);
        // Four hits give energy level 4.
        assertEquals(4, stat("energyLevels", 0));

        // Stop the aim swing where it points at the aim, and the spin swing at once: a straight ball.
        Harness.await("the swing points at the aim", () -> Math.abs(19660L * Harness.screen("aimSwing") / 16384 - Harness.screen("aimX")) < 300, 10000);
        Harness.press(Harness.FIRE);
        Harness.await("the spin swing", () -> Harness.screen("throwPhase") == 2, 2000);
        Harness.press(Harness.FIRE);
        Harness.await("the walk-up", () -> Harness.screen("gameState") == 5, 2000);
        Harness.await("the pin deck", () -> Harness.screen("gameState") == 7, 10000);
        Harness.await("the view zooms", () -> Harness.screen("laneScale") > 16384, 5000);
        Harness.await("the sweep", () -> Harness.screen("gameState") == 8, 10000);
        int down = pinsDown();
        assertTrue("the ball knocked pins down", down > 0);
        Harness.await("the next roll", () -> Harness.screen("gameState") == 0, 20000);
        // The first roll's pin count is kept at offset 0 of the first frame.
        assertEquals(down, sheet(0)[0]);
        // A strike ends the frame at once; otherwise the second roll follows.
        assertTrue(down == 10 ? stat("framesPlayed", 0) == 1 : Harness.screen("rollIndex") == 1);
        Harness.assertCleanLog();
    }

    @Test
    public void playersTakeTurnsAndFramesAreScoredWithTheirBonuses() throws Exception {
        Harness.startLane(3, 0, 0, 1);
        // A strike marks the frame 2 and passes the turn.
        Harness.roll(Harness.ALL_PINS);
        assertEquals("a strike ends the frame", 1, stat("framesPlayed", 0));
        assertEquals(2, sheet(0)[4]);
        assertEquals(1, stat("strikes", 0));
        assertEquals("the next player's turn", 1, Harness.screen("currentPlayer"));

        Harness.roll(0, 1, 2);
        assertEquals("the same player rolls again", 1, Harness.screen("currentPlayer"));
        Harness.roll(3, 4, 5, 6, 7, 8, 9);
        assertEquals(1, sheet(1)[4]);
        assertEquals(1, stat("spares", 1));
        assertEquals(0, Harness.screen("currentPlayer"));

        // Frame two is 4 then 2, so the strike scores 10 + 6 = 16 and the running total is 16 + 6
        // = 22.
        Harness.roll(0, 1, 2, 3);
        Harness.roll(4, 5);
        assertEquals("a strike earns the next two rolls", 16, sheet(0)[2]);
        assertEquals("running total", 22, sheet(0)[5 + 3]);
        // Player 1 knocks 4, then nothing, so the spare scores 10 + 4 = 14 and the running total
        // 14 + 4 = 18.
        Harness.roll(0, 1, 2, 3);
        Harness.roll();
        assertEquals("a spare earns the next roll", 14, sheet(1)[2]);
        assertEquals(18, sheet(1)[5 + 3]);
        Harness.assertCleanLog();
    }

    @Test
    public void aFullEnergyBarMakesTheFunkyShot() throws Exception {
        Harness.startLane(0, 0, 0);
        // Column 4 of character 0's stats is the energy needed for the funky shot.
        int energy = ((int[][]) Harness.get("CharacterData", "stats"))[0][4];
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        ((byte[]) Harness.get(Harness.screen(), "energyLevels"))[0] = (byte) (energy - 1);
        fireAndPressTheArrows(1);
        Harness.await("the funky shot", () -> Harness.screen("gameState") == 4, 10000);
        Object ball = Harness.get(Harness.screen(), "ball");
        Harness.await("the enlarged ball", () -> Harness.num(ball, "radius") > 131072, 2000);
        Harness.press(Harness.FIRE);
        // The fire press during the funky shot (state 4) counts it.
        assertEquals("counted as a funky shot", 1, stat("funkyShots", 0));
        Harness.await("the next frame", () -> stat("framesPlayed", 0) == 1, 20000);
        assertEquals("every pin falls", 10, sheet(0)[0]);

        // With the front three down, the side shot aims at a standing corner.
        Harness.roll(0, 1, 2);
        Harness.await("aiming", () -> Harness.screen("gameState") == 2, 20000);
        ((byte[]) Harness.get(Harness.screen(), "energyLevels"))[0] = (byte) (energy - 1);
        fireAndPressTheArrows(1);
        Harness.await("the funky shot", () -> Harness.screen("gameState") == 4, 10000);
        Harness.press(Harness.FIRE);
        // The side shot sets aimX to 16384 and sideHit to 1, and flags pins 5 and 9.
        assertEquals(16384, Harness.screen("aimX"));
        assertEquals(1, Harness.screen("sideHit"));
        assertTrue(Harness.num(pin(5), "flagged") == 1 && Harness.num(pin(9), "flagged") == 1);
        Harness.await("the frame ends", () -> stat("framesPlayed", 0) == 2, 20000);
        // Frame two's mark is 1, a spare, after the side shot clears the rest.
        assertEquals("a spare", 1, sheet(0)[5 + 4]);
        Harness.assertCleanLog();
    }
}
