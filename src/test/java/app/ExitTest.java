package app;

import static org.junit.Assert.*;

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
    }
}
