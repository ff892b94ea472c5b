/* Stand-in for V2Ray's VPN service: the core and the device's tunnel are not rebuilt here. Once
 * started it tells the app that the tunnel runs. */
package com.v2ray.ang.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mj.leapvpn.service.StartVPNService;

public class V2RayVpnService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ((StartVPNService) V2RayServiceManager.INSTANCE.starter).connectSuccess();
        return START_NOT_STICKY;
    }
}
