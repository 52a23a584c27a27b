/*
 * Checks PhysicsBody's collision rules with one ball and standing pins. Each hit computes one step
 * for both bodies and then lets the moving body collide with the other. The assertions read the
 * fields collide sets: fallen, collided, velocity, side and animation. collide returns 1 for a
 * contact and 0 for none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a roll rests on: which hits move a pin, how a hit is classed, and fallen pins. */
public class PhysicsBodyTest {
    private static final int DT = 1638;
    private static final int PIN_X = 9830;
    private static final int PIN_Y = 115508;

    private static PhysicsBody pin() {
        // Group 1 marks a pin; the ball gets group -1, and a second pin gets group 2 in the pair
        // test.
        PhysicsBody pin = new PhysicsBody(PIN_X, PIN_Y, 1015, 19660);
        pin.group = 1;
        return pin;
    }

    /** A ball dx to the side of the pin, a little short of it, rolling down the lane. */
    private static PhysicsBody ball(int dx, int speed) {
        // The ball starts 4000 short of the pin and dx to its side, rolling toward it at the given
        // speed.
        PhysicsBody ball = new PhysicsBody(PIN_X + dx, PIN_Y - 4000, 1720, 131072);
        ball.group = -1;
        ball.velY = speed;
        return ball;
    }

    /** One step of both bodies as update case 7 takes it; returns what collide returns. */
    private static int hit(PhysicsBody ball, PhysicsBody pin) {
        ball.computeStep(DT);
        pin.computeStep(DT);
        return ball.collide(pin);
    }

    @Test
    public void aBallOutOfReachOrStandingStillLeavesThePinAlone() {
        PhysicsBody pin = pin();
        PhysicsBody far = ball(0, 60000);
        // Moved 40000 short, the ball cannot reach the pin in one step.
        far.posY = PIN_Y - 40000;
        assertEquals(0, hit(far, pin));
        // A ball with zero speed causes no contact even at close range.
        assertEquals(0, hit(ball(0, 0), pin));
        assertEquals(0, pin.velY);
        assertFalse(pin.fallen || pin.collided);
    }

    @Test
    public void hitsAreClassedByTheirStrengthAndSide() {
        PhysicsBody head = pin();
        // A straight ball at 60000 gives a contact, a fall forward and animation 1.
        assertEquals(1, hit(ball(0, 60000), head));
        assertTrue(head.fallen && head.collided && head.velY > 0);
        assertEquals("a hard hit", 1, head.animation);
        head.velY = 0;
        head.computeStep(DT);
        assertEquals("once it slows, it falls to its side", 2, head.animation);

        PhysicsBody fromRight = pin();
        // A ball 2000 to the right gives animation 3 on side 1 and pushes the pin left.
        hit(ball(2000, 40000), fromRight);
        assertEquals(3, fromRight.animation);
        assertEquals(1, fromRight.side);
        assertTrue("pushed away from the ball", fromRight.velX < 0);

        PhysicsBody fromLeft = pin();
        hit(ball(-2000, 40000), fromLeft);
        assertEquals(2, fromLeft.animation);
        assertEquals(0, fromLeft.side);

        PhysicsBody touched = pin();
        PhysicsBody slow = ball(1500, 3000);
        slow.posY = PIN_Y - 2200;
        // A slow ball at 3000 from just 2200 short only touches the pin, giving animation 4.
        assertEquals(1, hit(slow, touched));
        assertEquals("a touch makes it bounce", 4, touched.animation);

        // A harder hit afterwards leaves the first class in place.
        hit(ball(0, 120000), touched);
        assertEquals("the first hit decides", 4, touched.animation);

        PhysicsBody rolling = pin();
        // A pin already moving at 30000 gains less speed, so the same hit that gave 1 now gives 2.
        rolling.velY = 30000;
        hit(ball(0, 60000), rolling);
        assertEquals("classed by the change in its speed", 2, rolling.animation);
    }

    @Test
    public void aPairCollidesOncePerStepAndFallenPinsStayFallen() {
        PhysicsBody a = pin();
        PhysicsBody b = pin();
        b.group = 2;
        b.posY = PIN_Y - 2500;
        b.velY = 60000;
        a.computeStep(DT);
        b.computeStep(DT);
        // The step reports the contact once: the second call on the same pair returns 0.
        assertEquals(1, b.collide(a));
        assertEquals("the other side of the same contact", 0, a.collide(b));
        a.move(false, 16384);
        b.move(false, 16384);
        // clearState zeroes velocity and animation but keeps the fallen flag.
        a.clearState();
        assertTrue("clearState keeps a pin down", a.fallen);
        assertEquals(0, a.velY);
        assertEquals(0, a.animation);
    }
}
