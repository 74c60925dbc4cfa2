/*
 * Styles itself in code from every constructor, so it looks the same whether inflated or created
 * directly, and overrides setText, the method TextView's other text setters end in, to tie its
 * visibility to its text. Sizes are in dp scaled by screen density, which gives a pill shape with
 * 10 dp corners.
 */
package com.galvovel.izurvive.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A small rounded label, used as the action view of a navigation item (the shop's "new" badge).
 * Null or empty text hides it; any other text shows it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        // the badge takes the theme's accent colour, red when the theme has none
        int color = Color.RED;
        // With resolveRefs true, references are followed; the type range check rejects results
        // that are not a direct colour, such as a path to a colour state list file, and then red
        // stays.
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(10 * density);
        setBackgroundDrawable(background);

        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        // At density 2.0 this is 12 px of padding on each side and 4 px at top and bottom.
        setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // TextUtils.isEmpty treats null and "" alike, so clearing the text either way hides the
        // badge; GONE also frees its space in the layout.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
