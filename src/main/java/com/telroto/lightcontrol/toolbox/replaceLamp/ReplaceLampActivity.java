/*
 * Lists the fields that can be read from a lamp, picking the list by node type and rebuilding it
 * when that type changes while the screen is resumed. Loading one field registers a listener for
 * it, queries it on loadingLamp, marks its row PROCESSING and posts a one-second timeout. A
 * matching change marks the row DONE and cancels the timeout; otherwise the timeout marks it
 * ERROR.
 */
package com.telroto.lightcontrol.toolbox.replaceLamp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.Status;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.view.ActionHeaderHolder;

import java.util.Observer;

public class ReplaceLampActivity extends AppCompatActivity {
    @BindView(R.id.listview_command)
    RecyclerView listViewCommands;

    ActionHeaderHolder header = new ActionHeaderHolder();

    CommandAdapter adapter;

    /**
     * Bound to the main looper so the timeout runs on the UI thread, where the adapter's update
     * methods belong.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable runnableTimeout = () -> {
        // Still loading after the delay means no matching field change arrived.
        if (this.loading) {
            adapter.updateReadStatus(this.currentProcessingField, Status.ERROR);
        }
    };

    /**
     * Kept in one field so the same instance is passed to both add and remove.
     */
    LampManager.ILampFieldChangedListener fieldChangedListener = (lamp, fieldName, from) -> processLampFieldChange(lamp, fieldName, from);

    @UiThread
    private void processLampFieldChange(Lamp lamp, String fieldName, LampManager.ILampFieldChangedListener.From from) {
        // Only the lamp and field being loaded count; the first such change cancels the pending
        // timeout and ends the load.
        if (loading && lamp == loadingLamp && fieldName.equals(currentProcessingField)) {
            // With the callback removed and loading cleared, no late timeout can overwrite DONE.
            handler.removeCallbacks(runnableTimeout);
            loading = false;
            adapter.updateReadStatus(currentProcessingField, Status.DONE);
        }
    }

    String currentProcessingField;
    Lamp loadingLamp;
    boolean loading;

    /**
     * loadingLamp should already be set. The row shows PROCESSING before the timeout is posted.
     * The field listener follows the field being loaded.
     */
    private void loadField(String fieldName) {
        // Only the listener for the field being loaded stays registered.
        if (currentProcessingField != null)
            LampManager.removeLampFieldChangedListener(currentProcessingField, fieldChangedListener);
        loading = true;
        currentProcessingField = fieldName;
        LampManager.addLampFieldChangedListener(fieldName, fieldChangedListener);
        LampManager.queryLampField(loadingLamp, fieldName);
        adapter.updateReadStatus(fieldName, Status.PROCESSING);
        handler.postDelayed(runnableTimeout, 1000);
    }

    public void onLoadClick(View view) {
        // The current lamp becomes the one to load from only in control mode 1.
        if (LampManager.getLampControlMode() == 1) {
            loadingLamp = LampManager.getCurrentLamp();
        }
    }

    public void onSaveClick(View view) {

    }

    static class NameIdPair {
        final String fieldName;
        final
        @StringRes
        int nameId;

        NameIdPair(String fieldName, @StringRes int nameId) {
            this.fieldName = fieldName;
            this.nameId = nameId;
        }
    }

    /**
     * Node types other than 1, 4 and 5 fall back to network alone. Example: type 4 gives two rows,
     * sensor then network.
     */
    static NameIdPair[] getNames() {
        int nodeType = LampManager.getNodeType();
        switch (nodeType) {
            case 1:
                return new NameIdPair[]{
                        new NameIdPair("settings", R.string.rc_settings),
                        new NameIdPair("sensor", R.string.rc_sensor),
                        new NameIdPair("dimming", R.string.rc_dimming),
                        new NameIdPair("network", R.string.rc_network),
                        new NameIdPair("irController", R.string.rc_irController),
                        new NameIdPair("safeMode", R.string.rc_safeMode),
                        new NameIdPair("ambientLightSensor", R.string.rc_ambientLightSensor),
                        new NameIdPair("radar", R.string.rc_radar),
                        new NameIdPair("neighbour", R.string.rc_neighbour),
                        new NameIdPair("tag", R.string.rc_tag),
                };

            case 4:
                return new NameIdPair[]{
                        new NameIdPair("sensor", R.string.rc_sensor),
                        new NameIdPair("network", R.string.rc_network),
                };

            case 5:
                return new NameIdPair[]{
                        new NameIdPair("network", R.string.rc_network),
                        new NameIdPair("ambientLightSensor", R.string.rc_ambientLightSensor),
                };

            default:
                return new NameIdPair[]{
                        new NameIdPair("network", R.string.rc_network),
                };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_lamp);
        ButterKnife.bind(this);

        header.attachView(R.string.replace_lamp, this);


        adapter = new CommandAdapter(this);
        listViewCommands.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is added before the first check, and changeDeviceType returns early for an
        // unchanged type, so resuming with the same type keeps the rows and their statuses.
        nodeTypePredicate.addObserver(nodeTypeObserver);
        changeDeviceType(LampManager.getNodeType());
    }

    @Override
    protected void onPause() {
        // No list rebuilds while the screen is paused.
        nodeTypePredicate.deleteObserver(nodeTypeObserver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null field means no load was ever started, so there is no listener to remove.
        if (currentProcessingField != null)
            LampManager.removeLampFieldChangedListener(currentProcessingField, fieldChangedListener);
        super.onDestroy();
    }

    ActivePredicate<Lamp> nodeTypePredicate = LampManager.getPredicate("nodeType");
    Observer nodeTypeObserver = (observable, o) -> changeDeviceType(LampManager.getNodeType());

    private void changeDeviceType(int nodeType) {
        if (nodeType != this.nodeType) {
            this.nodeType = nodeType;
        } else {
            return;
        }
        // Example: the first resume with type 5 changes -1 to 5 and builds network and
        // ambientLightSensor.
        adapter.clear();
        for (NameIdPair pair :
                getNames()) {
            adapter.addCommandItem(pair.fieldName, pair.nameId);
        }
    }

    /**
     * Starts at -1, so the first changeDeviceType call with any other value builds the list.
     */
    int nodeType = -1;

    void loadNext() {
    }
}
