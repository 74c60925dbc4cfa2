/*
 * Screen for creating a new group or joining an existing one by name and password, with a color
 * picked from a grid. onCreate binds views, restores the saved color and wires RxJava streams:
 * text changes on each field drive delayed error messages, and clicks on the two buttons reach
 * submitGroup only when both fields have at least three characters. submitGroup refuses names
 * already in the local cache; otherwise it shows progress and sends a create or validate request
 * whose outcome arrives through the RequestManagerGroupCallback methods. Success caches the group,
 * logs analytics and returns it as the activity result. Color picks animate the toolbar, header,
 * foreground and status bar.
 */
package com.galvovel.izurvive.activity;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.adapter.ColorAdapter;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.MapManagementUpdateListener;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.network.RequestManager;
import com.galvovel.izurvive.network.RequestManagerGroupCallback;
import com.galvovel.izurvive.widget.AutoFitGridLayoutManager;
import com.galvovel.izurvive.widget.ColorItemAnimator;
import com.galvovel.izurvive.widget.ContentLoadingProgressBar;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own listener for color picks from the adapter, map update notices from MapManagement
 * and request outcomes from RequestManager.
 */
public class NewGroupActivity extends AppCompatActivity implements ColorAdapter.GroupColorChangedListener, MapManagementUpdateListener, RequestManagerGroupCallback {

    /**
     * Holds every Rx subscription made in onCreate so onDestroy can cancel them together.
     */
    private CompositeSubscription compositeSubscription;

    @Bind(R.id.headerBar)
    protected View mHeaderBar;
    @Bind(R.id.toolbar_actionbar)
    protected Toolbar mActionBarToolbar;
    @Bind(R.id.toolbar_title)
    protected TextView mToolbarTitle;
    @Bind(R.id.group_name)
    protected EditText mGroupNameEt;
    @Bind(R.id.group_password)
    protected EditText mGroupPasswordEt;
    @Bind(R.id.group_name_error)
    protected TextView mGroupNameErrorTv;
    @Bind(R.id.group_password_error)
    protected TextView mGroupPasswordErrorTv;
    @Bind(R.id.create)
    protected Button mCreateButton;
    @Bind(R.id.join)
    protected Button mJoinButton;
    @Bind(R.id.progress_bar)
    protected ContentLoadingProgressBar mProgressBar;

    @Bind(R.id.color_recycler_view)
    protected RecyclerView colorRecyclerView;

    /**
     * The only field Icepick saves across recreation; null on a fresh start until onCreate picks a
     * default.
     */
    @State
    protected GroupColor mCurrentGroupColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_group_activity);

        // Views must be bound before anything below touches a view field, and state must be
        // restored before the default color check so a recreated screen keeps its chosen color.
        ButterKnife.bind(this);
        Icepick.restoreInstanceState(this, savedInstanceState);

        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(R.string.title_group_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // onGroupColorChanged below tints the toolbar's navigation icon, so the indicator is set
        // first.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_24dp);

        final List<GroupColor> groupColors = new ArrayList<>(Arrays.asList(GroupColor.values()));
        // The first enum constant is the default when nothing was restored.
        if(mCurrentGroupColor == null) mCurrentGroupColor = groupColors.get(0);
        // Passing the same color as old and new applies it to the toolbar, header, foreground and
        // status bar with no visible transition, since each animator runs from a value to itself.
        onGroupColorChanged(mCurrentGroupColor, mCurrentGroupColor);
        ColorAdapter colorAdapter = new ColorAdapter(this, groupColors, mCurrentGroupColor);
        colorAdapter.setGroupColorChangedListener(this);

        // Converts 52 dp to pixels for the grid cell width; at density 2.0 this gives 104 px, and
        // at 1.33 it gives 69.16, which the cast truncates to 69.
        int itemWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        colorRecyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, itemWidth));
        colorRecyclerView.setAdapter(colorAdapter);
        colorRecyclerView.setItemAnimator(new ColorItemAnimator());
        colorRecyclerView.setHasFixedSize(true);

        compositeSubscription = new CompositeSubscription();

        // share lets the two error streams and the button stream below use one click source.
        // RxView.clicks installs the view's single click listener, so separate subscriptions would
        // displace each other.
        final Observable<Void> createClicks = RxView.clicks(mCreateButton).share();
        final Observable<Void> joinClicks = RxView.clicks(mJoinButton).share();

        // Emits whether the name is long enough. textChanges emits the current text on
        // subscription, so the stream has a value at once. Converting to String lets
        // distinctUntilChanged compare by content, so only real edits pass. The stream is not
        // shared, so each subscriber below observes the field separately.
        Observable<Boolean> groupNameValid = RxTextView.textChanges(mGroupNameEt)
                .map(new Func1<CharSequence, String>() {
                    @Override
                    public String call(CharSequence charSequence) {
                        return new StringBuilder(charSequence).toString();
                    }
                })
                .distinctUntilChanged()
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Length counts chars with no trimming, so three spaces count as valid.
                        return s.length() >= 3;
                    }
                });

        // form validation for group name
        Subscription groupNameErrorSubscription = Observable.merge(
                groupNameValid.skip(1).flatMap(new Func1<Boolean, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Boolean isValid) {
                        // Valid input passes 0 ms and invalid input passes 1000 ms to
                        // Observable.timer.
                        return Observable.timer(isValid ? 0L : 1000L, TimeUnit.MILLISECONDS);
                    }
                }),
                createClicks,
                joinClicks)
                .withLatestFrom(groupNameValid, new Func2<Object, Boolean, Boolean>() {
                    @Override
                    public Boolean call(Object o, Boolean aBoolean) {
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isValid) {
                        // Overwrites any other message in this TextView, such as the
                        // already-joined text set by submitGroup.
                        mGroupNameErrorTv.setText("Name needs to be at least 3 characters");
                        mGroupNameErrorTv.setVisibility(isValid ? View.INVISIBLE : View.VISIBLE);

                        if (isValid) {
                            mGroupNameEt.getBackground().clearColorFilter();
                        } else {
                            // Tints the field's background drawable with the error color;
                            // clearColorFilter above removes the tint.
                            mGroupNameEt.getBackground().setColorFilter(ContextCompat.getColor(NewGroupActivity.this, R.color.error_color), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                });

        compositeSubscription.add(groupNameErrorSubscription);


        // form validation for group password
        Observable<Boolean> groupPasswordValid = RxTextView.textChanges(mGroupPasswordEt)
                .map(new Func1<CharSequence, String>() {
                    @Override
                    public String call(CharSequence charSequence) {
                        return new StringBuilder(charSequence).toString();
                    }
                })
                .distinctUntilChanged()
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // The password uses the same three-character minimum as the name.
                        return s.length() >= 3;
                    }
                });

        // error display for group password
        Subscription groupPasswordErrorSubscription = Observable.merge(
                groupPasswordValid.skip(1).flatMap(new Func1<Boolean, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Boolean isValid) {
                        return Observable.timer(isValid ? 0L : 1000L, TimeUnit.MILLISECONDS);
                    }
                }),
                createClicks,
                joinClicks)
                .withLatestFrom(groupPasswordValid, new Func2<Object, Boolean, Boolean>() {
                    @Override
                    public Boolean call(Object o, Boolean aBoolean) {
                        return aBoolean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isValid) {
                        mGroupPasswordErrorTv.setText("Password needs to be at least 3 characters");
                        mGroupPasswordErrorTv.setVisibility(isValid ? View.INVISIBLE : View.VISIBLE);

                        if (isValid) {
                            mGroupPasswordEt.getBackground().clearColorFilter();
                        } else {
                            mGroupPasswordEt.getBackground().setColorFilter(ContextCompat.getColor(NewGroupActivity.this, R.color.error_color), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                });

        compositeSubscription.add(groupPasswordErrorSubscription);

        // True only when both fields currently pass. combineLatest needs a value from each, which
        // their initial text emissions provide on subscription.
        final Observable<Boolean> buttonEnabled = Observable.combineLatest(groupNameValid, groupPasswordValid, new Func2<Boolean, Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean isValidName, Boolean isValidPassword) {
                return isValidName && isValidPassword;
            }
        });

        // group creation button behaviour
        compositeSubscription.add(createClicks.withLatestFrom(buttonEnabled, new Func2<Void, Boolean, Boolean>() {
            // Replaces the click with the current combined validity, and the filter drops clicks
            // while either field is invalid. The buttons stay enabled, so such clicks only trigger
            // the error displays above.
            @Override
            public Boolean call(Void aVoid, Boolean aBoolean) {
                return aBoolean;
            }
        })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return aBoolean;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isClicked) {
                        // true makes submitGroup call RequestManager.createGroup.
                        submitGroup(true);
                    }
                }));

        // group join button behaviour
        compositeSubscription.add(joinClicks.withLatestFrom(buttonEnabled, new Func2<Void, Boolean, Boolean>() {
            @Override
            public Boolean call(Void aVoid, Boolean aBoolean) {
                return aBoolean;
            }
        })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return aBoolean;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isClicked) {
                        // false makes submitGroup call RequestManager.validateGroup.
                        submitGroup(false);
                    }
                }));

    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives map update notices only while the screen is visible; onStop unregisters the
        // same listener.
        MapManagement.setUpdateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MapManagement.removeUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels all validation and click streams, including pending timers. The null check
        // covers an onCreate that never reached the point where the container is created.
        if(compositeSubscription != null) compositeSubscription.unsubscribe();
    }

    @Override
    public void onMapsUpdated() {
        // runOnUiThread lets the toast be shown even if the notice arrives on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NewGroupActivity.this, R.string.dialog_map_update_available_title, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void submitGroup(boolean isCreate) {
        // Builds the group from the raw field text and the selected color. The click streams in
        // onCreate call this only after both lengths were checked.
        final Group newGroup = new Group(mGroupNameEt.getText().toString(), mGroupPasswordEt.getText().toString(), mCurrentGroupColor, true);

        // A name already in the local cache is refused without any network call. Its message stays
        // until a later validation emission overwrites it.
        if (Cache.getInstance().getGroupByName(newGroup.getName()) == null) {
            // Both buttons stay disabled until a callback ends loading, so a second request cannot
            // start meanwhile.
            setLoading(true);
            if (isCreate) RequestManager.createGroup(newGroup, this);
            else RequestManager.validateGroup(newGroup, this);
        } else {
            mGroupNameErrorTv.setText(getString(R.string.message_group_already_joined, newGroup.getName()));
            mGroupNameErrorTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The close icon finishes without setResult, so the caller receives
                // RESULT_CANCELED and no group.
                this.finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    public void setLoading(boolean isLoading) {
        // Disabled buttons emit no clicks, so the click streams cannot reach submitGroup while a
        // request is pending.
        mCreateButton.setEnabled(!isLoading);
        mJoinButton.setEnabled(!isLoading);
        if (isLoading) mProgressBar.show();
        else mProgressBar.hide();
    }

    public void finishWithGroup(Group group, boolean wasCreated) {
        // The group is cached before the second event, so the count includes it: with two groups
        // already cached, 3 is sent.
        Cache.getInstance().addGroup(group);
        setLoading(false);
        Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setAction("Join")
                .build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setLabel("Number of Groups")
                .setValue(Cache.getInstance().getGroups().size())
                .build());
        // The group, and whether it was newly created, go back to the caller under these two extra
        // keys with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("intent_group", group);
        intent.putExtra("intent_group_has_been_created", wasCreated);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onGroupCreationRejected(Group group) {
        // Each rejection callback shows its message, ends loading so the user can edit and retry,
        // and logs an event labelled with the cause.
        mGroupNameErrorTv.setText(getString(R.string.message_group_create_already_exists, group.getName()));
        mGroupNameErrorTv.setVisibility(View.VISIBLE);
        setLoading(false);
        Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setAction("Join Failed")
                .setLabel("Group existed")
                .build());
    }

    @Override
    public void onGroupCreated(Group group) {
        finishWithGroup(group, true);
    }

    @Override
    public void onGroupNotFound(Group group) {
        mGroupNameErrorTv.setText(getString(R.string.message_group_join_not_existent, group.getName()));
        mGroupNameErrorTv.setVisibility(View.VISIBLE);
        setLoading(false);
        Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setAction("Join Failed")
                .setLabel("Group doesn't exist")
                .build());
    }

    @Override
    public void onGroupWrongPassword(Group group) {
        // A wrong password is reported under the password field instead of the name field.
        mGroupPasswordErrorTv.setText(R.string.message_group_join_wrong_password);
        mGroupPasswordErrorTv.setVisibility(View.VISIBLE);
        setLoading(false);
        Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setAction("Join Failed")
                .setLabel("Group password wrong")
                .build());
    }

    @Override
    public void onGroupValid(Group group) {
        finishWithGroup(group, false);
    }

    @Override
    public void onGroupCreateFailed(Group group) {
        // Server failures use a toast instead of the field messages and log no event.
        Toast.makeText(App.getContext(), App.getContext().getString(R.string.message_group_server_error), Toast.LENGTH_SHORT).show();
        setLoading(false);
    }

    @Override
    public void onGroupValidationFailed(Group group) {
        Toast.makeText(App.getContext(), App.getContext().getString(R.string.message_group_server_error), Toast.LENGTH_SHORT).show();
        setLoading(false);
    }

    @Override
    public void onGroupColorChanged(GroupColor oldColor, GroupColor newColor) {
        // The color is stored first, so a submit or state save during the animation already uses
        // the new color.
        mCurrentGroupColor = newColor;
        // toolbar color animation
        ValueAnimator toolbarAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor.getColorCode(), newColor.getColorCode());
        // ArgbEvaluator blends each channel between the two color codes, so the toolbar and header
        // fade across the animation instead of jumping.
        toolbarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mActionBarToolbar.setBackgroundColor(((Integer) animator.getAnimatedValue()));
                mHeaderBar.setBackgroundColor(((Integer) animator.getAnimatedValue()));
            }

        });


        // toolbar foreground color animation
        final int WHITE = ContextCompat.getColor(this, R.color.white);
        // The foreground is white on dark colors and black on light ones. The animator fades
        // between the old and new choice, or holds steady when both match.
        final int BLACK = ContextCompat.getColor(this, R.color.black);

        int oldColorForeground = oldColor.isDarkColor() ? WHITE : BLACK;
        int newColorForeground = newColor.isDarkColor() ? WHITE : BLACK;

        ValueAnimator toolbarForegroundAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColorForeground, newColorForeground);
        toolbarForegroundAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                final int animatedValue = (int) animator.getAnimatedValue();
                // Tints the navigation icon set in onCreate. The button and title text take the
                // same color so they stay readable on the new background.
                mActionBarToolbar.getNavigationIcon().setColorFilter(animatedValue, PorterDuff.Mode.SRC_ATOP);

                mCreateButton.setTextColor(animatedValue);
                mJoinButton.setTextColor(animatedValue);

                mToolbarTitle.setTextColor(animatedValue);
            }

        });

        final Window window;
        ValueAnimator statusBarAnimation = null;
        // Status bar coloring needs Lollipop, and the flag lets the window draw the system bar
        // background so setStatusBarColor takes effect. On older versions statusBarAnimation stays
        // null and is left out of the set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar uses the darker variant of each color.
            statusBarAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor.getDarkColorCode(), newColor.getDarkColorCode());
            statusBarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(((int) animator.getAnimatedValue()));
                    }
                }

            });
        }

        AnimatorSet animatorSet = new AnimatorSet();

        // All animators start together; the builder adds the status bar animator only when it
        // exists.
        AnimatorSet.Builder builder = animatorSet.play(toolbarAnimation).with(toolbarForegroundAnimation);
        if (statusBarAnimation != null) {
            builder.with(statusBarAnimation);
        }
        // The duration set here applies to every child, using the platform's short animation time.
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.start();
    }

}
