/*
 * Lets the user pick, add and delete the networks kept by LampManager's network manager, and shows
 * which network is current. Tapping a row stores that row's address as the working network address
 * and refreshes the label. The add button passes the trimmed, non-empty text to the manager. The
 * label is also refreshed on each resume, the networks are saved on each pause, and the adapter is
 * detached on destroy.
 */
package com.telroto.lightcontrol.toolbox.network_manager;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.group.AddressManager;

/**
 * Lists the networks; a tap makes one the working network, networks can be added and deleted.
 * The names are saved when the screen is left.
 */
public class NetworkManagerActivity extends AppCompatActivity {
    /**
     * Kept as a field so the row click can look up its item and onDestroy can detach it.
     */
    AddressManager.AddressAdapter adapter;
    TextView tvCurrentNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_manager);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.network_manager_title);
        tvCurrentNetwork = findViewById(R.id.tv_current_network);

        ListView listView = findViewById(R.id.listview_networks);
        adapter = LampManager.getNetworkManager().createAdapter(this, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped row's address becomes the working network, and the label is rewritten at
            // once to match it.
            LampManager.setNetworkAddress(adapter.getItem(position).getAddress());
            showCurrentNetwork();
        });

        EditText etNetwork = findViewById(R.id.et_network_name);
        findViewById(R.id.btn_add_network).setOnClickListener(v -> {
            // Trimmed so that input of only spaces, such as "   ", becomes empty and is not added.
            String name = etNetwork.getText().toString().trim();
            if (!name.isEmpty()) {
                LampManager.getNetworkManager().add(name);
                // The box is cleared only after a name has been handed over, so blank input is
                // left as typed.
                etNetwork.setText("");
            }
        });
        findViewById(R.id.tv_back_to_toolbox).setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every return to the foreground, not only at creation, so the label follows
        // the working network address as it is now.
        showCurrentNetwork();
    }

    @Override
    protected void onPause() {
        // Saved on each pause, before super, so additions, deletions and the working network
        // persist even if the activity is never destroyed.
        LampManager.saveNetworks();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adapter.detach();
        super.onDestroy();
    }

    private void showCurrentNetwork() {
        // Expects the manager to hold an entry for the current address, because the result of get
        // is used directly.
        String name = LampManager.getNetworkManager().get(LampManager.getNetworkAddress()).getFullName();
        tvCurrentNetwork.setText(getString(R.string.network_manager_current, name));
    }
}
