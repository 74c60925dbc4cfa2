/*
 * Shows a grid of maps during onboarding and keeps each row's state current. onCreate takes the
 * map list from MapManagement; onCreateView sizes the grid and builds MapAdapter, which puts a
 * header at position 0, a title row per run of maps of one kind, and a cell per enabled map.
 * Between onResume and onPause the fragment listens to MapManagement and polls download progress
 * once a second; both paths end in refreshMapItem, which redraws one row on the UI thread. Tapping
 * a map that is neither ready nor downloading starts its download.
 */
package com.galvovel.izurvive.activity;

import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.MapManagementListener;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.model.DownloadProgress;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.widget.RecyclerView.ClickViewHolder;
import com.galvovel.izurvive.widget.RecyclerView.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Part of the boarding pager.
 * <p/>
 * It lists the Maps to download.
 */
public class BoardingMapsFragment extends BaseFragment implements MapManagementListener {

    @Bind(R.id.maps_recycler_view)
    protected RecyclerView recyclerView;
    @Bind(R.id.maps_weight_left)
    protected View mapsWeightLeft;

    private MapAdapter mapAdapter;
    /**
     * Holds the progress timer; a new one is made on each onResume and unsubscribed in onPause.
     */
    private CompositeSubscription subscriptions;
    /**
     * Set in onCreate, which the lifecycle runs before onCreateView reads it.
     */
    private List<Map> maps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maps = MapManagement.getMaps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.boarding_maps_fragment, container, false);
        ButterKnife.bind(this, rootView);

        if (maps.size() == 1) {
            // only one map: center it using the weight of the empty view
            int columnsCount = getResources().getInteger(R.integer.boarding_maps_columns);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mapsWeightLeft.getLayoutParams();
            // The spacer weight is one half minus half a column and the list weight one column;
            // with 4 columns these are 0.5 - 0.125 = 0.375 and 0.25, so the list's middle falls at
            // weight 0.5.
            layoutParams.weight = (float) (0.5 - 1. / columnsCount / 2);
            mapsWeightLeft.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.weight = (float) (1. / columnsCount);
            recyclerView.setLayoutParams(layoutParams);
        }


        // One span when there are zero or one maps, so a single cell fills the narrowed list;
        // otherwise the column count from resources.
        final int spanCount = maps.size() > 1 ? getResources().getInteger(R.integer.boarding_maps_columns) : 1;
        // Starts with an empty progress map, so no percentage shows until the first poll or
        // onDownloadStarted replaces it.
        mapAdapter = new MapAdapter(maps, new HashMap<Map, DownloadProgress>());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(container.getContext(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mapAdapter.getItemViewType(position)) {
                    case 1:
                        // map item takes only one column
                        return 1;
                    case 0:
                    case 2:
                        // section item and header item take all columns
                        return spanCount;
                }
                // Reached only for a type the adapter never produces, such as -1 for a position in
                // neither table.
                return -1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mapAdapter);
        // With no item animator, the row redraws that notifyItemChanged triggers every second
        // happen without change animations.
        recyclerView.setItemAnimator(null);
        int spacing = getResources().getDimensionPixelSize(R.dimen.boarding_maps_margin);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, false));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers before the full refresh, so rows catch up on changes made while paused and
        // later changes arrive as callbacks.
        MapManagement.addListener(this);
        mapAdapter.notifyDataSetChanged();

        subscriptions = new CompositeSubscription();
        // observeOn delivers each 1000 ms tick on the main thread, so updateDownloadProgress can
        // touch the adapter directly. An error ends the stream after logging, so polling stops
        // until the next onResume.
        subscriptions.add(Observable.interval(1000L, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(final Long aLong) {
                                            updateDownloadProgress();
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(final Throwable throwable) {
                                            Timber.e(throwable, "Error when updating download progress.");
                                        }
                                    })
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null only if onPause runs before any onResume.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        MapManagement.removeListener(this);
    }

    /**
     * Update the download progress of the maps.
     */
    public void updateDownloadProgress() {
        // Takes the whole progress map from MapManagement on every call; the adapter then redraws
        // each map that has an entry.
        java.util.Map<Map, DownloadProgress> itemDownloadProgressMap = MapManagement.getDownloadProgress();
        mapAdapter.setDownloadProgress(itemDownloadProgressMap);
    }

    @Override
    public void onMapReady(Map map, boolean autoselect) {
        // Redraws only that map's row; autoselect is not used here.
        mapAdapter.refreshMapItem(map);
    }

    @Override
    public void onDownloadStarted(Map map) {
        // Reads progress at once, so a new download shows without waiting up to a second for the
        // next tick.
        updateDownloadProgress();
    }

    @Override
    public void onDownloadFailed(Map map, boolean retry) {
        // Redrawing recomputes the downloading and ready flags, so the row's click listener and
        // overlays follow the failure; retry is not used here.
        mapAdapter.refreshMapItem(map);
    }

    /**
     * Does nothing, so rows change after a deletion only on the next onResume or rebind.
     */
    @Override
    public void onMapDeleted() {
    }

    /**
     * Maps positions to rows through two tables keyed by position, itemMaps for map cells and
     * sectionTitles for kind titles, with position 0 the header; view types are 0 section, 1 map,
     * 2 header.
     */
    public class MapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private HashMap<Integer, Map> itemMaps;
        private HashMap<Integer, String> sectionTitles;
        /**
         * Read in bindMapViewHolder to show percentages; replaced wholesale by
         * setDownloadProgress.
         */
        private java.util.Map<Map, DownloadProgress> downloadProgress;

        /**
         * Keeps only maps that are not disabled, in their given order, before building the
         * position tables.
         */
        public MapAdapter(List<Map> maps, java.util.Map<Map, DownloadProgress> downloadProgress) {
            this.downloadProgress = downloadProgress;
            List<Map> mapsToShow = new ArrayList<>();
            for (Map map : maps) {
                if (map.isDisabled()) {
                    continue;
                }
                mapsToShow.add(map);
            }
            buildItems(mapsToShow);
        }

        /**
         * A map's position is its index, plus one for the header, plus the titles placed so far.
         * For kinds X, X, Y: title X at 1, maps at 2 and 3, title Y at 4, the third map at 5, six
         * rows in all. A title is added whenever the kind differs from the previous map's, so one
         * kind gets a single title only when its maps are adjacent; the first map always gets one,
         * since prevTitle starts null.
         */
        public void buildItems(List<Map> outdoorMaps) {
            itemMaps = new HashMap<>();
            sectionTitles = new HashMap<>();

            String prevTitle = null;
            for (int i = 0; i < outdoorMaps.size(); i++) {
                Map map = outdoorMaps.get(i);
                String title = map.getKindName();
                if (!title.equals(prevTitle)) {
                    // The title is stored before the map, so the map's key counts this new title
                    // and lands one row below it.
                    sectionTitles.put(i + 1 + sectionTitles.size(), title);
                }
                itemMaps.put(i + 1 + sectionTitles.size(), map);
                prevTitle = title;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            switch (viewType) {
                case 0:
                    View sectionView =
                            LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.boarding_maps_row_section, parent, false);
                    vh = new SectionViewHolder(sectionView);
                    break;
                case 1:
                    View mapView =
                            LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.boarding_maps_row, parent, false);
                    vh = new MapViewHolder(mapView);
                    break;
                case 2:
                    View headerView =
                            LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.boarding_maps_row_header,
                                                  parent,
                                                  false);
                    vh = new HeaderViewHolder(headerView);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position 0, the header, is not bound, so it shows whatever its layout holds.
            if (isSectionPosition(position)) {
                bindSectionViewHolder((SectionViewHolder) holder, position);
            } else if (isMapPosition(position)) {
                bindMapViewHolder((MapViewHolder) holder, position);
            }
        }

        public void bindSectionViewHolder(SectionViewHolder holder, int position) {
            String title = getSectionTitle(position);

            // Both text and padding are set in each branch because holders are reused across
            // positions.
            if (sectionTitles.size() > 1) {
                // include white space
                holder.label.setText(title);
                holder.label.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_default_margin_16dp),
                                        getResources().getDimensionPixelSize(R.dimen.activity_default_margin_24dp),
                                        getResources().getDimensionPixelSize(R.dimen.activity_default_margin_16dp),
                                        getResources().getDimensionPixelSize(R.dimen.activity_default_margin_16dp));
            } else {
                // disable white space if there is only one section
                holder.label.setText("");
                holder.label.setPadding(0,getResources().getDimensionPixelSize(R.dimen.activity_default_margin_8dp),0,0);
            }
        }

        public void bindMapViewHolder(MapViewHolder holder, int position) {
            final Map map = getMapAt(position);
            // Resolves the thumbnail by drawable name at run time; getIdentifier returns 0 when no
            // drawable has that name.
            final int mapThumbnailResource = App.getContext().getResources().getIdentifier(map.getThumbnailDrawableName(), "drawable", App.getContext().getPackageName());
            holder.imageBackground.setImageResource(mapThumbnailResource);
            holder.title.setText(map.getName());
            holder.type.setText(map.getTypeStringResourceID());

            boolean downloading = MapManagement.isDownloading(map);
            boolean ready = false;
            // If the storage check throws, the warning is logged and the map counts as not ready,
            // so its row stays clickable.
            try {
                ready = MapManagement.isMapReady(map);
            } catch (NotMountedException e) {
                Timber.w(e, "Error during map-available check");
            }
            if (ready || downloading) {
                // Clearing matters because a recycled holder may still carry a listener from an
                // earlier map.
                holder.setOnItemClickListener(null);
            } else {
                holder.setOnItemClickListener(new ClickViewHolder.OnItemClickListener() {
                    @Override
                    public void onItemClick(final View view, final int position, final long id) {
                        try {
                            // Uses the map captured at bind time; the click position is ignored.
                            MapManagement.startDownload(map);
                        } catch (NotMountedException e) {
                            Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            holder.progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
            holder.progressTv.setVisibility(downloading ? View.VISIBLE : View.GONE);
            holder.downloadDoneIv.setVisibility(ready ? View.VISIBLE : View.GONE);
            // Darkens ready or downloading thumbnails: the multiplier scales each color channel by
            // 0x44/0xFF, so 255 becomes 68, and the add term adds nothing to the color channels
            // because its alpha byte is ignored.
            holder.imageBackground.setColorFilter(ready || downloading ? new LightingColorFilter(0x444444, 0xFF000000) : null);

            DownloadProgress downloadProgress = this.downloadProgress.get(map);
            // A missing entry or zero bytes downloaded leaves the text empty.
            if (downloadProgress != null && downloadProgress.getBytesDownloaded() != 0) {
                // Multiplying before the long division keeps the value: 3,500,000 of 10,000,000
                // bytes gives 350,000,000 / 10,000,000 = 35, where dividing first would give 0.
                long progressPercentage = 100 * downloadProgress.getBytesDownloaded() / downloadProgress.getBytesTotal();
                holder.progressTv.setText(progressPercentage + "%");
            } else {
                holder.progressTv.setText("");
            }
        }

        @Override
        public int getItemCount() {
            // header + all sections + all items
            return 1 + sectionTitles.size() + itemMaps.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is in neither table, so it falls through to the header; positions past
            // the end get -1.
            if (isSectionPosition(position)) {
                return 0;
            } else if (isMapPosition(position)) {
                return 1;
            } else if (isHeaderPosition(position)) {
                return 2;
            }
            return -1;
        }

        private String getSectionTitle(int position) {
            return sectionTitles.get(position);
        }

        private Map getMapAt(int position) {
            return itemMaps.get(position);
        }

        /**
         * Scans the position table for an entry whose map equals the given one; -1 when the map
         * has no row, as for a disabled map.
         */
        private int getPositionOfMap(Map map) {
            int position = -1;
            for (java.util.Map.Entry<Integer, Map> itemMap : itemMaps.entrySet()) {
                if (itemMap.getValue().equals(map)) {
                    position = itemMap.getKey();
                    break;
                }
            }
            return position;
        }

        public boolean isSectionPosition(int position) {
            return sectionTitles.containsKey(position);
        }

        public boolean isMapPosition(int position) {
            return itemMaps.containsKey(position);
        }

        public boolean isHeaderPosition(int position) {
            return position == 0;
        }

        public void setDownloadProgress(java.util.Map<Map, DownloadProgress> downloadProgress) {
            this.downloadProgress = downloadProgress;
            // Only maps with an entry in the new progress map are redrawn.
            for (java.util.Map.Entry<Map, DownloadProgress> itemDownloadProgressEntry : downloadProgress.entrySet()) {
                refreshMapItem(itemDownloadProgressEntry.getKey());
            }
        }

        public void refreshMapItem(Map map) {
            final int position = getPositionOfMap(map);
            // -1 means the map has no row, so nothing is redrawn.
            if (position != -1) {
                // Posting to the UI thread lets callers on any thread use this, since RecyclerView
                // adapter notifications belong on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position);
                    }
                });
            }
        }

        // region ViewHolder
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                // The header layout's root must itself be a TextView for this cast.
                label = (TextView) itemView;
            }
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public SectionViewHolder(View itemView) {
                super(itemView);
                // Likewise, the section row's root must be a TextView.
                label = (TextView) itemView;
            }
        }

        public class MapViewHolder extends ClickViewHolder {
            @Bind(R.id.progress_bar)
            public ProgressBar progressBar;
            @Bind(R.id.image_background)
            public ImageView imageBackground;
            @Bind(R.id.progress_textview)
            public TextView progressTv;
            @Bind(R.id.download_done)
            public ImageView downloadDoneIv;
            @Bind(R.id.title)
            public TextView title;
            @Bind(R.id.type)
            public TextView type;

            public MapViewHolder(View itemView) {
                super(itemView);
                // Fills the @Bind fields from the row view so onBindViewHolder can set them.
                ButterKnife.bind(this, itemView);
            }
        }
        // endregion
    }
}
