/*
 * Starts the app for a manual run and supplies the helpers that AppTest uses. launch starts the
 * account server from data.json once per JVM, points Api at it, makes SSR binds reach an
 * SsrService instance and waits for the chooser to fill. settle stands in for the running app: it
 * pumps the main looper and runs the services the app asks to start, until a condition holds.
 * start connects to each of the six locations in turn and prints the screen.
 */
package com.mj.leapvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bige0.shadowsocksr.SsrService;
import com.mj.leapvpn.ui.MainActivity;
import com.mj.leapvpnnew.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import server.AccountServer;
import unnamed.Api;
import unnamed.AppState;

/** The start that README tells of; the tests use its part of the host too. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Counts up across all settle calls, so each started service gets its own start id, the first
     * being 1.
     */
    private static int startId;
    private static HttpServer server;

    /** Launches the app with the account server and the SSR tunnel ready. */
    public static MainActivity launch() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the address below; the
        // static field keeps later launches on the same server.
        if (server == null)
            server = AccountServer.start(0, Path.of("stubs/server/data.json"));
        Api.server = "http://localhost:" + server.getAddress().getPort();
        var app = RuntimeEnvironment.getApplication();
        var ssr = Robolectric.buildService(SsrService.class).create().get();
        // Robolectric doesn't create bound services itself; this makes bindService for SsrService
        // hand back this binder, which ServiceBoundContext casts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SsrService.class), ssr.onBind(null));
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the background Locations.refresh to post the list.
        settle(() -> activity.home.chooser.getCount() > 0);
        return activity;
    }

    /** Runs the main looper and each service that the app starts, until done or five seconds pass. */
    public static void settle(BooleanSupplier done) throws Exception {
        // 250 rounds with a 20 ms sleep give about five seconds; when done already holds, the loop
        // is skipped.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService intents, so each one is run here on a new
            // service instance with the next start id; intents started meanwhile are picked up by
            // the same loop.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, ++startId);
            // Gives background threads such as login and the location refresh time to post to the
            // main looper.
            Thread.sleep(20);
        }
        // One last idle runs whatever the final round posted, even after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Doesn't wait for the login thread; callers settle on the account text.
     */
    public static void logIn(MainActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username)).setText(username);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    /** Chooses the location of this id (data.json lists them in order) and presses connect. */
    public static void connect(MainActivity activity, int locationId) throws Exception {
        // Position is id minus one because of the data.json order; for example id 4 is at position
        // 3.
        activity.home.chooser.setSelection(locationId - 1);
        settle(() -> AppState.location.getLocationId() == locationId);
        activity.home.button.performClick();
        // Done when the service flow has enabled the button again.
        settle(activity.home.button::isEnabled);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        logIn(activity, "alice", "alice-pw");
        for (int id = 1; id <= 6; id++) {
            connect(activity, id);
            show(activity);
            // Disconnects, so each location starts from the disconnected state.
            if (activity.home.button.getText().toString().equals("Disconnect")) {
                activity.home.button.performClick();
                show(activity);
            }
        }
    }

    /**
     * The toast and dialog are the latest ones and are never reset here, so they can come from an
     * earlier step.
     */
    private static void show(MainActivity activity) {
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(((TextView) activity.findViewById(R.id.account)).getText() + " | " + activity.home.chooser.getSelectedItem()
                + " | button: " + activity.home.button.getText() + " | toast: " + ShadowToast.getTextOfLatestToast()
                + " | dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
    }
}
