/*
 * Finds the activity's RecyclerView and ListView in a source view and stores them in its fields;
 * unbind sets them back to null. The one-argument constructor searches the window's decor view.
 * ButterKnife's findRequiredViewAsType throws when the id is missing or the view has another type.
 */
package com.telroto.lightcontrol.toolbox.search;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telroto.lightcontrol.R;

/**
 * Provides unbinding capabilities for {@link SearchActivity}.
 */
public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  public SearchActivity_ViewBinding(SearchActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.listViewResult = Utils.findRequiredViewAsType(source, R.id.listview_result, "field 'listViewResult'", ListView.class);
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.listViewResult = null;
  }
}
