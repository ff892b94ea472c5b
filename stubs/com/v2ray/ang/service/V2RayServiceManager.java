/* Stand-in for V2Ray's service manager: checks the stored server and starts the stand-in tunnel. */
package com.v2ray.ang.service;

import android.content.Context;
import android.content.Intent;

import com.v2ray.ang.util.MmkvManager;

import java.util.List;

public enum V2RayServiceManager {
    INSTANCE;
    /** The context that started the tunnel, told once it runs. */
    Context starter;

    public void startV2Ray(Context context) {
        List<String> servers = MmkvManager.INSTANCE.decodeServerList();
        if (servers.isEmpty() || MmkvManager.INSTANCE.decodeServerConfig(servers.get(0)).outboundBean() == null)
            throw new IllegalStateException("no valid server stored");
        starter = context;
        context.startService(new Intent(context, V2RayVpnService.class));
    }
}
