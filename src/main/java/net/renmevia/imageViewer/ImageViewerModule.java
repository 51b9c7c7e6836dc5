/*
 * Opens a full-screen image gallery from JavaScript. show reads image URL strings, a start index
 * and a status-bar flag, then builds a Fresco-based ImageViewer with a circular loading spinner
 * and a page-counter overlay, and shows it on the UI thread. The module also listens to the
 * viewer: page changes update the "n / total" label and dismissal removes the overlay. The URL
 * list, overlay and viewer fields are set only by show and are shared with those callbacks and
 * with hide.
 */
package net.renmevia.imageViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;

public class ImageViewerModule extends ReactContextBaseJavaModule implements ImageViewer.OnDismissListener, ImageViewer.OnImageChangeListener{
    /**
     * Each call to show replaces these fields, so callbacks and hide act on the latest gallery.
     */
    private MerryPhotoOverlay photoOverlay;
    private ArrayList<String> urls;
    private ImageViewer imageViewer;

    public ImageViewerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @NonNull
    public String getName() {
        return "ErenImageViewer";
    }

    /**
     * Removes the overlay from the parent the viewer put it in when the gallery closes.
     */
    @Override
    public void onDismiss() {
        ((ViewGroup)photoOverlay.getParent()).removeView(photoOverlay);
    }

    @Override
    public void onImageChange(int position) {
        // position starts at 0, so the first of 5 images shows "1 / 5".
        photoOverlay.setPagerText((position + 1) + " / " + urls.size());
    }


    @ReactMethod
    public void show(ReadableMap config) {

        ReadableArray imagesArray = config.getArray("images");
        // With no index the gallery opens at the first image, and with no flag the status bar
        // stays visible.
        int startPosition = config.hasKey("index") ? config.getInt("index") : 0;
        boolean hideStatusBar = config.hasKey("hideStatusBar") ? config.getBoolean("hideStatusBar") : false;
        urls = new ArrayList<>();
        for (int i = 0; i < imagesArray.size(); i++) {
            urls.add(imagesArray.getString(i));
        }
        ImageViewer.Builder builder = new ImageViewer.Builder<>(getCurrentActivity(), urls)
            .setFormatter(new ImageViewer.Formatter<String>() {
                @Override
                public String format(String arg) {
                    return arg;
                }
            }).setOnDismissListener(this);
        builder.setImageChangeListener(this);
        builder.setStartPosition(startPosition);
        builder.hideStatusBar(hideStatusBar);
        // Replaces the default loading indicator with the circular drawable defined below.
        GenericDraweeHierarchyBuilder draweeHierarchyBuilder = GenericDraweeHierarchyBuilder.newInstance(getCurrentActivity().getResources())
                .setProgressBarImage(new CircleProgressBarDrawable());
        builder.setCustomDraweeHierarchyBuilder(draweeHierarchyBuilder);
        photoOverlay = new MerryPhotoOverlay(getCurrentActivity());
        builder.setOverlayView(photoOverlay);
        // Building and showing create and attach views, so they run on the UI thread rather than
        // on the thread that calls React methods.
        UiThreadUtil.runOnUiThread(() -> {
             imageViewer = builder.build();
             imageViewer.show();
        });

    }

    @ReactMethod
    public void hide() {
        // after show's runnable, so that the viewer it builds is the one hidden
        UiThreadUtil.runOnUiThread(() -> {
            // Stays null until a show runnable has built a viewer, so calling hide before any show
            // does nothing.
            if (imageViewer != null) {
                imageViewer.onDismiss();
            }
        });
    }



    /**
     * Full-size overlay with no background. It holds one white label, padded and centered across
     * the top, that shows the page counter.
     */
    class MerryPhotoOverlay extends RelativeLayout {

        private TextView tvTitlePager;

        public MerryPhotoOverlay(Context context) {
            super(context);
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tvTitlePager = new TextView(context);
            tvTitlePager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tvTitlePager.setGravity(Gravity.CENTER_HORIZONTAL);
            // Padding is in raw pixels, while setTextSize(16) is in scaled pixels.
            tvTitlePager.setPadding(16, 16, 16, 16);
            tvTitlePager.setTextColor(Color.WHITE);
            tvTitlePager.setTextSize(16);
            addView(tvTitlePager);
        }

        public void setPagerText(String title) {
            tvTitlePager.setText(title);
        }
    }



    /**
     * Draws loading progress as two arcs: a full white ring first, then an arc in a second colour
     * over it whose sweep grows with the drawable level.
     */
    class CircleProgressBarDrawable extends ProgressBarDrawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private int mLevel = 0;
        /**
         * Drawable levels run from 0 to 10000, so the maximum level maps to a full 360-degree
         * circle.
         */
        private int maxLevel = 10000;

        @Override
        protected boolean onLevelChange(int level) {
            mLevel = level;
            invalidateSelf();
            // Returning true tells the caller that the level change changed how the drawable
            // looks.
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // Do not draw anything if the level is 0 and hideWhenZero is true
            if (getHideWhenZero() && mLevel == 0) {
                return;
            }
            drawBar(canvas, maxLevel, Color.WHITE);
            drawBar(canvas, mLevel, 0xDDDDDDDD);
        }

        private void drawBar(Canvas canvas, int level, int color) {
            Rect bounds = getBounds();

            // The oval extends radius/2 each way from the centre. For 500x300 bounds, radius is
            // 60, giving a 60-pixel circle in the middle.
            float radius = Math.min(bounds.width(), bounds.height()) * 0.2f;
            RectF oval = new RectF(bounds.centerX() - radius / 2,
                                bounds.centerY() - radius / 2,
                                bounds.centerX() + radius / 2,
                                bounds.centerY() + radius / 2);

            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            // The stroke width is 6 pixels and does not scale with screen density.
            mPaint.setStrokeWidth(6);

            if (level != 0) {
                // Integer sweep starting at 3 o'clock and going clockwise: level 2500 gives
                // 2500*360/10000 = 90 degrees. The highest product, 3,600,000, fits easily in an
                // int.
                canvas.drawArc(oval, 0, level * 360 / maxLevel, false, mPaint);
            }
        }
    }
}
