/*
 * Checks MidiPlayer's track switching against Player proxies that log each start and stop into one
 * shared list, so the test can assert their exact order. The test delivers the "stopped" and
 * "endOfMedia" events itself through playerUpdate. awaitCalls is the only wait between steps.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** MidiPlayer's rules: one track at a time, a request waits for the stop, loops restart. */
public class MidiPlayerTest {
    /**
     * Synchronized because players are started on MidiPlayer's worker threads while the test
     * thread reads the list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** A Player that only records start and stop; its start takes startMillis. */
    private Player player(String name, long startMillis) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start") || method.getName().equals("stop")) {
                        calls.add(name + "." + method.getName());
                    }
                    if (method.getName().equals("start")) {
                        // The delay keeps the worker inside start, so a request can arrive while a
                        // start is still running.
                        Thread.sleep(startMillis);
                    }
                    // getState answers 0 on every call; every other method returns null.
                    return method.getName().equals("getState") ? 0 : null;
                });
    }

    /**
     * Polls for up to 200 × 10 ms, then waits 20 ms more, so an extra call shows up as a wrong
     * count.
     */
    private void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 200 && calls.size() < count; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        assertEquals(calls.toString(), count, calls.size());
    }

    @Test
    public void aRequestWaitsForTheStoppedEventAndALoopRestartsAtItsEnd() throws Exception {
        MidiPlayer midi = MidiPlayer.getInstance();
        Player theme = player("theme", 0);
        Player jingle = player("jingle", 0);
        MidiPlayer.setEnabled(true);

        midi.play(theme, 0);
        awaitCalls(1);
        // The theme is stopped at once, but the jingle starts only after the theme reports
        // "stopped".
        midi.play(jingle, 1);
        awaitCalls(2);
        assertEquals("[theme.start, theme.stop]", calls.toString());
        midi.playerUpdate(theme, "stopped", null);
        awaitCalls(3);
        assertEquals("jingle.start", calls.get(2));
        // The jingle, played with 1, does not restart at its end, so the count stays at 3.
        midi.playerUpdate(jingle, "endOfMedia", null);
        awaitCalls(3);

        midi.play(theme, 0);
        awaitCalls(4);
        // The theme, played with 0, starts again at its end.
        midi.playerUpdate(theme, "endOfMedia", null);
        awaitCalls(5);
        assertEquals("the loop restarts", "theme.start", calls.get(4));

        midi.stopPlayer();
        midi.playerUpdate(theme, "stopped", null);
        MidiPlayer.setEnabled(false);
        midi.play(jingle, 0);
        // With sound disabled the jingle request adds no start, so the sixth call is the stop from
        // stopPlayer.
        awaitCalls(6);
        assertEquals("theme.stop", calls.get(5));

        MidiPlayer.setEnabled(true);
        Player slow = player("slow", 300);
        midi.play(slow, 0);
        awaitCalls(7); // its worker is starting it
        midi.play(jingle, 0);
        awaitCalls(8);
        assertEquals("a request made meanwhile stops it first", "slow.stop", calls.get(7));
        midi.playerUpdate(slow, "stopped", null);
        awaitCalls(9);
        assertEquals("jingle.start", calls.get(8));
    }
}
