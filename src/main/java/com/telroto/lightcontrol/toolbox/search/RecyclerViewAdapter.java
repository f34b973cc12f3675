/*
 * Shows each SearchItem's name on a CheckBox and keeps the set of checked item indexes inside the
 * adapter rather than in the views. Recycled views are rebound from that set in convert, so each
 * row shows its own item's state.
 */
package com.telroto.lightcontrol.toolbox.search;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.telroto.lightcontrol.R;
import com.lazy.library.logging.Logcat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binds SearchItem labels into a grid of CheckBoxes. Checking an item keeps its checked state and logs its index.
 */
public class RecyclerViewAdapter extends BaseQuickAdapter<SearchItem, BaseViewHolder> {
    private List<SearchItem> data;
    /**
     * Holds the getIndex() values of checked items. Rows are rebuilt from this set, so state
     * survives scrolling even though CheckBox views are reused.
     */
    private final Set<Object> checkedIndexes=new HashSet<>();

    public RecyclerViewAdapter(int layoutResId, List<SearchItem> dataList) {
        super(layoutResId, dataList);
        this.data=dataList;
    }
    @Override
    protected void convert(BaseViewHolder helper, SearchItem item) {
        CheckBox checkBox=helper.getView(R.id.item);
        checkBox.setText(item.getName());
        // Detaching first matters: setChecked on a recycled view would otherwise fire the previous
        // item's listener and add or remove that item's index.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checkedIndexes.contains(item.getIndex()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedIndexes.add(item.getIndex());
                } else {
                    checkedIndexes.remove(item.getIndex());
                }
                Logcat.d("isChecked:"+isChecked+" index:"+item.getIndex());
            }
        });
    }
}
