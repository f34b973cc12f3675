package com.telroto.lightcontrol.toolbox.name_manager;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;

/**
 * Shows the name dictionary that .nms files carry. Names can be deleted, as the name manager's
 * adapter allows; the name manager saves itself on every change.
 */
public class NameManagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_manager);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.name_manager_title);
        ListView listView = findViewById(R.id.listview_names);
        listView.setAdapter(LampManager.getNameManager().createAdapter(this, true));

        findViewById(R.id.tv_back_to_toolbox).setOnClickListener(v -> finish());
    }
}
