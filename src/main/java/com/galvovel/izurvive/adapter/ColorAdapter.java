/*
 * Lists group colors as tappable swatches in a RecyclerView and tracks one selected color. Each
 * row draws a ring in the color around a pale inner fill. The selected row also shows a solid fill
 * and a selection icon, tinted white or black for contrast. Tapping an unselected row moves the
 * selection, rebinds the old and new rows, and reports the change to the registered listener.
 */
package com.galvovel.izurvive.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.model.GroupColor;

import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
	private Context context;
	/**
	 * Compared by reference in onBindViewHolder, so a row is highlighted only when its entry is
	 * this same object; if it matches no entry, no row is highlighted.
	 */
	private GroupColor selectedColor;
	private List<GroupColor> groupColors;
	private GroupColorChangedListener listener;

	public class ViewHolder extends RecyclerView.ViewHolder {
		@Bind(R.id.menu_color)
		public View color;
		@Bind(R.id.fill_color)
		public View fillColor;
		@Bind(R.id.selected)
		public ImageView selected;
		@Bind(R.id.container)
		public View container;

		public boolean highlighted;

		public ViewHolder(View v) {
			super(v);

			ButterKnife.bind(this, v);
		}
	}

	public ColorAdapter(Context context, List<GroupColor> groupColors, GroupColor selectedColor) {
		// The stable ids come from getItemId, which returns the position.
		setHasStableIds(true);
		this.context = context;
		this.groupColors = groupColors;
		this.selectedColor = selectedColor;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_group_color, parent, false);

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final GroupColor groupColor = groupColors.get(position);

		// Captured at bind time; the click handler relies on the old and new rows being rebound
		// after a change so this value stays current.
		final boolean highlight = groupColor == selectedColor;
		holder.highlighted = highlight;

		// mutate() keeps stroke and color changes from reaching other views that share the
		// background drawable; the fill view's background is mutated for the same reason.
		GradientDrawable drawable = (GradientDrawable) holder.color.getBackground().mutate();

		// The ring is 3 px wide in the full color, while the inner color is that color blended 80%
		// toward white.
		drawable.setStroke(3, groupColor.getColorCode());

		int colorCode = groupColor.getColorCode();

		drawable.setColor(blendColor(colorCode, 0.8f));

		holder.fillColor.setVisibility(highlight ? View.VISIBLE : View.INVISIBLE);
		((GradientDrawable) holder.fillColor.getBackground().mutate()).setColor(colorCode);

		holder.selected.setVisibility(highlight ? View.VISIBLE : View.INVISIBLE);
		// The icon is tinted white on dark colors and black on light ones so it stays visible over
		// the solid fill shown with it.
		if(groupColor.isDarkColor())
			holder.selected.setColorFilter(ContextCompat.getColor(context,R.color.white), PorterDuff.Mode.SRC_ATOP);
		else
			holder.selected.setColorFilter(ContextCompat.getColor(context,R.color.black), PorterDuff.Mode.SRC_ATOP);

		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!highlight) {
					// Only the old object is stored, so its row is found by scanning the list, and
					// each matching position is rebound to clear its highlight.
					GroupColor oldColor = selectedColor;
					selectedColor = groupColor;

					for (int i = 0; i < groupColors.size(); i++) {
						if (groupColors.get(i) == oldColor) {
							notifyItemChanged(i);
						}
					}

					// getAdapterPosition gives the holder's current position, which can differ
					// from the position it was bound at if items moved.
					notifyItemChanged(holder.getAdapterPosition());

					// The listener is optional, and it receives the previous color, which may be
					// null.
					if (listener != null)
						listener.onGroupColorChanged(oldColor, selectedColor);
				}
			}
		});
	}

	// Mixes the color toward white by the given fraction, keeping its alpha
	public static int blendColor(int color, float fraction) {
		// Each channel becomes c*(1-f) + 255*f, truncated by the int cast. For example, a channel
		// of 0 at fraction 0.8 becomes 0.8*255 = 204.
		int red = (int) ((Color.red(color) * (1 - fraction) / 255 + fraction) * 255);
		int green = (int) ((Color.green(color) * (1 - fraction) / 255 + fraction) * 255);
		int blue = (int) ((Color.blue(color) * (1 - fraction) / 255 + fraction) * 255);

		int alpha = Color.alpha(color);
		return Color.argb(alpha, red, green, blue);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, matching setHasStableIds in the constructor.
		return position;
	}

	@Override
	public int getItemCount() {
		return groupColors.size();
	}

	public void setGroupColorChangedListener(GroupColorChangedListener listener) {
		this.listener = listener;
	}

	public interface GroupColorChangedListener {
		void onGroupColorChanged(GroupColor oldColor, GroupColor newColor);
	}
}
