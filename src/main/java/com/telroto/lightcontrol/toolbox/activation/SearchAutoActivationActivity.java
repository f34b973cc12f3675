/*
 * Lists lamps from a LampFilterSet built on the "network" and "trigger" filters plus a group
 * predicate that lives in this activity, and shows them through a TriggerAdapter. The group picker
 * offers an "all groups" entry followed by the group manager's addresses. Choosing a different
 * group changes selectedGroupAddress and notifies the predicate, and the filter set's observer
 * then reloads the adapter. The action buttons work on the adapter's lamp set, or on the last
 * clicked lamp when that set is empty. onCreate builds the filter set before initViews because the
 * adapter is created with it, and onDestroy removes the observers added during setup.
 */
package com.telroto.lightcontrol.toolbox.activation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.contrarywind.interfaces.IPickerViewData;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.filter.LampFilterSet;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.LampGroup;
import com.telroto.lightcontrol.view.NetworkInfoHolder;
import com.lazy.library.logging.Logcat;

import java.util.ArrayList;
import java.util.Observer;

/**
 * UpdateList list of active nodes
 * Update the time each node was triggered & times
 * Node can be filtered by group
 * Can Sort by time or counts
 */
public class SearchAutoActivationActivity extends AppCompatActivity {
    /**
     * Static so the static nested GroupAddress can read it; initViews fills it from a string
     * resource before the picker list is first built.
     */
    static String allGroup;

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_select_light_desc)
    TextView tvSelectLightDesc;
    @BindView(R.id.recyclerview_light_list)
    RecyclerView recyclerViewLightList;
    @BindView(R.id.radio_area_group)
    ToggleButton radioAreaGroup;
    @BindView(R.id.btn_toggle_refresh)
    CheckBox checkBoxRefresh;

    /**
     * Read in initData, which runs after initViews; it is only used when a row is clicked, which
     * happens later.
     */
    private String sDescFormat;
    private TriggerAdapter adapter;
    private OptionsPickerView<GroupAddress> optionsAreaGroup;
    LampFilterSet lampFilterSet;

    /**
     * The last row the user clicked; processLamps falls back to it when the adapter's lamp set is
     * empty, and it stays null until the first click.
     */
    Lamp currentLamp;

    NetworkInfoHolder networkInfoHolder = new NetworkInfoHolder();

    // 65535 stands for "all groups"
    int selectedGroupAddress = 65535;

    /**
     * Rebuilds the picker entries whenever the group manager notifies. It is registered in
     * initViews and removed in onDestroy.
     */
    Observer observer = (observable, o) -> {
        addGroupsFromGroupManager();
    };

    /**
     * Backs the picker, so picker index i is list.get(i); index 0 is always the all-groups entry,
     * which matches setSelectOptions(0, 0, 0).
     */
    private final ArrayList<GroupAddress> list = new ArrayList<>();

    /**
     * Clearing first keeps repeated notifications from duplicating entries. optionsAreaGroup must
     * already be built, which is why initViews calls this only after build().
     */
    void addGroupsFromGroupManager() {
        list.clear();
        list.add(new GroupAddress(new LampGroup(65535)));
        for (ILamp group : LampManager.getGroupManager().getAddresses()) {
            list.add(new GroupAddress(group));
        }
        optionsAreaGroup.setPicker(list);
    }

    /**
     * Picking the group that is already selected does nothing, so no reload is triggered. For
     * example, with 65535 selected, picking group 3 stores 3, shows its name on the toggle and
     * notifies the filter set.
     */
    private void selectGroup(GroupAddress groupAddress) {
        if (groupAddress.group.getAddress() != selectedGroupAddress) {
            selectedGroupAddress = groupAddress.group.getAddress();
            radioAreaGroup.setText(groupAddress.getPickerViewText());
            groupPredicate.setChangedAndNotify();
        }
    }

    /**
     * Reads selectedGroupAddress on every test, so a change applies at the next reload. With 5
     * selected, a lamp whose group is 5 passes and one in group 7 does not; with 65535 selected,
     * every lamp passes.
     */
    ActivePredicate<Lamp> groupPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            return selectedGroupAddress == 65535
                || lamp.getAddress().getGrp() == selectedGroupAddress;
        }
    };

    private void reloadLamps() {
        adapter.reloadLamps();
    }

    @Override
    protected void onDestroy() {
        LampManager.getGroupManager().deleteObserver(observer);
        lampFilterSet.deleteObserver(observerFilter);
        adapter.detach();
        networkInfoHolder.detachView();
        super.onDestroy();
    }

    /**
     * Any change in the filter set, including a group change from selectGroup, reloads the
     * adapter's lamps.
     */
    Observer observerFilter = (observable, o) -> {
        reloadLamps();
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_auto_activation);
        ButterKnife.bind(this);
        // The filter set and its observer must exist before initViews, because the adapter is
        // created there with this filter set.
        lampFilterSet = LampManager.getLampFilterSet(new String[]{"network", "trigger"});
        lampFilterSet.addPredicateAndEnable("group", groupPredicate);
        lampFilterSet.addObserver(observerFilter);
        initViews();
        initData();
    }

    private void initData() {
        sDescFormat = getResources().getString(R.string.select_light_desc);
    }

    @OnClick({R.id.btn_back_home, R.id.tv_back_to_toolbox, R.id.btn_close_sensor, R.id.btn_reset_to_zero, R.id.btn_reset_all_to_zero})
    public void onClick(View view) {
        Logcat.v("button click");
        switch (view.getId()) {
            case R.id.btn_back_home:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.tv_back_to_toolbox:
                finish();
                break;
            case R.id.btn_close_sensor:
                // Sets the lamp field "sensor.sensorSwitch" to 0 through LampManager for each
                // targeted lamp.
                processLamps(lamp -> LampManager.setLampFieldFromUserAndSend(lamp, "sensor.sensorSwitch", 0));
                break;
            case R.id.btn_reset_to_zero:
                processLamps(lamp -> adapter.resetLamp(lamp));
                break;
            case R.id.btn_reset_all_to_zero:
                // Unlike the two actions above, this one ignores the selection and the current
                // lamp and goes straight to the adapter.
                adapter.resetAll();
                break;
        }
    }

    /**
     * Applies the consumer to every lamp in the adapter's set when that set is non-empty;
     * otherwise it applies it to currentLamp if a row has been clicked, and otherwise it does
     * nothing.
     */
    private void processLamps(Consumer<Lamp>consumer) {
        if (adapter.getLampSet().size()>0) for (Lamp lamp:adapter.getLampSet()) consumer.accept(lamp);
        else if (currentLamp != null) consumer.accept(currentLamp);
    }

    @OnClick({R.id.btn_sort_by_time, R.id.btn_sort_by_count})
    public void onSort(View view) {
        Logcat.v("button click");
        switch (view.getId()) {
            case R.id.btn_sort_by_time:
                // The time button passes 1 and the count button passes 0. Scrolling to position 0
                // brings the new first item into view.
                adapter.setSortType(1);
                recyclerViewLightList.smoothScrollToPosition(0);
                break;
            case R.id.btn_sort_by_count:
                adapter.setSortType(0);
                recyclerViewLightList.smoothScrollToPosition(0);
                break;
        }
    }

    private void initViews() {

        tvTitle.setText(R.string.search_auto_activation);
        networkInfoHolder.attachView(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewLightList.setLayoutManager(layoutManager);
        adapter = new TriggerAdapter(this, lampFilterSet);
        adapter.setOnItemClickListener(new TriggerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Lamp currentLamp) {
                tvSelectLightDesc.setText(String.format(sDescFormat, LampManager.formatNode(currentLamp)));
                SearchAutoActivationActivity.this.currentLamp = currentLamp;
                LampManager.setCurrentLamp(currentLamp);
            }
        });

        // Scrolls so that a newly added lamp row is visible at the position the adapter reports.
        adapter.setOnItemAddedListener((lamp, position) -> {
            recyclerViewLightList.scrollToPosition(position);
        });
        recyclerViewLightList.setAdapter(adapter);

        allGroup = getString(R.string.all_group);

        optionsAreaGroup = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1 is the index of the chosen picker entry, which is also its index in
                // list.
                selectGroup(list.get(options1));
            }

        }).setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
            @Override
            public void onOptionsSelectChanged(int options1, int option2, int options3) {
            }
        }).build();
        // Unchecking on dismiss lets the next tap check the toggle again, and the check listener
        // shows the picker only on that transition.
        optionsAreaGroup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                radioAreaGroup.setChecked(false);
            }
        });
        addGroupsFromGroupManager();
        LampManager.getGroupManager().addObserver(observer);
        optionsAreaGroup.setSelectOptions(0, 0, 0);
        // Unchecked before the listener below is attached, so this call cannot open the picker.
        radioAreaGroup.setChecked(false);
        radioAreaGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) optionsAreaGroup.show();
            }
        });
        // Checking the box starts the adapter's refresh and unchecking it stops the refresh.
        checkBoxRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                adapter.startRefresh();
            } else {
                adapter.stopRefresh();
            }
        });
    }

    /**
     * Wraps a group for the picker. Address 65535 shows the all-groups text, and any other address
     * shows the group's address name.
     */
    static class GroupAddress implements IPickerViewData {
        ILamp group;

        public GroupAddress(ILamp group) {
            this.group = group;
        }

        @Override
        public String getPickerViewText() {
            if (group.getAddress() == 65535) {
                return allGroup;
            }
            return group.getAddressName();
        }
    }
}
