/*
 * Lets the user pick an area and a group from a two-column picker and shows the choice as the text
 * of a toggle button. Checking the toggle opens the picker, and confirming writes the joined
 * labels onto the toggle. Dismissing the picker unchecks the toggle, so the next tap opens it
 * again. The selection callback reads the two label lists when the user confirms, so the lists
 * must be filled before the picker is shown. Two buttons leave the screen, either back to the
 * previous one or to the main activity.
 */
package com.telroto.lightcontrol.toolbox.condition_search;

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

public class ConditionSearchActivity extends AppCompatActivity {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.radio_area_group)
    ToggleButton radioAreaGroup;

    NetworkInfoHolder networkInfoHolder = new NetworkInfoHolder();
    private OptionsPickerView optionsAreaGroup;//区-组选择器

    /**
     * Positions in these lists line up with options1 and options2 in the selection callback.
     */
    private ArrayList<String> area = new ArrayList<>();
    private ArrayList<String> group = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.condition_search);
        // Binding must come after setContentView and before initViews, which uses tvTitle and
        // radioAreaGroup straight away.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        tvTitle.setText(R.string.condition_search_light);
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
                // Unchecking fires the checked-change listener with false, which does nothing, so
                // after a dismissal the toggle is ready to reopen the picker.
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
        optionsAreaGroup.setNPicker(area, group, null);
        // The picker starts on the first area and the second group.
        optionsAreaGroup.setSelectOptions(0, 1, 1);

        //区-组选择器
        radioAreaGroup.setChecked(false);
        radioAreaGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) optionsAreaGroup.show();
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
                // MainActivity is started without finish, so this screen stays on the back stack
                // beneath it.
                startActivity(new Intent(ConditionSearchActivity.this, MainActivity.class));
                break;
        }
    }
}
