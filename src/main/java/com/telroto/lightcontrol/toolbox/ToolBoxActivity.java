/*
 * Shows a tool menu. The title and version line are set once, and a single onClick switch maps
 * each menu id to an activity start, a finish, or an upgrade check. Tapping the version line
 * counts taps in count; from the sixth tap on, a hidden debug group appears whose buttons upload
 * the log or run debug, which logs every lamp and then uploads the log with a DEBUG tag.
 * ButterKnife.bind connects views and click routing before initViews reads the fields.
 */
package com.telroto.lightcontrol.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.scenemode.SceneModeActivity;
import com.telroto.lightcontrol.toolbox.activation.SearchAutoActivationActivity;
import com.telroto.lightcontrol.toolbox.cloud.CloudActivity;
import com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivity;
import com.telroto.lightcontrol.toolbox.light_set_number.LightSetNumberActivity;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.toolbox.network_manager.NetworkManagerActivity;
import com.telroto.lightcontrol.toolbox.ota.OtaActivity;
import com.telroto.lightcontrol.toolbox.remoteControl.RemoteControlActivity;
import com.telroto.lightcontrol.toolbox.search.SearchActivity;
import com.telroto.lightcontrol.toolbox.setTag.SetTagActivity;
import com.telroto.lightcontrol.toolbox.settings.LampSettingsActivity;
import com.lazy.library.logging.Logcat;

public class ToolBoxActivity extends AppCompatActivity {
    /**
     * Counts version-line taps; it is never reset, so it only grows while the activity lives.
     */
    int count = 0;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_version)
    TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_box);
        // Must come before initViews, which reads tvTitle and tvVersion; they are null until this
        // fills them.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        tvTitle.setText(R.string.tool_box);
        tvVersion.setText(getString(R.string.version_format, "1.1.199", "2022-03-03 23:47:59"));
        tvVersion.setOnClickListener(v -> {
            count++;
            // Count reaches 6 on the sixth tap, the first to pass this test; every later tap runs
            // the block again and re-sets the same two listeners.
            if (count > 5) {
                findViewById(R.id.button_group_debug).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_log_upload).setOnClickListener(v1 -> {
                    ((LightControlApplication) getApplication()).uploadLog();
                });
                findViewById(R.id.btn_debug).setOnClickListener(v1 -> debug());
            }
        });

    }

    private void debug() {
        // The second lambda is the filter and accepts every lamp, so the first one logs each lamp
        // at error level under the "Lamps" tag.
        LampManager.processLamps(l -> {
            Log.e("Lamps", l.toString());
        }, l -> {
            return true;
        });

        LightControlApplication.uploadLog(this, "DEBUG");
    }

    /**
     * Every listed id routes to the one onClick below; an id added to the layout must also be
     * added here and to the switch.
     */
    @OnClick({
            R.id.tv_back_home,
            R.id.btn_set_tag,
            R.id.btn_clouds,
            R.id.btn_ota,
            R.id.btn_condition_search,
            R.id.btn_network_manager,
            R.id.btn_name_manager,
            R.id.btn_search,
            R.id.btn_remote_control,
            R.id.btn_group_scene_mode,
            R.id.btn_sensor_activation,
            R.id.btn_lamp_settings,
            R.id.btn_light_number,
            R.id.btn_check_upgrade
    })
    public void onClick(View view) {

        Logcat.v("button click");
        // Each case either closes this screen, opens one tool screen, or starts the upgrade check;
        // the default case ignores ids not listed.
        switch (view.getId()) {
            case R.id.tv_back_home:
                finish();
                break;
            case R.id.btn_set_tag:
                startActivity(new Intent(this, SetTagActivity.class));
                break;
            case R.id.btn_clouds:
                startActivity(new Intent(this, CloudActivity.class));
                break;
            case R.id.btn_ota:
                startActivity(new Intent(this, OtaActivity.class));
                break;
            case R.id.btn_condition_search:
                startActivity(new Intent(this, ConditionSearchActivity.class));
                break;
            case R.id.btn_network_manager:
                startActivity(new Intent(this, NetworkManagerActivity.class));
                break;
            case R.id.btn_name_manager:
                startActivity(new Intent(this, NameManagerActivity.class));
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.btn_remote_control:
                startActivity(new Intent(this, RemoteControlActivity.class));
                break;
            case R.id.btn_group_scene_mode:
                startActivity(new Intent(this, SceneModeActivity.class));
                break;
            case R.id.btn_sensor_activation:
                startActivity(new Intent(this, SearchAutoActivationActivity.class));
                break;
            case R.id.btn_lamp_settings:
                startActivity(new Intent(this, LampSettingsActivity.class));
                break;
            case R.id.btn_light_number:
                startActivity(new Intent(this, LightSetNumberActivity.class));
                break;
            case R.id.btn_check_upgrade:
                LightControlApplication.checkUpgrade(this);
                break;

            default:
                break;
        }
    }
}
