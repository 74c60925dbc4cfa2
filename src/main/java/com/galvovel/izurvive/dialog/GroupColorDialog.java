/*
 * Lets the user pick a color for a group from a grid of every GroupColor value and writes the
 * choice to the cache on confirm. The group arrives in the fragment arguments. mCurrentGroupColor
 * holds the pending choice: it starts at the group's color, the adapter updates it through
 * onGroupColorChanged, and Icepick keeps it across recreation. Each change animates the header
 * background and the title and subtitle text colors from the old color to the new one. Both
 * buttons report to the target fragment and then dismiss, so a target fragment must be set.
 */
package com.galvovel.izurvive.dialog;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.activity.BaseDialogFragment;
import com.galvovel.izurvive.adapter.ColorAdapter;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.widget.ColorItemAnimator;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupColorDialog extends BaseDialogFragment implements ColorAdapter.GroupColorChangedListener {

    /**
     * The group is not saved in state; onCreateView reads it from the arguments again each time.
     */
    private Group group;

    @Bind(R.id.top_panel)
    protected View topPanel;

    @Bind(R.id.title)
    protected TextView alertTitle;

    @Bind(R.id.subtitle)
    protected TextView alertSubTitle;

    @Bind(R.id.color_recycler_view)
    protected RecyclerView colorRecyclerView;

    /**
     * This is the pending choice, and it reaches the cache only when the positive button is
     * pressed.
     */
    @State
    protected GroupColor mCurrentGroupColor;

    public static GroupColorDialog newInstance(Group group) {
        GroupColorDialog fragment = new GroupColorDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("argument_group", group);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The restore runs before the null check, so a color picked before a rotation wins over
        // the group's stored color.
        Icepick.restoreInstanceState(this, savedInstanceState);
        group = (Group) getArguments().getSerializable("argument_group");
        if (mCurrentGroupColor == null)
            mCurrentGroupColor = group.getColor();

        // The title feature has to be removed before the dialog's content is added, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_group_color, container, false);
        ButterKnife.bind(this, view);

        alertTitle.setText(group.getName());

        // This is a resizable copy of all enum values in declaration order. The adapter also gets
        // the current color so it can mark it.
        ArrayList<GroupColor> colors = new ArrayList<>(Arrays.asList(GroupColor.values()));
        ColorAdapter colorAdapter = new ColorAdapter(getActivity(), colors, mCurrentGroupColor);
        colorAdapter.setGroupColorChangedListener(this);

        // The grid has four columns; for example, eight colors fill two rows.
        colorRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        colorRecyclerView.setAdapter(colorAdapter);
        colorRecyclerView.setItemAnimator(new ColorItemAnimator());
        colorRecyclerView.setHasFixedSize(true);

        // Passing the same color at both ends animates from that color to itself, which just sets
        // the initial header and text colors.
        onGroupColorChanged(mCurrentGroupColor, mCurrentGroupColor);

        return view;
    }

    @OnClick(R.id.positive_button)
    public void positiveClick() {

        // Track the change of color
        App.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Groups")
                .setAction("Change Color")
                .setLabel(mCurrentGroupColor.getIdentifier())
                .build());

        // The cache is written before the target is told, so a target that reloads from the cache
        // on RESULT_OK sees the new color.
        Cache.getInstance().setGroupColor(group, mCurrentGroupColor);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
        this.dismiss();
    }

    @OnClick(R.id.negative_button)
    public void negativeClick() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
        this.dismiss();
    }

    @Override
    public void onGroupColorChanged(GroupColor originalGroupColor, GroupColor newGroupColor) {
        // The choice is stored before the animation starts, so a state save during the animation
        // keeps the latest color.
        mCurrentGroupColor = newGroupColor;

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), originalGroupColor.getColorCode(), newGroupColor.getColorCode());
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                topPanel.setBackgroundColor((int) animation.getAnimatedValue());
            }
        });

        int lightColor = ContextCompat.getColor(getContext(), R.color.white);
        int darkColor = ContextCompat.getColor(getContext(), R.color.black);

        // Text is white on a dark color and black on a light one. Going from a dark color to a
        // light one therefore animates the text from white to black.
        int originalTextColor = originalGroupColor.isDarkColor() ? lightColor : darkColor;
        int endTextColor = newGroupColor.isDarkColor() ? lightColor : darkColor;

        ValueAnimator textColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), originalTextColor, endTextColor);
        textColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alertTitle.setTextColor((int) animation.getAnimatedValue());
                alertSubTitle.setTextColor((int) animation.getAnimatedValue());
            }
        });

        // Both animators run together over the platform's short animation time.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(colorAnimator)
                .with(textColorAnimator);
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes into the same Bundle after the framework's own state has been saved.
        Icepick.saveInstanceState(this, outState);
    }

}
