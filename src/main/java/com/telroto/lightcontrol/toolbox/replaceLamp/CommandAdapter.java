/*
 * Shows one row per lamp field, with a name and separate read and write status icons, and
 * remembers which row a read or write update last touched. Items sit in a list that fixes their
 * order and in a map keyed by field name, while a second map records which bound holder currently
 * shows each field. A status update goes through that holder when one is mapped, so the icon
 * changes at once; otherwise only the item changes, and the icon picks it up on the next bind.
 */
package com.telroto.lightcontrol.toolbox.replaceLamp;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {

    final Context context;

    List<CommandItem> commandItems = new ArrayList<>();
    /**
     * A repeated field name replaces the earlier entry here, while the list keeps both rows.
     */
    Map<String, CommandItem> commandItemMap = new HashMap<>();

    /**
     * Field name to the holder last bound to it, kept current by onBindViewHolder.
     */
    Map<String, CommandViewHolder> viewHolderMap = new HashMap<>();

    /**
     * Position of the item that last got a read status, or -1 before any update and after
     * resetAllReadStatus.
     */
    int currentRead = -1;
    int currentWrite = -1;

    public CommandAdapter(Context context) {
        this.context = context;
    }

    public int getCurrentRead() {
        return currentRead;
    }

    public int getCurrentWrite() {
        return currentWrite;
    }

    @UiThread
    public void addCommandItem(String fieldName, @StringRes int nameId) {
        CommandItem commandItem = new CommandItem(nameId, fieldName);
        commandItemMap.put(fieldName, commandItem);
        commandItems.add(commandItem);
        // indexOf compares with equals, which @Data on CommandItem makes compare all four fields,
        // so it reports the first equal item, normally the one just appended.
        notifyItemInserted(commandItems.indexOf(commandItem));
    }

    public String getField(int position) {
        return commandItems.get(position).getFieldName();
    }

    public int getFieldPosition(String fieldName) {
        if (commandItemMap.containsKey(fieldName)) {
            CommandItem commandItem = commandItemMap.get(fieldName);
            return commandItems.indexOf(commandItem);
        } else {
            return -1;
        }
    }

    @UiThread
    public void resetReadStatus(String fieldName) {
        updateReadStatus(fieldName, Status.IDLE);
    }

    @UiThread
    public void resetAllReadStatus() {
        for (CommandItem commandItem : commandItems) {
            resetReadStatus(commandItem.fieldName);
        }
        // Each reset above moved currentRead to that item's index, so it goes back to -1 only
        // after the loop; with an empty list -1 is still stored.
        currentRead = -1;
    }

    @UiThread
    public void resetWriteStatus(String fieldName) {
        updateWriteStatus(fieldName, Status.IDLE);
    }

    @UiThread
    public void resetAllWriteStatus() {
        for (CommandItem commandItem : commandItems) {
            resetWriteStatus(commandItem.fieldName);
        }
        currentWrite = -1;
    }

    @UiThread
    public void updateReadStatus(String fieldName, Status status) {
        CommandItem commandItem;
        // A mapped holder updates both its item and the icon; without one, only the item changes.
        // An unknown field name changes nothing, not even currentRead.
        if (viewHolderMap.containsKey(fieldName)) {
            CommandViewHolder viewHolder = viewHolderMap.get(fieldName);
            commandItem = viewHolder.commandItem;
            viewHolder.updateReadStatus(status);
        } else if (commandItemMap.containsKey(fieldName)) {
            commandItem = commandItemMap.get(fieldName);
            commandItem.setStatusRead(status);
        } else {
            commandItem = null;
        }
        if (commandItem != null) {
            // Example: updating 'dimming', the third item in the ten-row list, sets currentRead to
            // 2.
            currentRead = commandItems.indexOf(commandItem);
        }
    }

    @UiThread
    public void updateWriteStatus(String fieldName, Status status) {
        CommandItem commandItem;
        if (viewHolderMap.containsKey(fieldName)) {
            CommandViewHolder viewHolder = viewHolderMap.get(fieldName);
            commandItem = viewHolder.commandItem;
            viewHolder.updateWriteStatus(status);
        } else if (commandItemMap.containsKey(fieldName)) {
            commandItem = commandItemMap.get(fieldName);
            commandItem.setStatusWrite(status);
        } else {
            commandItem = null;
        }
        if (commandItem != null) {
            currentWrite = commandItems.indexOf(commandItem);
        }
    }

    @Override
    public CommandViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_load_save, parent, false);
        return new CommandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommandViewHolder holder, int position) {
        CommandItem commandItem = commandItems.get(position);
        // A recycled holder may still be registered under its previous field, so its entry is
        // dropped only if the map still points at this holder. Example: H showed 'sensor' and is
        // now bound to 'network', so sensor→H is removed and network→H is added.
        if (holder.commandItem != null && viewHolderMap.get(holder.commandItem.fieldName) == holder) {
            viewHolderMap.remove(holder.commandItem.fieldName);
        }
        holder.attach(commandItem);
        viewHolderMap.put(commandItem.fieldName, holder);
    }

    @Override
    public int getItemCount() {
        return commandItems.size();
    }

    class CommandViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.control_name)
        TextView commandName;
        @BindView(R.id.load)
        ImageView readStatus;
        @BindView(R.id.save)
        ImageView writeStatus;

        CommandItem commandItem;

        public CommandViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void attach(CommandItem commandItem) {
            this.commandItem = commandItem;
            commandName.setText(context.getString(commandItem.getNameId()));
            updateStatus(readStatus, commandItem.getStatusRead());
            updateStatus(writeStatus, commandItem.getStatusWrite());
        }

        public void updateReadStatus(Status status) {
            commandItem.setStatusRead(status);
            updateStatus(readStatus, status);
        }

        public void updateWriteStatus(Status status) {
            commandItem.setStatusWrite(status);
            updateStatus(writeStatus, status);
        }

        /**
         * Packs the status into two view states: PROCESSING sets activated only, DONE sets both,
         * ERROR sets selected only, and any other status clears both.
         */
        void updateStatus(ImageView view, Status status) {
            boolean activated, selected;
            switch (status) {
                case PROCESSING:
                    activated = true;
                    selected = false;
                    break;
                case DONE:
                    activated = selected = true;
                    break;
                case ERROR:
                    activated = false;
                    selected = true;
                    break;
                default:
                    activated = selected = false;
                    break;
            }
            view.setActivated(activated);
            view.setSelected(selected);
            animateDrawable(view.getDrawable());
        }
    }

    /**
     * Starts an AnimationDrawable; otherwise it follows getCurrent(), which for a container such
     * as a StateListDrawable gives the child chosen by the view state. It stops at a drawable
     * whose getCurrent() returns itself. The argument must not be null.
     */
    public static void animateDrawable(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        } else {
            Drawable inner = drawable.getCurrent();
            if (inner != drawable) {
                animateDrawable(inner);
            }
        }
    }


    @UiThread
    public void clear() {
        // Clears the list and both maps together so that no lookup finds an item the list no
        // longer holds.
        commandItems.clear();
        commandItemMap.clear();
        viewHolderMap.clear();
        notifyDataSetChanged();
    }
}
