/*
 * Shows the attributions bundled with the app as an expandable list. onCreateView installs the
 * toolbar as the action bar, parses an asset JSON array, and turns each entry's title into a group
 * row with its text as that group's single child row. I/O and JSON syntax errors are only logged,
 * which leaves the list without an adapter. onStart reports a screen view to analytics each time
 * the fragment starts.
 */
package com.galvovel.izurvive.activity;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.galvovel.ginfo.pubg.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AttributionFragment extends BaseFragment {
    /**
     * Parallel lists: index i in groupData and childData belong to the same JSON entry.
     */
    private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	@Bind(R.id.toolbar_actionbar) protected Toolbar mActionBarToolbar;

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.attribution_fragment, container, false);

		// Binding must happen before mActionBarToolbar is used, and the host activity must be an
		// AppCompatActivity for the casts below.
		ButterKnife.bind(this, view);
		((AppCompatActivity)getActivity()).setSupportActionBar(mActionBarToolbar);
		((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.navdrawer_item_attributions);

		try {
			// If loading throws, the adapter lines are skipped and the list stays empty.
			loadAttributions();
			
			ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.list);

			// The "title" and "text" keys here must match the map keys written in
			// loadAttributions.
			SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
					getActivity(),
					groupData,
					R.layout.attribution_title_row,
					new String[] {"title"},
					new int[] {
						android.R.id.text1,
						},
					childData,
					R.layout.attribution_text_row,
					new String[] {"text"},
					new int[] {
						android.R.id.text1
					});

			listView.setAdapter(adapter);
			
		} catch (IOException e) {
			Timber.e(e, "Error while loading attributes");
		} catch (JsonSyntaxException e) {
			Timber.e(e, "Error while loading attributes");
		}
		
		return view;
	}

	public void loadAttributions() throws IOException {
		AssetManager assets = getActivity().getAssets();
		InputStream attributesIs = assets.open("attributions.json");
		// The buffer is sized from available() and filled by a single read call.
		int size = attributesIs.available();
		byte[] buffer = new byte[size];
		attributesIs.read(buffer);
		attributesIs.close();
		
		// Bytes are decoded with the platform default charset.
		String attributesString = new String(buffer);
		JsonParser jsonParser = new JsonParser();
		// The top level must be a JSON array, and each element an object with string "title" and
		// "text" members.
		JsonArray attributesArray = jsonParser.parse(attributesString).getAsJsonArray();
		
		for (JsonElement attribute : attributesArray) {
			JsonObject artifact = attribute.getAsJsonObject();

			/* Group. */
			Map<String, String> grp = new HashMap<String, String>();
			// One group map per entry, keyed by "title".
			grp.put("title", artifact.get("title").getAsString());
			groupData.add(grp);

			/* Child. */
			List<Map<String, String>> child = new ArrayList<Map<String, String>>();
			// Each group gets exactly one child, holding the entry's text under "text".
			Map<String, String> paragraph = new HashMap<String, String>();
			paragraph.put("text", artifact.get("text").getAsString());
			child.add(paragraph);
			childData.add(child);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning to this screen sends another screen view.
		Tracker tracker = App.getTracker();
		tracker.setScreenName("Attributions");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
}
