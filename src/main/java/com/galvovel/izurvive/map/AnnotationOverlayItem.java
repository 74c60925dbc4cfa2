/*
 * Builds the map marker for one annotation as a single bitmap. The top-left holds a translucent
 * white rounded label with a small type icon and the annotation's name, and the annotation's own
 * drawable, scaled to 85%, is centred beneath it. The constructor renders this once and wraps it
 * as the item's marker drawable, so getBitmap returns that same image afterwards.
 */
package com.galvovel.izurvive.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Annotation;

import org.osmdroid.views.overlay.OverlayItem;

public class AnnotationOverlayItem extends OverlayItem {

    /**
     * These sizes are read once when the class initialises, using App.density as it stands then;
     * at density 2 the icon slot is 40 px, the label 52 px high and the gap 4 px.
     */
    private static final int iconWidth = (int) (20 * App.density);
    private static final int labelHeight = (int) (26 * App.density);
    private static final int verticalGap = (int) (2 * App.density);
    public static final int textSize = (int) (13 * App.density);
    private Annotation annotation;
    private Bitmap bitmap;


    public AnnotationOverlayItem(Annotation annotation) {
        super("", "", annotation.getCoordinate());

        this.annotation = annotation;
        // Rendering here also fills the bitmap field as a side effect.
        mMarker = new BitmapDrawable(App.getAppResources(), renderLabel());
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap renderLabel() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        float textLengthFloat = textPaint.measureText(annotation.getDisplayingName());
        int textLength = (int) Math.ceil(textLengthFloat);

        // Label width covers the measured text, the type icon slot and fixed padding; e.g. at
        // density 2 with 100 px of text it is 100 + 40 + 13 = 153 px.
        int labelWidth = textLength + iconWidth + 10 + 3;

        int iconId = annotation.getDrawableIdentifier(App.getContext());

        Bitmap icon = BitmapFactory.decodeResource(App.getAppResources(), iconId).copy(Bitmap.Config.ARGB_8888, true);
        //smaller icon
        int scaledIconWidth = (int) (icon.getWidth()*0.85);
        int scaledIconHeight = (int) (icon.getHeight()*0.85);

        // The bitmap takes the wider of the label and the scaled icon, and stacks label, gap and
        // icon vertically.
        int bitmapWidth = Math.max(labelWidth, scaledIconWidth);
        int bitmapHeight = labelHeight + scaledIconHeight + verticalGap;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint backgroundPaint = new Paint();
        RectF rect = new RectF(0, 0, labelWidth, labelHeight);

        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setAlpha(180);

        canvas.drawRoundRect(rect, 10, 10, backgroundPaint);

        // Defaults to the meeting icon so that a type not listed in the switch still gets a
        // drawable.
        int resId = R.drawable.annotation_meeting;

        switch (annotation.getType()){
            case TENT:
                resId = R.drawable.annotation_tent;
                break;
            case HOUSE:
                resId = R.drawable.annotation_house;
                break;
            case VEHICLE:
                resId = R.drawable.annotation_vehicle;
                break;
            case MEETING:
                resId = R.drawable.annotation_meeting;
                break;
            case PLAYER:
                resId = R.drawable.annotation_player;
                break;
        }

        Bitmap typeIcon = BitmapFactory.decodeResource(App.getAppResources(), resId).copy(Bitmap.Config.ARGB_8888, true);

        // The type icon spans 15% to 85% of the label height and the text baseline sits at 70%, so
        // both look vertically centred in the label.
        RectF typeIconRect = new RectF(5, (int) (labelHeight*.15), iconWidth + 5, (int) (labelHeight*.85));
        canvas.drawBitmap(typeIcon, null, typeIconRect, new Paint());
        canvas.drawText(annotation.getDisplayingName(), iconWidth + 8, (int) (labelHeight*.7), textPaint);
        // Centres the scaled icon horizontally under the label, starting just below the gap.
        RectF boundsRect = new RectF(bitmapWidth/2 - scaledIconWidth/2, labelHeight + verticalGap, bitmapWidth/2 + scaledIconWidth/2, labelHeight + scaledIconHeight + verticalGap);

        Paint icnPaint = new Paint();
        icnPaint.setAntiAlias(true);
        icnPaint.setDither(true);
        icnPaint.setFilterBitmap(true);
        icnPaint.setAlpha(216);
        canvas.drawBitmap(icon, null, boundsRect, icnPaint);

        this.bitmap = bitmap;

        return bitmap;
    }
}
