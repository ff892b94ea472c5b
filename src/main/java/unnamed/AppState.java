package unnamed;

import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;

import java.util.ArrayList;
import java.util.List;

/** The app's shared state. */
public class AppState {
    /** Empty until logged in. */
    public static User user = new User("", "");
    public static Location location;
    public static boolean bypassChina;
    /** Package names for the per-app proxy. */
    public static List<String> apps = new ArrayList<>();
    public static boolean perApp;
    public static boolean bypassApps;
    private static volatile boolean connected;

    public static void setConnected(boolean connected) {
        AppState.connected = connected;
    }

    public static boolean isConnected() {
        return connected;
    }
}
