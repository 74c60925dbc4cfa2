/*
 * Shows the paid skin packs as a scrolling list of cards, each opening a detail screen when
 * tapped. Between onStart and onStop it subscribes to the pack manager's stream of packs. Each
 * emitted list is filtered off the main thread and delivered on the main thread to the adapter,
 * which replaces its list and redraws. The adapter can put a dismissible hint row at position 0,
 * shifting every pack index by one. Swiping it away or tapping its OK button clears that row and
 * stores the choice in shared preferences.
 */
package com.galvovel.izurvive.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.data.ShopMarketingManager;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.model.SkinPack;
import com.galvovel.izurvive.model.SkinType;
import com.galvovel.izurvive.widget.RecyclerView.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ShopFragment extends BaseFragment {

    /**
     * Filled by ButterKnife.bind in onCreateView, and null before that.
     */
    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;

    @Bind(R.id.shop_packs_recyclerview)
    protected RecyclerView packsRecyclerView;

    private PackManager packManager = App.getPackManager();
    private ShopMarketingManager shopMarketingManager = App.getShopMarketingManager();
    private ShopPacksAdapter adapter;

    /**
     * Rebuilt on every onStart because an RxJava composite that has been unsubscribed at once
     * unsubscribes anything added to it later.
     */
    private CompositeSubscription subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_fragment, container, false);
        // Must run before the toolbar and recycler view are touched below, or those fields are
        // still null.
        ButterKnife.bind(this, view);

        // load custom Toolbar
        ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
        // enable ActionBar app icon as home button with the menu icon
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        // set title for ActionBar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.navdrawer_item_unlocks);

        packsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        packsRecyclerView.addItemDecoration(new SpaceItemDecoration(getContext()));

        // Created before the swipe callback and before onStart, because both reach the adapter
        // through this field.
        adapter = new ShopPacksAdapter(shouldShowAdRemovalHint());
        packsRecyclerView.setAdapter(adapter);

        // create swipe action for dismissing the hint on ad removal
        ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {
            // Only the hint row can be swiped, in either horizontal direction, and nothing can be
            // dragged; pack rows return 0, so they ignore the gesture.
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return (viewHolder instanceof ShopPacksAdapter.HintViewHolder) ? makeMovementFlags(ItemTouchHelper.ACTION_STATE_IDLE,
                        ItemTouchHelper.START | ItemTouchHelper.END) : 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition can be -1 for a row being removed; dismissHint acts only on
                // position 0, so such a value does nothing.
                adapter.dismissHint(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(touchCallback).attachToRecyclerView(packsRecyclerView);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        shopMarketingManager.markBadgeSeen();
        subscriptions = new CompositeSubscription();
        // Keeps a pack only if it is not free and is either current or already owned. For example,
        // a free pack is dropped, a paid deprecated pack stays only if owned, and a paid current
        // pack stays either way.
        subscriptions.add(packManager.observePacks()
                .map(new Func1<List<SkinPack>, List<SkinPack>>() {
                    @Override
                    public List<SkinPack> call(List<SkinPack> packs) {
                        List<SkinPack> filteredPacks = new ArrayList<SkinPack>();
                        for (SkinPack p : packs) {
                            if (!p.isFree() && (!p.isDeprecated() || p.isOwned())) {
                                filteredPacks.add(p);
                            }
                        }
                        return filteredPacks;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops updates to the adapter while the fragment is not visible; onStart subscribes again
        // with a new composite.
        subscriptions.unsubscribe();
    }

    /**
     * View types returned by getItemViewType: the hint type only for position 0 while the hint is
     * shown, the pack type for every other row.
     */
    public static final int VIEW_TYPE_AD_REMOVAL_HINT = 0;
    public static final int VIEW_TYPE_PACK = 1;

    /**
     * Implements Action1 so it can be passed straight to subscribe and receive each filtered pack
     * list.
     */
    public class ShopPacksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Action1<List<SkinPack>> {

        /**
         * Whether position 0 is the hint row. It shifts getItemCount, getItemViewType and getPack
         * together, so it must change before any notify call.
         */
        private boolean showHint;
        /**
         * Starts empty, so the list shows no packs (only the hint, if enabled) until the first
         * emission arrives.
         */
        private List<SkinPack> packs = new ArrayList<SkinPack>();

        public ShopPacksAdapter(boolean showHint) {
            this.showHint = showHint;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a view type other than the two constants, but getItemViewType never
            // returns another.
            RecyclerView.ViewHolder vh = null;
            switch (viewType) {
                case VIEW_TYPE_AD_REMOVAL_HINT:
                    View hintView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.item_shop_ad_removal_hint, parent, false);
                    vh = new HintViewHolder(hintView);
                    break;
                case VIEW_TYPE_PACK:
                    View packView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.item_shop_pack, parent, false);
                    vh = new PackViewHolder(packView);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class, which onCreateViewHolder chose from the view type
            // for this position.
            if (holder instanceof HintViewHolder) {
                HintViewHolder hvh = (HintViewHolder) holder;
                bindHintViewHolder(hvh, position);
            } else if (holder instanceof PackViewHolder) {
                PackViewHolder pvh = (PackViewHolder) holder;
                bindPackViewHolder(pvh, position);
            }
        }

        public void bindHintViewHolder(HintViewHolder hintViewHolder, final int position) {
            hintViewHolder.adRemovalHintOkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is cleared before notifyItemRemoved so getItemCount already
                    // reflects the removed row when the recycler view asks. The same steps run in
                    // dismissHint.
                    showHint = false;
                    setAdRemovalHintEnabled(false);
                    notifyItemRemoved(position);
                }
            });
        }

        public void bindPackViewHolder(PackViewHolder packViewHolder, int position) {
            // getPack subtracts the hint row, so the index is correct with or without the hint.
            final SkinPack pack = getPack(position);
            packViewHolder.packTitleTv.setText(pack.getTitle());
            packViewHolder.packDescriptionTv.setText(pack.getShortDescription());

            // With a pack of two skin types, slots 0 and 1 show skins and slots 2 and 3 are made
            // invisible, keeping their space so rows line up. The color index wraps with the
            // modulo: with three GroupColor constants, slot 3 would use the first color again.
            for (int j = 0; j < packViewHolder.packSkinIvList.size(); j++) {
                ImageView skinIv = packViewHolder.packSkinIvList.get(j);
                SkinType skinToShow = j < pack.getSkinTypes().size() ? pack.getSkinTypes().get(j) : null;
                if (skinToShow != null) {
                    skinIv.setVisibility(View.VISIBLE);
                    GroupColor groupColor = GroupColor.values()[j % GroupColor.values().length];
                    String skinIvKey = skinToShow.getDrawableIdentifier(groupColor);
                    // The drawable is looked up by the name built from the skin type and color;
                    // Android's getIdentifier returns 0 when no drawable has that name.
                    skinIv.setImageResource(getContext().getResources().getIdentifier(skinIvKey, "drawable", getContext().getPackageName()));
                } else {
                    skinIv.setVisibility(View.INVISIBLE);
                }
            }

            packViewHolder.packContainerCv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pack travels as a Serializable extra under the key that
                    // ShopPackDetailActivity reads back in onCreate, so the two keys must stay
                    // equal.
                    Intent packDetailIntent = new Intent(getContext(), ShopPackDetailActivity.class);
                    packDetailIntent.putExtra("extra.skin.pack", pack);
                    startActivity(packDetailIntent);
                }
            });

            // The unlocked marker follows ownership alone. The promoted marker needs an unowned
            // pack whose id equals the marketing pack id; a null marketing id just gives false
            // from equals.
            packViewHolder.packUnlockedView.setVisibility(pack.isOwned() ? View.VISIBLE : View.GONE);
            packViewHolder.packPromotedView.setVisibility(!pack.isOwned() &&
                    pack.getId().equals(shopMarketingManager.getPackId()) ? View.VISIBLE : View.GONE);
        }

        public SkinPack getPack(int position) {
            // With the hint shown, position 3 maps to packs index 2; without it, to index 3.
            return packs.get(position - (showHint ? 1 : 0));
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 can be the hint, and only while showHint is true.
            return (showHint && position == 0) ? VIEW_TYPE_AD_REMOVAL_HINT : VIEW_TYPE_PACK;
        }

        @Override
        public int getItemCount() {
            // For example, five packs plus the hint give six rows, or five once the hint is
            // dismissed.
            return packs.size() + (showHint ? 1 : 0);
        }

        /**
         * Ignores every position but 0, since only that row can be the hint.
         */
        public void dismissHint(int position) {
            if (position == 0) {
                showHint = false;
                setAdRemovalHintEnabled(false);
                notifyItemRemoved(position);
            }
        }

        @Override
        public void call(List<SkinPack> newPacks) {
            // Swaps in the new list and redraws every row; there is no diff, so each emission
            // rebinds the whole list.
            packs = newPacks;
            notifyDataSetChanged();
        }

        /**
         * Holder for the hint row, whose OK button gets its listener in bindHintViewHolder.
         */
        public class HintViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.ad_removal_hint_ok_button)
            public Button adRemovalHintOkBtn;

            public HintViewHolder(View hintView) {
                super(hintView);
                ButterKnife.bind(this, hintView);
            }
        }

        /**
         * Holder for one pack card; the skin list holds four image views in slot order.
         */
        public class PackViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.pack_container_cardview)
            public CardView packContainerCv;

            @Bind(R.id.pack_title_textview)
            public TextView packTitleTv;

            @Bind(R.id.pack_description_textview)
            public TextView packDescriptionTv;

            @Bind(R.id.pack_unlocked_view)
            public View packUnlockedView;

            @Bind(R.id.pack_promoted_view)
            public View packPromotedView;

            @Bind({R.id.pack_skin0_imageview, R.id.pack_skin1_imageview, R.id.pack_skin2_imageview, R.id.pack_skin3_imageview})
            public List<ImageView> packSkinIvList;

            public PackViewHolder(View packView) {
                super(packView);
                ButterKnife.bind(this, packView);
            }
        }
    }

    /**
     * Called once, when onCreateView builds the adapter, to set its initial showHint.
     */
    public boolean shouldShowAdRemovalHint() {
        // the preference is read, but the hint is never shown
        PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preferences_ad_removal_hint", true);
        return false;
    }

    /**
     * Stores whether the hint should show under the key shouldShowAdRemovalHint reads. apply
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setAdRemovalHintEnabled(boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor se = preferences.edit();
        se.putBoolean("preferences_ad_removal_hint", enabled);
        se.apply();
    }
}
