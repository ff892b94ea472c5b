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
    public static MainActivity f;
    public Home p;
    public AccountPart q;
    /** The SSR service binding that StartVPNService.startSSR makes. */
    public ServiceBoundContext o;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        p = new Home();
        q = new AccountPart();
        f = this;
        new Thread(Locations::refresh).start();
    }

    /** Disconnects: stops the running tunnel and shows connect again. */
    public void t() {
        stopService(new Intent(this, V2RayVpnService.class));
        if (o != null)
            o.detachService();
        AppState.setConnected(false);
        p.h.setText(R.string.connect);
        p.h.setBackgroundResource(R.drawable.round_button);
    }

    public class Home {
        public Button h = findViewById(R.id.connect);
        public Spinner l = findViewById(R.id.location);
        private final ArrayAdapter<Location> locations = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item);

        Home() {
            l.setAdapter(locations);
            l.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppState.location = locations.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            h.setOnClickListener(v -> {
                // A plain location shows connected without a tunnel, so the button's look decides.
                if (h.getText().toString().equals(getString(R.string.disconnect))) {
                    t();
                    return;
                }
                h.setEnabled(false);
                l.setEnabled(false);
                startService(new Intent(MainActivity.this, StartVPNService.class));
            });
        }

        public void show(List<Location> list) {
            locations.clear();
            locations.addAll(list);
        }

        public void U() {
            V(null, getString(R.string.accountExpired));
        }

        public void V(String title, String content) {
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(content).show();
        }
    }

    public class AccountPart {
        private final TextView account = findViewById(R.id.account);

        AccountPart() {
            EditText username = findViewById(R.id.username);
            EditText password = findViewById(R.id.password);
            findViewById(R.id.login).setOnClickListener(v -> {
                AppState.user = new User(username.getText().toString(), password.getText().toString());
                new Thread(() -> {
                    Api.login(AppState.user.getUsername(), AppState.user.getPassword());
                    b0();
                }).start();
            });
            b0();
        }

        /** May be called from any thread. */
        public void b0() {
            runOnUiThread(() -> account.setText(Api.account == null ? getString(R.string.notLoggedIn)
                    : getString(R.string.account, Api.account.username(), Api.account.expire())));
        }
    }
}
