package com.telroto.lightcontrol.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose rows are inflated from one layout and filled by bind.
 */
public abstract class SimpleListAdapter<T> extends ArrayAdapter<T> {
    final int resourceId;

    public SimpleListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.resourceId = resourceId;
    }

    public SimpleListAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is filled again rather than inflated anew.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        bind(view, getItem(position));
        return view;
    }

    abstract void bind(View view, T t);
}
