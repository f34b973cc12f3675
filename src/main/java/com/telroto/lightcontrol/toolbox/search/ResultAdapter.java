/*
 * Binds ResultItem rows to a list with a view holder. A row is inflated once, its two TextViews
 * are looked up, and they are stored in the view's tag. A recycled row reuses that holder, so only
 * the two setText calls run again.
 */
package com.telroto.lightcontrol.toolbox.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telroto.lightcontrol.R;

import java.util.List;

/**
 * Each row is inflated from resourceId, whose layout must contain tv_result_location and
 * tv_result_content.
 */
public class ResultAdapter extends ArrayAdapter<ResultItem> {
    private final int resourceId;

    public ResultAdapter(Context context, int textViewResourceId, List<ResultItem> objects) {
        super(context, textViewResourceId, objects);
        // The layout id is kept because getView inflates it itself instead of using ArrayAdapter's
        // default row view.
        resourceId = textViewResourceId;
    }

    class ViewHolder {
        TextView location;
        TextView content;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultItem item = getItem(position);
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.location = (TextView) view.findViewById(R.id.tv_result_location);
            viewHolder.content = (TextView) view.findViewById(R.id.tv_result_content);
            // Stored so that when this row returns as convertView, both findViewById lookups are
            // skipped.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // Every convertView is taken to be a row this adapter inflated, so it carries a
            // ViewHolder tag.
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.location.setText(item.getLocation());
        viewHolder.content.setText(item.getContent());
        return view;
    }
}
