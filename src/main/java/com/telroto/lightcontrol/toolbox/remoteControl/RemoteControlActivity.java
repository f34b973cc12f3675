/*
 * Shows the settings and live state of the websocket link that carries remote-control traffic, and
 * keeps a log of sent, received and failed data. onCreate binds the views and fills the
 * failure-reason table, then loads the stored websocket config into the fields, connects the
 * listener and shows the status that call returns. Status callbacks are posted to the main looper
 * and handled by notifyStatus. It either updates the status label, icon and send buttons, or it
 * adds a row to the newest-first log that DataAdapter displays. A toggle switches between remote
 * mode and local mode. In remote mode the device name field shows this phone's unique id and is
 * read-only. In local mode the name is editable and linked to an alias drop-down. deviceName holds
 * the local name across these switches and is handed to the application on pause or when
 * connecting.
 */
package com.telroto.lightcontrol.toolbox.remoteControl;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.activity.EmptyActivity;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.network.websocket.IWebSocketConfig;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService.IRemoteDeviceListener;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NetworkHelper;
import com.telroto.lightcontrol.view.DropEditStringBind;
import com.lazy.library.logging.Logcat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteControlActivity extends AppCompatActivity {

    /**
     * Row colours: good for received data, normal for sending or connecting, bad for failures.
     */
    public static final int COLOR_ID_GOOD = R.color.darkgreen;
    public static final int COLOR_ID_NORMAL = R.color.darkblue;
    public static final int COLOR_ID_BAD = R.color.crimson;

    private LightControlApplication application;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.iv_status)
    ImageView ivStatus;
    @BindView(R.id.listview_command)
    ListView listViewCommands;
    @BindView(R.id.et_product_key)
    EditText etProductKey;
    @BindView(R.id.et_device_name)
    EditText etDeviceName;
    @BindView(R.id.et_device_secret)
    EditText etDeviceSecret;
    @BindView(R.id.et_url)
    EditText etUrl;
    @BindView(R.id.control_remote)
    ToggleButton toggleRemote;
    /**
     * Last status that changed the header. Sending, Received and Failed return early in
     * notifyStatus and leave it unchanged.
     */
    IRemoteDeviceListener.Status status;
    @BindView(R.id.btn_open_connection)
    Button btnConnect;
    @BindView(R.id.btn_send_scene)
    Button btnSendScene;
    @BindView(R.id.btn_send_names)
    Button btnSendNames;

    @BindView(R.id.et_device_alias)
    DropEditText dropEditText;
    DropEditStringBind deviceAliasDropEditBind;

    DataAdapter dataAdapter;
    /**
     * Whatever thread a callback arrives on, the view updates it posts through this handler run on
     * the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Log rows, newest at index 0, capped at 100 by addData. This list also backs the adapter, so
     * changes appear after notifyDataSetChanged.
     */
    List<Data> dataList = new ArrayList<>(100);

    private KeyListener keyListener;
    private String deviceName;

    /**
     * The same instance is passed to connectWebSocketService in initViews and to
     * disconnectWebSocketService in onDestroy.
     */
    IRemoteDeviceListener listener = (status, data) -> handler.post(() -> notifyStatus(status, data));

    /**
     * At 100 rows the last (oldest) row is removed before the new one is inserted at the head, so
     * the list stays at 100. It must run on the main thread because it changes the adapter's list.
     */
    void addData(String data, IRemoteDeviceListener.Status status) {
        if (dataList.size() >= 100) {
            dataList.remove(dataList.size() - 1);
        }
        dataList.add(0, new Data(data, status));
        dataAdapter.notifyDataSetChanged();
    }

    /**
     * A log row stamped with the time it is created, which is when addData runs.
     */
    static class Data {
        Date time = new Date();
        IRemoteDeviceListener.Status status;
        String data;

        public Data(String data, IRemoteDeviceListener.Status status) {
            this.data = data;
            this.status = status;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_control);
        ButterKnife.bind(this);
        application = (LightControlApplication) getApplication();
        // The table is filled before initViews because initViews calls notifyStatus, whose Failed
        // branch looks reasons up in it.
        initFailReasons();
        initViews();
    }

    private void initViews() {
        IWebSocketConfig config = application.getWebSocketConfig();
        etProductKey.setText(config.getProductKey());
        // deviceName holds the local (non-remote) device name, and the field starts with it.
        // The toggle listener swaps between it and this phone's unique id.
        deviceName = config.getDeviceName();
        etDeviceName.setText(deviceName);
        etDeviceSecret.setText(config.getDeviceSecret());

        // Full alias entries have the form "alias(name)". match is true when the full name ends
        // with the given text in parentheses, so "Hall(lamp01)" matches "lamp01". getFullName
        // appends the current device-name field in parentheses and also refreshes deviceName. An
        // empty alias stays empty.
        deviceAliasDropEditBind = new DropEditStringBind(dropEditText) {
            @Override
            protected boolean match(String fullName, String editName) {
                return fullName.endsWith("(" + editName + ")");
            }

            @Override
            public String getEditName(String fullName) {
                // Splits on either parenthesis, so "Hall(lamp01)" gives ["Hall", "lamp01"] and
                // element 0 is the alias. A string without parentheses comes back whole.
                String[] nameParts = fullName.split("[()]");
                return nameParts[0];
            }

            @Override
            public String getFullName(String editName) {
                if (!editName.isEmpty())
                    editName += "(" + (deviceName = etDeviceName.getText().toString()) + ")";
                return editName;
            }
        }.setOnStringChangedListener(s -> {
            // In local mode, picking an entry copies its parenthesised part into the name field
            // and deviceName. An entry with no such part changes neither.
            if (!toggleRemote.isChecked()) {
                String[] nameParts = s.split("[()]");
                if (nameParts.length > 1)
                    etDeviceName.setText(deviceName = nameParts[1]);
            }
        });
        // The alias drop-down starts disabled and is enabled only when the toggle switches to
        // local mode.
        dropEditText.setEnabled(false);

        // The original key listener is saved so local mode can restore typing. A null key listener
        // blocks keyboard input, but setText still works.
        keyListener = etDeviceName.getKeyListener();
        etDeviceName.setKeyListener(null);
        etDeviceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In local mode every change to the device name selects the matching alias entry.
                // In remote mode the field holds the unique id, so it is not matched.
                if (!toggleRemote.isChecked()) {
                    deviceAliasDropEditBind.select(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        etUrl.setText(config.getUrl());
        // The opposite of the stored mode is set before the listener is attached, so setting the
        // stored mode below always changes the state and goes through the listener.
        toggleRemote.setChecked(!config.isRemoteDevice());
        toggleRemote.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                // The typed local name must be read before the field is overwritten with the
                // unique id. Reading it afterwards would store the id as the local name.
                deviceName = etDeviceName.getText().toString();
                etDeviceName.setText(NetworkHelper.getUniqueId(this));
                etDeviceName.setKeyListener(null);
                dropEditText.setEnabled(false);
            } else {
                // Switching back restores the saved local name and makes the field and the alias
                // drop-down editable again.
                etDeviceName.setText(deviceName);
                etDeviceName.setKeyListener(keyListener);
                dropEditText.setEnabled(true);
            }
        });
        // Set after the listener is attached so the stored mode goes through it.
        toggleRemote.setChecked(config.isRemoteDevice());
        dataAdapter = new DataAdapter();
        listViewCommands.setAdapter(dataAdapter);
        // Connect is re-enabled only in the default branch of notifyStatus, that is, by a status
        // not named in its switch.
        btnConnect.setEnabled(false);
        // The status returned by the connect call is shown at once, with empty data.
        notifyStatus(application.connectWebSocketService(listener), "");
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView location;
        TextView time;
        TextView operation;
    }

    class DataAdapter extends ArrayAdapter<Data> {
        public DataAdapter() {
            super(RemoteControlActivity.this, R.layout.remote_item, dataList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.remote_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.location = convertView.findViewById(R.id.location);
                viewHolder.operation = convertView.findViewById(R.id.operation);
                viewHolder.time = convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Data data = getItem(position);
            viewHolder.operation.setText(data.data);
            // Two-digit year and 24-hour clock, built anew for each row.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            String dateString = dateFormat.format(data.time);
            viewHolder.time.setText(dateString);
            int colorId;
            // The label defaults to "receive". Only Sending changes it to "send", so Failed rows
            // also carry the receive label.
            int stringId = R.string.receive;
            switch (data.status) {
                case Failed:
                    colorId = COLOR_ID_BAD;
                    break;
                case Sending:
                    stringId = R.string.send;
                    colorId = COLOR_ID_NORMAL;
                    break;
                case Received:
                    colorId = COLOR_ID_GOOD;
                    break;
                // In this class addData is called only with Sending, Received or Failed, so this
                // branch is not reached from here.
                default:
                    return convertView;
            }
            viewHolder.operation.setTextColor(getResources().getColor(colorId));
            viewHolder.location.setText(stringId);
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the same listener instance that initViews connected.
        application.disconnectWebSocketService(listener);
    }

    @OnClick({R.id.tv_back_to_toolbox, R.id.btn_back_home})
    public void onClick(View v) {
        Logcat.v("button click");
        switch (v.getId()) {
            case R.id.tv_back_to_toolbox:
                finish();
                break;
            case R.id.btn_back_home:
                startActivity(new Intent(this, MainActivity.class));
                break;
        }
    }

    private void notifyStatus(IRemoteDeviceListener.Status status, String data) {
        // The header starts with the disconnected look (crimson, unlink icon), which is kept by
        // any branch that sets nothing else.
        int statusIconId = R.drawable.ic_unlink;
        int statusColorId = R.color.crimson;
        int statusStringId = R.string.disconnected;
        switch (status) {
            case Connected:
                statusStringId = R.string.connected;
                statusIconId = R.drawable.ic_link;
                statusColorId = R.color.darkgreen;
                break;
            case Connecting:
            case Authorizing:
                statusStringId = R.string.connecting;
                statusColorId = COLOR_ID_NORMAL;
                // An icon id of 0 clears the status image while connecting.
                statusIconId = 0;
                break;
            case Sending:
            case Received:
                // Data statuses only add a log row, with the count computed as (length + 1) / 3.
                // For example, 8 characters give (8 + 1) / 3 = 3.
                addData(getString(R.string.data_length, (data.length() + 1) / 3), status);
                return;
            case Failed:
                addData(translateFailReason(data), status);
                return;
            case Disconnected:
                // a remote device is still shown as registered when disconnected
                if (!application.isRemoteDevice()) {
                    break;
                }
            case Registered:
                statusStringId = R.string.registered;
                statusIconId = R.drawable.ic_link;
                statusColorId = R.color.darkgreen;
                break;
            // This is the only place Connect is re-enabled, and the disconnected look is kept.
            default:
                btnConnect.setEnabled(true);
                break;
        }
        this.status = status;

        int statusColor = getResources().getColor(statusColorId);
        tvStatus.setText(statusStringId);
        tvStatus.setTextColor(statusColor);
        ivStatus.setImageResource(statusIconId);
        // The tint is applied only on API 21 and above. Below that the icon keeps its own colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = ColorStateList.valueOf(statusColor);
            ivStatus.setImageTintList(colorStateList);
        }
        // Send buttons are enabled only while Connected. Registered leaves them disabled.
        boolean isConnected = status == IRemoteDeviceListener.Status.Connected;
        btnSendNames.setEnabled(isConnected);
        btnSendScene.setEnabled(isConnected);
    }

    /**
     * Static, so it is filled once per process and reused by later instances.
     */
    static Map<String, Integer> failReasons = new HashMap<>();

    static void initFailReasons() {
        if (failReasons.size() == 0) {
            failReasons.put("device replaced", R.string.remote_device_replaced);
            failReasons.put("device offline", R.string.remote_device_offline);
            failReasons.put("invalid argument", R.string.remote_invalid_argument);
            failReasons.put("connected", R.string.remote_connected);
            failReasons.put("no device", R.string.remote_no_device);
            failReasons.put("device connected", R.string.remote_device_connected);
            failReasons.put("no connector", R.string.remote_no_connector);
            failReasons.put("unauthorized", R.string.remote_unauthorized);
            failReasons.put("connect timeout", R.string.connect_timeout);
            failReasons.put("invalid parameter", R.string.invalid_parameter);
        }
    }

    private String translateFailReason(String reason) {
        // Keys must match exactly. Any other text is shown as received, so "connect timeout" is
        // translated but "timeout" stays as it is.
        return failReasons.containsKey(reason) ? getString(failReasons.get(reason)) : reason;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In remote mode the field shows the unique id, so deviceName keeps the local name saved
        // when the toggle switched, and that name is what gets stored.
        if (!toggleRemote.isChecked()) {
            // The assignment runs before the empty check, so a cleared field still stores an empty
            // deviceName. Only the commit is skipped.
            if (!(deviceName = etDeviceName.getText().toString()).isEmpty())
                deviceAliasDropEditBind.commit();
        }
        application.setWebSocketServerUrl(etUrl.getText().toString());
        // Saved on every pause, whether or not a connection was opened.
        application.setWebSocketConfig(etProductKey.getText().toString(), deviceName, etDeviceSecret.getText().toString(), toggleRemote.isChecked());
    }

    @OnClick(R.id.btn_open_connection)
    public void onOpenConnection(View view) {
        // The name is handled as in onPause. In remote mode the service receives the saved local
        // name, not the unique id shown in the field.
        if (!toggleRemote.isChecked())
            if (!(deviceName = etDeviceName.getText().toString()).isEmpty())
                deviceAliasDropEditBind.commit();

        application.setWebSocketServerUrl(etUrl.getText().toString());
        application.startRemoteDeviceService(etProductKey.getText().toString(), deviceName, etDeviceSecret.getText().toString(), toggleRemote.isChecked());
        // Connect stays disabled until a status reaches the default branch of notifyStatus.
        btnConnect.setEnabled(false);
    }

    @OnClick(R.id.btn_close_connection)
    public void onCloseConnection(View view) {
        application.closeRemoteDeviceService();
    }

    @OnClick(R.id.btn_send_scene)
    public void onSendScene(View view) {
        // Request code 100. The callback reads the chosen file as text, and a null read sends
        // nothing.
        EmptyActivity.openForResult(this, 100, (requestCode, uri) -> {
            String scene = FileHelper.readString(this, uri);
            if (scene != null) {
                String fileName = uri.getLastPathSegment();
                // The last path segment can itself contain '/', so only the part after the last
                // one is kept. With no '/', lastIndexOf returns -1 and the whole segment is kept.
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                application.sendRemoteFile(fileName, scene);
            }
        });
    }

    @OnClick(R.id.btn_send_names)
    public void onSendNames(View view) {
        // Sends the lamp names as JSON under a fixed file name. There is no check here; the button
        // is enabled only while Connected.
        String names =LampManager.namesToJsonString();
        application.sendRemoteFile("project.nms", names);
    }
}
