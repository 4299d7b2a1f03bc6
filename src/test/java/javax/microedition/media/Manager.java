package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Test stand-in for the device's media: no sound line exists on these machines. It records which
 * track the game asks for and whether a player is playing it.
 */
public final class Manager {
    /** Every track asked for, in order. */
    public static final List<String> asked = new Vector<>();
    /** The track a started player plays, or null. */
    public static volatile String playing;

    public static Player createPlayer(InputStream in, String type) throws IOException {
        byte[] data = readAll(in);
        String track = "unknown";
        for (String name : new String[] {"/midi/m.mid", "/midi/x.mid"}) {
            if (Arrays.equals(data, readAll(Manager.class.getResourceAsStream(name)))) {
                track = name;
            }
        }
        asked.add(track);
        final String name = track;
        final int[] state = {Player.REALIZED};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "start":
                    state[0] = Player.STARTED;
                    playing = name;
                    break;
                case "stop":
                case "close":
                    state[0] = method.getName().equals("stop") ? Player.PREFETCHED : Player.CLOSED;
                    if (playing == name) {
                        playing = null;
                    }
                    break;
                case "getState":
                    return state[0];
                default:
                    break;
            }
            return method.getReturnType() == long.class ? (Object) 0L : null;
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
