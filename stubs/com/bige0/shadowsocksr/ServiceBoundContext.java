/* Stand-in for the SSR library's binding to its tunnel service (SsrService), in one process. */
package com.bige0.shadowsocksr;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bige0.shadowsocksr.aidl.IShadowsocksService;
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback;

public abstract class ServiceBoundContext extends ContextWrapper implements ServiceConnection, IBinder.DeathRecipient {
    private IShadowsocksService bgService;
    private IShadowsocksServiceCallback callback;

    public ServiceBoundContext(Context base) {
        super(base);
    }

    public void attachService(IShadowsocksServiceCallback callback) {
        this.callback = callback;
        bindService(new Intent(this, SsrService.class), this, BIND_AUTO_CREATE);
    }

    /** Registers the callback with the bound service; does nothing until both are there. */
    public void registerCallback() {
        if (bgService != null && callback != null)
            bgService.registerCallback(callback);
    }

    public void detachService() {
        if (bgService != null) {
            bgService.unregisterCallback(callback);
            unbindService(this);
            bgService = null;
        }
        callback = null;
    }

    public IShadowsocksService getBgService() {
        return bgService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // In this stub the binder is cast straight to IShadowsocksService, while an AIDL client of
        // the library gets the interface through IShadowsocksService.Stub.asInterface.
        bgService = (IShadowsocksService) binder;
        registerCallback();
        onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bgService = null;
        onServiceDisconnected();
    }

    public abstract void onServiceConnected();

    public abstract void onServiceDisconnected();
}
