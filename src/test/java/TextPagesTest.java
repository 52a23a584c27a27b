/*
 * Checks the menu text pages and the font and sheet code behind them. BeforeClass reaches the main
 * menu and caches BowlingGame's texts; open then picks an item and waits for its menu number. Each
 * page test leaves with FIRE, so the next open finds menu 3 again. Page lines read through Harness
 * are compared with texts entries and with BitmapFont.wrapText run on the game font's baseFont,
 * and scrolling is driven by holding keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The instructions and about pages, and the high-score table. */
public class TextPagesTest {
    private static String[] texts;

    @BeforeClass
    public static void mainMenu() throws Exception {
        Harness.toMainMenu();
        texts = (String[]) Harness.get("BowlingGame", "texts");
    }

    private static Object baseFont() {
        return Harness.get(Harness.get(Harness.game(), "font"), "baseFont");
    }

    private static String[] wrap(String text, int width) {
        return (String[]) Harness.call("BitmapFont", "wrapText", text, width, true, baseFont());
    }

    private static int scroll() {
        return Harness.game("scrollPosition");
    }

    private static void open(int item, int menu) throws Exception {
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 5000);
        Harness.openMainMenuItem(item);
        Harness.await("menu " + menu, () -> Harness.game("menu") == menu, 5000);
    }

    @Test
    public void instructionsScrollBetweenTheirEndsAndAboutBreaksAtBars() throws Exception {
        open(2, 6);
        String[] lines = Harness.lines();
        assertEquals(texts[2], lines[0]);
        // The title comes first, then texts[6] wrapped to 176 - 36 = 140 pixels.
        assertArrayEquals(wrap(texts[6], 176 - 36), Arrays.copyOfRange(lines, 1, lines.length));
        // The scroll range is the number of body lines times lineHeight, and the window is 220 -
        // 80 = 140 pixels tall.
        int scrollMax = (lines.length - 1) * Harness.num(Harness.get(Harness.game(), "font"), "lineHeight");
        int clip = 220 - 80;
        assertTrue("the page is longer than its window", scrollMax > clip);
        Harness.hold(Harness.DOWN, 4000);
        // scrollPosition is held shifted left 14 bits, so the bottom stop is (scrollMax - clip) <<
        // 14; the shift binds after the subtraction.
        assertEquals("stops at the last line", scrollMax - clip << 14, scroll());
        Harness.hold(Harness.UP, 4000);
        assertEquals("stops at the first line", 0, scroll());
        Harness.press(Harness.FIRE);

        open(3, 7);
        // The about page breaks at bars into three lines after its title.
        assertArrayEquals(new String[] {texts[3], "A bowling game for phones.", "Placeholder art.", "Press OK to go back."}, Harness.lines());
        Harness.hold(Harness.DOWN, 500);
        assertEquals("a page that fits does not scroll", 0, scroll());
        Harness.press(Harness.FIRE);
        Harness.assertCleanLog();
    }

    @Test
    public void highScoresShowTheDefaultTable() throws Exception {
        open(1, 4);
        String[] lines = Harness.lines();
        // The default table comes from texts 57 and 58, both comma-separated; row i shows rank i +
        // 1, two spaces and the name, and ends with the score.
        String[] names = texts[57].split(",");
        String[] scores = texts[58].split(",");
        assertEquals(11, lines.length);
        assertEquals(texts[4], lines[0]);
        for (int i = 0; i < 10; i++) {
            assertTrue(lines[i + 1], lines[i + 1].contains((i + 1) + ".  " + names[i]) && lines[i + 1].endsWith(scores[i]));
        }
        Harness.press(Harness.FIRE);
    }

    @Test
    public void wrapTextFillsTheWidthBreaksAtBarsAndKeepsLongWords() throws Exception {
        // A line is measured with the space that ends it.
        int twoWords = (Integer) Harness.call(baseFont(), "drawText", null, "aaa bbb ", 0, 0);
        // Exactly the width of "aaa bbb " fits two words, and one pixel less pushes bbb to the
        // next line. A bar breaks the line even at width 1000, and a word wider than the line is
        // kept whole.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, wrap("aaa bbb ccc", twoWords));
        assertArrayEquals(new String[] {"aaa", "bbb ccc"}, wrap("aaa bbb ccc", twoWords - 1));
        assertArrayEquals(new String[] {"aaa", "bbb ccc"}, wrap("aaa|bbb ccc", 1000));
        assertArrayEquals(new String[] {"aaaaaaaaaa"}, wrap("aaaaaaaaaa", 10));
    }

    @Test
    public void fontsFindGlyphsByTheLowByteAndSheetsOf256ColoursTakeAForcedPalette() {
        // 130 glyphs indexed by letters past Latin-1; glyph i is i + 1 wide.
        Object glyphs = Harness.make("SpriteSheet");
        Image[] frames = new Image[130];
        char[] index = new char[frames.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(i + 1, 8);
            index[i] = (char) (0x100 + i);
        }
        Harness.set(glyphs, "frames", frames);
        Harness.set(glyphs, "offsetX", new short[frames.length]);
        Object font = Harness.make("BitmapFont", glyphs, index, 4);
        assertEquals(130, (int) (Integer) Harness.call(font, "drawText", null, "\u0181", 0, 0));

        // Its file, among the tests' resources, stores 256 colours (count byte 0); tweak 0x80
        // replaces them.
        Harness.call(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader(), "addURL",
                TextPagesTest.class.getProtectionDomain().getCodeSource().getLocation());
        Object sheet = Harness.make("SpriteSheet", "/sheet256.bin", 0x80, null, null);
        assertEquals(6, Harness.num(sheet, "width"));
        assertEquals(5, Harness.num(sheet, "height"));
        assertEquals(6, ((Image[]) Harness.get(sheet, "frames"))[0].getWidth());
        // readPalette returns three bytes for each of the 256 colours.
        assertEquals(256 * 3, ((byte[]) Harness.call("SpriteSheet", "readPalette", "/sheet256.bin", false)).length);
        Harness.assertCleanLog();
    }
}
