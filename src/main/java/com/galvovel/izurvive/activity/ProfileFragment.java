package com.galvovel.izurvive.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.bus.BusProvider;
import com.galvovel.izurvive.bus.GroupVisibilityChangedEvent;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.dialog.GroupColorDialog;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.network.RequestManager;
import com.jakewharton.rxbinding.support.v7.widget.RxRecyclerViewAdapter;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Profile screen: edits the username, lists the cached groups with visibility, share, colour and
 * leave actions per group, and opens joining or creating a group from the floating button.
 */
public class ProfileFragment extends BaseFragment {
    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;
    @Bind(R.id.username_hint)
    protected TextView mUsernameHint;
    @Bind(R.id.username)
    protected EditText mUsername;
    @Bind(R.id.groups_recycler_view)
    protected RecyclerView mGroupsRecyclerView;
    @Bind(R.id.profile_no_groups_textview)
    protected TextView noGroupsTv;
    @Bind(R.id.fab)
    protected FloatingActionButton mFab;
    private GroupsAdapter groupsAdapter;

    /**
     * Holds every Rx subscription kept by this fragment so onDestroyView can end them together; a
     * new set is made in each onCreateView.
     */
    private CompositeSubscription subscriptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);

        ButterKnife.bind(this, view);

        // Setup toolbar
        ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);

        // Created before the first subscription is added below, and once per view, since the
        // previous set is ended in onDestroyView.
        subscriptions = new CompositeSubscription();

        mUsername.setText(App.getUsername());

        // Setup the groups adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mGroupsRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to the list passed in; it is not copied here.
        groupsAdapter = new GroupsAdapter(getActivity(), Cache.getInstance().getGroups());

        // Keeps the empty-state text in step with the adapter: visible at zero groups, hidden at
        // one or more, after every notifyDataSetChanged.
        subscriptions.add(RxRecyclerViewAdapter.dataChanges(groupsAdapter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GroupsAdapter>() {
                    @Override
                    public void call(GroupsAdapter groupsAdapter) {
                        noGroupsTv.setVisibility(groupsAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                    }
                }));

        mGroupsRecyclerView.setAdapter(groupsAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no stored username the field gets focus and the keyboard is offered, since
        // openNewGroup refuses to continue without a username.
        if (TextUtils.isEmpty(App.getUsername())) {
            mUsername.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(mUsername, InputMethodManager.SHOW_IMPLICIT);
        }
        Tracker googleTracker = App.getTracker();
        googleTracker.setScreenName("Profile");
        googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is re-read from the cache on every resume, so cache changes made while paused
        // appear.
        groupsAdapter.setGroups(Cache.getInstance().getGroups());
        groupsAdapter.notifyDataSetChanged();
        // The button is shown 200 ms after resume, with the action running on the main thread; the
        // subscription joins the set ended in onDestroyView.
        subscriptions.add(Observable.timer(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mFab.show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Error when showing FloatingActionButton.");
                    }
                }));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen saves the trimmed username. The requirements toast appears only when
        // setUsername returns false and a username is already stored.
        if (!App.setUsername(mUsername.getEditableText().toString().trim()) && !TextUtils.isEmpty(App.getUsername())) {
            Toast.makeText(getActivity(), getString(R.string.message_username_requirements), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 9000: result of NewGroupActivity
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK) {
            // Two different messages as the success message for joined and created groups
            final Group group = (Group) data.getSerializableExtra("intent_group");

            final String message;

            if (data.getBooleanExtra("intent_group_has_been_created", false)) {
                message = getString(R.string.message_group_created, group.getName());
            } else {
                message = getString(R.string.message_group_joined, group.getName());
            }
            // The snackbar appears 500 ms later on the main thread. The subscription joins the set
            // ended in onDestroyView.
            subscriptions.add(Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            Snackbar.make(mGroupsRecyclerView, message, Snackbar.LENGTH_LONG)
                                    .setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbar_action_text))
                                    .setAction(R.string.dialog_group_share_ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The application context is passed; shareGroup adds
                                            // FLAG_ACTIVITY_NEW_TASK, which starting an activity
                                            // from a non-activity context requires.
                                            shareGroup(App.getContext(), group);
                                        }
                                    }).show();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.e(throwable, "Error when showing Snackbar for sharing.");
                        }
                    }));

        // 9100: result of the group color dialog
        } else if (requestCode == 9100 && resultCode == Activity.RESULT_OK) {
            // After a colour change, the list is re-read from the cache and fully redrawn.
            groupsAdapter.setGroups(Cache.getInstance().getGroups());
            groupsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);

        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }

    /**
     * Called when the username is selected. Changes the color of the secondary text view (hint)
     * and hides the soft-keyboard on focus change.
     *
     * @param v        The view.
     * @param hasFocus True if a focus is gained.
     */
    @OnFocusChange(R.id.username)
    protected void onUsernameFocusChange(View v, boolean hasFocus) {

        if (mUsername != null) {
            mUsernameHint.setTextColor(ContextCompat.getColor(v.getContext(),
                    hasFocus ? R.color.white
                            : R.color.secondary_text_default_material_dark));
        }

        // The keyboard is hidden whenever the field loses focus, including through clearFocus in
        // onUsernameEditorAction.
        if (!hasFocus) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Called when the soft keyboard is called via the "done"-button. Removes the focus of the
     * username, hides the soft keyboard and restores the saved username if the entered one
     * is rejected.
     *
     * @param view      The view.
     * @param actionId  The action id.
     * @param keyEvent  The key event.
     * @return Always false.
     */
    @OnEditorAction(R.id.username)
    protected boolean onUsernameEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

        // Only the done action ends editing; other actions leave focus and text unchanged.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mUsername.clearFocus();

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);

            // A rejected name is replaced by the stored one, so the field never keeps an unsaved
            // value.
            if (!App.setUsername(mUsername.getEditableText().toString().trim())) {
                mUsername.setText(App.getUsername());
                Toast.makeText(getActivity(), getString(R.string.message_username_requirements), Toast.LENGTH_SHORT).show();
            }
        }

        // Returning false leaves the event to the default editor handling as well.
        return false;
    }

    /**
     * Opens the activity to join or create a new Group.
     */
    @OnClick(R.id.fab)
    protected void openNewGroup() {
        // Both the online check and a stored username are needed before NewGroupActivity opens;
        // its result returns to onActivityResult with code 9000.
        if (App.checkInternet(getString(R.string.message_internet_offline_group_add))) {
            if (!TextUtils.isEmpty(App.getUsername())) {
                startActivityForResult(new Intent(getActivity(), NewGroupActivity.class),
                        9000);
            } else {
                Toast.makeText(getContext(), R.string.message_username_required, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One row per group in the list held by reference; rows offer leave, share, colour and
     * visibility.
     */
    public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {
        private List<Group> groups;
        private Context context;

        public GroupsAdapter(Context context, List<Group> groups) {
            this.context = context;
            this.groups = groups;
        }

        /**
         * Only swaps the reference; callers must call notifyDataSetChanged afterwards, as both
         * callers here do.
         */
        public void setGroups(List<Group> groups) {
            this.groups = groups;
        }

        /**
         * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
         * an item.
         * <p/>
         * This new ViewHolder should be constructed with a new View that can represent the items
         * of the given type. You can either create a new View manually or inflate it from an XML
         * layout file.
         */
        @Override
        public GroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_group_row, parent, false);

            return new ViewHolder(v);
        }

        /**
         * Called by RecyclerView to display the data at the specified position. This method should
         * update the contents of the ViewHolder to reflect the item at the given position.
         * <p/>
         * Note that unlike ListView, RecyclerView will not call this method again if the position
         * of the item changes in the data set unless the item itself is invalidated or the new
         * position cannot be determined. For this reason, you should only use the <code>position
         * </code> parameter while acquiring the related data item inside this method and should
         * not keep a copy of it. If you need the position of an item later on (e.g. in a click
         * listener), use {@link ViewHolder#getAdapterPosition()} which will have the updated
         * position.
         *
         * @param holder   The ViewHolder which should be updated to represent the contents of the
         *                 item at the given position in the data set.
         * @param position The position of the item within the groups.
         */
        @Override
        public void onBindViewHolder(GroupsAdapter.ViewHolder holder, int position) {

            final Group group = groups.get(position);

            holder.groupName.setText(group.getName());

            holder.groupPassword.setText(group.getPassword());

            // The badge shows the first letter, upper-cased in the default locale; an empty name
            // makes substring(0, 1) throw.
            holder.groupColor.setText(group.getName().substring(0, 1).toUpperCase(Locale.getDefault()));

            // The text colour is picked for contrast with the group colour set as background just
            // below.
            if (group.getColor().isDarkColor()) {
                holder.groupColor.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                holder.groupColor.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }

            ((GradientDrawable) holder.groupColor.getBackground()).setColor(group.getColor().getColorCode());

            // A new popup is built on every bind, anchored to this row's more button.
            final PopupMenu popup = new PopupMenu(context, holder.more);

            popup.getMenuInflater().inflate(R.menu.group, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            if (App.checkInternet(context.getString(R.string.message_internet_offline_group_delete))) {
                                //GAnalytics
                                Tracker tracker = App.getTracker();
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Groups").setAction("Leave").build());
                                // The count is read before the group is removed, so leaving one of
                                // 3 groups reports 3.
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Groups").setAction("Groupnumber").setLabel("Number of Groups").setValue(Cache.getInstance().getGroups().size()).build());

                                // The row disappears first. The annotation delete request and the
                                // cache removal follow, and only when online.
                                groups.remove(group);
                                notifyDataSetChanged();

                                RequestManager.deleteGroupAnnotations(context, group);
                                Cache.getInstance().removeGroup(group);
                            }
                            break;
                        case R.id.menu_share:
                            shareGroup(App.getContext(), group);
                            break;
                        case R.id.menu_color:
                            DialogFragment dialog = GroupColorDialog.newInstance(group);
                            // Target fragment and code 9100 route the dialog result to
                            // onActivityResult, which reloads the list.
                            dialog.setTargetFragment(ProfileFragment.this, 9100);
                            dialog.show(getFragmentManager().beginTransaction(), "group_color_picker");
                            break;
                        default:
                            break;
                    }
                    // Returns false for every menu item.
                    return false;
                }
            });

            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.show();
                }
            });

            holder.visibility.getCompoundDrawables()[0].setColorFilter(
                    ContextCompat.getColor(context, R.color.theme_accent_1),
                    PorterDuff.Mode.SRC_ATOP);

            // Rows are recycled, so the old listener is removed before setChecked; otherwise
            // restoring the state would fire the previous row's listener and write to that row's
            // group.
            holder.visibility.setOnCheckedChangeListener(null);
            holder.visibility.setChecked(group.isVisible());
            holder.visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // GATracking
                    Tracker tracker = App.getTracker();
                    tracker.send(new HitBuilders.EventBuilder().setCategory("Groups").setAction("Group Filter").setValue(isChecked ? 1 : 0).build());

                    // The event carries no data. Receivers must read visibility from the cache,
                    // which is updated just before posting.
                    Cache.getInstance().setGroupVisible(group, isChecked);

                    BusProvider.getInstance().post(new GroupVisibilityChangedEvent());

                    final String message;
                    if (isChecked) {
                        message = App.getContext().getString(R.string.message_group_visible, group.getName());
                    } else {
                        message = App.getContext().getString(R.string.message_group_invisible, group.getName());
                    }
                    Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Returns the total number of items in the data set hold by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount() {
            return groups.size();
        }

        /**
         * Return the stable ID for the item at <code>position</code>. If {@link #hasStableIds()}
         * would return false this method should return {@link #NO_ID}. The default implementation
         * of this method returns {@link #NO_ID}.
         *
         * @param position Adapter position to query
         * @return the stable ID of the item at position
         */
        @Override
        public long getItemId(int position) {
            return groups.get(position).hashCode();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.group_name)
            public TextView groupName;

            @Bind(R.id.group_password)
            public TextView groupPassword;

            @Bind(R.id.group_color)
            public TextView groupColor;

            @Bind(R.id.visibility)
            public CheckBox visibility;

            @Bind(R.id.more)
            public ImageButton more;

            public ViewHolder(View view) {
                super(view);

                ButterKnife.bind(this, view);
            }
        }
    }

    /**
     * Static so the snackbar and the row menu can share it with only a Context. The text includes
     * the group name, its password and the current username.
     */
    public static void shareGroup(Context context, final Group group) {

        // GATracking
        Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Groups").setAction("Share").build());

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.text_group_share_subject, context.getString(R.string.app_name)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.text_group_share_body,
                context.getString(R.string.app_name), group.getName(), group.getPassword(), App.getUsername()));
        // Needed because callers pass the application context rather than an activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }
}
