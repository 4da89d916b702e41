/*
 * Lists the programs saved for the current device type in a grid and opens SmartActivity for the
 * chosen cell. The grid is rebuilt from preferences on each resume. Cell 0 is the "new program"
 * entry, so every other grid position is one ahead of its index in smartList.
 */
package com.lorlarel.smartcontrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorlarel.smartcontrol.model.SmartInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved programs of the current device type. The first cell makes a new program, the others
 * open a saved one in SmartActivity.
 */
public class SmartListActivity extends BaseActivity {

    @BindView(R.id.gridView)
    GridView gridView;
    @BindView(R.id.backbtn)
    ImageView backbtn;

    /**
     * Empty until onResume fills it; a click before that could only hit position 0.
     */
    List<SmartInfo> smartList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_list);
        ButterKnife.bind(this);
        // The back button finishes this screen, returning to whatever started it.
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(_context, SmartActivity.class);
                // Position 0 adds no extra, so SmartActivity starts without a program; position 2,
                // for example, passes smartList index 1.
                if (position > 0) {
                    // SmartInfo is Serializable, which lets it travel as an extra.
                    intent.putExtra("smartInfo", smartList.get(position - 1));
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again each time, so a program saved in SmartActivity shows up.
        smartList = Tools.getSmartList(_context, devInfo.getDevType());
        List<String> names = new ArrayList<>();
        // This label sits in front of the names, giving the one-cell offset used by the click
        // listener.
        names.add(getString(R.string.new_program));
        for (SmartInfo smartInfo : smartList) {
            names.add(smartInfo.getSmartName());
        }
        // A fresh adapter on each resume replaces the old cells entirely.
        gridView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
