package android.widget;

/**
 * Receives the key of each item pressed in a text menu.
 */
public interface OnMenuItemPressListener {
    void onMenuItemPress(String key);
}
