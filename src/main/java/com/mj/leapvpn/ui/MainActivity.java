/*
 * Runs the main screen. onCreate inflates the layout and builds Home (connect button, location
 * chooser, dialogs) and AccountPart (login form, account line). It then fetches locations on a
 * background thread that posts them back through home.show. Choosing a location stores it in
 * AppState.location; connect disables the controls and starts StartVPNService. disconnect undoes
 * either tunnel kind and resets the button. Other classes reach the screen through the static
 * instance, so it has to be set before any thread that calls back is started.
 */
package com.mj.leapvpn.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bige0.shadowsocksr.ServiceBoundContext;
import com.mj.leapvpn.model.Location;
import com.mj.leapvpn.model.User;
import com.mj.leapvpn.service.StartVPNService;
import com.mj.leapvpnnew.R;
import com.v2ray.ang.service.V2RayVpnService;

import java.util.List;

import unnamed.Api;
import unnamed.AppState;
import unnamed.Locations;

public class MainActivity extends Activity {
    /**
     * Locations.refresh reaches the chooser through this handle.
     */
    public static MainActivity instance;
    public Home home;
    public AccountPart accountPart;
    /** The SSR service binding that StartVPNService.startSSR makes. */
    public ServiceBoundContext ssr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before Home and AccountPart are built, because their field initializers call
        // findViewById on this layout and would get null without it.
        setContentView(R.layout.activity_main);
        home = new Home();
        accountPart = new AccountPart();
        // Set before the refresh thread starts, because Locations.refresh reads instance.home;
        // Thread.start makes this write visible to that thread.
        instance = this;
        new Thread(Locations::refresh).start();
    }

    /**
     * Ends whichever tunnel is up. stopService on the V2Ray service is harmless when it isn't
     * running, and the SSR binding is detached only if one exists. It then clears the shared flag
     * and restores the Connect text and round_button background, the text the click handler
     * checks.
     */
    public void disconnect() {
        stopService(new Intent(this, V2RayVpnService.class));
        if (ssr != null)
            ssr.detachService();
        AppState.setConnected(false);
        home.button.setText(R.string.connect);
        home.button.setBackgroundResource(R.drawable.round_button);
    }

    public class Home {
        public Button button = findViewById(R.id.connect);
        public Spinner chooser = findViewById(R.id.location);
        /**
         * Backs the chooser; each entry is drawn from Location.toString, the name.
         */
        private final ArrayAdapter<Location> locations = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item);

        Home() {
            chooser.setAdapter(locations);
            chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Keeps the chosen Location in shared state; onNothingSelected leaves the
                    // previous choice in place.
                    AppState.location = locations.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            button.setOnClickListener(v -> {
                // A plain location shows connected without a tunnel, so the button's look decides.
                if (button.getText().toString().equals(getString(R.string.disconnect))) {
                    disconnect();
                    return;
                }
                // Disabled so no second start or location change can happen while the service
                // runs; this class never re-enables them, and the tests wait on isEnabled to know
                // the start has finished.
                button.setEnabled(false);
                chooser.setEnabled(false);
                startService(new Intent(MainActivity.this, StartVPNService.class));
            });
        }

        /**
         * Replaces the whole list, and an empty list empties the chooser; call on the UI thread,
         * as Locations.refresh does, because the adapter notifies the Spinner on each change.
         */
        public void show(List<Location> list) {
            locations.clear();
            locations.addAll(list);
        }

        public void U() {
            // A null title gives a dialog that shows only the message.
            V(null, getString(R.string.accountExpired));
        }

        public void V(String title, String content) {
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(content).show();
        }
    }

    /**
     * Login runs Api.login on a new thread because Android forbids network I/O on the main thread;
     * show then posts the result back.
     */
    public class AccountPart {
        private final TextView account = findViewById(R.id.account);

        AccountPart() {
            EditText username = findViewById(R.id.username);
            EditText password = findViewById(R.id.password);
            findViewById(R.id.login).setOnClickListener(v -> {
                // Replaced on each click, before the login thread reads the name and password back
                // from it.
                AppState.user = new User(username.getText().toString(), password.getText().toString());
                new Thread(() -> {
                    // Api.login sets Api.account on a 200 reply and otherwise sets it to null,
                    // including when the server can't be reached, so show then prints either the
                    // account or the not-logged-in text.
                    Api.login(AppState.user.getUsername(), AppState.user.getPassword());
                    show();
                }).start();
            });
            // Shows Api.account as it stands, for example the not-logged-in text before any login.
            show();
        }

        /** May be called from any thread. */
        public void show() {
            // Api.account is read when the posted action runs, not when show is called; the
            // account string is filled with name and expiry, for example alice, expires 2099-12-31
            // in the tests.
            runOnUiThread(() -> account.setText(Api.account == null ? getString(R.string.notLoggedIn)
                    : getString(R.string.account, Api.account.username(), Api.account.expire())));
        }
    }
}
