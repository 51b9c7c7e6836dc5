package com.stfalcon.frescoimageviewer;
// SKELETON: to be written for real (issue 8)
import android.content.Context;
import android.view.View;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import java.util.List;
public class ImageViewer {
    public interface OnDismissListener { void onDismiss(); }
    public interface OnImageChangeListener { void onImageChange(int position); }
    public interface Formatter<T> { String format(T t); }
    public void show() {}
    public void onDismiss() {}
    public static class Builder<T> {
        public Builder(Context context, List<T> images) {}
        public Builder<T> setFormatter(Formatter<T> formatter) { return this; }
        public Builder<T> setOnDismissListener(OnDismissListener listener) { return this; }
        public Builder<T> setImageChangeListener(OnImageChangeListener listener) { return this; }
        public Builder<T> setStartPosition(int position) { return this; }
        public Builder<T> hideStatusBar(boolean hide) { return this; }
        public Builder<T> setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder builder) { return this; }
        public Builder<T> setOverlayView(View view) { return this; }
        public ImageViewer build() { return new ImageViewer(); }
    }
}
