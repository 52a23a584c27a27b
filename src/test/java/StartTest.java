import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Two splash images, 2 s each, then the menu backdrop plays its intro and the menus open. */
public class StartTest {
    @Test
    public void startShowsBothSplashesThenTheMenus() throws Exception {
        long start = System.currentTimeMillis();
        Harness.start();
        Harness.await("the backdrop's intro has played", () -> Harness.game("mode") == 3 && Harness.game("state") == 2, 20000);
        assertTrue("two splashes of 2 s", System.currentTimeMillis() - start >= 4000);
        List<String> loaded = Arrays.asList((String[]) Harness.get("SpriteSheet", "cacheNames"));
        assertTrue(loaded.toString(), loaded.containsAll(Arrays.asList("/OVERLOADED.PNG", "/FUNKYCOPS.PNG", "/MENU_BACKGROUND.BIN")));

        Harness.press(Harness.SOFT2); // no music: the disco drop leads to the main menu
        Harness.await("the main menu", () -> Harness.game("menu") == 3, 10000);
        assertTrue(Harness.log(), !Harness.log().contains("Error creating") && !Harness.log().contains("Exception"));
    }
}
