/* Stand-in for the SSR library's tunnel service: the device's tunnel is not rebuilt here, it only
 * reports the states that a start goes through. */
package com.bige0.shadowsocksr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.bige0.shadowsocksr.aidl.IShadowsocksService;
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback;
import com.bige0.shadowsocksr.database.Profile;
import com.v2ray.ang.AngApplication;

public class SsrService extends Service {
    public static final int CONNECTING = 1, CONNECTED = 2, STOPPED = 4;
    private IShadowsocksServiceCallback callback;

    @Override
    public IBinder onBind(Intent intent) {
        return new Tunnel();
    }

    private class Tunnel extends Binder implements IShadowsocksService {
        @Override
        public void use(int profileId) throws RemoteException {
            Profile profile = AngApplication.app.profileManager.getAllProfiles().stream()
                    .filter(p -> p.getId() == profileId).findFirst().orElse(null);
            if (profile == null) {
                callback.stateChanged(STOPPED, null, "no profile " + profileId);
                return;
            }
            callback.stateChanged(CONNECTING, profile.host, null);
            callback.stateChanged(CONNECTED, profile.host, null);
        }

        @Override
        public void registerCallback(IShadowsocksServiceCallback callback) {
            // This stub holds a single callback, so a second registration replaces the first,
            // while the library's service keeps every registered callback.
            SsrService.this.callback = callback;
        }

        @Override
        public void unregisterCallback(IShadowsocksServiceCallback callback) {
            SsrService.this.callback = null;
        }
    }
}
