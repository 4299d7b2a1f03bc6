package app;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.microedition.media.Manager;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() {
        Game.start();
        assertNotNull(Manager.playing);
        assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
        Game.choose("Выход");
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Midlet.instance, 3000);
        assertNull(Manager.playing);
        // The frame loop must end. The emulator interrupts a destroyed MIDlet's threads, which
        // frees the loop's refresh; the system class loader used here leaves that to the test.
        Game.waitFor(() -> {
            List<Thread> loops = frameLoops();
            loops.forEach(Thread::interrupt);
            return loops.isEmpty();
        }, 3000);
    }

    private static List<Thread> frameLoops() {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue()).anyMatch(
                frame -> frame.getClassName().equals("app.MainCanvas") && frame.getMethodName().equals("run")))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }
}
