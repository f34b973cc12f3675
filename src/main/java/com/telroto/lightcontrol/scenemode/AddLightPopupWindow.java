/*
 * Builds and shows a bottom popup for choosing lamps to add, handing the choice to the outLamps
 * consumer when confirm is pressed. A TreeSortAdapter lists lamps through a filter set that has
 * "group" and "no-broadcast" predicates added. Picking a group in the dropdown updates
 * selectedGroupAddress and notifies the group predicate, and the filter-set observer then reloads
 * the adapter. The scan button starts or stops LampManager scanning and drives a progress-bar loop
 * on the main looper. Each init registers listeners and observers that only the window's dismiss
 * listener removes, along with stopping that loop.
 */
package com.telroto.lightcontrol.scenemode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DrawableHorizontalButton;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.filter.LampFilterSet;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.LampGroup;
import com.telroto.lightcontrol.group.LampNode;
import com.telroto.lightcontrol.view.DropEditAddressBind;
import com.telroto.lightcontrol.widget.LampAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observer;

public class AddLightPopupWindow {
    PopupWindow window;
    Button btnScan;
    ProgressBar progressScan;
    Handler progressHandle;
    Runnable progressRunnable;
    DropEditAddressBind dropEditGroupBind;
    LampFilterSet lampFilterSet;
    private TreeSortAdapter mTreeSortAdapter;

    /**
     * 0xFFFF stands for "all groups": while it is held, groupPredicate passes every lamp, and it
     * is also the address of the "all groups" dropdown entry.
     */
    int selectedGroupAddress = 0xFFFF;

    /**
     * Any change in the filter set, such as a predicate being notified, reloads the adapter's
     * lamps.
     */
    Observer observerFilter = (observable, o) -> AddLightPopupWindow.this.reloadLamps();
    ActivePredicate<Lamp> noBroadcastPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            // Drops lamps whose group address is 0xFFFF.
            return lamp.getAddress().getGrp() != 0xFFFF;
        }
    };
    ActivePredicate<Lamp> groupPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            // For example, with selectedGroupAddress 3 only lamps whose group is 3 pass; with
            // 0xFFFF all of them do.
            return selectedGroupAddress == 0xFFFF || lamp.getAddress().getGrp() == selectedGroupAddress;
        }
    };

    int scanProgress = 0;

    public void init(Activity activity, View rootView, Consumer<Collection<ILamp>> outLamps) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The predicates and the observer go onto the filter set before the adapter is built, so
        // the adapter's first reload already applies them.
        lampFilterSet = LampManager.getLampFilterSet(new String[]{"network"});
        lampFilterSet.addPredicateAndEnable("group", groupPredicate);
        lampFilterSet.addPredicateAndEnable("no-broadcast", noBroadcastPredicate);
        lampFilterSet.addObserver(observerFilter);
        mTreeSortAdapter = new TreeSortAdapter(activity, lampFilterSet);
        mTreeSortAdapter.showCheck();
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.layout_popupwindow, null);
        // initViews hands mTreeSortAdapter to the RecyclerView, so it has to run after the adapter
        // is created.
        initViews(activity, view);

        window = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        window.setBackgroundDrawable(dw);
        window.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the registrations made by init and the adapter constructor, and stops the
                // progress loop if a scan tick is still pending.
                mTreeSortAdapter.dismiss();
                lampFilterSet.deleteObserver(AddLightPopupWindow.this.observerFilter);
                if (progressHandle != null) {
                    stopScanProgress();
                }
            }
        });

        // Clicking an adapter entry puts its group into the dropdown and writes its source number
        // into the detail field, unless that number is 0xFFFF.
        mTreeSortAdapter.setOnClickListener((ins, src, lamp) -> {
            dropEditGroupBind.setAddress(ins);
            if (0xFFFF != src) {
                ((TextView) view.findViewById(R.id.et_detail_input)).setText(Integer.toString(src));
            }
        });
        Button btnConfirmAdd = view.findViewById(R.id.btn_confirm_add);
        btnConfirmAdd.setOnClickListener(v -> {
            // With a nonzero adapter size, the adapter passes its content to outLamps; otherwise
            // the lamp is built from the group dropdown and the detail field.
            if (mTreeSortAdapter.size() > 0) {
                mTreeSortAdapter.consume(outLamps);
            } else {
                // Wraps each single lamp in a one-element list because outLamps takes a
                // collection, so the network search below can call outLamps once per match.
                Consumer<ILamp> oneConsumer = (ILamp lamp) -> {
                    ArrayList<ILamp> list = new ArrayList<>(1);
                    list.add(lamp);
                    outLamps.accept(list);};
                String src = ((TextView) view.findViewById(R.id.et_detail_input)).getText().toString();
                ILamp ins = dropEditGroupBind.getAddress();
                if (ins != null) {
                    // An empty detail field adds the selected group itself.
                    if (src.isEmpty()) {
                        oneConsumer.accept(ins);
                    } else {
                        try {
                            // For example, the text "12" with group G adds a LampNode with source
                            // 12 placed in G.
                            int srcNum = Integer.parseInt(src);
                            LampNode larg = new LampNode(srcNum);
                            larg.setGroup(ins);
                            oneConsumer.accept(larg);
                        } catch (NumberFormatException e) {
                            // Text that is not a number adds nothing, but the window is still
                            // dismissed below.
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no group chosen, the network is searched for lamps whose source equals
                    // the number, and each match becomes a LampNode placed in its own group. An
                    // empty field with no group adds nothing.
                    if (!src.isEmpty()) {
                        try {
                            int srcNum = Integer.parseInt(src);
                            LampManager.processLamps(lamp -> {
                                // The cast assumes that the group manager's entries are LampGroup
                                // instances.
                                LampGroup group = (LampGroup) LampManager.getGroupManager().get(lamp.getAddress().getGrp());
                                LampNode lampNode = new LampNode(lamp.getAddress().getSrc());
                                lampNode.setGroup(group);
                                oneConsumer.accept(lampNode);
                                }, LampManager.getLampNetworkPredicate(lamp -> lamp.getAddress().getSrc() == srcNum));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Dismissing here also fires the dismiss listener, which does the cleanup.
            window.dismiss();
        });
    }

    /**
     * Extends LampAdapter with the groups from the group manager. It re-adds them whenever the
     * group manager notifies, and it adds lamps as LampManager reports new ones. Its dismiss must
     * be called to unregister both listeners.
     */
    static class TreeSortAdapter extends LampAdapter {
        Observer observer = (observable, o) -> TreeSortAdapter.this.addGroupsFromGroupManager();
        LampManager.INewLampListener newLampListener = this::addLamp;

        public TreeSortAdapter(Context context, Predicate<Lamp> filter) {
            super(context, filter);
            noNetworkId();
            LampManager.addNewLampListener(newLampListener);
            addGroupsFromGroupManager();
            reloadLamps();
            LampManager.getGroupManager().addObserver(observer);
        }

        void addGroupsFromGroupManager() {
            for (ILamp lg : LampManager.getGroupManager().getAddresses()) {
                addGroup(lg);
            }
        }

        public void dismiss() {
            LampManager.removeNewLampListener(newLampListener);
            LampManager.getGroupManager().deleteObserver(observer);
        }
    }

    private void initViews(Activity context, View parent) {
        View resetBtn = parent.findViewById(R.id.btn_reset);
        resetBtn.setOnClickListener(v -> LampManager.resetLamps());

        btnScan = parent.findViewById(R.id.btn_search_light);
        btnScan.setOnClickListener((v) -> {
            // The toggle checks LampManager's own scanning state instead of a local flag.
            if (!LampManager.isScanning()) {
                LampManager.startScan();
                startScanProgress();
            } else {
                LampManager.stopScan();
                stopScanProgress();
            }
        });
        progressScan = parent.findViewById(R.id.progress_bar_search_light);

        LinearLayout lightList = parent.findViewById(R.id.layout_light_list);
        View lampListBtn = parent.findViewById(R.id.btn_light_list);
        // Toggles only between VISIBLE and GONE, so a list that is INVISIBLE stays as it is.
        lampListBtn.setOnClickListener((v) -> {
            if (lightList.getVisibility() == View.VISIBLE) {
                lightList.setVisibility(View.GONE);
            } else if (lightList.getVisibility() == View.GONE) {
                lightList.setVisibility(View.VISIBLE);
            }
        });
        RecyclerView recyclerView = parent.findViewById(R.id.recyclerview_light_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(mTreeSortAdapter);

        DrawableHorizontalButton clsBtn = parent.findViewById(R.id.btn_close);
        clsBtn.setOnClickListener((v) -> window.dismiss());

        DropEditText selectGroup = parent.findViewById(R.id.select_group);
        // Dropdown entry for "all groups" at address 0xFFFF, with a localized name and an empty
        // toString.
        LampGroup first = new LampGroup(0xFFFF) {
            @Override
            public String getName() {
                return context.getString(R.string.all_group);
            }

            @Override
            public String toString() {
                return "";
            }
        };
        dropEditGroupBind = new DropEditAddressBind(selectGroup, LampManager.getGroupManager()) {
            @Override
            protected String getListName(ILamp lamp) {
                // Entries with the sentinel's address show the "all groups" label; the rest use
                // the default naming.
                if (lamp.getAddress() == first.getAddress()) {
                    return first.getName();
                } else {
                    return super.getListName(lamp);
                }
            }

            @Override
            protected String getEditName(ILamp lamp) {
                if (lamp.getAddress() == first.getAddress()) {
                    return first.getName();
                } else {
                    return super.getEditName(lamp);
                }
            }
        }.addFirst(first);
        dropEditGroupBind.setOnAddressChangedListener(address -> selectGroup(address));
        // Starts the dropdown at 0xFFFF, which is the "all groups" entry.
        dropEditGroupBind.setAddress(selectedGroupAddress);
    }

    private void selectGroup(ILamp address) {
        // Only a real change notifies the predicate, so picking the same group again does not
        // trigger a reload.
        if (selectedGroupAddress != address.getAddress()) {
            selectedGroupAddress = address.getAddress();
            groupPredicate.setChangedAndNotify();
        }
    }

    private void reloadLamps() {
        mTreeSortAdapter.reloadLamps();
    }

    /**
     * The bar advances 5 every 100 ms and wraps to 0 after passing 100, so one sweep takes about 2
     * seconds. stopScanProgress removes the pending tick and resets the bar to 0, which ends the
     * loop.
     */
    protected void startScanProgress() {
        progressRunnable = () -> {
            // A null handler is the stop signal: the tick resets the bar and clears itself instead
            // of reposting.
            if (progressHandle == null) {
                progressScan.setProgress(0);
                progressRunnable = null;
            } else {
                // Steps run 0, 5, …, 100, then 105 wraps to 0, so the bar never shows more than
                // 100. scanProgress is not reset on stop, so the next scan continues from the last
                // value.
                scanProgress += 5;
                if (scanProgress > 100) {
                    scanProgress = 0;
                }
                progressScan.setProgress(scanProgress);
                // Each tick reposts itself, which keeps the loop going until the handler is
                // removed.
                progressHandle.postDelayed(progressRunnable, 100);
            }
        };
        // A new main-looper handler is created on each start, and stopScanProgress uses it to
        // cancel the tick.
        progressHandle = new Handler(Looper.getMainLooper());
        progressHandle.postDelayed(progressRunnable, 100);
        btnScan.setText(R.string.stop_search);
    }

    protected void stopScanProgress() {
        // Stopping removes the pending tick, drops the handler and resets the bar to 0.
        if (progressHandle != null) progressHandle.removeCallbacks(progressRunnable);
        progressHandle = null;
        progressScan.setProgress(0);
        btnScan.setText(R.string.scan_lamp);
    }
}
