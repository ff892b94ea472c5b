/*
 * Fetches locations off the main thread and posts them to the chooser; a failed fetch empties it.
 */
package unnamed;

import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.ui.MainActivity;

import java.util.List;

public class Locations {
    /** Runs off the main thread. */
    public static void refresh() {
        List<Location> locations = Api.locations();
        MainActivity.instance.runOnUiThread(() -> MainActivity.instance.home.show(locations));
    }
}
