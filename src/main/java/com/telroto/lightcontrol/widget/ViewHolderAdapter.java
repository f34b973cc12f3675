/*
 * Adds a view-holder pattern to SimpleListAdapter: bind reuses a ViewHolder stored as the view's
 * tag, or else asks the subclass to create one, then hands it the item. Subclasses supply
 * createViewHolder and extend ViewHolder.bind to fill the views.
 */
package com.telroto.lightcontrol.widget;

import android.content.Context;
import android.view.View;

import java.util.List;

public abstract class ViewHolderAdapter<T> extends SimpleListAdapter<T> {
    public ViewHolderAdapter(Context context, int resourceId) {
        super(context, resourceId);
    }

    public ViewHolderAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);
    }

    @Override
    void bind(View view, T t) {
        Object    tag        = view.getTag();
        // Only a tag that is a ViewHolder is reused; a missing or different tag leads to
        // createViewHolder.
        ViewHolder viewHolder = (tag instanceof ViewHolder)?(ViewHolder) tag:createViewHolder(view);
        viewHolder.bind(t);
    }

    abstract protected ViewHolder<T> createViewHolder(View view);

    public abstract static class ViewHolder<T> {
        View itemView;
        T object;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Subclass overrides keep object current only if they call this implementation.
         */
        public void bind(T object){
            this.object = object;
        }
    }
}
