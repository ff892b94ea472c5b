package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mj.leapvpn.model.Account;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.SSRVPNInfo;
import com.mj.leapvpn.model.VmessVPNInfo;
import com.mj.leapvpn.model.VpnInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Client of the VPN account server. */
public class Api {
    public static String server = "http://localhost:8089";
    /** What the server last said of the account; null while logged out. */
    public static Account account;
    private static final Gson GSON = new Gson();
    private static final Class<?>[] PAYLOADS = {VpnInfo.class, VmessVPNInfo.class, String.class, SSRVPNInfo.class};
    private static String credentials = "";

    /** Logs in and keeps the account; a refused login logs out. */
    public static void login(String username, String password) {
        credentials = "/" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "/" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        Object[] answer = get("/login" + credentials);
        account = (int) answer[0] == 200 ? GSON.fromJson((String) answer[1], Account.class) : null;
    }

    /**
     * A location's connection data: {status, info}; 0 with the info of the type that the server
     * names, 1 not logged in, 2 expired, 3 unusable, 4 VIP only, else the HTTP status or -1.
     */
    public static Object[] connect(int locationId) {
        Object[] answer = get("/connect" + credentials + "/" + locationId);
        if ((int) answer[0] != 200)
            return answer;
        JsonObject json = GSON.fromJson((String) answer[1], JsonObject.class);
        int status = json.get("status").getAsInt();
        return new Object[]{status, status == 0 ? GSON.fromJson(json.get("info"), PAYLOADS[json.get("type").getAsInt()]) : null};
    }

    public static List<Location> locations() {
        Object[] answer = get("/locations");
        return (int) answer[0] == 200 ? GSON.fromJson((String) answer[1], new TypeToken<List<Location>>() {}.getType()) : List.of();
    }

    /** {HTTP status, body}, or {-1, null} when the server can't be reached. */
    private static Object[] get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            int code = connection.getResponseCode();
            if (code != 200)
                return new Object[]{code, null};
            try (InputStream in = connection.getInputStream()) {
                return new Object[]{code, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            }
        } catch (IOException e) {
            return new Object[]{-1, null};
        }
    }
}
