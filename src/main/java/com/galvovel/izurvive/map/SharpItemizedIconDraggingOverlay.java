/*
 * Lets the user move a map marker by long-pressing and dragging it, and counts single taps only
 * when they land on a marker. ACTION_DOWN hit-tests the markers and records the one under the
 * finger. A later onLongPress takes that marker out of the overlay list and shows a floating
 * ImageView in its place. ACTION_MOVE moves that view, and ACTION_UP turns the lifted drop point
 * back into a GeoPoint, saves the annotation and adds a fresh item. The selection, dragging flag
 * and press point are shared across these callbacks, so a long press can start a drag only after
 * the DOWN of the same gesture.
 */
package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.AnnotationManagement;
import com.galvovel.izurvive.model.Annotation;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SharpItemizedIconDraggingOverlay<Item> extends SharpItemizedIconOverlay {
    private float mDraggedObjectHotspotX = 0;
    private float mDraggedObjectHotspotY = 0;

    private boolean dragging = false;
    private boolean itemPressed = false;
    /**
     * Vertical lift in pixels. The dragged icon is drawn this far above the finger, and the drop
     * point is read from the same lifted position, so the marker lands where the icon's tip was
     * shown.
     */
    private int deltaMove=45;
    private AnnotationManagement annotationManagement;
    private AnnotationOverlayItem selectedItem;
    /**
     * Floating view shown during a drag. Its layout params must be CoordinatorLayout.LayoutParams,
     * because positionDragIcon casts them.
     */
    public ImageView dragIcon = null;
    private Point pressPoint;
    /**
     * Set from the dragged bitmap's intrinsic size in onLongPress, before the first
     * positionDragIcon call reads them.
     */
    private int dragIconHalfWidth;
    private int dragIconHeight;

    public SharpItemizedIconDraggingOverlay(final Context pContext,
                                            final List<OverlayItem> pList, final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener, final AnnotationManagement annotationManagement, final ImageView icon) {
        super(pContext, pList, pOnItemGestureListener);
        this.annotationManagement = annotationManagement;
        this.dragIcon = icon;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        boolean result = false;
        final Projection pj = mapView.getProjection();
        final int eventAction = event.getAction();
        final Point eventPos = new Point(0, 0);

        // A second pointer cancels any pending selection or drag, so pinch zoom never moves a
        // marker. A cancelled drag puts the marker back where it was.
        if (event.getPointerCount() > 1) {
            if (selectedItem != null && dragging) {
                dragIcon.setVisibility(View.GONE);
                mItemList.add(selectedItem);
                populate();
                mapView.invalidate();
                annotationManagement.setManagementEnabled(true);
            }
            itemPressed = false;
            selectedItem = null;
            this.dragging = false;
            result = super.onTouchEvent(event, mapView);
        } else {
            // мы смотрим где в на карте произошло нажатие
            if (eventAction == MotionEvent.ACTION_DOWN) {
                // Each new gesture starts with nothing selected, so a selection left over from an
                // earlier gesture cannot be long-pressed.
                itemPressed = false;
                selectedItem = null;
                final Point hitMapPosition = new Point(x, y);

                // Each marker's hit box is anchored at its bottom centre. With the marker at pixel
                // (100, 200), width 40 and height 50, a touch at (110, 180) gives offset (10,
                // -20), inside the box from (-20, -50) to (20, 0). A touch at (110, 200) gives a y
                // offset of 0, which Rect.contains excludes. The first matching marker wins.
                for (final OverlayItem item : mItemList) {
                    pj.toPixels(item.getPoint(), eventPos);
                    final Rect rect = new Rect(0, 0, 0, 0);
                    rect.top = -item.getHeight();
                    rect.bottom = 0;
                    rect.left = -item.getWidth() / 2;
                    rect.right = item.getWidth() / 2;

                    if (rect.contains(hitMapPosition.x - eventPos.x, hitMapPosition.y
                            - eventPos.y)) {
                        itemPressed = true;
                        selectedItem = (AnnotationOverlayItem) item;

                        mDraggedObjectHotspotX = 0;
                        mDraggedObjectHotspotY = 0;

                        mDraggedObjectHotspotX = hitMapPosition.x - eventPos.x ;
                        mDraggedObjectHotspotY = hitMapPosition.y - eventPos.y ;
                        // Kept for onLongPress, which places the drag icon at the press point
                        // before any move arrives.
                        pressPoint = new Point(x, y);
                        dragging = false;
                        break;
                    }
                }
            }
            /*
             * Перемещение маркера. Рисуем иконку под пальцем.
             */
            else if (eventAction == MotionEvent.ACTION_MOVE) {
                if (selectedItem != null && dragging) {
                    // Consuming the move keeps it from the superclass, so the map does not pan
                    // while a marker is dragged.
                    result = true;
                    dragIcon.setVisibility(View.VISIBLE);
                    // With the finger at (300, 500), half-width 20 and height 60, the icon's
                    // bottom centre sits at (300, 455) and its margins become (280, 395).
                    positionDragIcon(x, y-deltaMove);
                }
            }
            /*
             * Конец перетаскивания маркера и его сохранение
              */
            else if (eventAction == MotionEvent.ACTION_UP) {
                // A release without a preceding long press leaves dragging false and falls through
                // to the superclass.
                if (selectedItem != null && dragging) {
                    result = true;
                    dragIcon.setVisibility(View.GONE);
                    // Uses the same lift as the drawn icon, so the stored coordinate matches what
                    // the user saw.
                    final GeoPoint newPos = (GeoPoint) pj.fromPixels(x, y-deltaMove);
                    Annotation annotation = selectedItem.getAnnotation();
                    annotation.setCoordinate(newPos);

                    // The annotation is changed in place and wrapped in a new overlay item; the
                    // old item was already taken out of mItemList in onLongPress.
                    AnnotationOverlayItem newItem = new AnnotationOverlayItem(annotation);
                    annotationManagement.saveAnnotation(annotation);
                    mItemList.add(newItem);
                    populate();
                    mapView.invalidate();
                    selectedItem = null;
                    dragging = false;
                    // Re-enabled here, after a completed drop, or when a second pointer cancels
                    // the drag.
                    annotationManagement.setManagementEnabled(true);
                }
            }
            // Touches not consumed above, including every ACTION_DOWN, still reach the superclass,
            // so normal map gestures keep working.
            if (!result) {
                result = super.onTouchEvent(event, mapView);
            }
        }
        return result;
    }

    // Places the drag icon so that its bottom centre is at the given screen position.
    private void positionDragIcon(final int x, final int y) {

        final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) dragIcon.getLayoutParams();

        lp.setMargins(x - dragIconHalfWidth, y - dragIconHeight, 0, 0);
        dragIcon.setLayoutParams(lp);

    }

    /**
     * Starts a drag only if ACTION_DOWN found a marker under the finger. Whenever a marker was
     * selected it returns true, even when the drag is refused for lack of rights or connectivity,
     * so the long press is not passed on.
     */
    @Override
    public boolean onLongPress(final MotionEvent event, final MapView mapView) {
        boolean result = true;
        if (selectedItem == null) {
            result = super.onLongPress(event, mapView);
        } else {
            if (!selectedItem.getAnnotation().userHasRights()) {
                Toast.makeText(App.getContext(), App.getContext().getString(R.string.message_marker_drag_no_permission), Toast.LENGTH_SHORT).show();
            } else if (App.checkInternet(App.getContext().getString(R.string.message_internet_offline_marker_drag))) {
                // Removing the item hides the real marker while the floating icon stands in for
                // it.
                mItemList.remove(selectedItem);
                populate();
                mapView.invalidate();
                dragIcon.setImageBitmap(selectedItem.getBitmap());

                // The bitmap has to be set first, because its intrinsic size is read here.
                final Drawable dragIconDrawable = dragIcon.getDrawable();
                dragIconHalfWidth = dragIconDrawable.getIntrinsicWidth() / 2;
                dragIconHeight = dragIconDrawable.getIntrinsicHeight();
                positionDragIcon(pressPoint.x, pressPoint.y-deltaMove);
                dragIcon.setVisibility(View.VISIBLE);

                dragging = true;
                // Management stays off until a drop or a second-pointer cancel turns it back on.
                annotationManagement.setManagementEnabled(false);
            }
        }
        return result;
    }

    /**
     * Calls the superclass only when ACTION_DOWN hit a marker; otherwise it returns false without
     * calling it, so the tap is reported as unhandled.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        return itemPressed && super.onSingleTapConfirmed(event, mapView);
    }

    /**
     * Same marker-only rule as onSingleTapConfirmed.
     */
    @Override
    public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
        return itemPressed && super.onSingleTapUp(event, mapView);
    }

    /**
     * Finds the first item whose Annotation equals the given one, skipping items of other types.
     * Equality ignores position, so the item still matches after a drag.
     */
    public void removeAnnotationItem(Annotation annotation) {
        AnnotationOverlayItem match = null;
        for (OverlayItem item : mItemList) {
            if (item instanceof AnnotationOverlayItem && annotation.equals(((AnnotationOverlayItem) item).getAnnotation())) {
                match = (AnnotationOverlayItem) item;
                break;
            }
        }
        removeItem(match);
    }
}
