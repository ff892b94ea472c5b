/* Stand-in for the host app's Application, which holds the SSR library's profile store. */
package com.v2ray.ang;

import android.app.Application;
import android.content.Intent;

import com.bige0.shadowsocksr.SsrService;
import com.bige0.shadowsocksr.database.ProfileManager;

public class AngApplication extends Application {
    public static AngApplication app;
    public final ProfileManager profileManager = new ProfileManager();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    /** Stops the SSR tunnel service after its binder died, so it can be started afresh. */
    public void crashRecovery() {
        stopService(new Intent(this, SsrService.class));
    }
}
