package com.telroto.lightcontrol.customview.treerecyclerview.item;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telroto.lightcontrol.customview.treerecyclerview.base.ViewHolder;

/**
 * One row of a tree list: its data, its layout and how it fills its ViewHolder.
 */
public abstract class TreeItem<D> {
    protected D data;

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }

    public abstract int getLayoutId();

    public abstract void onBindViewHolder(@NonNull ViewHolder holder);

    /**
     * No offsets by default; items override this to add gaps around their row.
     */
    public void getItemOffsets(@NonNull Rect outRect, @NonNull RecyclerView.LayoutParams layoutParams, int position) {
    }
}
