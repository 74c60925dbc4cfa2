/*
 * Builds, in init, a horizontal row of three equal-weight texts followed by a close button, and
 * every constructor runs init. setDistanceAndDurations fills the texts, starting at 0 m and 0:00,
 * with the durations given in whole seconds and turned into clock text by formatDuration. The two
 * visibility toggles hide a duration with GONE, so the remaining texts share its width, and the
 * close button only passes clicks on to a listener set from outside.
 */
package com.galvovel.izurvive.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvovel.ginfo.pubg.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One row showing a path length in meters, the time to run and to sprint it, and a close button.
 * The children are built in code; the durations can be hidden one by one.
 */
public class DistanceDisplayViewNew extends LinearLayout {

    private TextView distanceView;
    private TextView runDurationView;
    private TextView sprintDurationView;
    private ImageButton closeButton;
    /**
     * Integer format of the default locale at construction, so 1234 appears with that locale's
     * grouping, for example 1,234 in English.
     */
    private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

    public DistanceDisplayViewNew(Context context) {
        super(context);
        init(context);
    }

    public DistanceDisplayViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DistanceDisplayViewNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        distanceView = createTextView(context);
        runDurationView = createTextView(context);
        sprintDurationView = createTextView(context);

        closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.ic_close_24dp);
        // A transparent background removes the default button frame but keeps the icon.
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        // The texts share the free width; the close button keeps its own size at the end.
        addView(distanceView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(runDurationView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(sprintDurationView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setDistanceAndDurations(0.0, 0L, 0L);
    }

    private TextView createTextView(Context context) {
        TextView textView = new TextView(context);
        // 8 dp converted to pixels for the current density, for example 16 px at density 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        textView.setPadding(padding, 0, padding, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine(true);
        return textView;
    }

    /**
     * Shows the distance rounded to whole meters and both durations as m:ss, or h:mm:ss from one
     * hour on.
     */
    public void setDistanceAndDurations(double meters, long runSeconds, long sprintSeconds) {
        // Math.round returns a long, so the format gets whole meters; 1234.6 becomes 1,235 m in an
        // English locale.
        distanceView.setText(numberFormat.format(Math.round(meters)) + " m");
        // Each string resource takes the formatted duration as its single format argument.
        runDurationView.setText(getResources().getString(R.string.path_duration_run, formatDuration(runSeconds)));
        sprintDurationView.setText(getResources().getString(R.string.path_duration_sprint, formatDuration(sprintSeconds)));
    }

    private static String formatDuration(long seconds) {
        if (seconds >= 3600) {
            // Locale.US keeps ASCII digits whatever the device locale; for example, 3725 s gives
            // 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        // For example, 125 s gives 2:05 and 59 s gives 0:59; minutes are not zero-padded.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setRunDurationEnabled(boolean enabled) {
        runDurationView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setSprintDurationEnabled(boolean enabled) {
        sprintDurationView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
