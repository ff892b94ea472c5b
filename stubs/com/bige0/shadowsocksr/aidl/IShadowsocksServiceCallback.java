/* Stand-in for the SSR library's AIDL callback, hand-written for one process. */
package com.bige0.shadowsocksr.aidl;

import android.os.RemoteException;

public interface IShadowsocksServiceCallback {
    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException;

    abstract class Stub implements IShadowsocksServiceCallback {
    }
}
