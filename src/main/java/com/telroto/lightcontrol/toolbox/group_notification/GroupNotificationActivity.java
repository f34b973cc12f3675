/*
 * Shows two area-group toggles, each backed by its own two-column picker built from the same area
 * and group label lists. Checking either toggle opens its picker, and confirming writes the joined
 * area and group labels onto that toggle. Dismissing the picker unchecks the toggle. The two
 * pickers differ only in which toggle they update and control. Both pickers read the shared lists
 * when the user confirms, and the lists are filled once, before either picker receives them. Two
 * buttons leave the screen, back to the previous one or to the main activity.
 */
package com.telroto.lightcontrol.toolbox.group_notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.view.NetworkInfoHolder;
import com.lazy.library.logging.Logcat;

import java.util.ArrayList;

public class GroupNotificationActivity extends AppCompatActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.radio_area_group)
    ToggleButton radioAreaGroup;
    @BindView(R.id.radio_area_group_notification)
    ToggleButton radioAreaGroupNotification;

    NetworkInfoHolder networkInfoHolder = new NetworkInfoHolder();
    private OptionsPickerView optionsAreaGroup;//区-组选择器
    /**
     * This second picker drives radioAreaGroupNotification instead of radioAreaGroup.
     */
    private OptionsPickerView optionsAreaGroupNotification;//区-组选择器

    /**
     * Both pickers share these lists, so filling them a second time would duplicate every label in
     * both pickers.
     */
    private ArrayList<String> area = new ArrayList<>();
    private ArrayList<String> group = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_notofication);
        // Must follow setContentView, because initViews uses the three bound views right away.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        tvTitle.setText(R.string.notification);
        networkInfoHolder.attachView(this);
        //区-组选择器
        optionsAreaGroup = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = area.get(options1)
                        + group.get(options2);
                radioAreaGroup.setText(tx);
            }
        })
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() { //选中事件回调
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                    }
                })
                .build();

        optionsAreaGroup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object object) {
                // The checked-change listener then sees false and does nothing, so the next tap
                // checks the toggle and reopens this picker.
                radioAreaGroup.setChecked(false);
            }
        });

        area.add("1区");
        area.add("2区");
        area.add("10区");
        area.add("所有区");
        group.add("1组");
        group.add("2组");
        group.add("10组");
        group.add("所有组");
        optionsAreaGroup.setNPicker(area, group,null);
        optionsAreaGroup.setSelectOptions(0,1,1);

        //区-组选择器
        radioAreaGroup.setChecked(false);
        radioAreaGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) optionsAreaGroup.show();
            }
        });




        //区-组选择器
        optionsAreaGroupNotification = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = area.get(options1)
                        + group.get(options2);
                radioAreaGroupNotification.setText(tx);
            }
        })
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() { //选中事件回调
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                    }
                })
                .build();

        optionsAreaGroupNotification.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object object) {
                radioAreaGroupNotification.setChecked(false);
            }
        });

        // Reuses the lists filled above, so this call must stay after those add calls.
        optionsAreaGroupNotification.setNPicker(area, group,null);
        optionsAreaGroupNotification.setSelectOptions(0,1,1);

        //区-组选择器
        radioAreaGroupNotification.setChecked(false);
        radioAreaGroupNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) optionsAreaGroupNotification.show();
            }
        });
    }

    @OnClick({R.id.tv_back_to_toolbox, R.id.btn_back_home})
    public void onClick(View view) {
        Logcat.v("button click");
        switch (view.getId()) {
            case R.id.tv_back_to_toolbox: // back to tool box
                finish();
                break;
            case R.id.btn_back_home: // back to main menu
                // MainActivity is started without finishing this activity, which stays on the back
                // stack.
                startActivity(new Intent(GroupNotificationActivity.this, MainActivity.class));
                break;
        }
    }
}
