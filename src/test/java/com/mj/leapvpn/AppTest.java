/*
 * Robolectric tests that drive MainActivity against the local account server that StartApp
 * launches. They check the button (its text plus its background's resource name), toasts, dialogs
 * and the account line. They also check the SSR profiles in AngApplication's profile store, and
 * the V2Ray server and SETTING preferences that StartVPNService stores. Each test starts logged in
 * as alice, and the shared AppState fields that tests change are reset first, so one test's
 * settings don't carry into the next.
 */
package com.mj.leapvpn;

import static com.mj.leapvpn.StartApp.connect;
import static com.mj.leapvpn.StartApp.logIn;
import static com.mj.leapvpn.StartApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.VmessVPNInfo;
import com.mj.leapvpn.service.StartVPNService;
import com.mj.leapvpn.service.StopReceiver;
import com.mj.leapvpn.ui.MainActivity;
import com.mj.leapvpnnew.R;
import com.v2ray.ang.AngApplication;
import com.v2ray.ang.util.MmkvManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import unnamed.Api;
import unnamed.AppState;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * OWN is the app's own package name, checked for in per-app lists; CONNECTED and DISCONNECTED
     * are the strings that button() builds for each look.
     */
    private static final String OWN = "com.mj.leapvpnnew", CANT_USE = "This location can't be used",
            CONNECTED = "Disconnect round_button_select", DISCONNECTED = "Connect round_button";
    private MainActivity activity;
    private TextView account;

    @Before
    public void launchAndLogIn() throws Exception {
        AppState.setConnected(false);
        AppState.bypassChina = AppState.perApp = AppState.bypassApps = false;
        AppState.apps = List.of();
        activity = StartApp.launch();
        account = activity.findViewById(R.id.account);
        logIn(activity, "alice", "alice-pw");
        // Not logged in is 13 characters long, so a length above 13 means the account text has
        // replaced it.
        settle(() -> account.length() > 13);
    }

    /**
     * Joins the text with the entry name of the drawable the background was created from, for
     * example Connect round_button, so one assert checks both things disconnect sets.
     */
    private String button() {
        return activity.home.button.getText() + " " + activity.getResources().getResourceEntryName(shadowOf(activity.home.button.getBackground()).getCreatedFromResId());
    }

    private List<Object> settings() {
        // Arrays.asList is used because a preference that is not set gives null, which List.of
        // rejects.
        var all = activity.getSharedPreferences("SETTING", 0).getAll();
        return Arrays.asList(all.get("pref_routing_mode"), all.get("pref_per_app_proxy"), all.get("pref_bypass_apps"), all.get("pref_per_app_proxy_set"));
    }

    /**
     * The fields of the first stored server's outbound: user id, address, port, security, ws path
     * and host, tls server name, and whether tcp settings exist.
     */
    private List<Object> server() {
        var out = MmkvManager.INSTANCE.decodeServerConfig(MmkvManager.INSTANCE.decodeServerList().get(0)).outboundBean();
        var vnext = out.settings().vnext().get(0);
        var stream = out.streamSettings();
        return Arrays.asList(vnext.users().get(0).id(), vnext.address(), vnext.port(), stream.security(),
                stream.wsSettings() == null ? null : stream.wsSettings().path() + " " + stream.wsSettings().headers().host(),
                stream.tlsSettings() == null ? null : stream.tlsSettings().serverName(), stream.tcpSettings() != null);
    }

    /**
     * data.json lists six locations in id order, so position 3 holds id 4, the SSR location of
     * type 3.
     */
    @Test
    public void launchShowsConnectAndAccountAndChooserListsLocations() throws Exception {
        assertEquals(DISCONNECTED, button());
        assertEquals("alice, expires 2099-12-31", account.getText().toString());
        assertEquals(6, activity.home.chooser.getCount());
        activity.home.chooser.setSelection(3);
        settle(() -> AppState.location.getLocationId() == 4);
        assertEquals(new Location(4, "SSR", 3), AppState.location);
    }

    /**
     * Walks each nonzero connect status in turn: not logged in gives a toast, bob's expired
     * account a dialog, id 5 the VIP dialog and id 6 the can't-use toast. An unreachable server
     * gives -1. After all of these the chooser must be enabled again.
     */
    @Test
    public void wrongPasswordLogsOutAndConnectAnswersOtherThanZero() throws Exception {
        logIn(activity, "alice", "wrong");
        settle(() -> account.getText().toString().equals("Not logged in"));
        assertEquals("Not logged in", account.getText().toString());
        connect(activity, 1);
        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast());
        logIn(activity, "bob", "bob-pw");
        connect(activity, 1);
        assertEquals("Your account has expired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        logIn(activity, "alice", "alice-pw");
        connect(activity, 5);
        assertEquals("VIP location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        connect(activity, 6);
        assertEquals(CANT_USE, ShadowToast.getTextOfLatestToast());
        // Nothing is expected to answer on port 1, so Api.get catches the failure and returns
        // status -1, which the toast shows.
        Api.server = "http://localhost:1";
        connect(activity, 1);
        assertEquals("Cannot connect to the server: -1", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.home.chooser.isEnabled());
    }

    /**
     * The type-0 location is set directly, without a selection. Emptying the chooser and blanking
     * the account line lets the test see that connecting reloads both: the count returns to 6 and
     * the text comes back.
     */
    @Test
    public void plainConnectShowsConnectedAndRefreshesThenDisconnects() throws Exception {
        AppState.location = new Location(1, "Plain", 0);
        activity.home.show(List.of());
        activity.home.button.performClick();
        settle(() -> activity.home.chooser.getCount() == 6);
        assertEquals(CONNECTED, button());
        account.setText("");
        settle(() -> account.length() > 0);
        activity.home.button.performClick();
        assertEquals(DISCONNECTED, button());
    }


    /**
     * With default AppState the profile has route all, bypass true and only the own package. After
     * disconnecting and connecting again with perApp and bypassChina, the store must still hold
     * one profile, now with route bypass-lan-china, bypass false, and a without the own package.
     */
    @Test
    public void ssrConnectStoresOneProfileWithPerAppAndRoute() throws Exception {
        connect(activity, 4);
        assertTrue(AppState.isConnected());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(CONNECTED, button());
        var p = AngApplication.app.profileManager.getFirstProfile();
        assertEquals(List.of("ssr.test", 8388, "ssr-pw", "aes-256-cfb", "auth_aes128_md5", "7:u", "tls1.2_ticket_auth", "ssr.test", "all", true, OWN),
                List.of(p.host, p.remotePort, p.password, p.method, p.protocol, p.protocol_param, p.obfs, p.obfs_param, p.route, p.bypass, p.individual));
        // The button reads Disconnect here, so the click disconnects.
        activity.home.button.performClick();
        AppState.apps = List.of("a", OWN);
        AppState.perApp = AppState.bypassChina = true;
        connect(activity, 4);
        p = AngApplication.app.profileManager.getFirstProfile();
        assertEquals(List.of(1, "bypass-lan-china", false, "a"), List.of(AngApplication.app.profileManager.getAllProfiles().size(), p.route, p.bypass, p.individual));
    }

    /**
     * Expects the ws and tls fields from the server and, with default AppState, routing mode 1,
     * per-app off, bypass-apps on and only the own package.
     */
    @Test
    public void vmessConnectStoresServerOneAndSettings() throws Exception {
        connect(activity, 2);
        assertEquals(CONNECTED, button());
        assertEquals(List.of("a3482e88-686a-4a58-8126-99c9df64b7bf", "vmess.test", 443, "tls", "/ws cdn.vmess.test", "cdn.vmess.test", false), server());
        assertEquals(List.of("1", false, true, Set.of(OWN)), settings());
    }

    /**
     * Calls startVmess on a service built directly. tcp without tls stores empty security, no ws
     * or tls settings, and tcp settings. perApp with bypassChina gives mode 3 with a alone; adding
     * bypassApps turns bypass on and puts the own package back.
     */
    @Test
    public void vmessTcpWithoutTlsAndPerAppBranches() {
        var service = Robolectric.buildService(StartVPNService.class).create().get();
        AppState.apps = List.of("a", OWN);
        AppState.perApp = AppState.bypassChina = true;
        var tcp = new VmessVPNInfo("u", "s", 1, "tcp", "/p", null, false, false);
        service.startVmess(tcp);
        assertEquals(Arrays.asList("u", "s", 1, "", null, null, true), server());
        assertEquals(List.of("3", true, false, Set.of("a")), settings());
        AppState.bypassApps = true;
        service.startVmess(tcp);
        assertEquals(List.of("3", true, true, Set.of("a", OWN)), settings());
    }

    @Test
    public void vlessConnectImportsTheOnlyServer() throws Exception {
        // After null is encoded under server id 1, a VLESS connect must leave exactly one server,
        // the imported one.
        MmkvManager.INSTANCE.encodeServerConfig("1", null);
        connect(activity, 3);
        assertEquals(CONNECTED, button());
        assertEquals(1, MmkvManager.INSTANCE.decodeServerList().size());
        assertEquals(List.of("b831381d-6324-4d53-ad4f-8cda48b30811", "vless.test", 8443, "tls", "/vl cdn.vless.test", "cdn.vless.test", false), server());
    }

    @Test
    public void payloadOfAnotherTypeResetsButtonAndBrokenVlessUriEndsInConnectFailed() throws Exception {
        // Id 2's payload is VMess while this location claims type 0, so the mismatch has to give
        // the can't-use toast and a reset button.
        AppState.location = new Location(2, "VMess", 0);
        activity.home.button.performClick();
        settle(activity.home.button::isEnabled);
        assertEquals(CANT_USE, ShadowToast.getTextOfLatestToast());
        assertEquals(DISCONNECTED, button());
        ShadowToast.reset();
        // Disabled by hand so the settle below waits until the failed VLESS start enables the
        // button again; the toast reset makes sure the can't-use toast checked afterwards is a new
        // one.
        activity.home.button.setEnabled(false);
        Robolectric.buildService(StartVPNService.class).create().get().startVless("vless://no-user-or-port");
        settle(activity.home.button::isEnabled);
        assertFalse(AppState.isConnected());
        assertEquals(CANT_USE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceNotifiesWithStopAndStopsForItsStartId() throws Exception {
        // Start id 7 must come back in stopSelf, and the foreground notification's first action,
        // STOP, must resolve to StopReceiver.
        var controller = Robolectric.buildService(StartVPNService.class).create().startCommand(0, 7);
        var stop = shadowOf(controller.get()).getLastForegroundNotification().actions[0];
        var intent = shadowOf(stop.actionIntent).getSavedIntent();
        assertEquals("STOP", stop.title);
        assertEquals(StopReceiver.class.getName(), activity.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        settle(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(7, shadowOf(controller.get()).getStopSelfId());
        controller.destroy();
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());
    }
}
