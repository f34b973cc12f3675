/*
 * Shows lamps that pass a caller's predicate and have been triggered at least once in a
 * RecyclerView, ordered newest trigger first through a SortedList. beaconMap maps each listed
 * address to its row, so later changes update that row instead of adding another. A field-change
 * listener registered under the key "new" feeds such changes into addLamp. Rows can carry a
 * checkbox whose checked lamps form lampSet, which the reset methods and getSelectedLampPredicate
 * use. Construction starts listening immediately, so detach or stopRefresh must be called to
 * unregister.
 */
package com.telroto.lightcontrol.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewLampAdapter extends RecyclerView.Adapter<NewLampAdapter.ViewHolder>
        implements LampManager.ILampSet {
    private final LayoutInflater mInflater;
    OnItemClickListener onItemClickListener;
    OnItemAddedListener onItemAddedListener;
    /**
     * Remembered so that a recycled row rebound to the same lamp shows as selected again.
     */
    NewLamp             selectedLampItem = null;
    View                selectedView     = null;
    Map<LampAddress, NewLamp> beaconMap    = new HashMap<LampAddress, NewLamp>();
    boolean showCheck = false;

    final Predicate<Lamp> lampPredicate;
    /**
     * Lamps whose row checkbox is checked; filled by the checkbox listener in ViewHolder.
     */
    final Set<Lamp>              lampSet            = new HashSet<>();
    LampManager.ILampFieldChangedListener lampBeaconListener = new LampManager
            .ILampFieldChangedListener() {
        @Override
        public void lampFieldChanged(Lamp lamp, String fieldName, From from) {
            // The lamp returned by LampManager.getCurrentLamp is never added through this
            // listener.
            if (lamp ==
                    LampManager
                            .getCurrentLamp()) {
                return;
            }
            if (lampPredicate.test(lamp)) {
                addLamp(lamp);
            }
        }
    };

    public NewLampAdapter(Context context, Predicate<Lamp> lampPredicate) {
        // Only lamps that have been triggered at least once are listed
        this.lampPredicate = (Predicate<Lamp>) lamp -> lampPredicate.test(lamp) &&
                lamp.getBeacon().getLastTriggered() != null;
        this.mInflater = LayoutInflater.from(context);
        startRefresh();
    }

    /**
     * Keeps at most one selected view: the previous one is deselected unless it is the same view,
     * and a null view only records the item.
     */
    void setSelection(NewLamp newLamp, View view) {
        if (selectedView != null && selectedView != view) {
            selectedView.setSelected(false);
        }
        if (view != null) {
            view.setSelected(true);
        }
        this.selectedLampItem = newLamp;
        selectedView = view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemAddedListener(OnItemAddedListener onItemAddedListener) {
        this.onItemAddedListener = onItemAddedListener;
    }

    /**
     * showCheck is read when a ViewHolder is created, so it must be called before rows are created
     * for checkboxes to appear.
     */
    public void showCheck() {
        this.showCheck = true;
    }

    @Override
    public Set<Lamp> getLampSet() {
        return lampSet;
    }

    public Predicate<Lamp> getSelectedLampPredicate() {
        // With nothing checked, the selection falls back to the current lamp's predicate;
        // otherwise only checked lamps match.
        if (lampSet.size() == 0) {
            return LampManager.getCurrentLampPredicate();
        }
        return lampSet::contains;
    }

    public void clear() {
        // Batching merges the removals into one adapter notification.
        lampSortedList.beginBatchedUpdates();
        beaconMap.clear();
        lampSortedList.clear();
        lampSortedList.endBatchedUpdates();
    }

    public void addLamp(Lamp lamp) {
        LampAddress lampAddress = lamp.getAddress();
        // A known address keeps its row: the index is looked up before the date changes, because
        // SortedList locates items by their sort order, and updateItemAt then moves the row, so a
        // lamp triggered again jumps to the top.
        if (beaconMap.containsKey(lampAddress)) {
            NewLamp newLamp = beaconMap.get(lampAddress);
            int     index   = lampSortedList.indexOf(newLamp);
            newLamp.date = lamp.getBeacon().getLastTriggered();
            lampSortedList.updateItemAt(index, newLamp);
        } else {
            NewLamp newLamp = new NewLamp(lamp);
            lampSortedList.add(newLamp);
            beaconMap.put(lampAddress, newLamp);
        }
        // The listener is told about both new and updated rows, always with a count of 0.
        if (onItemAddedListener != null) {
            onItemAddedListener.onItemAdded(lamp, 0);
        }
    }

    public void reloadLamps() {
        lampSortedList.beginBatchedUpdates();
        // Rows that no longer match are dropped first, then every matching lamp is added or
        // refreshed, all in one batch.
        filter();
        LampManager.processNode(this::addLamp, lampPredicate);
        lampSortedList.endBatchedUpdates();
    }

    public void stopRefresh() {
        LampManager.removeLampFieldChangedListener("new", lampBeaconListener);
    }

    public void startRefresh() {
        LampManager.addLampFieldChangedListener("new", lampBeaconListener);
        reloadLamps();
    }

    /**
     * Removes rows whose lamp no longer passes the predicate, such as one whose trigger date was
     * reset; addresses are collected first because removing from beaconMap while iterating its
     * values would break the loop.
     */
    void filter() {
        List<LampAddress> licenseList = new ArrayList<>();
        for (NewLamp newLamp : beaconMap.values()) {
            if (newLamp.lamp != null) {
                if (!lampPredicate.test(newLamp.lamp)) {
                    lampSortedList.remove(newLamp);
                    licenseList.add(newLamp.lamp.getAddress());
                }
            }
        }
        // When every entry failed, clearing the map has the same effect as removing each address.
        if (licenseList.size() == beaconMap.size()) {
            beaconMap.clear();
        } else {
            for (LampAddress lampAddress : licenseList) {
                beaconMap.remove(lampAddress);
            }
        }
    }

    /**
     * Resets the trigger state of every listed lamp and empties the list and the checked set.
     */
    public void resetAll() {
        lampSortedList.beginBatchedUpdates();
        for (NewLamp newLamp : beaconMap.values()) {
            newLamp.lamp.getBeacon().reset();
        }
        beaconMap.clear();
        lampSortedList.clear();
        lampSet.clear();
        lampSortedList.endBatchedUpdates();
    }

    /**
     * Resets one lamp and drops its row and checked state; the row is removed before the map entry
     * that locates it is discarded.
     */
    public void resetLamp(Lamp lamp) {
        LampAddress lampAddress = lamp.getAddress();
        lamp.getBeacon().reset();
        lampSortedList.remove(beaconMap.get(lampAddress));
        beaconMap.remove(lampAddress);
        lampSet.remove(lamp);
    }

    public void detach() {
        stopRefresh();
    }

    /**
     * Unlike resetAll, only checked lamps are reset; a checked lamp without a row still has its
     * beacon reset.
     */
    public void resetLamps() {
        lampSortedList.beginBatchedUpdates();
        for (Lamp lamp : lampSet) {
            LampAddress lampAddress = lamp.getAddress();
            NewLamp newLamp = beaconMap.get(lampAddress);
            if (newLamp != null) {
                lampSortedList.remove(newLamp);
            }
            beaconMap.remove(lampAddress);
            lamp.getBeacon().reset();
        }
        lampSortedList.endBatchedUpdates();
        // Cleared only after the loop, because the loop iterates lampSet.
        lampSet.clear();
    }

    @Override
    public NewLampAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View        itemView = mInflater.inflate(R.layout.item_sort_child, parent, false);
        NewLampAdapter.ViewHolder vh       = new NewLampAdapter.ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(NewLampAdapter.ViewHolder holder, int position) {
        NewLamp newLamp = lampSortedList.get(position);
        holder.bind(newLamp);
    }

    @Override
    public int getItemCount() {
        return lampSortedList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Lamp lamp);
    }

    public interface OnItemAddedListener {
        void onItemAdded(Lamp lamp, int beaconCount);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView  tvContent;
        CheckBox  checkBox;
        Button    buttonFlash;
        Button    buttonStop;
        TextView  tvAddress;
        ImageView ivIcon;
        public    NewLamp     newLamp;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.cb_select);
            // The checkbox listener reads the newLamp field when it fires, so it acts on whichever
            // item is currently bound to this holder.
            if (showCheck) {
                this.checkBox.setVisibility(View.VISIBLE);
                this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        lampSet.add(newLamp.lamp);
                    } else {
                        lampSet.remove(newLamp.lamp);
                    }
                });
            } else {
                this.checkBox.setVisibility(View.GONE);
            }
            // Clicking a row selects it and reports its lamp.
            itemView.setOnClickListener(v -> {
                setSelection(newLamp, v);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(newLamp.lamp);
                }
            });
            this.buttonFlash = (Button) itemView.findViewById(R.id.btn_flash_one);
            this.buttonStop = (Button) itemView.findViewById(R.id.btn_stop_one);
            // Node types 1 and 6 receive different one-byte commands for the flash and stop
            // buttons; other node types send nothing.
            buttonFlash.setOnClickListener(v -> {
                if (newLamp.lamp != null) {
                    if (newLamp.lamp.getNodeType() == 1) {
                        LampManager.sendLampCommand(newLamp.lamp, LampManager
                                .createOneByteEntityDPIDCommand(0x4c, 28, 0x3c));
                    } else if (newLamp.lamp.getNodeType() == 6) {
                        LampManager.sendLampCommand(newLamp.lamp, LampManager
                                .createOneByteEntityDPIDCommand(0x4c, 18, 0x03));
                    }
                }
            });
            buttonStop.setOnClickListener(v -> {
                if (newLamp.lamp != null) {
                    if (newLamp.lamp.getNodeType() == 1) {
                        LampManager.sendLampCommand(newLamp.lamp, LampManager
                                .createOneByteEntityDPIDCommand(0x4c, 28, 0x01));
                    } else if (newLamp.lamp.getNodeType() == 6) {
                        LampManager.sendLampCommand(newLamp.lamp, LampManager
                                .createOneByteEntityDPIDCommand(0x4c, 18, 0x01));
                    }
                }
            });
            this.tvAddress = (TextView) itemView.findViewById(R.id.tv_number);
            this.ivIcon = (ImageView) itemView.findViewById(R.id.iv_device_icon);
        }

        public int getIcon() {
            return LampAdapter.getIcon(newLamp.lamp);
        }

        public void bind(NewLamp newLamp) {
            this.newLamp = newLamp;
            Lamp lamp = newLamp.lamp;
            // newLamp is assigned above before setChecked, because setChecked can fire the
            // checkbox listener, which must update lampSet for this row's lamp and not the
            // previously bound one.
            checkBox.setChecked(lampSet.contains(lamp));
            buttonFlash.setVisibility(lamp != null && lamp.isLamp() ? View.VISIBLE : View.INVISIBLE);
            tvAddress.setText(lamp != null ? lamp.getAddress().uuidToString() : "");
            int iconId = getIcon();
            // An icon id of 0 means no icon, so any image left from a recycled row is cleared.
            if (iconId == 0) {
                ivIcon.setImageDrawable(null);
            } else {
                ivIcon.setImageResource(iconId);
            }
            // A recycled view may still show another row's selection; it is cleared here and
            // restored only when this lamp is the selected one.
            itemView.setSelected(false);
            if (lamp != null) {
                if (selectedLampItem != null && lamp == selectedLampItem.lamp) {
                    setSelection(newLamp, itemView);
                }
                tvContent.setText(mInflater.getContext()
                                           .getString(R.string.name_with_version, newLamp.getName(), lamp.getInfo()
                                                   .getVersion()
                                                   .toString()));
                // Type 1 nodes show flash and stop labels, type 6 nodes show open and close
                // labels, and other nodes hide both buttons, matching the commands the click
                // listeners send.
                if (lamp.getNodeType() == 1) {
                    buttonFlash.setVisibility(View.VISIBLE);
                    buttonFlash.setText(R.string.flash_one);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonStop.setText(R.string.stop_one);
                } else if (lamp.getNodeType() == 6) {
                    buttonFlash.setVisibility(View.VISIBLE);
                    buttonFlash.setText(R.string.open_one);
                    buttonStop.setVisibility(View.VISIBLE);
                    buttonStop.setText(R.string.close_one);
                } else {
                    buttonFlash.setVisibility(View.INVISIBLE);
                    buttonStop.setVisibility(View.INVISIBLE);
                }
                // The activated state marks lamps that LampManager reports as duplicate nodes.
                itemView.setActivated(LampManager.isDuplicateNode(lamp));
            } else {
                buttonFlash.setVisibility(View.INVISIBLE);
                buttonStop.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Though declared after the constructor, this field initializer runs before the constructor
     * body, which fills the list through startRefresh.
     */
    SortedList<NewLamp> lampSortedList = new SortedList<>(NewLamp.class, new
            SortedLampCallback());

    class SortedLampCallback extends SortedListAdapterCallback<NewLamp> {

        public SortedLampCallback() {
            super(NewLampAdapter.this);
        }

        // Most recently triggered first
        @Override
        public int compare(NewLamp o1, NewLamp o2) {
            // For o1 at 2000 ms and o2 at 1000 ms, Long.compare(1000, 2000) is negative, so the
            // later o1 sorts first.
            return Long.compare(o2.date.getTime(), o1.date.getTime());
        }

        @Override
        public boolean areContentsTheSame(NewLamp oldItem, NewLamp newItem) {
            return oldItem.date.equals(newItem.date);
        }

        @Override
        public boolean areItemsTheSame(NewLamp item1, NewLamp item2) {
            return Arrays.equals(item1.lamp.getAddress().getUuid(), item2.lamp
                    .getAddress()
                    .getUuid());
        }
    }

    /**
     * Wraps a lamp with the trigger date used for sorting; the date is copied at creation and
     * updated in addLamp, so the order follows that copy.
     */
    static class NewLamp{
        final Lamp lamp;
        Date date;

        public NewLamp(Lamp lamp) {
            this.lamp = lamp;
            this.date = lamp.getBeacon().getLastTriggered();
        }

        @Override
        public int hashCode() {
            return lamp.hashCode();
        }

        String getName(){
            // Non-lamp devices show their device name; lamps show LampManager's formatted node
            // name.
            if(!lamp.isLamp()){
                return LampManager.getDeviceName(lamp);
            }
            return LampManager.formatNode(lamp);
        }
    }
}
