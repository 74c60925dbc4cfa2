/*
 * Stand-in for ExoPlayer 2's ui.SubtitleView (no ExoPlayer release is served to this build): a
 * view that draws the current cues' text, centred near its bottom edge.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.List;

public final class SubtitleView extends View {

    /**
     * Text size as a fraction of the view height, the usual subtitle size.
     */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    /**
     * Bottom padding as a fraction of the view height.
     */
    private static final float DEFAULT_BOTTOM_PADDING_FRACTION = 0.08f;

    private final Paint textPaint;
    private final Paint outlinePaint;
    private List<Cue> cues = new ArrayList<>();
    private float fontScale = 1f;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        outlinePaint = new Paint(textPaint);
        outlinePaint.setStyle(Paint.Style.STROKE);
        setWillNotDraw(false);
        setUserDefaultStyle();
    }

    /**
     * Sets the cues to show; null or an empty list shows nothing.
     */
    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? new ArrayList<Cue>() : new ArrayList<>(cues);
        invalidate();
    }

    /**
     * Uses the default caption style: white text with a black outline, default typeface.
     */
    public void setUserDefaultStyle() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setTypeface(Typeface.DEFAULT);
        invalidate();
    }

    /**
     * Scales the text by the user's font scale setting.
     */
    public void setUserDefaultTextSize() {
        // Uses the general configuration font scale, while ExoPlayer's view takes the caption font
        // scale from the system captioning settings.
        fontScale = getResources().getConfiguration().fontScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        if (cues.isEmpty() || height == 0) {
            return;
        }
        float textSize = height * DEFAULT_TEXT_SIZE_FRACTION * fontScale;
        textPaint.setTextSize(textSize);
        outlinePaint.setTextSize(textSize);
        outlinePaint.setStrokeWidth(textSize / 8);

        float x = getWidth() / 2f;
        float lineHeight = textSize * 1.2f;
        float y = height - height * DEFAULT_BOTTOM_PADDING_FRACTION;
        // The last cue sits lowest; earlier cues stack above it.
        for (int i = cues.size() - 1; i >= 0; i--) {
            CharSequence text = cues.get(i).text;
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            String[] lines = text.toString().split("\n");
            for (int j = lines.length - 1; j >= 0; j--) {
                canvas.drawText(lines[j], x, y, outlinePaint);
                canvas.drawText(lines[j], x, y, textPaint);
                y -= lineHeight;
            }
        }
    }
}
