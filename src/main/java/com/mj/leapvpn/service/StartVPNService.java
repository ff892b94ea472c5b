/*
 * On each start command the service posts a foreground notification, then hands the connect work
 * to background threads. One of these threads logs in, calls Api.connect with AppState.location's
 * id, and branches on the integer status in result[0]. A status of 0 then branches on the location
 * type to write a tunnel configuration and start it. Before writing, it clears all stored SSR
 * profiles or V2Ray servers so the new entry is the only one. Home-screen changes are posted to
 * MainActivity.instance's UI thread, and connectSuccess and connectFailed also set AppState's
 * connected flag. Right after the connect thread is launched, the start id is sent to StopHandler,
 * which calls stopSelf without waiting for the connection.
 */
package com.mj.leapvpn.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.bige0.shadowsocksr.ServiceBoundContext;
import com.bige0.shadowsocksr.SsrService;
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback;
import com.bige0.shadowsocksr.database.Profile;
import com.mj.leapvpn.model.SSRVPNInfo;
import com.mj.leapvpn.model.VmessVPNInfo;
import com.mj.leapvpn.model.VpnInfo;
import com.mj.leapvpn.ui.MainActivity;
import com.mj.leapvpnnew.R;
import com.tencent.mmkv.MMKV;
import com.v2ray.ang.AngApplication;
import com.v2ray.ang.dto.EConfigType;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.dto.V2rayConfig;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MmkvManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.Api;
import unnamed.AppState;
import unnamed.Locations;

/**
 * Started-only service. It posts a foreground notification, then calls Api.connect with the selected
 * location id on background threads and starts an SSR, VLESS or VMess tunnel depending on the
 * location type.
 */
public class StartVPNService extends Service {

    /**
     * Receives each start id from onStartCommand's worker thread and turns it into a stopSelf
     * call.
     */
    private StopHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so the no-argument Handler binds to the main looper
        // and stopSelf is called there; it also exists before the first onStartCommand sends it a
        // message.
        handler = new StopHandler();

    }

    /**
     * Used on API 26 and later, where a foreground notification needs a channel. Calling it again
     * on a later start re-registers the same channel id, which the platform accepts.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "vpn_start_channel";
        CharSequence channelName = getString(R.string.app_name);
        String channelDescription = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        // In the platform's vibration pattern format, the first value is the delay before
        // vibrating and the rest alternate on and off durations in milliseconds.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(channel);

        // The STOP action broadcasts to StopReceiver; request code 0 and an identical intent mean
        // every start reuses one PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place.
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.toast_services_start))
                .setContentText(getString(R.string.toast_services_start))
                .setSmallIcon(R.drawable.ic_launcher)
                .setChannelId(channelId).addAction(new Notification.Action(0, "STOP", PendingIntent.getBroadcast(this, 0, new Intent(this, StopReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT)))
                .build();
        // Both notification paths use id 1, so a repeated start replaces the notification rather
        // than adding another.
        startForeground(1, notification);
    }

    /**
     * Used below API 26: no channel is set and the notification has no STOP action, so stopping
     * from the notification is only offered on newer systems.
     */
    @SuppressWarnings("deprecation")
    private void createNotificationChannelOldSdk() {
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.toast_services_start))
                .setContentText(getString(R.string.toast_services_start))
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        startForeground(1, notification);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    private void createErrorNotification() {
        Notification notification = new Notification.Builder(this)
                .build();
        startForeground(0, notification);
    }

    /**
     * Deleting every profile leaves the one created in startSSR as the only one, which
     * onServiceConnected relies on when it picks getFirstProfile.
     */
    public void clearSSR() {
        for (Profile profile : AngApplication.app.profileManager.getAllProfiles()) {
            AngApplication.app.profileManager.delProfile(profile.getId());
        }
    }
    /**
     * Empties the V2Ray server list so that the configuration written by startVless or startVmess
     * is the only stored server.
     */
    public void clearV2ray() {

        for (String id : MmkvManager.INSTANCE.decodeServerList()) {
            MmkvManager.INSTANCE.removeServer(id);
        }
    }

    /**
     * May be called from any thread. The UI changes are posted to the main thread, but
     * AppState.setConnected(false) runs on the calling thread, so off the main thread it can run before the posted
     * block.
     */
    public void connectFailed() {
        MainActivity.instance .runOnUiThread(() -> {
            Toast.makeText(MainActivity.instance, R.string.cantUseThisLocation, Toast.LENGTH_SHORT).show();
            MainActivity.instance.home.button.setText(R.string.connect);
            MainActivity.instance.home.button.setBackgroundResource(R.drawable.round_button);
            MainActivity.instance.home.button.setEnabled(true);
            // Only the chooser is null-checked; the button is assumed to exist.
            if( MainActivity.instance.home.chooser != null)
                MainActivity.instance.home.chooser.setEnabled(true);
        });
        AppState.setConnected(false);
    }

    /**
     * Counterpart of connectFailed. From startSSR it is reached via handleState on the UI thread,
     * where runOnUiThread runs the block at once, so the button is updated before the flag turns
     * true; from another thread the flag may be set first.
     */
    public void connectSuccess() {
        MainActivity.instance .runOnUiThread(() -> {
            Toast.makeText(MainActivity.instance, R.string.vpn_connected_status, Toast.LENGTH_SHORT).show();
            MainActivity.instance.home.button.setText(R.string.disconnect);
            MainActivity.instance.home.button.setBackgroundResource(R.drawable.round_button_select);
            MainActivity.instance.home.button.setEnabled(true);
            if( MainActivity.instance.home.chooser != null)
                MainActivity.instance.home.chooser.setEnabled(true);
        });
        AppState.setConnected(true);
    }

    /**
     * intent and flags are not read; every start does the same work for the single location held
     * in AppState.location.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification goes up synchronously on the main thread before any network call is
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        } else {
            createNotificationChannelOldSdk();
        }
        // This outer thread only launches the connect thread and then reports startId, so no
        // network work runs on the main thread.
        new Thread() {
            @Override
            public void run() {

                Runnable run = ()->{
                    // Login runs before every connect, and its return value is ignored here.
                    Api.login(AppState.user.getUsername(), AppState.user.getPassword());
                    // result[0] is an integer status; result[1] is the payload, whose expected
                    // type depends on the location type below.
                    Object[] result = Api.connect(AppState.location.getLocationId());
                    // Status 0 connects, 4 shows the VIP dialog through home.V, 3 shows the
                    // unusable-location toast, 2 calls home.U, and 1 shows the not-logged-in
                    // toast. Any other value shows the cannot-connect text with the code appended,
                    // so a status of 7 shows that text followed by "7".
                    switch ((int) result[0]) {
                        case 0 -> {
                            try {
                                // A location type outside 0 to 3 starts nothing; Locations.refresh below still
                                // runs.
                                switch (AppState.location.getLocationType()) {
                                    // Type 0 starts no tunnel here. It only gives the button its
                                    // connected look and shows the account, and it does not call
                                    // connectSuccess, so AppState's connected flag is not changed
                                    // in this branch.
                                    case 0 -> {
                                        // The cast acts as a type check: a payload of another type
                                        // throws into the ClassCastException handler below, which
                                        // restores the connect button.
                                        VpnInfo vpnInfo = (VpnInfo) result[1];
                                        MainActivity.instance.runOnUiThread(() -> {
                                            MainActivity.instance.home.button.setText(R.string.disconnect);
                                            MainActivity.instance.home.button.setBackgroundResource(R.drawable.round_button_select);
                                            MainActivity.instance.home.button.setEnabled(true);
                                            if( MainActivity.instance.home.chooser != null)
                                                MainActivity.instance.home.chooser.setEnabled(true);
                                            MainActivity.instance.accountPart.show();
                                        });
                                        // The account is shown again 1000 ms later, after repeating Api.login. An
                                        // interrupt only cuts the wait short.
                                        new Thread(()->{
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            Api.login(AppState.user.getUsername(), AppState.user.getPassword());
                                            MainActivity.instance.accountPart.show();
                                        }).start();

                                    }
                                    // Type 3 is SSR, 2 is VLESS with a string payload, and 1 is
                                    // VMess. Each cast happens on this thread, so a wrong payload
                                    // type is caught below rather than inside the start method.
                                    case 3 -> {
                                        // startSSR posts its work to the UI thread and returns at
                                        // once, so errors while building the profile are handled
                                        // by its own catch, not here.
                                        startSSR((SSRVPNInfo) result[1]);
                                    }
                                    case 2 -> {
                                        // startVless and startVmess run on this connect thread and
                                        // catch their own exceptions, calling connectFailed.
                                        startVless((String) result[1]);
                                    }
                                    case 1 -> {
                                        startVmess((VmessVPNInfo) result[1]);
                                    }
                                }
                            } catch (ClassCastException ex) {
                                // Only a payload cast failure reaches here. The UI is reset to the
                                // connect state, but connectFailed is not called, so the connected
                                // flag is left unchanged.
                                MainActivity.instance.runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.instance, getString(R.string.cantUseThisLocation), Toast.LENGTH_SHORT).show();
                                    MainActivity.instance.home.button.setText(R.string.connect);
                                    MainActivity.instance.home.button.setBackgroundResource(R.drawable.round_button);
                                    MainActivity.instance.home.button.setEnabled(true);
                                    if( MainActivity.instance.home.chooser != null)
                                        MainActivity.instance.home.chooser.setEnabled(true);
                                });

                            }
                            // Runs after any status-0 outcome, including a caught cast failure, on
                            // its own thread so the connect thread does not wait for it.
                            new Thread(()->{
                                Locations.refresh();
                            }).start();

                        }
                        case 4 -> {
                            MainActivity.instance .runOnUiThread(()->{
                                MainActivity.instance.home.V(getString(R.string.vipLocation), getString(R.string.vipLocationContent));
                            });
                        }
                        case 3 -> {
                            MainActivity.instance .runOnUiThread(() -> {
                                Toast.makeText(MainActivity.instance, getString(R.string.cantUseThisLocation), Toast.LENGTH_SHORT).show();
                            });
                        }
                        case 2 -> {
                            MainActivity.instance .runOnUiThread(()->{
                                MainActivity.instance .home.U();
                            });
                        }
                        case 1 -> {
                            MainActivity.instance .runOnUiThread(() -> {
                                Toast.makeText(MainActivity.instance, getString(R.string.notLoggedIn), Toast.LENGTH_SHORT).show();
                            });
                        }
                        default -> {
                            MainActivity.instance .runOnUiThread(() -> {
                                Toast.makeText(MainActivity.instance, getResources().getText(R.string.cannot_connect_to_server).toString() + result[0], Toast.LENGTH_SHORT).show();
                            });
                        }

                    }
                    // For status 0, re-enabling is left to the branches above or to connectSuccess
                    // and connectFailed. Every other status re-enables the button and chooser here
                    // without changing the button text.
                    if( (int) result[0]  != 0){
                        MainActivity.instance .runOnUiThread(()->{
                            MainActivity.instance.home.button.setEnabled(true);
                            if( MainActivity.instance.home.chooser != null)
                                MainActivity.instance.home.chooser.setEnabled(true);
                        });
                    }

                };
                // The connect work runs on yet another thread so this one can report startId
                // immediately.
                new Thread(run).start();
                // Sent without waiting for the connect thread. When startId is the most recent
                // start id, stopSelf ends the service and onDestroy removes the notification,
                // while the connect thread keeps running.
                handler.sendEmptyMessage(startId);
            }
        }.start();

        // The base implementation's return value decides restart behaviour; since intent is never
        // read, a null intent would take the same path.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The whole body runs on the UI thread. It writes a single profile from the SSR payload, binds
     * to the SSR background service, and calls connectSuccess when that service reports CONNECTED;
     * any exception along the way ends in connectFailed.
     */
    public void startSSR(SSRVPNInfo info) {
        MainActivity.instance .runOnUiThread(() -> {
            try {
                clearSSR();
                Profile profile = new Profile();
                profile.setPassword(info.getPassword());
                profile.setHost(info.getServer());
                profile.setMethod(info.getCipher());
                profile.setProtocol(info.getProtocol());
                profile.setProtocol_param(info.getProtocolparam());
                profile.setObfs(info.getObfs());
                profile.setObfs_param(info.getObfsparam());
                profile.setRemotePort(info.getPort());
                // Id 0 is set before createProfile; onServiceConnected later looks the profile up
                // through getFirstProfile, not by this id.
                profile.setId(0);
                profile.setUdpdns(true);
                profile.setIpv6(true);
                profile.setProxyApps(true);
                // Example with AppState.apps = [a, b]: in bypass mode the list becomes a, b and
                // this app's package, each on its own line; in proxy mode this app's package is
                // removed if present, leaving a and b.
                if (AppState.perApp) {
                    profile.setBypass(AppState.bypassApps);
                    List<String> packages = new ArrayList<>(AppState.apps);
                    if (AppState.bypassApps) {
                        if (!packages.contains(getPackageName()))
                            packages.add(getPackageName());
                    } else {
                        // List.remove(Object) removes only the first occurrence, so a package
                        // listed twice in AppState.apps keeps one copy.
                        packages.remove(getPackageName());
                    }
                    profile.setIndividual(String.join("\n", packages));
                } else {
                    // When AppState.perApp is off, bypass mode is forced on with AppState.apps plus the own package.
                    profile.setBypass(true);
                    List<String> packages = new ArrayList<>(AppState.apps);
                    {
                        // Added without a contains check, so if AppState.apps already holds this
                        // package it appears twice in the newline-joined string.
                        packages.add(getPackageName());
                    }
                    profile.setIndividual(String.join("\n", packages));
                }
                // The same AppState.bypassChina flag selects pref_routing_mode "3" or "1" in the V2Ray paths.
                profile.setRoute(AppState.bypassChina ? "bypass-lan-china" : "all");

                // Must follow clearSSR so this profile is the first and only one when
                // onServiceConnected asks for it.
                AngApplication.app.profileManager.createProfile(profile);
                // Stored on MainActivity.instance.ssr so the callbacks below can reach the bound service.
                MainActivity.instance.ssr = new ServiceBoundContext(this) {
                    // When the service's binder dies, the connection is dropped, crash recovery
                    // runs, and the service is attached again with a null callback.
                    @Override
                    public void binderDied() {
                        detachService();
                        AngApplication.app.crashRecovery();
                        attachService(null);
                    }

                    @Override
                    public void onServiceConnected() {
                        try {
                            // Starts the tunnel for the profile written above; a RemoteException
                            // is only printed, and connectFailed is not called.
                            MainActivity.instance.ssr.getBgService().use(AngApplication.app.profileManager.getFirstProfile().getId());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onServiceDisconnected() {
                    }
                };
                MainActivity.instance.ssr.registerCallback();
                MainActivity.instance.ssr.attachService(new IShadowsocksServiceCallback.Stub() {
                    // connectSuccess is reached only for CONNECTED while AppState.isConnected() is false; other
                    // states are ignored.
                    private void handleState(int state) {
                        if (state == SsrService.CONNECTED && !AppState.isConnected()) {
                            connectSuccess();
                            new Thread(()->{
                                try {
                                    // Runs on a new thread so that neither the 100 ms sleep nor
                                    // the login holds the UI thread, where handleState runs.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Api.login(AppState.user.getUsername(), AppState.user.getPassword());
                                MainActivity.instance.accountPart.show();
                            }).start();

                        }
                    }

                    @Override
                    public void stateChanged(int state, String profileName, String msg) {
                        // AIDL callbacks arrive on a binder thread, so the state is handed to the
                        // UI thread; handleState, and connectSuccess when reached from it,
                        // therefore run there.
                        MainActivity.instance.runOnUiThread(() -> handleState(state));
                    }

                    // Traffic statistics are ignored.
                    @Override
                    public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) {

                    }
                });


            } catch (Exception e) {
                // connectFailed runs here on the UI thread, so its UI block executes at once,
                // before the flag is cleared.
                e.printStackTrace();
                connectFailed();
            }
        });
    }

    /**
     * Runs on the connect thread. It imports the VLESS string, writes routing and per-app settings
     * to the "SETTING" MMKV store, then starts V2Ray with this service as context; any exception
     * ends in connectFailed.
     */
    public void startVless(String info) {

        try {
            clearV2ray();
            AngConfigManager.INSTANCE.importBatchConfig(info, "1");
            // Mode 2 is MMKV's multi-process mode; every settings write in this class opens the
            // store the same way.
            MMKV.mmkvWithID("SETTING", 2).encode("pref_routing_mode", AppState.bypassChina ? "3" : "1");
            // Per-app proxy is always enabled here, whereas startVmess follows AppState.perApp.
            MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy", true);
            if (AppState.perApp) {
                MMKV.mmkvWithID("SETTING", 2).encode("pref_bypass_apps", AppState.bypassApps);
                List<String> packages = new ArrayList<>(AppState.apps);
                if (AppState.bypassApps) {
                    if (!packages.contains(getPackageName()))
                        packages.add(getPackageName());
                } else {
                    packages.remove(getPackageName());
                }

                // Converting to a HashSet drops duplicates and order; for example, [a, b, a] is
                // stored as the set {a, b}.
                MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy_set", new HashSet<String>(packages));
            } else {
                MMKV.mmkvWithID("SETTING", 2).encode("pref_bypass_apps", true);
                List<String> packages = new ArrayList<>(AppState.apps);
                {
                    // If AppState.apps already holds the own package, the HashSet below collapses the
                    // duplicate.
                    packages.add(getPackageName());
                }

                MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy_set", new HashSet<String>(packages));
            }

            // Called last, after the server entry and every preference have been written.
            V2RayServiceManager.INSTANCE.startV2Ray(this);
        } catch (Exception e) {
            e.printStackTrace();
            connectFailed();
        }
    }

    /**
     * Runs on the connect thread. It builds a VMess outbound by hand from the payload, stores it,
     * writes routing and per-app settings, then starts V2Ray. Any exception, including a
     * NullPointerException from a null network string, ends in connectFailed.
     */
    public void startVmess(VmessVPNInfo info) {

        try {
            clearV2ray();
            V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean user = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(info.getUuid(), "auto", 8, "auto", "");
            V2rayConfig.OutboundBean.OutSettingsBean.VnextBean vnext = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(info.getServer(), info.getPort(), Arrays.asList(user));
            V2rayConfig.OutboundBean.OutSettingsBean outSt = new V2rayConfig.OutboundBean.OutSettingsBean(Arrays.asList(vnext), null, null, null, null, null, null, null, null, null);
            // A null server name becomes "" both here and in the TLS settings below.
            V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean wsSetting = new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean(info.getWsPath(), new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean.HeadersBean(info.getServerName() == null ? "" : info.getServerName())
                    , null, null, null);
            V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean tcpsett = new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean();
            // Only the exact string "tcp" keeps the TCP settings; any other network, for example
            // "ws", keeps the WebSocket settings with info.getWsPath().
            if (info.getNetwork().equals("tcp")) {
                wsSetting = null;
            } else {
                tcpsett = null;
            }
            // The two branches differ only in the TLS settings passed to StreamSettingsBean. The
            // security field is "" here and "tls" in the else branch, since isTls decides both.
            if (!info.isTls()) {
                V2rayConfig.OutboundBean.StreamSettingsBean streamSt = new V2rayConfig.OutboundBean.StreamSettingsBean(info.getNetwork(), info.isTls() ? "tls" : "", tcpsett, null, wsSetting, null, null, null, null, null, null, null);
                // Mux is disabled in both branches.
                V2rayConfig.OutboundBean outbound = new V2rayConfig.OutboundBean("proxy", "vmess", outSt, streamSt, null, null, new V2rayConfig.OutboundBean.MuxBean(false, 8));
                ServerConfig vmess = new ServerConfig(3, EConfigType.VMESS, "", 0L, "1", outbound, null);
                // Both branches store under the same key "1", and clearV2ray ran first, so this is
                // the only stored server.
                MmkvManager.INSTANCE.encodeServerConfig("1", vmess);
            }else {
                V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSet = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(info.isAllowInsecure(),info.getServerName() == null ? "" : info.getServerName(), null, null, null
                        , null, null, null, null, null, null
                );
                V2rayConfig.OutboundBean.StreamSettingsBean streamSt = new V2rayConfig.OutboundBean.StreamSettingsBean(info.getNetwork(), info.isTls() ? "tls" : "", tcpsett, null, wsSetting, null, tlsSet, null, null, null, null, null);
                V2rayConfig.OutboundBean outbound = new V2rayConfig.OutboundBean("proxy", "vmess", outSt, streamSt, null, null, new V2rayConfig.OutboundBean.MuxBean(false, 8));
                ServerConfig vmess = new ServerConfig(3, EConfigType.VMESS, "", 0L, "1", outbound, null);
                MmkvManager.INSTANCE.encodeServerConfig("1", vmess);
            }
            MMKV.mmkvWithID("SETTING", 2).encode("pref_routing_mode", AppState.bypassChina ? "3" : "1");
            // pref_per_app_proxy follows AppState.perApp. When it is off, the bypass list below is still
            // written.
            MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy", AppState.perApp);
            if (AppState.perApp) {
                MMKV.mmkvWithID("SETTING", 2).encode("pref_bypass_apps", AppState.bypassApps);
                List<String> packages = new ArrayList<>(AppState.apps);
                if (AppState.bypassApps) {
                    if (!packages.contains(getPackageName()))
                        packages.add(getPackageName());
                } else {
                    packages.remove(getPackageName());
                }

                MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy_set", new HashSet<String>(packages));
            } else {
                // As in startVless, pref_bypass_apps is forced to true in this branch and this
                // app's package is added.
                MMKV.mmkvWithID("SETTING", 2).encode("pref_bypass_apps", true);
                List<String> packages = new ArrayList<>(AppState.apps);
                {
                    packages.add(getPackageName());
                }

                MMKV.mmkvWithID("SETTING", 2).encode("pref_per_app_proxy_set", new HashSet<String>(packages));
            }

            // Called last, after the server entry and every preference have been written.
            V2RayServiceManager.INSTANCE.startV2Ray(this);
        } catch (Exception e) {
            e.printStackTrace();
            connectFailed();
        }
    }

    // Stops the service for the start id carried in the message.
    public class StopHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // stopSelf(int) stops the service only when msg.what equals the most recent start id,
            // so a newer start keeps it running.
            StartVPNService.this.stopSelf(msg.what);
        }
    }
}
