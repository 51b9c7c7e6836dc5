/*
 * Shows a React view full screen by lifting it out of its parent into a modal host, locking the
 * activity to landscape and hiding the system bars. When the fullScreen prop turns false, it puts
 * the view back at the same child index and restores portrait and the bars. The manager registered
 * with React keeps no view state of its own: stateOf gives each view a private manager instance
 * holding its parent, slot, modal host and event flags, and the fullScreen and event props are
 * forwarded to that instance. The five event props only decide whether the matching direct event
 * reaches JavaScript around each transition, in the order will, change, did.
 */
package com.facebook.react.views.modal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = ErenFullSreenViewManager.NAME)
public class ErenFullSreenViewManager extends ReactViewManager implements ReactModalHostView.OnRequestCloseListener, DialogInterface.OnShowListener {

    public static final String NAME = "ErenFullscreenView";
    private static final String EVENT_FULLSCREEN_WILL_PRESENT = "onVideoFullscreenPlayerWillPresent";
    private static final String EVENT_FULLSCREEN_DID_PRESENT = "onVideoFullscreenPlayerDidPresent";
    private static final String EVENT_FULLSCREEN_WILL_DISMISS = "onVideoFullscreenPlayerWillDismiss";
    private static final String EVENT_FULLSCREEN_DID_DISMISS = "onVideoFullscreenPlayerDidDismiss";
    private static final String EVENT_FULLSCREEN_REQUEST_CLOSE = "onVideoFullscreenRequestClose";
    /**
     * Each name serves as a prop, an event name and its registration name, so JavaScript handlers
     * use these names directly.
     */
    static final String[] Events = new String[]{EVENT_FULLSCREEN_WILL_PRESENT, EVENT_FULLSCREEN_DID_PRESENT, EVENT_FULLSCREEN_WILL_DISMISS, EVENT_FULLSCREEN_DID_DISMISS, EVENT_FULLSCREEN_REQUEST_CLOSE};

    /**
     * The view last passed to setFullScreen; onRequestClose sends its event to this view's id.
     */
    private ViewGroup view;

    /**
     * Parent and child index recorded on entering full screen, used to put the view back in the
     * same slot.
     */
    private ViewGroup parent;
    private ReactModalHostView reactModalHostView;
    /**
     * Last applied state; setFullScreen acts only when the prop differs from it.
     */
    private boolean fullScreen = false;
    private boolean hasEVENT_FULLSCREEN_WILL_PRESENT = false;
    private boolean hasEVENT_FULLSCREEN_DID_PRESENT = false;
    private boolean hasEVENT_FULLSCREEN_WILL_DISMISS = false;
    private boolean hasEVENT_FULLSCREEN_DID_DISMISS = false;
    private boolean hasEVENT_FULLSCREEN_REQUEST_CLOSE = false;
    private int viewIndex = 0;
    // One manager serves every view: the state above is kept per view, by a manager of its own.
    private final Map<View, ErenFullSreenViewManager> viewStates = new HashMap<>();

    /**
     * The per-view instance also maps the view to itself, so stateOf called on that instance
     * returns this, and setFullScreen runs there instead of forwarding again.
     */
    private ErenFullSreenViewManager stateOf(View view) {
        if (!viewStates.containsKey(view)) {
            ErenFullSreenViewManager state = new ErenFullSreenViewManager();
            state.viewStates.put(view, state);
            viewStates.put(view, state);
        }
        return viewStates.get(view);
    }

    @Override
    public void onDropViewInstance(ReactViewGroup view) {
        super.onDropViewInstance(view);
        // Drops the per-view state along with the view so the map does not keep removed views.
        viewStates.remove(view);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers every event as a direct event whose registration name equals the event name.
        MapBuilder.Builder builder = MapBuilder.builder();
        for (String event : Events) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    @Override
    public void onRequestClose(DialogInterface dialogInterface) {
        // Runs on the per-view instance, which is the listener set on the modal host; a close
        // request is only reported when JavaScript asked for it, and the close itself is left to
        // JavaScript setting fullScreen to false.
        if(hasEVENT_FULLSCREEN_REQUEST_CLOSE){
            ((ReactContext) view.getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(
                    view.getId(),
                    EVENT_FULLSCREEN_REQUEST_CLOSE,
                    null);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
    }

    @ReactProp(name = EVENT_FULLSCREEN_WILL_PRESENT)
    public void setOnVideoFullscreenPlayerWillPresent(View view, boolean willPresent) {
        stateOf(view).hasEVENT_FULLSCREEN_WILL_PRESENT = willPresent;
    }

    @ReactProp(name = EVENT_FULLSCREEN_DID_PRESENT)
    public void setOnVideoFullscreenPlayerDidPresent(View view, boolean didPresent) {
        stateOf(view).hasEVENT_FULLSCREEN_DID_PRESENT = didPresent;
    }

    @ReactProp(name = EVENT_FULLSCREEN_WILL_DISMISS)
    public void setOnVideoFullscreenPlayerWillDismiss(View view, boolean willDismiss) {
        stateOf(view).hasEVENT_FULLSCREEN_WILL_DISMISS = willDismiss;
    }

    @ReactProp(name = EVENT_FULLSCREEN_DID_DISMISS)
    public void setVideoFullscreenPlayerDidDismiss(View view, boolean didDismiss) {
        stateOf(view).hasEVENT_FULLSCREEN_DID_DISMISS = didDismiss;
    }

    @ReactProp(name = EVENT_FULLSCREEN_REQUEST_CLOSE)
    public void setVideoFullscreenRequestClose(View view, boolean requestClose) {
        stateOf(view).hasEVENT_FULLSCREEN_REQUEST_CLOSE = requestClose;
    }

    @ReactProp(name = "fullScreen", defaultBoolean = false)
    public void setFullScreen(final ViewGroup view, boolean fullScreen) {
        // Property calls reach the shared manager, which hands them to the view's own instance.
        if (stateOf(view) != this) {
            stateOf(view).setFullScreen(view, fullScreen);
            return;
        }
        this.view = view;
        if(fullScreen != this.fullScreen) {
            ReactContext context=(ReactContext) view.getContext();
            Activity activity = context.getCurrentActivity();
            // Without an activity nothing changes and fullScreen is not recorded, so the next call
            // with the same value tries again.
            if(activity == null) {
                return;
            }
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            if (fullScreen) {

                if(hasEVENT_FULLSCREEN_WILL_PRESENT) {
                    context.getJSModule(RCTEventEmitter.class).receiveEvent(
                            view.getId(),
                            EVENT_FULLSCREEN_WILL_PRESENT,
                            null);
                }

                // On KitKat and later the sticky immersive flag lets the bars reappear briefly
                // after a swipe and then hide again; older systems get plain fullscreen with
                // hidden navigation.
                int flagUI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // From Android P, content may extend into the display cutout along the short
                // edges.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }

                decorView.setSystemUiVisibility(flagUI);

                // The modal host is created again on each entry, since leaving full screen drops
                // it and sets the field to null.
                if(reactModalHostView==null) {
                    reactModalHostView=new ReactModalHostView(view.getContext());
                    reactModalHostView.setAnimationType("none");
                    reactModalHostView.setOnRequestCloseListener(this);
                    reactModalHostView.setOnShowListener(this);
                    reactModalHostView.setHardwareAccelerated(true);
                }
                parent = (ViewGroup) view.getParent();
                // The index is saved before removal; if the view is not found, the previous index
                // is kept.
                for(int i=0;i<parent.getChildCount();i++){
                    View v=parent.getChildAt(i);
                    if(v == view) {
                        viewIndex = i;
                        break;
                    }
                }
                // A view can have only one parent, so it must leave its parent before joining the
                // modal host.
                parent.removeView(view);
                reactModalHostView.addView(view);

                reactModalHostView.setBackgroundColor(Color.BLACK);

                // Orientation is forced to landscape on entry and to portrait on exit, not
                // restored to what it was before.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                if(hasEVENT_FULLSCREEN_DID_PRESENT) {
                    context.getJSModule(RCTEventEmitter.class).receiveEvent(
                            view.getId(),
                            EVENT_FULLSCREEN_DID_PRESENT,
                            null);
                }

            } else {

                if(hasEVENT_FULLSCREEN_WILL_DISMISS) {
                    context.getJSModule(RCTEventEmitter.class).receiveEvent(
                            view.getId(),
                            EVENT_FULLSCREEN_WILL_DISMISS,
                            null);
                }

                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Reverses the entry: the view moves back into its saved slot, then the modal host
                // is dropped and forgotten.
                reactModalHostView.removeView(view);
                parent.addView(view,viewIndex);
                reactModalHostView.onDropInstance();
                reactModalHostView = null;

                // Clearing the system UI flags and swapping the window flags undoes the hiding
                // done on entry, and the cutout mode returns to default.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    window.setAttributes(lp);
                }
                if(hasEVENT_FULLSCREEN_DID_DISMISS) {
                    context.getJSModule(RCTEventEmitter.class).receiveEvent(
                            view.getId(),
                            EVENT_FULLSCREEN_DID_DISMISS,
                            null);
                }
            }
            // Recorded only after a full transition, so an early return leaves the old state in
            // place.
            this.fullScreen = fullScreen;
        }
    }

    @interface VideoEvents {
    }
}
