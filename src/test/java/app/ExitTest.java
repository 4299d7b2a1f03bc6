package app;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Manager;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMidlet() {
        Game.start();
        assertNotNull(Manager.playing);
        assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
        Thread frameLoop = Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue()).anyMatch(
                frame -> frame.getClassName().equals("app.MainCanvas") && frame.getMethodName().equals("run")))
                .findFirst().get().getKey();
        Game.choose("Выход");
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Midlet.instance, 3000);
        assertNull(Manager.playing);
        // The frame loop must end. The emulator interrupts a destroyed MIDlet's threads, which
        // frees the loop's refresh; the system class loader used here leaves that to the test.
        Game.waitFor(() -> {
            frameLoop.interrupt();
            return !frameLoop.isAlive();
        }, 3000);
    }
}
