/*
 * Drives Background directly, drawing into a 176x220 off-screen image with a blank 8x8 sheet, and
 * steps it in 0.1 s frames to check that the intro, the outro and both kinds of slide each end
 * within a bounded number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every animation must finish, or a menu or the bowler selection never moves on. */
public class BackgroundTest {
    /**
     * At 1638 per frame the intro and outro move 3276 a step, so from 0 or 16384 the sixth step is
     * the one that clamps and ends them.
     */
    private static final int FRAME = 1638; // the longest step GameCanvas hands on, 0.1 s

    private static Graphics graphics;
    private static SpriteSheet tile;

    @BeforeClass
    public static void device() throws Exception {
        Harness.start(); // MicroEmulator's device makes images
        graphics = Image.createImage(176, 220).getGraphics();
        tile = SpriteSheet.createBlank("/tile", 8, 8);
    }

    @Test
    public void introAndOutroFinish() {
        Background background = new Background("Main", tile, 176, 220, 0xB60DD3, 0xD83AF3);
        background.reset();
        int frames = 0;
        while (!background.updateIntro(FRAME)) {
            assertFalse(background.draw(graphics, FRAME));
            assertTrue("intro ends", ++frames < 10);
        }
        // A zero step keeps shown clamped at 16384, so the finished intro still reports true.
        assertTrue(background.updateIntro(0));
        assertFalse(background.draw(graphics, FRAME));
        frames = 0;
        // draw returns true only once the outro flag is set and shown has been clamped to 0, here
        // on the sixth pass.
        do {
            background.updateOutro(FRAME);
            assertTrue("outro ends", ++frames < 10);
        } while (!background.draw(graphics, FRAME));
        assertTrue(background.draw(graphics, 0));
    }

    @Test
    public void slidesWaitTheirDelayAndEndExactlyAtTheirEnds() {
        Background background = new Background("Green", tile, 29, 130, 0, 0);
        assertEquals(0, background.getOffset(FRAME));
        assertFalse(background.moving);

        // The 4915 delay makes slideTime start at -4915; after two frames it is -1639, progress
        // clamps to 0 and the slide-in offset stays at 176.
        background.slideTo(4915, 176, true);
        assertEquals(176, background.getOffset(FRAME));
        assertEquals(176, background.getOffset(FRAME));
        assertTrue("moving through the delay", background.moving);
        int last = 176;
        for (int frame = 0; background.moving; frame++) {
            // Steps of 546 need 14 calls to lift slideTime from -1639 to at least 5462, where
            // slideTime * 3 reaches 16384; the clamp then makes the last offset exactly 0.
            int offset = background.getOffset(FRAME / 3);
            assertTrue(offset <= last);
            last = offset;
            assertTrue("slide in ends", frame < 40);
        }
        assertEquals(0, last);
        assertEquals(0, background.getOffset(0));

        // With no delay each 1638 step adds 4914 to progress, so the fourth step stops the slide
        // and the clamp leaves the offset at exactly 179.
        background.slideTo(0, 179, false);
        while (background.moving) {
            background.getOffset(FRAME);
        }
        assertEquals(179, background.getOffset(FRAME));
    }
}
