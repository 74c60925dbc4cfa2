/*
 * Intercepts animateChange for a holder that RecyclerView reuses in place and whose highlighted
 * flag is set, and runs two ViewPropertyAnimators on that holder directly. The holder is tracked
 * in selectAnimations, so isRunning, endAnimation and endAnimations see it next to
 * DefaultItemAnimator's own work. Every way out of a select animation passes through
 * finishSelectAnimation, which restores full scale and alpha and sends the change-finished
 * dispatch, plus the all-finished dispatch when nothing else is running.
 */
package com.galvovel.izurvive.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

import com.galvovel.izurvive.adapter.ColorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animator for the color grids. A color cell that has just become the selected one
 * (ColorAdapter.ViewHolder.highlighted) is rebound in place and its fill grows from the centre
 * while the check mark fades in, instead of the default cross-fade. Every other change, add, move
 * and remove is left to DefaultItemAnimator.
 */
public class ColorItemAnimator extends DefaultItemAnimator {
    /**
     * Holders whose select animation has started but not yet been finished; removing from this
     * list is what lets finishSelectAnimation do its work only once per holder.
     */
    private final List<ColorAdapter.ViewHolder> selectAnimations = new ArrayList<>();

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
        // The same holder is kept so its fill can be animated after the rebind.
        return true;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder,
                                 @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
        // Only a change that keeps the same holder qualifies; when two holders are passed, the old
        // one must fade out, and the default animator handles that.
        if (oldHolder != newHolder || !(newHolder instanceof ColorAdapter.ViewHolder)
                || !((ColorAdapter.ViewHolder) newHolder).highlighted) {
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
        }

        final ColorAdapter.ViewHolder holder = (ColorAdapter.ViewHolder) newHolder;
        // Ends any animation already running on this holder, so a quick reselect starts again from
        // zero instead of stacking listeners.
        endAnimation(holder);
        selectAnimations.add(holder);
        // false marks this holder as the new item in the change callbacks.
        dispatchChangeStarting(holder, false);

        // Set before the animators start, so the first frame shows an empty cell with no check
        // mark.
        holder.fillColor.setScaleX(0f);
        holder.fillColor.setScaleY(0f);
        holder.selected.setAlpha(0f);
        holder.selected.animate().alpha(1f).setDuration(getChangeDuration()).start();
        holder.fillColor.animate().scaleX(1f).scaleY(1f).setDuration(getChangeDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener stays on the view's animator, so it is dropped here.
                        holder.fillColor.animate().setListener(null);
                        finishSelectAnimation(holder);
                    }
                }).start();

        // Started right away, so there is nothing left for runPendingAnimations.
        return false;
    }

    private void finishSelectAnimation(ColorAdapter.ViewHolder holder) {
        // Both onAnimationEnd and endAnimation can reach here for the same holder; the failed
        // remove turns the second call into a no-op, so dispatchChangeFinished runs once.
        if (!selectAnimations.remove(holder)) {
            return;
        }
        holder.fillColor.setScaleX(1f);
        holder.fillColor.setScaleY(1f);
        holder.selected.setAlpha(1f);
        dispatchChangeFinished(holder, false);
        // The holder has already left selectAnimations, so this fires only when neither the select
        // animations nor the default animator have work left.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        if (item instanceof ColorAdapter.ViewHolder && selectAnimations.contains(item)) {
            ColorAdapter.ViewHolder holder = (ColorAdapter.ViewHolder) item;
            holder.selected.animate().cancel();
            holder.fillColor.animate().cancel();
            // A cancel ends the animation through its listener; this covers an animator that had
            // not started yet.
            finishSelectAnimation(holder);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Walks a copy because endAnimation removes holders from selectAnimations, which would
        // otherwise throw ConcurrentModificationException during the loop.
        for (ColorAdapter.ViewHolder holder : new ArrayList<>(selectAnimations)) {
            endAnimation(holder);
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !selectAnimations.isEmpty() || super.isRunning();
    }
}
