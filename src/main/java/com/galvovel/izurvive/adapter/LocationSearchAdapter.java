/*
 * Backs a searchable RecyclerView list of map locations. setLocations supplies the full list and
 * the coordinate parameters. The filter from getFilter may put a location parsed from the typed
 * text first, then adds each stored location that matches, or all of them for an empty query.
 * publishResults moves the results into the displayed list. A row click passes the displayed
 * location to the listener, or shows a toast when it has no coordinate.
 */
package com.galvovel.izurvive.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Location;
import com.galvovel.izurvive.model.LocationParams;
import com.galvovel.izurvive.model.SearchLocation;
import com.galvovel.izurvive.widget.RecyclerView.ClickViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LocationSearchAdapter extends RecyclerView.Adapter<LocationSearchAdapter.ViewHolder> implements Filterable {
	public class ViewHolder extends ClickViewHolder {
		@Bind(R.id.text1)
		public TextView textView1;
		@Bind(R.id.text2)
		public TextView textView2;

		public ViewHolder(View v) {
			super(v);

			ButterKnife.bind(this, v);
		}
	}

	private Context context;
	private List<Location> allLocations;
	private LocationParams params;
	private List<Location> filteredLocations;
	private OnLocationItemClickListener itemClickListener;

	public LocationSearchAdapter(Context context) {
		this.context = context;
		this.allLocations = new ArrayList<>();
		// Stays null until setLocations, so until then the filter offers no location parsed from
		// the text.
		this.params = null;
		this.filteredLocations = new ArrayList<>();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_location_row, parent, false);

		ViewHolder vh = new ViewHolder(v);

		vh.setOnItemClickListener(new ClickViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position, long itemId) {
				if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
					Location location = filteredLocations.get(position);
					// A row without a location or coordinate cannot be acted on, so the user gets
					// a toast and the listener is not called.
					if (location == null || location.getCoordinate() == null) {
						Toast.makeText(LocationSearchAdapter.this.context, R.string.message_location_invalid, Toast.LENGTH_SHORT).show();
						return;
					}

					itemClickListener.onItemClick(location);
				}
			}
		});

		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int i) {
		Location location = filteredLocations.get(i);
		// A SearchLocation row shows its display string, with an example hint in the second line
		// until it is complete. Other rows show the values of getNameEN and getNameRU.
		if (location instanceof SearchLocation) {
			holder.textView1.setText(((SearchLocation) location).getDisplayString(context));

			if (!((SearchLocation) location).isComplete()) {
				holder.textView2.setText(App.getContext().getResources().getString(R.string.text_for_example) + " 50 40");
			} else {
				holder.textView2.setText(null);
			}
		} else {
			holder.textView1.setText(location.getNameEN());
			holder.textView2.setText(location.getNameRU());
		}
	}

	@Override
	public int getItemCount() {
		return filteredLocations.size();
	}

	@Override
	public Filter getFilter() {
		// android.widget.Filter runs performFiltering on a worker thread and publishResults on the
		// UI thread.
		return new LocationFilter();
	}

	private class LocationFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			String normalizedConstraint = constraint.toString();

			List<Location> filteredLocations = new ArrayList<>();
			if (params != null) {
				SearchLocation searchLocation = new SearchLocation(params, normalizedConstraint);
				// An entry built from the typed text is listed first, and only when
				// isPartialComplete accepts it.
				if (searchLocation.isPartialComplete()) {
					filteredLocations.add(searchLocation);
				}
			}

			// An empty query lists every stored location after any typed entry, and otherwise each
			// location decides through its own filter method.
			if (!normalizedConstraint.isEmpty()) {
				for (Location location : allLocations) {
					if (location.filter(normalizedConstraint)) {
						filteredLocations.add(location);
					}
				}
			} else
				filteredLocations.addAll(allLocations);

			filterResults.values = filteredLocations;
			filterResults.count = filteredLocations.size();

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The displayed list is cleared and refilled in place, so a result with count zero
			// leaves it empty.
			LocationSearchAdapter.this.filteredLocations.clear();

			if (results.count > 0) {
				LocationSearchAdapter.this.filteredLocations.addAll((Collection<Location>) results.values);
			}

			notifyDataSetChanged();
		}
	}

	public void setOnLocationItemClickListener(OnLocationItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * The list is kept by reference. The displayed rows change only when the filter runs again, so
	 * this notify just rebinds the current filtered rows.
	 */
	public void setLocations(List<Location> locations, LocationParams params) {
		this.allLocations = locations;
		this.params = params;

		notifyDataSetChanged();
	}

	public interface OnLocationItemClickListener {
		void onItemClick(Location item);
	}
}
