/*
 * Edits the stored presets of the current lamp. Each of eight seek bars is tied, through a
 * DiscreteBarBind, to one lamp field under the key "preset.<scene>.<field>". Choosing a tab calls
 * bindScene, which rekeys every bar to the chosen scene, while the LampManager current-lamp
 * listener calls bindLamp, which points every bar at whichever lamp is current. The buttons then
 * copy, paste, query or send the selected preset through LampManager, keyed by currentIndex.
 * initViews must build the binders before either binding runs, and onDestroy unregisters the
 * listener and unbinds every bar.
 */
package com.telroto.lightcontrol.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.view.LampIntFieldBinder;
import com.telroto.lightcontrol.view.ProgressBind;
import com.telroto.lightcontrol.view.ViewBindFactory;
import com.telroto.lightcontrol.view.ViewBindInfo;
import com.lazy.library.logging.Logcat;
import com.warkiz.widget.IndicatorSeekBar;

public class LightSettingsActivity extends AppCompatActivity {

    ActionHeaderHolder header

            = new ActionHeaderHolder();

    /**
     * Pairs each seek bar id with a lamp field suffix; for scene 3 the open_brightness bar reads
     * "preset.3.highBrightness". The array order fixes the order of discreteBarBinds.
     */
    static ViewBindInfo[] bindInfo = {
            new ViewBindInfo(R.id.control_mode, "controlMode"),
            new ViewBindInfo(R.id.open_brightness, "highBrightness"),
            new ViewBindInfo(R.id.standby_brightness, "standbyBrightness"),
            new ViewBindInfo(R.id.color_temperature, "correlatedColorTemperature"),
            new ViewBindInfo(R.id.standby_mode, "delayMode"),
            new ViewBindInfo(R.id.stage_one_interval, "delayTime"),
            new ViewBindInfo(R.id.stage_two_interval, "delayTime2"),
            new ViewBindInfo(R.id.sensor_mode, "ambientLightSensorControlMode"),
    };

    /**
     * Same length as bindInfo; entries stay null until initViews fills them, so no bind call may
     * run before that.
     */
    DiscreteBarBind[] discreteBarBinds = new DiscreteBarBind[bindInfo.length];
    @BindView(R.id.tl_tab)
    TabLayout tabLayoutMode;
    @BindView(R.id.btn_store)
    Button btnStore;
    @BindView(R.id.btn_load_settings)
    Button btnLoad;
    @BindView(R.id.btn_apply_to_current_mode)
    Button btnApply;
    @BindView(R.id.scene_panel)
    LinearLayout layoutScene;

    /**
     * Matches the current-lamp listener shape; the previous lamp is ignored and every bar simply
     * rebinds to the new one.
     */
    private void bindLamp(Lamp newLamp, Lamp oldLamp) {
        bindLamp(newLamp);
    }

    private void bindLamp(Lamp lamp) {
        for (DiscreteBarBind bind : discreteBarBinds) {
            bind.bind(lamp);
        }

    }

    /**
     * Kept in a final field because each evaluation of a method reference can yield a new object;
     * adding and removing this same instance lets onDestroy unregister what onCreate registered.
     */
    private final LampManager.ICurrentLampListener currentLampListener = this::bindLamp;
    /**
     * Selected preset number; -1 until bindScene(1) runs in initViews, and the button handlers act
     * only for 1 to 31.
     */
    int currentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_settings);
        ButterKnife.bind(this);
        initViews();
        LampManager.addCurrentLampListener(currentLampListener);
    }

    @Override
    protected void onDestroy() {
        LampManager.removeCurrentLampListener(currentLampListener);
        for (DiscreteBarBind bind : discreteBarBinds) {
            // The cast selects the bind(Lamp) overload, since a bare null would also match
            // bind(String); it releases each field binder from the lamp.
            bind.bind((Lamp) null);
        }
        header.detach();
        super.onDestroy();

    }

    protected void bindScene(int scene) {
        // Only scenes 1 through 31 are accepted; 0 or 32 returns early and leaves both the bars
        // and currentIndex on the previous scene.
        if (scene <= 0 || scene >= 32) {
            return;
        }
        for (DiscreteBarBind bind : discreteBarBinds) {
            bind.bind("preset." + scene);
        }
        this.currentIndex = scene;
    }

    private void initViews() {
        header.attachView(R.string.scene_mode, this, true);


        for (int i = 0; i < bindInfo.length; i++) {
            // Each DiscreteBarBind looks up its seek bar here, so this needs the content view set
            // and runs after setContentView.
            discreteBarBinds[i] = new DiscreteBarBind(bindInfo[i]);
        }
        // Scene 1 is bound directly because the tab listener is added after the tabs, so the first
        // tab being selected on insertion never reaches bindScene.
        bindScene(1);
        bindLamp(LampManager.getCurrentLamp());

        tabLayoutMode.setTabGravity(TabLayout.GRAVITY_CENTER);
        for (int i = 1; i <= 6; i++) {
            TabLayout.Tab tab = tabLayoutMode.newTab();
            tab.setText(String.format(getString(R.string.scene_no), i));
            // The tag carries the scene number 1 to 6 that onTabSelected unboxes and passes to
            // bindScene.
            tab.setTag(i);
            tabLayoutMode.addTab(tab);
        }
        findViewById(R.id.btn_back_home).setVisibility(View.GONE);
        tabLayoutMode.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int modeId = (int) tab.getTag();

                LightSettingsActivity.this.bindScene(modeId);
                Logcat.d("" + tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        btnStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No range check here; currentIndex is at least 1 by the time a click can arrive.
                LampManager.copySceneToCurrent(LampManager.getCurrentLamp(), currentIndex);
            }
        });
        btnLoad.setOnClickListener(v -> {
            if (currentIndex <= 0 || currentIndex >= 32) {
                return;
            }
            LampManager.queryLampField("preset." + this.currentIndex);
        });
        btnApply.setOnClickListener(v -> {
            if (currentIndex <= 0 || currentIndex >= 32) {
                return;
            }
            LampManager.sendLampField("preset." + this.currentIndex);
            // After the preset values are sent, a one-byte command carrying the scene number
            // follows.
            LampManager.sendLampCommand(LampManager.createOneByteEntityDPIDCommand(0x4C,0x1B , this.currentIndex));

        });


    }

    @OnClick(R.id.btn_copy)
    public void onCopy(View view) {
        if (currentIndex <= 0 || currentIndex >= 32) {
            return;
        }
        LampManager.copySceneFrom(LampManager.getCurrentLamp(), currentIndex);
    }


    @OnClick(R.id.btn_paste_and_save)
    public void onPasteAndSave(View view) {
        if (currentIndex <= 0 || currentIndex >= 32) {
            return;
        }
        LampManager.pasteSceneTo(LampManager.getCurrentLamp(), currentIndex);
        LampManager.sendLampField("preset." + currentIndex);
    }

    @OnClick(R.id.btn_paste)
    public void onPaste(View view) {
        if (currentIndex <= 0 || currentIndex >= 32) {
            return;
        }
        LampManager.pasteSceneTo(LampManager.getCurrentLamp(), currentIndex);
    }

    /**
     * Holds one seek bar and a replaceable field binder; the lamp and the key can change
     * independently, and each bind call keeps the other half.
     */
    class DiscreteBarBind {
        final String fieldName;
        ProgressBind<IndicatorSeekBar> barProgressBind;
        LampIntFieldBinder<IndicatorSeekBar> lampIntFieldBinder;
        Lamp currentLamp;

        DiscreteBarBind(ViewBindInfo bindInfo) {
            barProgressBind = ViewBindFactory.createDiscreteSeekBarBind(LightSettingsActivity.this, bindInfo.getId());
            this.fieldName = bindInfo.getField();
        }

        /**
         * The old binder is detached from both lamp and view before the new one is made, so only
         * one binder drives the bar; key "preset.2" with field "delayTime" gives
         * "preset.2.delayTime".
         */
        void bind(String key) {
            if (lampIntFieldBinder != null) {
                lampIntFieldBinder.bind(null);
                lampIntFieldBinder.attachView(null);
                lampIntFieldBinder = null;
            }
            lampIntFieldBinder = new LampIntFieldBinder<>(key + "." + fieldName);
            if (currentLamp != null) {
                lampIntFieldBinder.bind(currentLamp);
            }
            lampIntFieldBinder.attachView(barProgressBind);
        }

        /**
         * The lamp is stored even when no binder exists yet, so a later bind(String) attaches the
         * new binder to it; null clears it.
         */
        void bind(Lamp lamp) {
            if (lampIntFieldBinder != null) {
                lampIntFieldBinder.bind(lamp);
            }
            currentLamp = lamp;

        }
    }


}
