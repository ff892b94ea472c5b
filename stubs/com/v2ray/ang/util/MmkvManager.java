/* Stand-in for V2Ray's server store: the ids in "MAIN", each server's JSON in "SERVER_CONFIG". */
package com.v2ray.ang.util;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;
import com.v2ray.ang.dto.ServerConfig;

import java.util.ArrayList;
import java.util.List;

public enum MmkvManager {
    INSTANCE;
    private static final String SERVER_LIST = "ANG_CONFIGS";
    private static final Gson GSON = new Gson();

    // Mode 2: multi-process, as StartVPNService opens "SETTING".
    private static MMKV main() {
        return MMKV.mmkvWithID("MAIN", 2);
    }

    private static MMKV servers() {
        return MMKV.mmkvWithID("SERVER_CONFIG", 2);
    }

    public List<String> decodeServerList() {
        String json = main().decodeString(SERVER_LIST);
        return json == null ? new ArrayList<>() : new ArrayList<>(List.of(GSON.fromJson(json, String[].class)));
    }

    public ServerConfig decodeServerConfig(String guid) {
        return GSON.fromJson(servers().decodeString(guid), ServerConfig.class);
    }

    public void encodeServerConfig(String guid, ServerConfig config) {
        List<String> list = decodeServerList();
        if (!list.contains(guid))
            list.add(guid);
        main().encode(SERVER_LIST, GSON.toJson(list));
        servers().encode(guid, GSON.toJson(config));
    }

    public void removeServer(String guid) {
        List<String> list = decodeServerList();
        list.remove(guid);
        main().encode(SERVER_LIST, GSON.toJson(list));
        servers().encode(guid, (String) null);
    }
}
