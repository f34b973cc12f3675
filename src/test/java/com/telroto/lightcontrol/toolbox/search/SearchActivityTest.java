/*
 * Builds SearchActivity and checks its fixed contents: a three-column grid of 19 items, a list of
 * 20 results whose last row carries fixed location and content text, and a list height set so
 * every row fits.
 */
package com.telroto.lightcontrol.toolbox.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroto.lightcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The search placeholder: a grid of 19 search items and a list of 20 fixed results.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void showsTheItemGridAndTheResultList() {
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(19, grid.getAdapter().getItemCount());

        ListView results = activity.findViewById(R.id.listview_result);
        assertEquals(20, results.getAdapter().getCount());
        // Builds the last row, position 19, directly from the adapter with no recycled view.
        View row = results.getAdapter().getView(19, null, results);
        assertEquals("1区2组2号", ((TextView) row.findViewById(R.id.tv_result_location)).getText().toString());
        assertEquals("模式1，感应亮度100%", ((TextView) row.findViewById(R.id.tv_result_content)).getText().toString());
        // the list is as tall as its rows, so it shows all of them
        row.measure(0, 0);
        // 20 rows with 19 dividers between them; rows 48 px tall with 1 px dividers would give
        // 979.
        assertEquals(20 * row.getMeasuredHeight() + 19 * results.getDividerHeight(), results.getLayoutParams().height);
    }
}
