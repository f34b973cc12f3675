package com.telroto.lightcontrol.toolbox.search;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.telroto.lightcontrol.R;
import com.lazy.library.logging.Logcat;

import java.util.List;

/**
 * Binds SearchItem labels into a grid of CheckBoxes. Checking an item only logs its index.
 */
public class RecyclerViewAdapter extends BaseQuickAdapter<SearchItem, BaseViewHolder> {
    private List<SearchItem> data;

    public RecyclerViewAdapter(int layoutResId, List<SearchItem> dataList) {
        super(layoutResId, dataList);
        this.data=dataList;
    }
    @Override
    protected void convert(BaseViewHolder helper, SearchItem item) {
        CheckBox checkBox=helper.getView(R.id.item);
        checkBox.setText(item.getName());
        // Set on every bind because holders are recycled. A recycled CheckBox then logs the index
        // of the item it now shows.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logcat.d("isChecked:"+isChecked+" index:"+item.getIndex());
            }
        });
    }
}
