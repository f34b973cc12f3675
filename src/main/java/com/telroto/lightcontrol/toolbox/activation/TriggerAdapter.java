/*
 * Keeps a RecyclerView list of lamps whose trigger count is above zero, ordered by a SortedList
 * whose callback compares by last trigger time or by count. Rows come from LampManager in two
 * ways: reloadLamps() pulls the current matches, and the registered trigger listener calls
 * addLamp() for each new trigger. triggerMap (address to row) and lampSortedList always hold the
 * same rows, and every insert or removal updates both. lampSet holds the lamps ticked with row
 * checkboxes. startRefresh() runs from the constructor, and detach() must be called to stop
 * listening.
 */
package com.telroto.lightcontrol.toolbox.activation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

/**
 * Lists lamps whose trigger (sensor activation) has fired, sorted by last trigger time or by
 * trigger count, and updates the rows as lamps are triggered. Works like widget.NewLampAdapter,
 * keyed on the trigger instead of the beacon.
 */
public class TriggerAdapter extends RecyclerView.Adapter<TriggerAdapter.ViewHolder>
        implements LampManager.ILampSet {
    /**
     * Sort modes for setSortType; the list starts in SORT_BY_TIME.
     */
    public static final int SORT_BY_COUNT = 0;
    public static final int SORT_BY_TIME = 1;

    private final LayoutInflater mInflater;
    /**
     * Both listeners may be null, and each is checked before it is called.
     */
    OnItemClickListener onItemClickListener;
    OnItemAddedListener onItemAddedListener;
    /**
     * The selection is kept per row item, not per view, so bind() can restore the highlight when a
     * holder is recycled.
     */
    TriggerLamp selectedLampItem = null;
    View selectedView = null;
    int sortType = SORT_BY_TIME;
    /**
     * One row per address, kept in step with lampSortedList.
     */
    final Map<LampAddress, TriggerLamp> triggerMap = new HashMap<>();
    /**
     * Lamps ticked by the row checkboxes and returned by getLampSet(). Re-sorting the list does
     * not change its contents.
     */
    final Set<Lamp> lampSet = new HashSet<>();
    final Predicate<Lamp> lampPredicate;

    /**
     * Registered in startRefresh(). Each triggered lamp that passes the wrapped predicate is added
     * or moved through addLamp().
     */
    final LampManager.ILampTriggeredListener lampTriggeredListener = new LampManager.ILampTriggeredListener() {
        @Override
        public void lampTriggered(Lamp lamp) {
            if (lampPredicate.test(lamp)) {
                addLamp(lamp);
            }
        }
    };

    public TriggerAdapter(Context context, Predicate<Lamp> lampPredicate) {
        // Only lamps that have been triggered at least once are listed
        this.lampPredicate = lamp -> lampPredicate.test(lamp) && lamp.getTrigger().getCount() > 0;
        this.mInflater = LayoutInflater.from(context);
        // Listening starts here, so detach() must be called to unregister the listener.
        startRefresh();
    }

    /**
     * Passing a null view clears the highlight from the old view but leaves none selected.
     * Re-selecting the same view keeps its selected state.
     */
    void setSelection(TriggerLamp triggerLamp, View view) {
        if (selectedView != null && selectedView != view) {
            selectedView.setSelected(false);
        }
        if (view != null) {
            view.setSelected(true);
        }
        this.selectedLampItem = triggerLamp;
        selectedView = view;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemAddedListener(OnItemAddedListener onItemAddedListener) {
        this.onItemAddedListener = onItemAddedListener;
    }

    @Override
    public Set<Lamp> getLampSet() {
        return lampSet;
    }

    /**
     * 1 sorts by last trigger time, 0 by trigger count, both highest first.
     */
    public void setSortType(int sortType) {
        // An unchanged sort type returns early, so the rows are not re-inserted.
        if (this.sortType == sortType) {
            return;
        }
        this.sortType = sortType;
        // The old order no longer fits the comparator, so the rows are added again.
        List<TriggerLamp> items = new ArrayList<>(triggerMap.values());
        // The batch makes the SortedList send its changes to the adapter as combined
        // notifications.
        lampSortedList.beginBatchedUpdates();
        lampSortedList.clear();
        lampSortedList.addAll(items);
        lampSortedList.endBatchedUpdates();
    }

    /**
     * Adds a row for a new address or refreshes an existing one, then reports the row's current
     * position. For example, in count mode, a lamp at index 3 whose count rises above every other
     * count moves to position 0.
     */
    public void addLamp(Lamp lamp) {
        LampAddress lampAddress = lamp.getAddress();
        int position;
        TriggerLamp triggerLamp = triggerMap.get(lampAddress);
        if (triggerLamp != null) {
            // Looked up before the values change, since SortedList searches by compare.
            int index = lampSortedList.indexOf(triggerLamp);
            triggerLamp.update();
            lampSortedList.updateItemAt(index, triggerLamp);
            // Looked up again, because updateItemAt moves the item when its new values sort
            // elsewhere.
            position = lampSortedList.indexOf(triggerLamp);
        } else {
            triggerLamp = new TriggerLamp(lamp);
            triggerMap.put(lampAddress, triggerLamp);
            // SortedList.add returns the index where the new row was inserted.
            position = lampSortedList.add(triggerLamp);
        }
        if (onItemAddedListener != null) {
            onItemAddedListener.onItemAdded(lamp, position);
        }
    }

    /**
     * filter() first drops rows that no longer pass the predicate. Then addLamp and the predicate
     * are passed to LampManager.processNode, and each lamp handed to addLamp updates its row or
     * adds one. Because triggerMap is keyed by address, a lamp never appears twice.
     */
    public void reloadLamps() {
        lampSortedList.beginBatchedUpdates();
        filter();
        LampManager.processNode(this::addLamp, lampPredicate);
        lampSortedList.endBatchedUpdates();
    }

    /**
     * The current rows stay in place; only live updates from triggers stop.
     */
    public void stopRefresh() {
        LampManager.removeLampTriggeredListener(lampTriggeredListener);
    }

    public void startRefresh() {
        // Removed first so that a second start does not register the listener twice.
        LampManager.removeLampTriggeredListener(lampTriggeredListener);
        LampManager.addLampTriggeredListener(lampTriggeredListener);
        reloadLamps();
    }

    /**
     * Drops rows whose lamp no longer passes the predicate.
     */
    void filter() {
        // The addresses are collected first and removed after the loop, since removing map entries
        // while iterating values() would throw ConcurrentModificationException.
        List<LampAddress> removed = new ArrayList<>();
        for (TriggerLamp triggerLamp : triggerMap.values()) {
            if (!lampPredicate.test(triggerLamp.lamp)) {
                lampSortedList.remove(triggerLamp);
                removed.add(triggerLamp.lamp.getAddress());
            }
        }
        for (LampAddress lampAddress : removed) {
            triggerMap.remove(lampAddress);
        }
    }

    /**
     * Resets the trigger of every listed lamp and empties the list and the checked set.
     */
    public void resetAll() {
        lampSortedList.beginBatchedUpdates();
        // The lamps' triggers are reset before the row map is cleared, while the rows are still
        // reachable.
        for (TriggerLamp triggerLamp : triggerMap.values()) {
            triggerLamp.lamp.getTrigger().reset();
        }
        triggerMap.clear();
        lampSortedList.clear();
        lampSet.clear();
        lampSortedList.endBatchedUpdates();
    }

    /**
     * The trigger is reset even when the lamp has no row. In that case the map and list are left
     * as they are, and only lampSet drops the lamp.
     */
    public void resetLamp(Lamp lamp) {
        lamp.getTrigger().reset();
        TriggerLamp triggerLamp = triggerMap.remove(lamp.getAddress());
        if (triggerLamp != null) {
            lampSortedList.remove(triggerLamp);
        }
        lampSet.remove(lamp);
    }

    /**
     * Must be called when the adapter is no longer used, so LampManager stops holding its
     * listener.
     */
    public void detach() {
        stopRefresh();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        return new ViewHolder(mInflater.inflate(R.layout.activation_item_sort_child, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(lampSortedList.get(position));
    }

    @Override
    public int getItemCount() {
        return lampSortedList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Lamp lamp);
    }

    public interface OnItemAddedListener {
        void onItemAdded(Lamp lamp, int position);
    }

    /**
     * A holder is reused for different rows. Its click handlers read the triggerLamp field, which
     * bind() replaces each time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvContent;
        final TextView tvTime;
        final TextView tvCount;
        final CheckBox checkBox;
        TriggerLamp triggerLamp;

        ViewHolder(View itemView) {
            super(itemView);
            tvContent = itemView.findViewById(R.id.tv_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvCount = itemView.findViewById(R.id.tv_count);
            checkBox = itemView.findViewById(R.id.cb_select);
            // Reads triggerLamp when clicked, so it follows the item the holder is bound to now.
            checkBox.setOnClickListener(v -> {
                if (checkBox.isChecked()) {
                    // lampSet changes immediately on each tap, with no notification to the
                    // adapter.
                    lampSet.add(triggerLamp.lamp);
                } else {
                    lampSet.remove(triggerLamp.lamp);
                }
            });
            itemView.setOnClickListener(v -> {
                // The row becomes the selection before the click listener runs, so a listener that
                // rebinds rows sees the new selection.
                setSelection(triggerLamp, v);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(triggerLamp.lamp);
                }
            });
        }

        void bind(TriggerLamp triggerLamp) {
            this.triggerLamp = triggerLamp;
            Lamp lamp = triggerLamp.lamp;
            // The lamp is compared by identity. When the selected lamp comes back in a recycled
            // holder, the highlight moves to this holder's view.
            if (selectedLampItem != null && lamp == selectedLampItem.lamp) {
                setSelection(triggerLamp, itemView);
            } else {
                itemView.setSelected(false);
            }
            tvContent.setText(LampManager.formatNode(lamp));
            // A row can have a positive count and still no last-trigger date; that case shows the
            // not-triggered text.
            tvTime.setText(triggerLamp.date != null ? triggerLamp.date.toString()
                    : mInflater.getContext().getString(R.string.not_triggered));
            tvCount.setText(Integer.toString(triggerLamp.count));
            // The checkbox is set from lampSet on every bind, so a recycled holder never keeps the
            // previous row's tick.
            checkBox.setChecked(lampSet.contains(lamp));
        }
    }

    /**
     * Field initializers run before the constructor body, so this list exists when startRefresh()
     * adds the first rows.
     */
    final SortedList<TriggerLamp> lampSortedList = new SortedList<>(TriggerLamp.class, new SortedLampCallback());

    /**
     * SortedListAdapterCallback forwards each insert, remove, move and change to this adapter's
     * notify methods.
     */
    class SortedLampCallback extends SortedListAdapterCallback<TriggerLamp> {

        SortedLampCallback() {
            super(TriggerAdapter.this);
        }

        @Override
        public int compare(TriggerLamp o1, TriggerLamp o2) {
            // In count mode, higher counts sort first: counts 5 and 2 give a negative result, so
            // the lamp with 5 comes first. Equal counts fall back to time, newest first. A null
            // date counts as 0, so undated rows sort last.
            if (sortType == SORT_BY_COUNT && o1.count != o2.count) {
                return Integer.compare(o2.count, o1.count);
            }
            return Long.compare(o2.getTime(), o1.getTime());
        }

        @Override
        public boolean areContentsTheSame(TriggerLamp oldItem, TriggerLamp newItem) {
            // When this returns true, updateItemAt does not report a change, and the row is not
            // redrawn.
            return oldItem.count == newItem.count && oldItem.getTime() == newItem.getTime();
        }

        @Override
        public boolean areItemsTheSame(TriggerLamp item1, TriggerLamp item2) {
            // Rows are the same item when their address UUID bytes are equal, compared by content
            // rather than array identity.
            return Arrays.equals(item1.lamp.getAddress().getUuid(), item2.lamp.getAddress().getUuid());
        }
    }

    /**
     * A row: the lamp with the trigger values it was sorted by.
     */
    static class TriggerLamp {
        /**
         * The date and count are copies taken from the trigger. The list is sorted on these
         * copies, so they change only through update(), which addLamp calls after it has found the
         * row's index.
         */
        final Lamp lamp;
        Date date;
        int count;

        TriggerLamp(Lamp lamp) {
            this.lamp = lamp;
            update();
        }

        void update() {
            date = lamp.getTrigger().getLastTriggered();
            count = lamp.getTrigger().getCount();
        }

        /**
         * Returns 0 when there is no date, so undated rows compare as the oldest.
         */
        long getTime() {
            return date == null ? 0 : date.getTime();
        }
    }
}
