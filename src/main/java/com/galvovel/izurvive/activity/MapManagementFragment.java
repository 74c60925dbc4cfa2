/*
 * Shows the list of maps in tabbed pages, one page per map kind, and each page is a grid that a
 * MapAdapter fills. Paging builds pages on demand and records each page's adapter in a map keyed
 * by position. The refresh methods and listener callbacks all reach the rows through that map.
 * Between onResume and onPause the fragment listens to MapManagement events and polls download
 * progress once a second. Each row shows its buttons and progress according to whether the map is
 * ready, downloading or neither, and a tap on a row opens a ready map.
 */
package com.galvovel.izurvive.activity;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.MapManagementListener;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.model.DownloadProgress;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.widget.RecyclerView.SpaceItemDecoration;

import java.text.NumberFormat;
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

public class MapManagementFragment extends BaseFragment implements MapManagementListener {
    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;
    @Bind(R.id.tabLayout)
    protected TabLayout mTabLayout;
    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    /**
     * Created anew in each onResume and unsubscribed in onPause, so the progress poll runs only
     * while the fragment is resumed. It is null until the first onResume.
     */
    private CompositeSubscription subscriptions;
    /**
     * Keyed by pager position. It fills as pages are instantiated, and a page built again at the
     * same position replaces the earlier entry.
     */
    private HashMap<Integer, MapAdapter> adapters = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_management_fragment, container, false);
        ButterKnife.bind(this, view);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.navdrawer_item_maps);

        List<Map> maps = MapManagement.getMaps();

        // Group the maps by category
        final HashMap<String, List<Map>> mapsByKind = new HashMap<>();
        final List<String> kindNames = new ArrayList<>();

        // Kinds keep their first-seen order. For example, maps of kinds A, B, A give kindNames [A,
        // B] and two maps under A. That order fixes the tab order.
        for (Map map : maps) {
            String kindName = map.getKindName();
            if (!mapsByKind.containsKey(kindName)) {
                mapsByKind.put(kindName, new ArrayList<Map>());
                kindNames.add(kindName);
            }
            mapsByKind.get(kindName).add(map);
        }

        // A recreated view builds new pages, so adapters from the old view hierarchy must not keep
        // receiving updates.
        adapters.clear();
        final int columns = getResources().getInteger(R.integer.maps_columns);

        // A limit equal to the number of kinds keeps every page alive. Every kind's adapter is
        // then registered and keeps getting progress updates even when its page is off screen.
        mViewPager.setOffscreenPageLimit(kindNames.size());
        // Converts 8 dp to pixels with the system density. For example, a density of 2.0 gives a
        // 16 px gap between pages.
        mViewPager.setPageMargin((int) (8.0f * Resources.getSystem().getDisplayMetrics().density));

        mViewPager.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.recyclerview_maps, container, false);
                RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
                recyclerView.addItemDecoration(new SpaceItemDecoration(getContext()));
                recyclerView.setHasFixedSize(true);
                recyclerView.setItemAnimator(null);
                recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), columns));
                // The adapter starts with an empty progress map, and the first poll tick or
                // download-start callback supplies real progress.
                recyclerView.setAdapter(new MapAdapter(mapsByKind.get(kindNames.get(position)), new HashMap<Map, DownloadProgress>()));
                adapters.put(position, (MapAdapter) recyclerView.getAdapter());
                container.addView(layout, 0);
                // The layout view itself serves as the page key, which is why isViewFromObject
                // compares by identity.
                return layout;
            }

            @Override
            public int getCount() {
                return kindNames.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return kindNames.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        mTabLayout.setupWithViewPager(mViewPager);
        // With one kind, or none, a tab strip would add nothing, so it is hidden.
        if (mTabLayout.getTabCount() <= 1) {
            mTabLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with removeListener in onPause, so callbacks arrive only while the fragment is
        // resumed.
        MapManagement.addListener(this);

        // Rebinds every row so that state changes made while paused show up at once.
        for (MapAdapter adapter : adapters.values()) {
            adapter.notifyDataSetChanged();
        }

        subscriptions = new CompositeSubscription();

        // Ticks every 1000 ms and delivers on the main thread, where the adapters touch views. An
        // error is logged and ends the stream, so polling stops until the next onResume.
        subscriptions.add(Observable.interval(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        updateDownloadProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Error when updating download progress.");
                    }
                }));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = App.getTracker();

        t.setScreenName("Maps Manager");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();

        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }

        MapManagement.removeListener(this);
    }

    /**
     * Takes one progress snapshot and gives the same map to every adapter. Each adapter then
     * refreshes only the rows it holds that appear in the snapshot.
     */
    public void updateDownloadProgress() {
        java.util.Map<Map, DownloadProgress> progressMap = MapManagement.getDownloadProgress();
        for (MapAdapter adapter : adapters.values()) {
            adapter.updateProgress(progressMap);
        }
    }

    /**
     * Adapters that don't contain the map ignore the call.
     */
    public void refreshMapAdapters(Map map) {
        for (MapAdapter adapter : adapters.values()) {
            adapter.notifyMapChanged(map);
        }
    }

    public void refreshAllAdapters(){
        for (MapAdapter adapter : adapters.values()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMapReady(Map map, boolean autoselect) {
        refreshMapAdapters(map);
    }

    @Override
    public void onDownloadStarted(Map map) {
        updateDownloadProgress();
    }

    @Override
    public void onDownloadFailed(Map map, boolean retry) {
        refreshMapAdapters(map);
    }

    @Override
    public void onMapDeleted() {

    }

    /**
     * Holds one kind's maps and the latest download-progress snapshot, and binds each row's look
     * and button actions from the map's current state.
     */
    public class MapAdapter extends RecyclerView.Adapter<MapAdapter.ViewHolder> {
        private List<Map> maps;
        private java.util.Map<Map, DownloadProgress> downloadProgress;

        public MapAdapter(List<Map> maps, java.util.Map<Map, DownloadProgress> downloadProgress) {
            // A map is listed if it is enabled, or if it is disabled but already stored and ready.
            // When storage is not mounted, readiness can't be checked, so disabled maps are left
            // out.
            List<Map> filteredMaps = new ArrayList<Map>();
            for (Map map : maps) {
                try {
                    if (!map.isDisabled() || MapManagement.isMapReady(map)) {
                        filteredMaps.add(map);
                    }
                } catch (NotMountedException e) {
                    if (!map.isDisabled()) {
                        filteredMaps.add(map);
                    }
                }
            }
            this.maps = filteredMaps;
            this.downloadProgress = downloadProgress;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.maps_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Map map = maps.get(position);
            Resources resources = App.getContext().getResources();
            // Resolves the thumbnail by its drawable name at run time, so the name must match a
            // drawable resource in the app package.
            int resourceId = resources.getIdentifier(map.getThumbnailDrawableName(), "drawable", App.getContext().getPackageName());
            holder.mapImageView.setImageResource(resourceId);
            holder.titleTextView.setText(map.getName());
            holder.typeTextView.setText(map.getTypeStringResourceID());
            // Formats with the default locale's grouping. For example, a size of 1234 shows as
            // "1,234 MB" in a US locale.
            holder.sizeTextView.setText(NumberFormat.getNumberInstance().format(map.getSize()) + " MB");

            // State is read once per bind. The click handlers below act on these copies, which is
            // why every state change must rebind the row.
            final boolean downloading = MapManagement.isDownloading(map);
            final boolean latest = map.isLatestVersion(false);
            boolean mapReady = false;
            try {
                mapReady = MapManagement.isMapReady(map);
            } catch (NotMountedException e) {
                Timber.w(e, "Error when checking map availability");
            }
            // An effectively final copy is needed so the anonymous listener can read the result of
            // the try block.
            final boolean readyCopy = mapReady;

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ready map opens at once. A downloading map only shows a message. Any other
                    // map pulses its download button as a hint.
                    if (readyCopy) {
                        MapManagement.setCurrentMap(map);
                        navigateToMain();
                    } else if (downloading) {
                        Snackbar.make(v, getString(R.string.message_map_still_downloading, map.getName()), Snackbar.LENGTH_SHORT).show();
                    } else {
                        // Draw attention to the download button
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(200);
                        animatorSet.start();

                        // Pulses from white to grey and back, because REVERSE with one repeat
                        // plays the animation twice. Each value is interpolated as an ARGB colour
                        // and applied with DARKEN to tint the button background.
                        ValueAnimator backgroundAnimation = ValueAnimator.ofInt(0xffffffff, 0xffb0b0b0);
                        backgroundAnimation.setRepeatMode(ObjectAnimator.REVERSE);
                        backgroundAnimation.setRepeatCount(1);
                        backgroundAnimation.setEvaluator(new ArgbEvaluator());
                        backgroundAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                holder.downloadButton.getBackground().setColorFilter((int) valueAnimator.getAnimatedValue(), PorterDuff.Mode.DARKEN);
                            }

                        });

                        // The set's 200 ms duration applies to each child, so each direction of
                        // the pulse takes 200 ms.
                        AnimatorSet.Builder builder = animatorSet.play(backgroundAnimation);

                        // The z property exists only from API 21, so older devices get just the
                        // colour pulse.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            float maximumTranslationZ = getContext().getResources().getDimension(R.dimen.map_download_button_animation_elevation);

                            // Raises the button from z 0 to the dimension value and back, in step
                            // with the colour pulse.
                            ObjectAnimator translationAnimation = ObjectAnimator.ofFloat(holder.downloadButton, "z", 0.0f, maximumTranslationZ);
                            translationAnimation.setRepeatMode(ObjectAnimator.REVERSE);
                            translationAnimation.setRepeatCount(1);

                            builder.with(translationAnimation);
                        }

                        animatorSet.start();
                    }
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Starting or updating a download needs mounted storage. Otherwise the
                        // user sees a long toast and nothing else happens.
                        MapManagement.startDownload(map);
                    } catch (NotMountedException e) {
                        Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
                    }
                }

            });

            holder.updateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        MapManagement.updateMap(map);
                    } catch (NotMountedException e) {
                        Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
                    }
                }

            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        MapManagement.deleteMapFile(map);
                        // The row is rebound at its current adapter position so that it shows the
                        // not-downloaded state.
                        notifyItemChanged(holder.getAdapterPosition());
                        Toast.makeText(getActivity(), getString(R.string.message_map_deleted, map.getName()), Toast.LENGTH_SHORT).show();
                    } catch (NotMountedException e) {
                        Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
                    }
                }

            });

            // INVISIBLE keeps a widget's space in the row while GONE collapses it, so the row
            // layout stays steady between states. A ready map shows delete, and it shows update
            // only when the map is not the latest version.
            if (mapReady) {
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.updateButton.setVisibility(latest ? View.GONE : View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            } else if (downloading) {
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.updateButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
                DownloadProgress progress = downloadProgress.get(map);
                // The bar is determinate only when both counters are positive. For example, 512000
                // of 2048000 bytes fills a quarter of it. Otherwise the bar spins as
                // indeterminate.
                if (progress != null && progress.getBytesDownloaded() > 0 && progress.getBytesTotal() > 0) {
                    holder.progressBar.setMax((int) progress.getBytesTotal());
                    holder.progressBar.setProgress((int) progress.getBytesDownloaded());
                    holder.progressBar.setIndeterminate(false);
                } else {
                    holder.progressBar.setMax(0);
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setIndeterminate(true);
                }
                holder.progressBar.setVisibility(View.VISIBLE);
            } else if (!mapReady) {
                // A disabled map that is neither ready nor downloading offers no download button.
                holder.downloadButton.setVisibility(map.isDisabled() ? View.GONE : View.VISIBLE);
                holder.updateButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return maps.size();
        }

        /**
         * Stores the new snapshot and then refreshes each map in it. Maps missing from the
         * snapshot keep their current rows.
         */
        public void updateProgress(java.util.Map<Map, DownloadProgress> downloadProgress) {
            this.downloadProgress = downloadProgress;
            for (java.util.Map.Entry<Map, DownloadProgress> progress : this.downloadProgress.entrySet()) {
                notifyMapChanged(progress.getKey());
            }
        }

        /**
         * Finds the row by the map's equals. The notify call is posted to the main looper, so this
         * can be called from any thread, and it uses the index found at call time.
         */
        public void notifyMapChanged(Map map) {
            final int index = maps.indexOf(map);
            if (index != -1) {
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(index);
                    }
                });
            }
        }

        /**
         * Binds its widgets in the constructor, so each field is set before the holder is bound.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.card_view)
            public CardView cardView;
            @Bind(R.id.mapImageView)
            public ImageView mapImageView;
            @Bind(R.id.title)
            public TextView titleTextView;
            @Bind(R.id.type)
            public TextView typeTextView;
            @Bind(R.id.size)
            public TextView sizeTextView;
            @Bind(R.id.download)
            public Button downloadButton;
            @Bind(R.id.updateButton)
            public Button updateButton;
            @Bind(R.id.deleteButton)
            public Button deleteButton;
            @Bind(R.id.progress)
            public ProgressBar progressBar;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Inside MainActivity this switches to the map view. Inside BoardingActivity it starts
     * MainActivity and closes boarding. A detached fragment or any other host does nothing.
     */
    private void navigateToMain() {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMapFragment();
            }
            if (getActivity() instanceof BoardingActivity) {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
            }
        }
    }
}
