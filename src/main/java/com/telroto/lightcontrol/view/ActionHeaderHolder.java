/*
 * Ties the header of a lamp-control screen to the shared state in LampManager. attachView binds
 * the views, takes LampManager's filter set and, through initViews, builds a tree list and a
 * newly-reported list and registers listeners. Those listeners keep the group selector,
 * node-address field, control-mode radio buttons and lamp count in step with the current lamp and
 * with lamp changes. orderMode picks which list is visible and which selection processCheckedLamps
 * walks, and oneByOne picks per-node processing. detach must be called to unregister what
 * attachView and the adapters registered; it also turns auto mode off and stops the scan progress
 * animation.
 */
package com.telroto.lightcontrol.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.customview.DrawableVerticalToggleButton;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.filter.LampFilterSet;
import com.telroto.lightcontrol.function.Predicate;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.LampGroup;
import com.telroto.lightcontrol.widget.LampAdapter;
import com.telroto.lightcontrol.widget.NewLampAdapter;
import com.lazy.library.logging.Logcat;

import java.util.Observer;
import java.util.Set;

/**
 * attachView must run first, since the bound views, adapters, editTextBind, dropEditGroupBind and
 * activity stay null until then.
 */
public class ActionHeaderHolder {
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_lamp_count)
    TextView tvLampCount;
    @BindView(R.id.btn_search_light)
    Button btnScan;
    @BindView(R.id.progress_bar_search_light)
    ProgressBar progressScan;
    @BindView(R.id.btn_reset)
    Button btnStopScan;

    @BindView(R.id.control_one)
    RadioButton radioControlOne;
    @BindView(R.id.control_group)
    RadioButton radioControlGroup;
    @BindView(R.id.control_all)
    RadioButton radioControlAll;

    @BindView(R.id.et_detail_input)
    EditText etDetailInput;
    @BindView(R.id.recyclerview_light_list)
    RecyclerView recyclerViewLightList;
    @BindView(R.id.recyclerview_light_ordered)
    RecyclerView recyclerViewLightOrderedList;
    @BindView(R.id.layout_light_list)
    LinearLayout layoutLightList;

    @BindView(R.id.btn_light_list)
    Button btnLightList;

    /**
     * Shown when orderMode is false; it is the source of the lamp count and of the checked groups
     * in that mode.
     */
    private TreeSortAdapter mTreeSortAdapter;
    /**
     * Shown when orderMode is true; it supplies the checked lamp set and the count in that mode.
     */
    private NewlyReportedAdapter newlyReportedAdapter;

    TabLayout tabLayoutNodeType;
    LampFilterSet lampFilterSet;
    EditTextBind editTextBind;
    DropEditAddressBind dropEditGroupBind;
    NetworkInfoHolder networkInfoHolder = new NetworkInfoHolder();
    /**
     * Group used as the send address whenever the node field is empty; 65535 is also the address
     * of the "all" group entry, and initViews replaces it with the current lamp's group.
     */
    int selectedGroupAddress = 65535;

    /**
     * Set only by the one_by_one toggle; when true, processCheckedLamps goes through
     * LampManager.processNode instead of resolving groups here.
     */
    private boolean oneByOne;

    public boolean isOneByOne() {
        return oneByOne;
    }

    /**
     * Only the new current lamp is used; the previous one is ignored.
     */
    private final LampManager.ICurrentLampListener currentLampListener = (current, previous) -> setCurrentLamp(current);
    /**
     * Reacts to "info" changes; the current lamp is skipped, and for any other lamp its tree row
     * is reloaded and the count refreshed.
     */
    private final LampManager.ILampFieldChangedListener fieldChangedListener = (lamp, filedName, from) -> {
        if (lamp == LampManager.getCurrentLamp()) return;
        mTreeSortAdapter.reloadLamp(lamp);
        updateLampCount();
    };
    LampManager.ILampAddressListener addressListener = (lamp, address) -> {
        // When the current lamp's address changes, it is selected again, so commands and the group
        // and address fields follow the new address.
        if (LampManager.isCurrentLamp(lamp)) LampManager.setCurrentLamp(lamp);
        mTreeSortAdapter.changeLampAddress(lamp, address);
        updateLampCount();
    };
    /**
     * Notified by the filter set, so any predicate change reloads both lists.
     */
    @SuppressWarnings("FieldCanBeLocal")
    Observer observerFilter = (o, arg) -> reloadLamps();

    /**
     * The group selector is reset only when the lamp's group differs from the stored one, so the
     * two stay equal. A broadcast source address leaves the node field empty, so commands fall
     * back to the group.
     */
    private void setCurrentLamp(Lamp lamp) {
        updateLampControlMode();
        int grpAddress = lamp.getAddress().getGrp();
        if(selectedGroupAddress != grpAddress){
            selectedGroupAddress = grpAddress;
            dropEditGroupBind.setAddress(grpAddress);
        }
        int address = lamp.getAddress().getSrc();
        if(!LampAddress.isBroadcastAddress(address)){
            editTextBind.setText(Integer.toString(address));
        }else editTextBind.setText("");
    }

    /**
     * Mode 1 checks "one", 2 "group" and 3 "all"; any other value leaves the radio buttons
     * unchanged.
     */
    private void updateLampControlMode() {
        int mode = LampManager.getLampControlMode();
        switch (mode) {
            case 1:
                radioControlOne.setChecked(true);
                break;
            case 2:
                radioControlGroup.setChecked(true);
                break;
            case 3:
                radioControlAll.setChecked(true);
                break;
        }
    }

    public void showCheck() {
        mTreeSortAdapter.showCheck();
        newlyReportedAdapter.showCheck();
    }

    /**
     * Calls processor once per resolved lamp. In order mode it walks the newly-reported set;
     * otherwise it walks the tree adapter's entries. An empty set or empty tree falls back to the
     * current lamp.
     */
    public void processCheckedGroupsAndLamps(LampManager.ILampProcessor processor) {
        if(orderMode){
            Set<Lamp> set = newlyReportedAdapter.getLampSet();
            if (set.size() > 0) {
                for (Lamp lamp : set) {
                    processor.accept(lamp);
                }
            } else {
                processor.accept(LampManager.getCurrentLamp());
            }
        }else {
            if (mTreeSortAdapter.size() > 0) {
                mTreeSortAdapter.consume((lamps) -> {
                    for (ILamp lamp : lamps) {
                        int address0 = lamp.getGroupAddress();
                        // getGroupAddress packs the node in the high 16 bits and the group in the
                        // low 16: 0x00030005 gives node 3, group 5.
                        int node = (address0 >> 16) & 0xffff;
                        int group = address0 & 0xffff;
                        // Group 65535 is the all-group, so the lamp is looked up by node and that
                        // group address.
                        if (group == 65535) {
                            processor.accept(LampManager.findLamp(node, group));
                        } else {
                            // A broadcast node address resolves to the group on that node; any
                            // other resolves to that node address.
                            int nodeAddress = lamp.getNodeAddress();
                            processor.accept(LampAddress.isBroadcastAddress(nodeAddress) ?
                                    LampManager.findLamp(node, group) :
                                    LampManager.findLamp(node, nodeAddress));
                        }
                    }
                });
            } else {
                processor.accept(LampManager.getCurrentLamp());
            }
        }
    }

    public void processCheckedLamps(LampManager.ILampProcessor processor) {
        if (oneByOne) {
            processCheckedLampsOneByOne(processor);
        } else {
            processCheckedGroupsAndLamps(processor);
        }
    }

    /**
     * The predicate comes from whichever list order mode makes visible, so only lamps selected
     * there are processed.
     */
    public void processCheckedLampsOneByOne(LampManager.ILampProcessor processor) {
        LampManager.processNode(processor, orderMode ? newlyReportedAdapter.getSelectedLampPredicate() :
                mTreeSortAdapter.getSelectedLampPredicate());
    }

    /**
     * Set by attachView; used for every string, view lookup, toast and intent in this class.
     */
    Activity activity;

    public void attachView(@StringRes int title, Activity activity) {
        attachView(title, activity, false);
    }

    /**
     * ButterKnife.bind must precede tvTitle.setText, which needs the bound view. With lampOnly,
     * the "lampsOnly" predicate is added and "nodeType" disabled before the adapters are built, so
     * their first load is already filtered.
     */
    public void attachView(@StringRes int title, Activity activity, boolean lampOnly) {
        this.activity = activity;
        ButterKnife.bind(this, activity);
        tvTitle.setText(title);
        lampFilterSet = LampManager.getLampFilterSet();
        if (lampOnly) {
            lampFilterSet.addPredicateAndEnable("lampsOnly", new ActivePredicate<Lamp>() {
                @Override
                public boolean test(Lamp lamp) {
                    return lamp.isLamp();
                }
            });
            lampFilterSet.disablePredicate("nodeType");
        }
        lampFilterSet.addObserver(observerFilter);
        initViews(lampOnly);
    }

    /**
     * Both lists reload from the same filter set; the count is refreshed after the tree reload.
     */
    private void reloadLamps() {
        mTreeSortAdapter.reloadLamps();
        updateLampCount();
        newlyReportedAdapter.reloadLamps();
    }

    /**
     * Runs when the group selector changes. The send address switches to the new group only when
     * the node field is empty, so a typed node address keeps priority; the radios are then
     * refreshed because the send address can change the control mode.
     */
    private void selectGroup(ILamp lamp) {
        if (selectedGroupAddress != lamp.getAddress()) {
            selectedGroupAddress = lamp.getAddress();
            if (editTextBind.getText().isEmpty()) {
                LampManager.setSendAddress(selectedGroupAddress);
                updateLampControlMode();
            }
        }
    }

    private boolean orderMode;

    /**
     * Exactly one of the two lists is visible; the count is recomputed from the one now shown.
     */
    void setOrderMode(boolean checked){
        orderMode = checked;
        if (orderMode) {
            recyclerViewLightList.setVisibility(View.GONE);
            recyclerViewLightOrderedList.setVisibility(View.VISIBLE);
        } else {
            recyclerViewLightList.setVisibility(View.VISIBLE);
            recyclerViewLightOrderedList.setVisibility(View.GONE);
        }

        updateLampCount();
    }

    /**
     * In order mode the count is the newly-reported item count; otherwise it is the tree adapter's
     * lamp count.
     */
    void updateLampCount(){
        tvLampCount.setText(activity.getString(R.string.lamp_count, orderMode?
                newlyReportedAdapter.getItemCount() : mTreeSortAdapter.getLampCount()));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(boolean lampOnly) {
        networkInfoHolder.attachView(activity);
        // Empty text sends to the selected group. "12" sends to address 12; "40000" is over 0x7fff
        // (32767) and only shows a toast; "ab" fails parsing and shows a toast. In the two failure
        // cases the send address is left unchanged, and every branch refreshes the radios.
        editTextBind = new EditTextBind(etDetailInput)
                .setTextChangedListener(s -> {
                    if (s.length() > 0) {
                        try {
                            int address = Integer.parseInt(s);
                            if (address > 0x7fff) {
                                Toast.makeText(activity, R.string.value_to_big, Toast.LENGTH_LONG).show();
                            } else {
                                LampManager.setSendAddress(address);
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(activity, R.string.invalid_value, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        LampManager.setSendAddress(selectedGroupAddress);
                    }
                    updateLampControlMode();
                });
        DropEditText dropEditText = activity.findViewById(R.id.select_group);
        // Pseudo-group at 65535 that shows the localized all-group name; its toString returns an
        // empty string.
        LampGroup all = new LampGroup(65535){
            @Override
            public String getName() {
                return activity.getString(R.string.all_group);
            }

            @Override
            public String toString() {
                return "";
            }
        };
        // Both overrides show the all-group name for address 65535 in the list and in the edit
        // field; addFirst puts that entry at the top of the list.
        dropEditGroupBind = new DropEditAddressBind(dropEditText, LampManager.getGroupManager()){
            @Override
            protected String getListName(ILamp lamp) {
                if (lamp.getAddress() == all.getAddress())
                    return all.getName();
                else return super.getListName(lamp);
            }

            @Override
            protected String getEditName(ILamp lamp) {
                if(lamp.getAddress() == all.getAddress())
                    return all.getName();
                else return super.getEditName(lamp);
            }
        }.addFirst(all)
                .setOnAddressChangedListener(item -> selectGroup(item));
        // The selector starts on the current lamp's group, matching what setCurrentLamp later
        // keeps in step.
        selectedGroupAddress = LampManager.getCurrentLamp().getAddress().getGrp();
        dropEditGroupBind.setAddress(selectedGroupAddress);
        recyclerViewLightList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter constructors register their own LampManager listeners, which detach later
        // removes.
        mTreeSortAdapter = new TreeSortAdapter(activity, lampFilterSet);
        recyclerViewLightList.setAdapter(mTreeSortAdapter);

        recyclerViewLightOrderedList.setLayoutManager(new LinearLayoutManager(activity));
        newlyReportedAdapter = new NewlyReportedAdapter(activity, lampFilterSet);
        recyclerViewLightOrderedList.setAdapter(newlyReportedAdapter);

        updateLampCount();
        updateLampControlMode();
        // The three publish-address paths share one listener; detach removes each registration
        // separately.
        LampManager.addCurrentLampListener(currentLampListener);
        LampManager.addLampAddressListener(addressListener);
        LampManager.addLampFieldChangedListener("info", fieldChangedListener);
        LampManager.addLampFieldChangedListener("panel.publishAddress", publishAddressFieldChangedListener);
        LampManager.addLampFieldChangedListener("ambientLightSensor.publishAddress", publishAddressFieldChangedListener);
        LampManager.addLampFieldChangedListener("reportAddress.publishAddress", publishAddressFieldChangedListener);

        // These views are optional, so each is null-checked; back-home uses btn_back_home and
        // falls back to tv_back_home.
        View toolbox = activity.findViewById(R.id.tv_back_to_toolbox);
        if (toolbox != null) {
            toolbox.setOnClickListener(v -> activity.onBackPressed());
        }
        View backHome = activity.findViewById(R.id.btn_back_home);
        if (backHome == null) backHome = activity.findViewById(R.id.tv_back_home);
        if (backHome != null) {
            backHome.setOnClickListener(v -> activity.startActivity(new Intent(activity, MainActivity.class)));
        }

        View reset = activity.findViewById(R.id.btn_clear_item);
        if(reset != null){
            reset.setOnClickListener(v -> clearNodeAddress());
        }

        // Matches the progress bar to a scan that may already be running when the screen attaches.
        if (LampManager.isScanning()) {
            startScanProgress();
        } else {
            stopScanProgress();
        }

        // The four toggles are not null-checked, so the layout must contain them or this throws
        // NullPointerException.
        DrawableVerticalToggleButton btnNewMode = activity.findViewById(R.id.new_mode);
        btnNewMode.setChecked(LampManager.isNewLampsOnly());
        btnNewMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LampManager.setNewLampsOnly(isChecked);
            }
        });
        DrawableVerticalToggleButton btnNewOrder = activity.findViewById(R.id.new_order);
        btnNewOrder.setChecked(orderMode);
        btnNewOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOrderMode(isChecked);
            }
        });
        // Hidden until enableAutoMode is called; its checked state still mirrors LampManager.
        DrawableVerticalToggleButton btnAutoMode = activity.findViewById(R.id.auto_mode);
        btnAutoMode.setVisibility(View.GONE);
        btnAutoMode.setChecked(LampManager.isAutoMode());
        btnAutoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoMode(isChecked);
            }
        });
        DrawableVerticalToggleButton btnOneByOne = activity.findViewById(R.id.one_by_one);
        btnOneByOne.setChecked(oneByOne);
        btnOneByOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                oneByOne = isChecked;
            }
        });

        // The light-list button's activated state mirrors auto mode, here and in setAutoMode.
        btnLightList.setActivated(LampManager.isAutoMode());

        // Clears the new lamps in LampManager and the ordered list, then recounts.
        View btnReset = activity.findViewById(R.id.btn_reset_new);
        if(btnReset != null){
            btnReset.setOnClickListener(v -> {
                LampManager.clearNewLamps();
                newlyReportedAdapter.clear();
                updateLampCount();
            });
        }

        // Without a tab layout the nodeType predicate is disabled; with lampOnly the tabs are
        // hidden, since attachView already disabled that predicate.
        tabLayoutNodeType = activity.findViewById(R.id.tl_device);
        if (tabLayoutNodeType != null) {
            if (!lampOnly) {
                initTabLayout();
            } else tabLayoutNodeType.setVisibility(View.GONE);
        } else lampFilterSet.disablePredicate("nodeType");
    }

    /**
     * Requires attachView to have set activity.
     */
    public void enableAutoMode() {
        DrawableVerticalToggleButton btnAutoMode = activity.findViewById(R.id.auto_mode);
        btnAutoMode.setVisibility(View.VISIBLE);
    }

    private void setAutoMode(boolean autoMode) {
        btnLightList.setActivated(autoMode);
        LampManager.setAutoMode(autoMode);
    }

    LampManager.ILampFieldChangedListener publishAddressFieldChangedListener = (lamp, fieldName, from) -> {
        changeLampPublishAddress(lamp, fieldName, from);
    };

    /**
     * The current lamp is skipped; any other lamp gets its publish address updated in the tree and
     * the count refreshed.
     */
    private void changeLampPublishAddress(Lamp lamp, String fieldName, LampManager.ILampFieldChangedListener.From from) {
        if (lamp == LampManager.getCurrentLamp()) return;
        mTreeSortAdapter.changeLampPublishAddress(lamp);
        updateLampCount();
    }

    // node type -> tab title
    Pair<Integer, Integer>[] nodeTypeNames = new Pair[]{
            new Pair<>(1, R.string.lamp),
            new Pair<>(3, R.string.wireless_panel),
            new Pair<>(4, R.string.independent_sensor),
            new Pair<>(5, R.string.ambient_light_sensor),
            new Pair<>(6, R.string.relay),
            new Pair<>(7, R.string.free_panel),
            new Pair<>(8, R.string.curtain),
            new Pair<>(9, R.string.voice_controller),
            new Pair<>(0, R.string.unknown_device),
    };

    /**
     * Each tab's tag holds its node type, and the tab matching LampManager's node type is
     * selected. The listener is added after the loop, so selections made while building the tabs
     * do not call setNodeType.
     */
    private void initTabLayout() {
        int nodeType = LampManager.getNodeType();
        for (Pair<Integer, Integer> nodeTypeName : nodeTypeNames) {
            TabLayout.Tab tab = tabLayoutNodeType.newTab();
            tab.setText(nodeTypeName.second);
            tab.setTag(nodeTypeName.first);
            tabLayoutNodeType.addTab(tab);
            if (nodeType == nodeTypeName.first) tabLayoutNodeType.selectTab(tab);
        }
        tabLayoutNodeType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LampManager.setNodeType((Integer) tab.getTag());
                Logcat.d("" + tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Clearing the node field sends commands to the selected group again.
     */
    private void clearNodeAddress() {
        editTextBind.setText("");
        LampManager.setSendAddress(selectedGroupAddress);
    }

    /**
     * Tree list that loads lamps on construction and adds lamps reported by LampManager; dismiss
     * unregisters its two listeners.
     */
    class TreeSortAdapter extends LampAdapter {

        LampManager.INewLampListener newLampListener;
        LampManager.ILampFieldChangedListener fieldChangedListener = this::changeNewField;

        public TreeSortAdapter(Context context) {
            this(context, lamp -> true);
        }

        public TreeSortAdapter(Context context, Predicate<Lamp> filter) {
            super(context, filter);
            noKeepEmptyGroups();
            reloadLamps();
            LampManager.addNewLampListener(newLampListener = this::onLampAdded);
            LampManager.addLampFieldChangedListener("new", fieldChangedListener);

            setOnClickListener((position, id, item) -> {
                // Clicking a row makes its lamp current; a null item is ignored.
                if(item != null) LampManager.setCurrentLamp(item);
            });
        }

        /**
         * In new-lamps-only mode, a lamp whose "new" field changes is added to the list; the
         * current lamp is skipped.
         */
        private void changeNewField(Lamp lamp, String filedName, LampManager.ILampFieldChangedListener.From from) {
            if (lamp == LampManager.getCurrentLamp()) return;
            if (LampManager.isNewLampsOnly()) {
                addLamp(lamp);
                updateLampCount();
            }
        }

        /**
         * A null lamp clears the list. On MainActivity, a lamp whose nid is 0 triggers a log
         * upload tagged "ZERO" before it is added.
         */
        void onLampAdded(Lamp lamp) {
            if(lamp == null) clear();
            else {
                if(activity instanceof MainActivity && lamp.getAddress().getNid() == 0){
                    LightControlApplication.uploadLog(activity, "ZERO");
                }
                addLamp(lamp);
            }
            updateLampCount();
        }

        public void dismiss() {
            LampManager.removeNewLampListener(newLampListener);
            LampManager.removeLampFieldChangedListener("new", fieldChangedListener);
        }
    }

    /**
     * Ordered list of newly reported lamps; clicking an item makes it current and each added item
     * is scrolled into view.
     */
    class NewlyReportedAdapter extends NewLampAdapter {

        LampManager.INewLampListener newLampListener;

        public NewlyReportedAdapter(Context context, Predicate<Lamp> filter) {
            super(context, filter);
            LampManager.addNewLampListener(newLampListener = this::onLampAdded);
            setOnItemClickListener(LampManager::setCurrentLamp);

            setOnItemAddedListener((lamp, position) -> {
                recyclerViewLightOrderedList.scrollToPosition(position);
            });
        }

        /**
         * Only the null case is handled here, clearing the list.
         */
        void onLampAdded(Lamp lamp) {
            if(lamp == null) clear();
        }

        @Override
        public void detach() {
            // The listener is removed before the superclass detaches.
            LampManager.removeNewLampListener(newLampListener);
            super.detach();
        }
    }

    /**
     * Unregisters each listener that attachView and the adapters registered, then forces auto mode
     * off and resets the progress bar.
     */
    public void detach() {
        mTreeSortAdapter.dismiss();
        newlyReportedAdapter.detach();
        lampFilterSet.deleteObserver(observerFilter);
        LampManager.removeLampFieldChangedListener("panel.publishAddress", publishAddressFieldChangedListener);
        LampManager.removeLampFieldChangedListener("ambientLightSensor.publishAddress", publishAddressFieldChangedListener);
        LampManager.removeLampFieldChangedListener("reportAddress.publishAddress", publishAddressFieldChangedListener);
        LampManager.removeLampFieldChangedListener("info", fieldChangedListener);
        LampManager.removeLampAddressListener(addressListener);
        LampManager.removeCurrentLampListener(currentLampListener);
        LampManager.setAutoMode(false);
        networkInfoHolder.detachView();
        stopScanProgress();
    }

    /**
     * Non-null while the progress animation runs; onBroadcast checks it to avoid starting a second
     * loop.
     */
    Handler progressHandle;
    int scanProgress = 0;
    /**
     * Each tick adds 5% every 100 ms: 5, 10, ... 100, then 105 wraps to 0, so one sweep takes
     * about 2.1 s. stopScanProgress removes the pending tick and resets the bar to 0, which ends
     * the loop.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after stopScanProgress resets the bar and does not post itself
            // again.
            if (progressHandle == null) progressScan.setProgress(0);
            else {
                scanProgress += 5;
                if (scanProgress > 100) {
                    scanProgress = 0;
                }
                progressScan.setProgress(scanProgress);
                progressHandle.postDelayed(this, 100);
            }
        }
    };

    /**
     * Creates a main-looper handler and schedules the first tick 100 ms later.
     */
    protected void startScanProgress() {
        progressHandle = new Handler(Looper.getMainLooper());
        progressHandle.postDelayed(progressRunnable, 100);
    }

    protected void stopScanProgress() {
        // Stopping removes the pending tick, drops the handler and resets the bar to 0.
        if (progressHandle != null) progressHandle.removeCallbacks(progressRunnable);
        progressHandle = null;
        progressScan.setProgress(0);
    }

    /**
     * Search starts the animation only if it is not already running, but calls startScan on every
     * click. Stop ends the scan and the animation, and btn_reset resets lamps and refreshes the
     * radios.
     */
    @OnClick({R.id.btn_search_light, R.id.btn_reset, R.id.btn_stop_search})
    public void onBroadcast(View view) {
        if (view.getId() == R.id.btn_search_light) {
            if (progressHandle == null) {
                startScanProgress();
            }
            LampManager.startScan();
        } else if (view.getId() == R.id.btn_stop_search) {
            LampManager.stopScan();
            stopScanProgress();
        } else {
            LampManager.resetLamps();
            updateLampControlMode();
        }
    }

    @OnClick(R.id.btn_light_list)
    public void onShowHideLightList(View view) {
        // Toggles only between VISIBLE and GONE; an INVISIBLE layout is left as it is.
        if (layoutLightList.getVisibility() == View.VISIBLE) {
            layoutLightList.setVisibility(View.GONE);
        } else if (layoutLightList.getVisibility() == View.GONE) {
            layoutLightList.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_reopen)
    public void onReopen(View view){
        // Resets the device through the application object.
        LightControlApplication mApplication = (LightControlApplication) activity.getApplication();
        mApplication.resetDevice();
    }

    /**
     * Re-reads the control mode from LampManager into the radio buttons.
     */
    public void update() {
        updateLampControlMode();
    }
}
