/*
 * Registers itself as the item view's click listener in its constructor, so every holder of this
 * class reports taps without further setup. Only an OnItemClickListener has to be attached, and it
 * can be replaced or cleared at any time.
 */
package com.galvovel.izurvive.widget.RecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A view holder whose item view reports taps to an {@link OnItemClickListener} with the holder's
 * adapter position and item id.
 */
public class ClickViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    private OnItemClickListener onItemClickListener;

    public ClickViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    /**
     * Null removes the listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while the item is being removed or the data waits
        // for a layout, so a tap at that moment is dropped instead of reporting a stale index.
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(view, position, getItemId());
        }
    }

}
