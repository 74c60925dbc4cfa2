/*
 * Shows loot categories as expandable groups with their loot types as children, each row carrying
 * a checkbox that toggles that item's visibility. setData copies a map into two parallel sorted
 * lists, so the category at index i owns the list of types at index i. A checkbox click writes the
 * state to the model object, sends an analytics event and posts a LootVisibilityChangedEvent on
 * the bus. A type checkbox is enabled only while both its category and the global loot visibility
 * are on. Toggling a category therefore refreshes the whole list so its children update.
 */
package com.galvovel.izurvive.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.bus.BusProvider;
import com.galvovel.izurvive.bus.LootVisibilityChangedEvent;
import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FilterListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Starts empty so both counts are zero if setData receives null.
	 */
	private List<LootCategory> categories = Collections.<LootCategory> emptyList();
	private List<List<LootType>> lootTypes = Collections.<List<LootType>> emptyList();

	static class LootCategoryViewHolder {
		TextView title;
		CheckBox checkBox;
	}

	static class LootItemViewHolder {
		TextView title;
		CheckBox checkBox;
		ImageView icon;
	}

	/**
	 * context must be an Activity, because the rows are inflated through
	 * Activity.getLayoutInflater().
	 */
	public FilterListAdapter(Context context, HashMap<LootCategory, Set<LootType>> data) {
		this.context = context;

		setData(data);
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return lootTypes.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getCategory(groupPosition);
	}

	public LootCategory getCategory(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getLootType(groupPosition, childPosition);
	}

	public LootType getLootType(int groupPosition, int childPosition) {
		return lootTypes.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so the same id repeats across groups.
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LootCategoryViewHolder holder;

		// Recycled rows reuse the holder stored in the view's tag instead of looking the views up
		// again.
		if (convertView == null) {
			holder = new LootCategoryViewHolder();

			LayoutInflater infalInflater = ((Activity) context).getLayoutInflater();
			convertView = infalInflater.inflate(R.layout.filter_loot_category_row, parent, false);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

			convertView.setTag(holder);
		} else
			holder = (LootCategoryViewHolder) convertView.getTag();

		final LootCategory category = getCategory(groupPosition);
		final CheckBox checkBox = holder.checkBox;

		holder.title.setText(category.getDisplayName());
		// The listener is replaced on every bind because recycled views move between positions and
		// must refer to this row's category.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker t = App.getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Lootmap")
						.setAction("Loot Filter")
						.setLabel(category.name())
						.setValue(checkBox.isChecked() ? 1 : 0).build());

				category.setVisible(checkBox.isChecked());
				// Refreshes the children, since their checkboxes are enabled only while this
				// category is visible.
				notifyDataSetChanged();

				BusProvider.getInstance().post(new LootVisibilityChangedEvent());
			}
		});

		// setChecked does not trigger the click listener, so binding sends no analytics or bus
		// events.
		holder.checkBox.setEnabled(LootCategory.isVisibleGlobal());
		holder.checkBox.setChecked(category.isVisible());

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LootItemViewHolder holder;

		if (convertView == null) {
			holder = new LootItemViewHolder();

			LayoutInflater infalInflater = ((Activity) context).getLayoutInflater();
			convertView = infalInflater.inflate(R.layout.filter_loot_item_row, parent, false);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else
			holder = (LootItemViewHolder) convertView.getTag();

		final LootCategory category = getCategory(groupPosition);
		final LootType lootType = getLootType(groupPosition, childPosition);
		final CheckBox checkBox = holder.checkBox;

		holder.title.setText(lootType.getDisplayName());

		// Zero means the type has no icon, and clearing the image stops a recycled row from
		// keeping the previous type's icon.
		if (lootType.getDrawableIdentifier() != 0) {
			holder.icon.setImageResource(lootType.getDrawableIdentifier());
		} else {
			holder.icon.setImageDrawable(null);
		}

		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lootType.setVisible(checkBox.isChecked());

				Tracker t = App.getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Lootmap")
						.setAction("Loot Type Filter")
						.setLabel(lootType.name())
						.setValue(checkBox.isChecked() ? 1 : 0).build());

				BusProvider.getInstance().post(new LootVisibilityChangedEvent());
			}
		});

		// Kept in step with the group row: a type can be toggled only while its category and
		// global visibility are both on.
		holder.checkBox.setEnabled(category.isVisible() && LootCategory.isVisibleGlobal());
		holder.checkBox.setChecked(lootType.isVisible());

		return convertView;
	}

	public void setData(HashMap<LootCategory, Set<LootType>> newData) {
		// On null input the old lists stay, but observers are still notified.
		if (newData != null) {

			categories = new ArrayList<LootCategory>(newData.keySet());
			// Natural ordering sorts categories and types, so row order does not depend on the
			// HashMap's iteration order.
			Collections.sort(categories);

			lootTypes = new ArrayList<List<LootType>>();

			for (LootCategory category : categories) {
				// Every key must map to a non-null set. Changes made later to the map's sets are
				// not seen until setData is called again, because each set is copied.
				ArrayList<LootType> subLoot = new ArrayList<LootType>(newData.get(category));
				Collections.sort(subLoot);
				lootTypes.add(subLoot);
			}
		}

		notifyDataSetChanged();
	}
}
