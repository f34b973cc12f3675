/*
 * A tree-list row that shows one lamp: its formatted node name, when its trigger last fired (or a
 * "not triggered" text while the count is zero), the trigger count, and a checkbox whose state is
 * kept in this item and set from outside through setChecked.
 */
package com.telroto.lightcontrol.toolbox.activation;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.treerecyclerview.base.ViewHolder;
import com.telroto.lightcontrol.customview.treerecyclerview.item.TreeItem;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.Trigger;

public class ActivationSortChildItem extends TreeItem<Lamp> {

    /**
     * Kept in the item rather than in the view, so that rebinding a recycled holder puts back the
     * right checkbox state; setChecked only stores it, and the row shows the change at its next
     * bind.
     */
    private boolean checked;

    @Override
    public int getLayoutId() {
        return R.layout.activation_item_sort_child;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder) {
        Lamp lamp = getData();
        holder.setText(R.id.tv_content, LampManager.formatNode(lamp));
        Trigger trigger = lamp.getTrigger();
        // The trigger count chooses the text: a count of 0 shows the not_triggered string, while a
        // count of 3 shows getLastTriggered().toString().
        String timeStr = trigger.getCount()>0?
                (trigger.getLastTriggered().toString()):
                holder.getView(R.id.tv_time).getContext().getString(R.string.not_triggered);
        holder.setText(R.id.tv_time, timeStr);
        holder.setText(R.id.tv_count, Integer.toString(getData().getTrigger().getCount()));
        holder.setChecked(R.id.cb_select, checked);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull RecyclerView.LayoutParams lp, int position) {
        super.getItemOffsets(outRect, lp, position);
        // Applied after the parent's offsets, so each row keeps whatever else the parent sets but
        // always gets a one-pixel gap above it.
        outRect.top = 1;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
