/*
 * Loot filter panel: an expandable list of loot categories and their types, headed by an "all"
 * checkbox that switches global loot visibility. The category data may arrive through
 * setLootMapData before or after the view exists; either way the adapter receives it and every
 * group is expanded. Toggling the checkbox logs an analytics event, refreshes the rows and posts a
 * visibility event on the bus. The fragment is registered on that bus between onStart and onStop.
 */
package com.galvovel.izurvive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.adapter.FilterListAdapter;
import com.galvovel.izurvive.bus.BusProvider;
import com.galvovel.izurvive.bus.LootVisibilityChangedEvent;
import com.galvovel.izurvive.data.LootMapData;
import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootType;

import java.util.HashMap;
import java.util.Set;

public class FilterFragment extends BaseFragment {
    private ExpandableListView listView;
    private FilterListAdapter adapter;
    private HashMap<LootCategory, Set<LootType>> lootTypesByCategory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.filter_fragment, container, false);

        listView = (ExpandableListView) root.findViewById(R.id.filter_listview);
        listView.setHeaderDividersEnabled(false);
        listView.setGroupIndicator(null);

        adapter = new FilterListAdapter(getActivity(), lootTypesByCategory);
        // The header is inflated with the list as parent but not attached, then added before
        // setAdapter, the order ListView requires on older platform versions.
        View view = inflater.inflate(R.layout.filter_loot_all_row, listView, false);
        listView.addHeaderView(view);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setChecked(LootCategory.isVisibleGlobal());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick fires after the checkbox has toggled, so isChecked is already the new
                // state. Checked logs value 1 and makes all loot visible; unchecked logs 0.
                Tracker tracker = App.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Lootmap")
                        .setAction("Loot Filter")
                        .setLabel("All")
                        .setValue(checkBox.isChecked() ? 1 : 0)
                        .build());

                LootCategory.setVisibleGlobal(checkBox.isChecked());
                // The rows are redrawn so their own states reflect the new global flag, and the
                // bus event tells subscribers that visibility changed.
                adapter.notifyDataSetChanged();
                BusProvider.getInstance().post(new LootVisibilityChangedEvent());
            }
        });

        listView.setAdapter(adapter);

        for(int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        BusProvider.getInstance().unregister(this);
    }

    public void setLootMapData(LootMapData lootMapData) {
        // If this is called before onCreateView, only the field is stored and onCreateView hands
        // it to the new adapter. If called afterwards, the adapter is updated and its groups are
        // expanded again.
        this.lootTypesByCategory = lootMapData.getLootTypesByCategory();
        if(adapter != null) {
            adapter.setData(lootTypesByCategory);
        }
        if (adapter != null && listView != null) {
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }
}
