// Stand-in for com.stfalcon.frescoimageviewer (FrescoImageViewer), which is not served: a
// full-screen dialog with a pager of Drawee images built with the given hierarchy builder, the
// overlay view on top, the start position, the status bar hidden when asked, a callback on each
// page change (the first page too), and dismiss through onDismiss() or back.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer {
    public interface OnDismissListener { void onDismiss(); }
    public interface OnImageChangeListener { void onImageChange(int position); }
    public interface Formatter<T> { String format(T t); }

    private final Builder<?> builder;
    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        this.builder = builder;
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar);
        if (builder.hideStatusBar) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ViewPager pager = new ViewPager(builder.context);
        pager.setAdapter(new ImagesAdapter<>(builder));
        pager.setCurrentItem(builder.startPosition);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // There is no null check here, so a viewer built without an image-change listener
                // throws, while FrescoImageViewer treats its listeners as optional.
                builder.imageChangeListener.onImageChange(position);
            }
        });
        dialog.setContentView(pager);
        // The overlay view and hierarchy builder must be set in this stub, unlike
        // FrescoImageViewer, which shows no overlay and a default hierarchy when they are left
        // out.
        dialog.addContentView(builder.overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Back cancels the dialog, which dismisses it too.
        dialog.setOnDismissListener(d -> builder.onDismissListener.onDismiss());
    }

    public void show() {
        builder.imageChangeListener.onImageChange(builder.startPosition);
        dialog.show();
    }

    public void onDismiss() {
        dialog.dismiss();
    }

    private static class ImagesAdapter<T> extends PagerAdapter {
        private final Builder<T> builder;

        ImagesAdapter(Builder<T> builder) {
            this.builder = builder;
        }

        @Override
        public int getCount() {
            return builder.images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A plain SimpleDraweeView has no pinch zoom, and the pager has no swipe-to-dismiss,
            // whereas FrescoImageViewer shows zoomable images that can be swiped away.
            SimpleDraweeView image = new SimpleDraweeView(builder.context, builder.hierarchyBuilder.build());
            // The formatter is required here even for plain URL strings, which FrescoImageViewer
            // shows without one.
            image.setImageURI(builder.formatter.format(builder.images.get(position)));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private Formatter<T> formatter;
        private OnDismissListener onDismissListener;
        private OnImageChangeListener imageChangeListener;
        private int startPosition;
        private boolean hideStatusBar;
        private GenericDraweeHierarchyBuilder hierarchyBuilder;
        private View overlayView;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setOnDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> hideStatusBar(boolean hide) {
            this.hideStatusBar = hide;
            return this;
        }

        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder builder) {
            this.hierarchyBuilder = builder;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public ImageViewer build() {
            return new ImageViewer(this);
        }
    }
}
