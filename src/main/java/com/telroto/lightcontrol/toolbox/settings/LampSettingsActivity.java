/*
 * Builds a screen of setting panels for the current lamp and picks which panels are visible from
 * the node type reported by LampManager. onCreate first fills slot 0 of panels, with either a
 * favorites panel built from cloned favorite items or the default useful panel. It then binds
 * views and calls changeDeviceType. That call creates each panel's view inside panelContainer on
 * first use, shows the panels named by getDevicePanels with the current lamp, and hides the rest
 * with a null lamp. Afterwards a current-lamp listener pushes each newly selected lamp into the
 * visible panels, a node-type observer re-runs the show/hide pass, and onDestroy unregisters both
 * before detaching the panels and the header.
 */
package com.telroto.lightcontrol.toolbox.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.view.AddressFieldBindInfo;
import com.telroto.lightcontrol.view.ButtonFieldBindInfo;
import com.telroto.lightcontrol.view.DiscreteFieldBindInfo;
import com.telroto.lightcontrol.view.FieldBindInfo;
import com.telroto.lightcontrol.view.IntFieldBindInfo;
import com.telroto.lightcontrol.view.LampViewPanel;
import com.telroto.lightcontrol.view.NetworkViewPanel;
import com.telroto.lightcontrol.view.StatusViewPanel;
import com.telroto.lightcontrol.view.TextCallbackFieldBindInfo;
import com.telroto.lightcontrol.view.TextFieldBindInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class LampSettingsActivity extends AppCompatActivity {

    @BindView(R.id.panel_container)
    LinearLayout panelContainer;

    /**
     * Intent extra key read in onCreate; when true and at least one favorite exists, a node of
     * type 1 shows only the favorites panel.
     */
    public static final String FAVORITE_MODE = "favoriteMode";
    /**
     * Cleared by processFavoriteMode when no field is marked favorite, so getDevicePanels then
     * falls back to the full list for type 1.
     */
    boolean favoriteMode;

    /**
     * Attached with the device settings title in onCreate and detached in onDestroy.
     */
    ActionHeaderHolder header = new ActionHeaderHolder();

    /**
     * Used for slot 0 outside favorite mode, and also when favorite mode finds no favorites; its
     * keys repeat fields also shown in the sensor and network panels.
     */
    LampViewPanel defaultUsefulPanel = new LampViewPanel("useful", R.string.useful_settings,
            new FieldBindInfo[]{
                    new DiscreteFieldBindInfo("sensor.sensorSwitch", R.string.sensor_switch, R.array.open_close),
                    new DiscreteFieldBindInfo("sensor.sensorSync", R.string.sensor_sync, R.array.open_close),
                    new DiscreteFieldBindInfo("network.nodeType", R.string.node_type, R.array.node_type),
                    new ButtonFieldBindInfo("restart", R.string.restart_device)
            });

    // The first slot is filled with either the favorite panel or the default useful panel
    LampViewPanel[] panels = new LampViewPanel[]{
            null,
            new LampViewPanel("settings", R.string.basic_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("settings.controlMode", R.string.controlMode, R.array.control_mode),
                            new DiscreteFieldBindInfo("settings.highBrightness", R.string.highBrightness, R.array.percent_no_zero),
                            new DiscreteFieldBindInfo("settings.standbyBrightness", R.string.standbyBrightness, R.array.percent_all),
                            new DiscreteFieldBindInfo("settings.correlatedColorTemperature", R.string.correlatedColorTemperature, R.array.percent_all),
                            new DiscreteFieldBindInfo("settings.delayMode", R.string.delayMode, R.array.delay_mode),
                            new DiscreteFieldBindInfo("settings.delayTime", R.string.delayTime, R.array.delay_interval),
                            new DiscreteFieldBindInfo("settings.delayTime2", R.string.delayTime2, R.array.delay_interval),
                            new DiscreteFieldBindInfo("settings.ambientLightSensorControlMode", R.string.ambientLightSensorControlMode, R.array.sensor_mode)
                    }),
            new LampViewPanel("sensor", R.string.sensor_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("sensor.sensorSwitch", R.string.sensor_switch, R.array.open_close),
                            new DiscreteFieldBindInfo("sensor.sensorSync", R.string.sensor_sync, R.array.open_close),
                            new DiscreteFieldBindInfo("sensor.triggerInterval", R.string.trigger_interval, R.array.one_to_nine_seconds)
                    }),
            new LampViewPanel("dimming", R.string.dimming_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("dimming.brtRT", R.string.light_on_speed, R.array.max_nine_seconds),
                            new DiscreteFieldBindInfo("dimming.brtFT", R.string.light_off_speed, R.array.max_nine_seconds),
                            new DiscreteFieldBindInfo("dimming.cctRT", R.string.color_temperature_on_speed, R.array.max_nine_seconds),
                            new DiscreteFieldBindInfo("dimming.cctFT", R.string.color_temperature_off_speed, R.array.max_nine_seconds)
                    }),
            new NetworkViewPanel("network", R.string.network_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("network.networkTTL", R.string.net_ttl, 0),
                            new DiscreteFieldBindInfo("network.groupTTL", R.string.group_ttl, 0),
                            new DiscreteFieldBindInfo("network.txTimes", R.string.retransmit_times, R.array.one_to_nine_times),
                            new DiscreteFieldBindInfo("network.nodeType", R.string.node_type, R.array.node_type)
                    }),
            new NetworkViewPanel("radar.thresholdLevel", R.string.radar_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("radar.thresholdLevel", R.string.radar_sensitivity, 0)
                    }),
            new NetworkViewPanel("irController", R.string.remote_control_settings,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("irController.controllerSwitch", R.string.remote_switch, R.array.open_close)
                    }),
            new LampViewPanel("safeMode", R.string.safe_mode,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("safeMode.safeModeSwitch", R.string.safeModeSwitch, R.array.open_close),
                            new DiscreteFieldBindInfo("safeMode.sceneNo", R.string.sceneNo, R.array.scene_names),
                            new DiscreteFieldBindInfo("safeMode.triggerTime", R.string.triggerTime, R.array.delay_interval),
                            new AddressFieldBindInfo("safeMode.listenAddress", R.string.listenAddress, LampManager.getTagManager())
                    }),
            new NetworkViewPanel("ambientLightSensor", R.string.ambientLightSensor,
                    new FieldBindInfo[]{
                            new IntFieldBindInfo("ambientLightSensor.targetIllumination", R.string.targetIllumination),
                            new DiscreteFieldBindInfo("ambientLightSensor.syncEnabled", R.string.transmit_switch, R.array.open_close)
                    }),
            new NetworkViewPanel("heartbeatSetting", R.string.heartbeatSetting,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("heartbeatSetting.heartbeatSwitch", R.string.heartbeatSettingHeartbeatSwitch, R.array.open_close),
                            new DiscreteFieldBindInfo("heartbeatSetting.heartbeatInterval", R.string.heartbeatSettingHeartbeatInterval, R.array.delay_interval)
                    }),
            new NetworkViewPanel("dimmingCurve", R.string.dimmingCurve,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("dimmingCurve.dimmingCurve", R.string.dimmingCurve, R.array.dimmingCurves)
                    }),
            new NetworkViewPanel("radioFrequency", R.string.radioFrequency,
                    new FieldBindInfo[]{
                            new DiscreteFieldBindInfo("radioFrequency.transmissionPower", R.string.radioFrequencyTransmissionPower, R.array.radioFrequencyTransmissionPowers)
                    }),
            new StatusViewPanel("power", R.string.power,
                    new FieldBindInfo[]{
                            new TextCallbackFieldBindInfo("power.timeDuration", R.string.powerTimeDuration, this::formatDuration),
                            new TextCallbackFieldBindInfo("power.sensorDuration", R.string.powerSensorDuration, this::formatDuration),
                            new TextCallbackFieldBindInfo("power.energyDuration", R.string.powerEnergyDuration, this::formatDuration),
                            new TextFieldBindInfo("power.energy", R.string.powerEnergy, R.string.energyFormat)
                    }),
            new LampViewPanel("dataTransferUnit", R.string.dataTransferUnit,
                    new FieldBindInfo[]{
                            new IntFieldBindInfo("dataTransferUnit.baudRate", R.string.dataTransferUnitBaudRate),
                            new IntFieldBindInfo("dataTransferUnit.deviceModel", R.string.dataTransferUnitDeviceModel),
                            new DiscreteFieldBindInfo("dataTransferUnit.deviceId", R.string.dataTransferUnitDeviceId, R.array.dataTransferUnitDeviceIds)
                    }
            ),
            new LampViewPanel("powerManagement", R.string.powerManagement,
                    new FieldBindInfo[]{
                            new IntFieldBindInfo("powerManagement.frequency", R.string.powerManagementFrequency),
                            new DiscreteFieldBindInfo("powerManagement.mode", R.string.powerManagementMode, R.array.powerManagementMode)
                    }
            ),
    };

    /**
     * Ignores the second lamp argument and refreshes only the panels currently listed by
     * getDevicePanels.
     */
    LampManager.ICurrentLampListener currentLampListener = (lamp, lamp2) -> selectLamp(lamp, lamp2);

    /**
     * nodeTypeObserver is added to this in onCreate and removed in onDestroy.
     */
    ActivePredicate<Lamp> nodeTypePredicate = LampManager.getPredicate("nodeType");

    /**
     * Ignores the notification arguments and re-reads the node type from LampManager;
     * changeDeviceType does nothing if the type is unchanged.
     */
    Observer nodeTypeObserver = (observable, o) -> changeDeviceType(LampManager.getNodeType());

    /**
     * Must run before changeDeviceType, since panels[0] is null until here and the loops there and
     * in onDestroy call methods on every slot without a null check.
     */
    void processFavoriteMode() {
        // Loaded before either branch reads or changes the items' favorite state.
        FieldBindInfo.loadFavorites(this);
        if (favoriteMode) {
            List<FieldBindInfo> favorites = new ArrayList<>();

            // Slot 0 is still null on this pass and is skipped, so items of defaultUsefulPanel are
            // never collected; each favorite is cloned, so the new panel binds a clone rather than
            // the item held by its source panel.
            for (LampViewPanel panel : panels) {
                if (panel == null) continue;
                for (FieldBindInfo item : panel.getFieldBindInfoItems()) {
                    if (item.isFavorite()) {
                        favorites.add(item.clone());
                    }
                }
            }

            // The restart button is appended only when at least one favorite was found; otherwise
            // favorite mode is switched off so the screen shows the full panel list.
            if (favorites.size() > 0) {
                favorites.add(new ButtonFieldBindInfo("restart", R.string.restart_device));
                LampViewPanel favoritePanel = new LampViewPanel("favorite", R.string.favorite_device_settings, favorites.toArray(new FieldBindInfo[0]));
                panels[0] = favoritePanel;
            } else {
                panels[0] = defaultUsefulPanel;
                favoriteMode = false;
            }
        } else {
            // Outside favorite mode every item in the filled slots gets enableFavorite; slot 0 is
            // skipped because it is still null on the call from onCreate.
            for (LampViewPanel panel : panels) {
                if (panel == null) continue;
                for (FieldBindInfo item : panel.getFieldBindInfoItems()) {
                    item.enableFavorite();
                }
            }
            panels[0] = defaultUsefulPanel;
        }
    }

    /**
     * The argument must be a non-null Integer count of seconds, or the cast fails. The largest
     * unit that fits is chosen: under 60 shows seconds, under 3600 minutes and seconds, under
     * 86400 hours and minutes, else days, hours and minutes. For 3725: 3725/3600 = 1 hour and
     * (3725/60)%60 = 62%60 = 2 minutes, with seconds dropped from the hour range on.
     */
    String formatDuration(Object object) {
        int period = (int) object;
        if (period < 60) {
            return getString(R.string.seconds, period);
        } else if (period < 3600) {
            return getString(R.string.minutes_and_seconds, period / 60, period % 60);
        } else if (period < 86400) {
            return getString(R.string.hours_and_minutes, period / 3600, (period / 60) % 60);
        } else {
            // For 90061: 90061/86400 = 1 day, (90061/3600)%24 = 25%24 = 1 hour, (90061/60)%60 =
            // 1501%60 = 1 minute.
            return getString(R.string.days_and_hours_and_minutes, period / 86400, (period / 3600) % 24, (period / 60) % 60);
        }
    }

    /**
     * Maps LampManager's node type to the panel names to show; callers compare each name with a
     * panel's getFieldName by exact string equality, so radar.thresholdLevel must match that panel
     * exactly.
     */
    String[] getDevicePanels() {
        int nodeType = LampManager.getNodeType();

        switch (nodeType) {
            case 1:
                // Only type 1 depends on favoriteMode; the favorite name matches the panel built
                // in processFavoriteMode.
                return favoriteMode ? new String[]{"favorite"} : new String[]{"useful", "settings", "sensor", "dimming", "network", "irController", "safeMode", "ambientLightSensor", "radar.thresholdLevel", "heartbeatSetting", "dimmingCurve", "radioFrequency", "powerManagement", "power"};
            case 4:
                return new String[]{"sensor", "network"};
            case 5:
                return new String[]{"network", "ambientLightSensor"};
            case 8:
                return new String[]{"dataTransferUnit", "network"};
            // Any other type, including the -1 passed from onDestroy, shows only the network
            // panel.
            default:
                return new String[]{"network"};
        }
    }

    /**
     * Last type applied by changeDeviceType; it starts at -1 and is compared on each call, so
     * repeated notifications of the same type skip the pass.
     */
    int nodeType = -1;

    /**
     * Views are created for every panel on the first pass, hidden ones included, so later passes
     * only toggle visibility. Visible panels receive LampManager's current lamp and hidden ones
     * receive null. For example, switching from type 1 to type 4 leaves only sensor and network
     * visible and hands null to the rest.
     */
    private void changeDeviceType(int nodeType) {
        if (nodeType != this.nodeType) {
            LinearLayout container = panelContainer;
            this.nodeType = nodeType;

            String[] panelNames = getDevicePanels();
            for (LampViewPanel panel : panels) {
                boolean include = false;
                for (String name : panelNames) {
                    if (name.equals(panel.getFieldName())) {
                        include = true;
                        break;
                    }
                }

                View view = panel.getView();
                // The view is read again after createView, so both branches below re-check it for
                // null before changing visibility.
                if (view == null) {
                    panel.createView(container);
                    view = panel.getView();
                }

                if (include) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                        panel.accept(LampManager.getCurrentLamp());
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        panel.accept(null);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent.
        favoriteMode = getIntent().getBooleanExtra(FAVORITE_MODE, false);

        processFavoriteMode();

        // Layout and ButterKnife binding must come before changeDeviceType, which creates panel
        // views in panelContainer.
        setContentView(R.layout.lamp_settings);
        ButterKnife.bind(this);

        header.attachView(R.string.device_settings, this);

        // Builds and shows panels for the current node type before either callback is registered.
        changeDeviceType(LampManager.getNodeType());
        LampManager.addCurrentLampListener(currentLampListener);
        nodeTypePredicate.addObserver(nodeTypeObserver);
    }

    private void selectLamp(Lamp lamp, Lamp lamp2) {
        selectLamp(lamp);
    }

    /**
     * Unlike changeDeviceType, this touches only included panels; hidden panels keep the null they
     * were given by the last show/hide pass.
     */
    private void selectLamp(Lamp lamp) {
        String[] panelNames = getDevicePanels();
        for (LampViewPanel panel : panels) {
            boolean include = false;
            for (String name : panelNames) {
                if (name.equals(panel.getFieldName())) {
                    include = true;
                    break;
                }
            }

            if (include) {
                panel.getView();
                panel.accept(lamp);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed first so no lamp or node-type change reaches the panels while they
        // are being detached.
        nodeTypePredicate.deleteObserver(nodeTypeObserver);
        LampManager.removeCurrentLampListener(currentLampListener);
        // Passing -1 runs the show/hide pass for the default type (network only), unless -1 is
        // already the stored type.
        changeDeviceType(-1);
        // Every slot is non-null here because processFavoriteMode filled slot 0 in onCreate.
        for (LampViewPanel panel : panels) {
            panel.detach();
        }
        header.detach();
        super.onDestroy();
    }

    @OnClick(R.id.btn_load_settings)
    public void onLoad(View view) {
        // Requests settings only when LampManager reports control mode 1, otherwise the click does
        // nothing; only the sensor, dimming, network and irController groups are queried.
        if (LampManager.getLampControlMode() == 1) {
            LampManager.queryLampFields(new String[]{"sensor", "dimming", "network", "irController"});
        }
    }
}
