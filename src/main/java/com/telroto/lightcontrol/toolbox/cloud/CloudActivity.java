/*
 * Keeps a newest-first list of at most MAX_PACKETS packets received over MQTT, and shows the
 * gateway status while the screen is open. onCreate builds the views and the adapter before it
 * registers either listener, because the status listener runs at once and writes tvStatus.
 * onDestroy unregisters the same listener instances. The packet listener changes the list that the
 * adapter wraps, then notifies the adapter.
 */
package com.telroto.lightcontrol.toolbox.cloud;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.mqtt.MqttHandler;
import com.telroto.lightcontrol.mqtt.MqttManager;
import com.telroto.lightcontrol.network.RemotePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the MQTT gateway status and the commands received from it while the screen is open,
 * newest first. Both listeners are called on the main looper.
 */
public class CloudActivity extends AppCompatActivity {
    /**
     * When the list already holds this many, the oldest entry goes first; with 100 entries, the
     * 101st packet removes index 99 and is then inserted at index 0.
     */
    static final int MAX_PACKETS = 100;

    /**
     * CommandAdapter displays this list directly, so each change is followed by
     * notifyDataSetChanged.
     */
    final List<RemotePacket> packets = new ArrayList<>();
    CommandAdapter adapter;
    TextView tvStatus;

    final Consumer<RemotePacket> packetListener = packet -> {
        if (packets.size() >= MAX_PACKETS) {
            // The last element is the oldest, because new packets are always inserted at index 0.
            packets.remove(packets.size() - 1);
        }
        packets.add(0, packet);
        adapter.notifyDataSetChanged();
    };

    final Consumer<MqttHandler.Status> statusListener = status ->
            tvStatus.setText(getString(R.string.cloud_gateway_status, status.name()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.cloud_title);
        tvStatus = findViewById(R.id.tv_status);
        adapter = new CommandAdapter(this, R.layout.remote_item, packets);
        ((ListView) findViewById(R.id.listview_command)).setAdapter(adapter);
        findViewById(R.id.tv_back_to_toolbox).setOnClickListener(v -> finish());

        // Registered only after adapter and tvStatus are assigned, because each listener
        // dereferences one of them when it runs.
        MqttManager.addPacketListener(packetListener);
        // Reports the current status at once
        LightControlApplication.getApp(this).addGatewayStatusListener(statusListener);
    }

    @Override
    protected void onDestroy() {
        // Removes the very instances that onCreate added, which is why both listeners are kept in
        // final fields rather than written inline.
        MqttManager.removePacketListener(packetListener);
        LightControlApplication.getApp(this).removeGatewayStatusListener(statusListener);
        super.onDestroy();
    }
}
