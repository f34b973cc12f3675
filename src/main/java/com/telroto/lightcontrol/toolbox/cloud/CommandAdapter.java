/*
 * Shows each RemotePacket in a list as a row of three text views: where the command went, what it
 * did and when it was received. getView inflates a row only when no recycled view is offered and
 * caches the row's TextViews in a ViewHolder stored as the view's tag. It then fills all three
 * from the packet on every call.
 */
package com.telroto.lightcontrol.toolbox.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.network.CommandProcessorFactory;
import com.telroto.lightcontrol.network.RemotePacket;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommandAdapter extends ArrayAdapter<RemotePacket> {
    /**
     * The constructor parameter's name suggests a TextView id, but this value is passed to inflate
     * as the whole row layout.
     */
    private int resourceId;

    public CommandAdapter(Context context, int textViewResourceId, List<RemotePacket> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RemotePacket item = getItem(position);
        ViewHolder libraryViewHolder;
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params but
            // leaves attaching it to the list itself.
            View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            libraryViewHolder = new ViewHolder();
            libraryViewHolder.location = (TextView) view.findViewById(R.id.location);
            libraryViewHolder.operation = (TextView) view.findViewById(R.id.operation);
            libraryViewHolder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(libraryViewHolder);
            convertView = view;
        } else {
            // A recycled row already carries its holder, so no findViewById lookups repeat while
            // scrolling.
            libraryViewHolder = (ViewHolder) convertView.getTag();
        }
        // Location
        int dst = item.getDst();
        int nid = item.getNid();
        // The checks run in order. dst 65535 gets the all-group label first, then group addresses,
        // then tag addresses (shown by the tag's simple string), and anything else is formatted as
        // a node. Each result is then wrapped by formatGroup with nid.
        String name = 65535 == dst ? LampManager.formatGroup(nid, LampManager.formatAllGroup()) :
                (LampAddress.isGroupAddress(dst)? LampManager.formatGroup(nid, dst) :
                 (LampAddress.isTagAddress(dst) ? LampManager.formatGroup(nid, LampManager.getTagManager().get(dst).getSimpleString()) :
                  LampManager.formatGroup(nid, LampManager.formatNode(dst))));
        libraryViewHolder.location.setText(name);
        // Operation
        libraryViewHolder.operation.setText(String.format("%s: %s", CommandProcessorFactory.getRemoteCommandName(item.getAction()), item.getParams()));
        // Time
        SimpleDateFormat dateFormatBuilder = new SimpleDateFormat("yy-MM-dd HH:mm:ss"); //时间格式
        libraryViewHolder.time.setText(dateFormatBuilder.format(item.getReceived()));
        return convertView;
    }

    static class ViewHolder {
        TextView location;
        TextView operation;
        TextView time;
    }
}
