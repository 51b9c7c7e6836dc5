package com.facebook.react;

/*
 * Stand-in for the JavaScript side of React Native and its native bridge, which can't run on a
 * JVM. It plays the JS app's part: it takes the packages from the app's ReactNativeHost, creates
 * their native modules and view managers as the bridge does, creates views and sets their props
 * as the UI manager does, calls module methods, and records every call that native code makes
 * into JS (events, callbacks through JS modules) so that it can be read back.
 */

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.ChoreographerCompat;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public class JsHost {
  /** Each call native code made into JS: {JS module name, method name, arguments...}. */
  public final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());
  public final ReactApplicationContext context;
  public final ThemedReactContext themedContext;
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  public final Map<String, ViewManager> managers = new LinkedHashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private int nextTag = 3;

  /** Starts the packages of the application's ReactNativeHost with the given activity resumed. */
  public JsHost(ReactApplication app, Activity activity) {
    this(app.getReactNativeHost().getPackages(), activity);
  }

  public JsHost(List<ReactPackage> packages, Activity activity) {
    context = new ReactApplicationContext(activity.getApplication());
    context.initializeWithInstance(catalystInstance());
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context);
    // a fresh start of the app's process: RN's choreographer singletons would still hold the
    // Choreographer of an earlier start's main looper
    for (Class<?> c : new Class<?>[] {ReactChoreographer.class, ChoreographerCompat.class}) {
      try {
        Field instance = c.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
    ReactChoreographer.initialize();
    if (!Fresco.hasBeenInitialized()) {
      // RN's FrescoModule does this on a device
      Fresco.initialize(activity.getApplication());
    }
    List<ViewManager> all = new ArrayList<>();
    for (ReactPackage p : packages) {
      all.addAll(p.createViewManagers(context));
    }
    for (ViewManager m : all) {
      managers.put(m.getName(), m);
    }
    modules.put(UIManagerModule.NAME, new UIManagerModule(context, all, -1));
    for (ReactPackage p : packages) {
      if (p instanceof TurboReactPackage) {
        continue; // RN's own modules: created lazily by the bridge, none is needed here
      }
      for (NativeModule m : p.createNativeModules(context)) {
        modules.put(m.getName(), m);
      }
    }
    for (NativeModule m : modules.values()) {
      m.initialize();
    }
    context.onHostResume(activity);
    themedContext = new ThemedReactContext(context, activity);
  }

  @SuppressWarnings("unchecked")
  public <T extends NativeModule> T module(String name) {
    return (T) modules.get(name);
  }

  /** Creates a view with the named manager, gives it a tag and its props, as the UI manager does. */
  @SuppressWarnings("unchecked")
  public <T extends View> T createView(String managerName, Object... props) {
    ViewManager m = managers.get(managerName);
    View view = m.createView(themedContext, null, null, null);
    view.setId(nextTag);
    nextTag += 2;
    setProps(view, managerName, props);
    return (T) view;
  }

  public void setProps(View view, String managerName, Object... props) {
    managers.get(managerName).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
  }

  /** Adds the view to the activity's content, at the given size in pixels, and lays it out. */
  public void attach(View view, int width, int height) {
    Activity activity = themedContext.getCurrentActivity();
    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, width, height);
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
  }

  /** The arguments of each recorded call into JS that carried the given event name. */
  public List<Object[]> events(String eventName) {
    List<Object[]> found = new ArrayList<>();
    synchronized (calls) {
      for (Object[] call : calls) {
        for (int i = 2; i < call.length; i++) {
          if (eventName.equals(call[i])) {
            found.add(call);
            break;
          }
        }
      }
    }
    return found;
  }

  private CatalystInstance catalystInstance() {
    MessageQueueThread queue = proxy(MessageQueueThread.class, (method, args) -> {
      switch (method) {
        case "runOnQueue":
          main.post((Runnable) args[0]);
          return null;
        case "callOnQueue":
          FutureTask<Object> task = new FutureTask<>((java.util.concurrent.Callable<Object>) args[0]);
          main.post(task);
          return task;
        case "isOnThread":
          return Looper.myLooper() == Looper.getMainLooper();
        default:
          return null;
      }
    });
    ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (method, args) -> queue);
    return proxy(CatalystInstance.class, (method, args) -> {
      switch (method) {
        case "getReactQueueConfiguration":
          return queues;
        case "getJSModule":
          return jsModule((Class<? extends JavaScriptModule>) args[0]);
        case "getNativeModule":
          if (args[0] instanceof String) {
            return modules.get(args[0]);
          }
          for (NativeModule m : modules.values()) {
            if (((Class<?>) args[0]).isInstance(m)) {
              return m;
            }
          }
          return null;
        case "hasNativeModule":
          return modules.values().stream().anyMatch(m -> ((Class<?>) args[0]).isInstance(m));
        case "getNativeModules":
          return modules.values();
        case "isDestroyed":
        case "hasRunJSBundle":
          return false;
        default:
          return null;
      }
    });
  }

  private Object jsModule(Class<? extends JavaScriptModule> cls) {
    return proxy(cls, (method, args) -> {
      Object[] call = new Object[2 + (args == null ? 0 : args.length)];
      call[0] = cls.getSimpleName();
      call[1] = method;
      if (args != null) {
        System.arraycopy(args, 0, call, 2, args.length);
      }
      calls.add(call);
      return null;
    });
  }

  private interface Handling {
    Object handle(String method, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Handling handling) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
              case "hashCode": return System.identityHashCode(self);
              case "equals": return self == args[0];
              default: return type.getSimpleName();
            }
          }
          return handling.handle(method.getName(), args);
        });
  }
}
