package unnamed;

import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;

import java.util.ArrayList;
import java.util.List;

/** The app's shared state. */
public class g20 {
    /** The user; empty until logged in. */
    public static User g = new User("", "");
    public static Location h;
    /** Smart routing: bypass LAN and China. */
    public static boolean i;
    /** Package names for the per-app proxy. */
    public static List<String> k = new ArrayList<>();
    public static boolean l;
    /** Bypass mode: the apps in k go around the tunnel. */
    public static boolean m;
    private static volatile boolean connected;

    public static void b(boolean connected) {
        g20.connected = connected;
    }

    public static boolean c() {
        return connected;
    }
}
