/*
 * Builds a search screen with a three-column grid of checkable field names and a result list below
 * it. onCreate inflates the layout, binds views with ButterKnife, then initViews attaches the
 * header and fills the grid and the list; onDestroy detaches the header. The list's height is
 * fixed to the sum of its rows so every row is laid out at full height.
 */
package com.telroto.lightcontrol.toolbox.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.GridItemDecoration;
import com.telroto.lightcontrol.view.ActionHeaderHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AppCompatActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.listview_result)
    ListView listViewResult;
    ActionHeaderHolder header=new ActionHeaderHolder();
    private RecyclerViewAdapter recyclerViewAdapter;
    private List<ResultItem> resultlist=new ArrayList<ResultItem>();
    /**
     * Each label's position here becomes its SearchItem index, which RecyclerViewAdapter uses as
     * the checked-state key; reordering changes which index a label carries.
     */
    private int[] nameRes={R.string.consumption,R.string.model_number,R.string.open_light_mode,
            R.string.reaction_brightness,R.string.sleep_brightness,R.string.correlatedColorTemperature,
            R.string.open_light_speed,R.string.close_light_speed,R.string.delay_time,R.string.delay_time_twice,
            R.string.sensor_status,R.string.net_status,R.string.transfer_status,R.string.control_status,
            R.string.data_report_status,R.string.delay_2_status,R.string.wireless_bind,R.string.sensor_bind,R.string.software_version};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        header.detach();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        // Must follow setContentView so the bound views exist, and precede initViews, which uses
        // recyclerView and listViewResult.
        ButterKnife.bind(this);
        initViews();
    }

    private void initViews() {
        header.attachView(R.string.search, SearchActivity.this);
        initGridLayoutManager();
        initResultListView();
    }

    /**
     * Appends twenty identical rows to resultlist without clearing it, so each extra call adds
     * twenty more.
     */
    private void initData() {
        for (int i=0;i<20;i++) {
            ResultItem item=new ResultItem("1区2组2号","模式1，感应亮度100%");
            resultlist.add(item);
        }
    }

    private void initResultListView() {
        initData();
        ResultAdapter resultAdapter=new ResultAdapter(SearchActivity.this,R.layout.result_item,resultlist);
        listViewResult.setAdapter(resultAdapter);
        // Has to follow setAdapter, because the height is computed from the adapter's own row
        // views.
        setListViewHeightBasedOnChildren(listViewResult);
    }

    private void initGridLayoutManager() {
        List<SearchItem> list=new ArrayList<SearchItem>();
        for (int i=0;i<nameRes.length;i++){
            // Index i equals the label's position in nameRes.
            SearchItem item=new SearchItem(i,getResources().getString(nameRes[i]));
            list.add(item);
        }
        //  创建一个gridLayout
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        // 将gridLayout放入recyclerView
        recyclerView.setLayoutManager(gridLayoutManager);
        // 创建适配器
        recyclerViewAdapter=new RecyclerViewAdapter(R.layout.grid_item,list);
        // 把适配器放入recyclerView
        recyclerView.setAdapter(recyclerViewAdapter);
        // The decoration gets the same span count, 3, as the layout manager, and both spacing
        // arguments come from R.dimen.interval.
        recyclerView.addItemDecoration(new GridItemDecoration(3,(int)getResources().getDimension(R.dimen.interval),(int)getResources().getDimension(R.dimen.interval)));

    }

    /**
     * android listView在布局中适配
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        //获取ListView对应的适配器
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there is nothing to measure, and the height is left as it was.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            //计算子项View的宽高
            listItem.measure(0, 0);
            //统计所有子项的总高度
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n-1 dividers between them. For example, 20 rows of 60px with a 2px divider
        // give 1200 + 2*19 = 1238.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

}
