/* Stand-in for the SSR library's AIDL service interface, hand-written for one process. */
package com.bige0.shadowsocksr.aidl;

import android.os.RemoteException;

public interface IShadowsocksService {
    /** Starts the tunnel with the stored profile of this id. */
    void use(int profileId) throws RemoteException;

    void registerCallback(IShadowsocksServiceCallback callback);

    void unregisterCallback(IShadowsocksServiceCallback callback);
}
