/*
 * Dialog that builds a new map marker at a coordinate on a given map and returns it to the
 * fragment that opened it. The user enters a name, picks a group from a spinner, a marker type
 * from a fixed grid and a skin from a grid fed by a stream of skin packs. The three choices live
 * in fields that the adapters and the spinner listener write and that Icepick saves and restores.
 * The order of calls matters: onCreate reads the arguments, onCreateView binds the views and sets
 * the defaults, onStart subscribes the skin grid to the pack stream and onStop ends that
 * subscription. Submitting builds an Annotation and sends it through the target fragment's
 * onActivityResult.
 */
package com.galvovel.izurvive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.model.SkinPack;
import com.galvovel.izurvive.model.SkinType;
import com.galvovel.izurvive.widget.RecyclerView.ClickViewHolder;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NewMarkerDialogFragment extends BaseDialogFragment
{
    @Bind(R.id.toolbar_actionbar)
    protected Toolbar           toolbar;

    @Bind(R.id.group_spinner)
    protected Spinner           groupSpinner;

    @Bind(R.id.marker_name)
    protected EditText          markerNameEt;

    @Bind(R.id.marker_name_error)
    protected TextView          markerNameErrorTv;

    @Bind(R.id.marker_type_recycler_view)
    protected RecyclerView      markerTypeRecyclerView;

    @Bind(R.id.marker_skin_recycler_view)
    protected RecyclerView      markerSkinRecyclerView;

    /**
     * These three selections are the dialog's only saved state. The skin adapter also reads
     * selectedGroup to choose its icon colour.
     */
    @State
    protected Group             selectedGroup;

    @State
    protected AnnotationType    selectedMarkerType;

    @State
    protected SkinType          selectedSkinType;

    /**
     * Kept in a field because onStart subscribes it to the pack stream and the group listener
     * refreshes it.
     */
    private MarkerSkinAdapter skinAdapter;

    /**
     * Set from the arguments in onCreate and copied into the annotation on submit.
     */
    private GeoPoint coordinate;

    /**
     * Created again in each onStart, because once onStop unsubscribes a composite, RxJava
     * unsubscribes anything later added to it at once.
     */
    private CompositeSubscription subscriptions;

    private Map map;

    private PackManager packManager;

    public NewMarkerDialogFragment()
    {
        super();

        // The pack manager is fetched once, when the fragment is constructed.
        this.packManager = App.getPackManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the saved selections before onCreateView runs, which tells a fresh start from a
        // recreation by whether the saved state is null.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // getArguments must hold "geo_point" and "map"; a missing Bundle fails here.
        coordinate = (GeoPoint) getArguments().getSerializable("geo_point");
        map = (Map) getArguments().getSerializable("map");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Window features must be requested before the dialog's content is set, so this has to
        // come before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_new_marker, container, false);
        ButterKnife.bind(this, view);

        toolbar.setTitle(R.string.dialog_marker_add_title);

        // On a fresh start the cache must hold at least one group, since groups.get(0) throws on
        // an empty list.
        List<Group> groups = Cache.getInstance().getGroups();

        // On a fresh start the defaults are chosen here. After recreation the restored fields are
        // kept, and the EditText restores its own text.
        if (savedInstanceState == null)
        {
            // Falls back to the first group, then prefers the first visible one. With groups [A
            // hidden, B visible, C visible] this picks B; if none is visible it stays A.
            selectedGroup = groups.get(0);
            for (Group group : groups)
            {
                if (group.isVisible())
                {
                    selectedGroup = group;
                    break;
                }
            }

            markerNameEt.setText("");
            markerNameEt.append(App.getUsername());
            selectedMarkerType = AnnotationType.PLAYER;
            selectedSkinType = SkinType.DEFAULT;
        }

        markerNameEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // On the Done action this drops focus and hides the keyboard. It returns false, so
                // the default Done handling still runs.
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    markerNameEt.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return false;
            }
        });

        // SRC_ATOP tints the field's background in the accent colour; submitMarker turns it to the
        // error colour.
        markerNameEt.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_accent_1), PorterDuff.Mode.SRC_ATOP);

        markerNameEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // The error state clears as soon as the text is non-empty. Emptying the field
                // again does not bring the error back, because only submitMarker shows it.
                if (!editable.toString().isEmpty())
                {
                    markerNameEt.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.theme_accent_1), PorterDuff.Mode.SRC_ATOP);
                    markerNameErrorTv.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The type grid lists every AnnotationType, five per row, and marks the current selection.
        MarkerTypeAdapter typeAdapter = new MarkerTypeAdapter(AnnotationType.values(), selectedMarkerType);
        markerTypeRecyclerView.setAdapter(typeAdapter);
        markerTypeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5, OrientationHelper.VERTICAL, false));

        skinAdapter = new MarkerSkinAdapter(selectedSkinType);
        markerSkinRecyclerView.setAdapter(skinAdapter);
        markerSkinRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5, OrientationHelper.VERTICAL, false));

        // Finds where the current group sits in the list by equals. If a restored group is no
        // longer in the cache, the index stays 0.
        int selectedGroupIndex = 0;
        for (int i = 0; i < groups.size(); i++)
        {
            if (groups.get(i).equals(selectedGroup))
            {
                selectedGroupIndex = i;
                break;
            }
        }

        GroupAdapter groupAdapter = new GroupAdapter(getActivity(), groups.toArray(new Group[groups.size()]));
        groupSpinner.setAdapter(groupAdapter);
        // Selects the group without animation before the listener is attached.
        groupSpinner.setSelection(selectedGroupIndex, false);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                selectedGroup = (Group) adapterView.getItemAtPosition(i);
                // Skin icon names include the group's colour, so every skin cell is redrawn when
                // the group changes.
                skinAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        subscriptions = new CompositeSubscription();

        // Each emitted list of packs is filtered, then passed to skinAdapter.call.
        subscriptions.add(packManager.observePacks()
                .map(new Func1<List<SkinPack>, List<SkinPack>>() {
                    @Override
                    public List<SkinPack> call(List<SkinPack> skinPacks) {
                        List<SkinPack> ownedSkinPacks = new ArrayList<>();
                        // Hide deprecated packs unless they are owned
                        for (SkinPack skinPack : skinPacks) {
                            // A pack is kept if it is not deprecated, or if it is owned. A
                            // deprecated pack the user owns stays; a deprecated one the user lacks
                            // is dropped.
                            if (!skinPack.isDeprecated() || skinPack.isOwned())
                                ownedSkinPacks.add(skinPack);
                        }

                        return ownedSkinPacks;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(skinAdapter)
        );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops pack updates while the dialog is not visible; onStart subscribes again.
        subscriptions.unsubscribe();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @OnClick(R.id.positive_button)
    public void submitMarker()
    {

        // An empty name shows the error tint and message and leaves the dialog open.
        if (markerNameEt.getText().toString().isEmpty())
        {
            markerNameEt.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.error_color), PorterDuff.Mode.SRC_ATOP);
            markerNameErrorTv.setVisibility(View.VISIBLE);
        }
        else
        {
            Annotation annotation = new Annotation();
            annotation.setCoordinate(coordinate);
            annotation.setGroup(selectedGroup);
            // The owner is always the current username, whatever name was typed.
            annotation.setOwner(App.getUsername());
            annotation.setName(markerNameEt.getText().toString());
            annotation.setType(selectedMarkerType);
            annotation.setSkinType(selectedSkinType);
            annotation.setMapIdentifier(map.getMapIdentifier());

            // The annotation rides on the host activity's intent under "data_marker". The result
            // goes straight to the target fragment with its request code, so the opener must have
            // set a target fragment.
            getActivity().getIntent().putExtra("data_marker", annotation);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            dismiss();
        }
    }

    @OnClick(R.id.negative_button)
    public void cancel() {
        // Cancelling sends RESULT_CANCELED with the same activity intent, then closes.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
        dismiss();
    }

    /**
     * Shows each group as a coloured circle holding its first letter. The dropdown also shows the
     * full name.
     */
    private class GroupAdapter extends ArrayAdapter<Group> {

        private Context context;

        public GroupAdapter(Context context, Group[] objects) {
            // The resource id 0 is passed because both views are inflated by hand below.
            super(context, 0, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when there is one, and inflates only the first time.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_group_icon, parent, false);
            }
            Group group = getItem(position);
            TextView groupIconTv = (TextView) convertView.findViewById(R.id.group_icon);
            // Takes the first character of the name, upper-cased in the default locale, so group
            // names must be non-empty.
            groupIconTv.setText(group.getName().substring(0, 1).toUpperCase(Locale.getDefault()));
            // White text goes on dark group colours and black on light ones, so the letter stays
            // readable.
            if (group.getColor().isDarkColor()) {
                groupIconTv.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            else {
                groupIconTv.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
            ((GradientDrawable) groupIconTv.getBackground()).setColor(group.getColor().getColorCode());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Group group = getItem(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Unlike getView, this ignores convertView and inflates a new row each time.
            convertView = inflater.inflate(R.layout.spinner_dropdown_group_icon, parent, false);


            TextView groupIconTv = (TextView) convertView.findViewById(R.id.group_icon);
            groupIconTv.setText(group.getName().substring(0, 1).toUpperCase(Locale.getDefault()));
            if (group.getColor().isDarkColor()) {
                groupIconTv.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            else {
                groupIconTv.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
            ((GradientDrawable) groupIconTv.getBackground()).setColor(group.getColor().getColorCode());
            ((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
            return convertView;
        }
    }

    /**
     * Grid of marker types. It keeps its own copy of the selection in step with the fragment's
     * selectedMarkerType.
     */
    protected class MarkerTypeAdapter extends RecyclerView.Adapter<MarkerTypeAdapter.ViewHolder>
    {
        private AnnotationType[] types;
        private AnnotationType selectedType;

        public MarkerTypeAdapter(AnnotationType[] types, AnnotationType selectedType)
        {
            super();

            this.types = types;
            this.selectedType = selectedType;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_marker_type_skin_type, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.setOnItemClickListener(new ClickViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int pos, long id) {
                    // NO_POSITION means the cell is no longer bound to an item, so such clicks are
                    // ignored.
                    if (pos != RecyclerView.NO_POSITION) {
                        // Writes the choice to both the fragment field and the adapter copy, then
                        // redraws every cell so only one appears selected.
                        selectedMarkerType = types[pos];
                        selectedType = selectedMarkerType;
                        notifyDataSetChanged();

                        // Keeps the default name tied to the player type. With username "u",
                        // choosing a non-player type while the name is "u" clears it, and choosing
                        // the player type again with an empty field restores "u". A name the user
                        // typed is never changed.
                        if (selectedType != AnnotationType.PLAYER && markerNameEt.getText().toString().equals(App.getUsername())) {
                            markerNameEt.setText("");
                        }
                        else if (selectedType == AnnotationType.PLAYER && TextUtils.isEmpty(markerNameEt.getText())) {
                            markerNameEt.setText("");
                            markerNameEt.append(App.getUsername());
                        }
                    }
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            AnnotationType type = types[position];
            holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), type.getDrawableId()));
            // The selected type gets a white icon on an accent-filled circle; the others get a
            // black icon on a transparent one.
            holder.icon.setColorFilter(type == selectedType ? Color.WHITE : Color.BLACK);

            GradientDrawable background = (GradientDrawable) holder.icon.getBackground();
            if (type == selectedType)
            {
                background.setColor(ContextCompat.getColor(getContext(), R.color.theme_accent_1));
            }
            else
            {
                background.setColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }
        }

        @Override
        public int getItemCount()
        {
            return types.length;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the enum ordinal, so ids follow the declaration order of AnnotationType.
            return types[position].ordinal();
        }

        public class ViewHolder extends ClickViewHolder
        {
            @Bind(R.id.icon)
            public ImageView icon;


            public ViewHolder(View itemView)
            {
                super(itemView);
                // Binding happens in the constructor, so the icon is set before any
                // onBindViewHolder call.
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Grid of skins built from skin packs. It is also the subscriber that receives each filtered
     * pack list. Locked skins stay visible but open the shop instead of becoming selected.
     */
    protected class MarkerSkinAdapter extends RecyclerView.Adapter<MarkerSkinAdapter.ViewHolder> implements Action1<List<SkinPack>>
    {
        /**
         * Maps each skin type to the pack that provides it, which the click handler and lock
         * overlay use.
         */
        private HashMap<SkinType, SkinPack> packsByType;
        /**
         * Flat list of skin types in pack order; it sets the grid's positions.
         */
        private List<SkinType> skinTypes;
        private SkinType selectedType;

        public MarkerSkinAdapter(SkinType selectedType)
        {
            super();

            this.selectedType = selectedType;
            this.skinTypes = new ArrayList<>();
            this.packsByType = new HashMap<>();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_marker_type_skin_type, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.setOnItemClickListener(new ClickViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int pos, long id) {
                    if (pos != RecyclerView.NO_POSITION) {
                        SkinType selectedSkinType = skinTypes.get(pos);
                        SkinPack skinPack = packsByType.get(selectedSkinType);
                        // Only a skin from an owned pack can be selected.
                        boolean owned = skinPack.isOwned();

                        if (owned) {
                            selectedType = selectedSkinType;
                            // Copies the choice to the fragment field that is saved and put on the
                            // annotation.
                            NewMarkerDialogFragment.this.selectedSkinType = selectedType;
                            notifyDataSetChanged();
                        }
                        else {
                            // Go to Shop
                            Intent intent = new Intent(getContext(), ShopPackDetailActivity.class);
                            // An unowned skin opens the shop screen for its pack, and the
                            // selection stays as it was.
                            intent.putExtra("extra.skin.pack", skinPack);
                            startActivity(intent);
                        }
                    }
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            SkinType type = skinTypes.get(position);
            SkinPack pack = packsByType.get(type);

            // The icon is looked up by name from the skin and the group colour. Identifiers a and
            // b give the name "marker_skin_a_b". This needs a non-null selectedGroup, and a
            // drawable must exist for every skin and colour pair.
            String drawableName = "marker_skin_" + type.getDrawableIdentifier() + "_" + selectedGroup.getColor().getIdentifier();
            // getIdentifier returns 0 when no drawable has that name.
            int drawableId = getContext().getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
            holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
            GradientDrawable background = (GradientDrawable) holder.icon.getBackground();
            if (type == selectedType)
            {
                background.setColor(ContextCompat.getColor(getContext(), R.color.theme_accent_1));
            }
            else {
                background.setColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            }

            // The lock overlay shows on skins whose pack is not owned.
            holder.locked.setVisibility(pack.isOwned() ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getItemCount()
        {
            return skinTypes.size();
        }

        @Override
        public long getItemId(int position) {
            // The id comes from SkinType.getId, not from the list position.
            return skinTypes.get(position).getId();
        }

        @Override
        public void call(List<SkinPack> skinPacks)
        {
            skinTypes.clear();
            packsByType.clear();

            for (SkinPack skinPack : skinPacks) {
                for (SkinType skinType : skinPack.getSkinTypes()) {
                    packsByType.put(skinType, skinPack);
                }

                skinTypes.addAll(skinPack.getSkinTypes());
            }

            // A full refresh is used because positions and packs may all have changed.
            notifyDataSetChanged();
        }

        public class ViewHolder extends ClickViewHolder
        {
            @Bind(R.id.icon)
            public ImageView icon;
            @Bind(R.id.locked)
            public ImageView locked;


            public ViewHolder(View itemView)
            {
                super(itemView);
                // Binds both the icon and the lock view at construction.
                ButterKnife.bind(this, itemView);
            }
        }
    }

}
