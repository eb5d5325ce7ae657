/*
 * Singleton that links the app's activities to the host's calls. start creates the analytics
 * tracker and registers for activity lifecycle events; it must run before onConnected, which uses
 * the tracker. onConnected builds the touch injector, keyboard size and window transformer for the
 * car screen, then attaches the activity resumed at that moment. Later resumes attach themselves
 * while connected, and a non-null touchInjector is what marks the connection. Attaching transforms
 * the window, adds the keyboard, puts the decor view on top of views and shows the status window;
 * onActivityStopped and onDisconnected undo these steps.
 */
package com.bosch.myspin.serversdk.service.client;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.serversdk.IOnCarDataChangeListener;
import com.bosch.myspin.serversdk.IPhoneCallStateListener;
import com.bosch.myspin.serversdk.utils.ConnectedStatusWindow;
import com.bosch.myspin.serversdk.window.ConnectedWindowTransformation;
import com.bosch.myspin.serversdk.window2.WindowTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the library's parts to the host, the phone-side service that links the phone to the car's
 * head unit. The host makes its calls (onConnected and those below it) on the main thread. While
 * the head unit is connected, the app's resumed activity is shown on the car's screen and the view
 * on top of {@link #views} gets the car's touches.
 */
public class ServiceClient implements Application.ActivityLifecycleCallbacks, ViewGroup.OnHierarchyChangeListener {

    private static ServiceClient instance = null;

    /**
     * The views shown on the car's screen, the one on top last.
     */
    final List<View> views = new ArrayList<>();

    /**
     * Activities whose windows are currently transformed. The list guards attach against a second
     * pass and tells onActivityStopped which windows to restore.
     */
    private final List<Activity> attachedActivities = new ArrayList<>();
    private final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /**
     * Copy-on-write lists iterate over a snapshot, so a listener that registers or unregisters
     * during a dispatch changes only later dispatches.
     */
    private final CopyOnWriteArrayList<IOnCarDataChangeListener> carDataListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IPhoneCallStateListener> phoneCallStateListeners = new CopyOnWriteArrayList<>();
    private AnalyticsTracker analyticsTracker;
    /**
     * Kept while disconnected too, so onConnected can attach the activity that is already on
     * screen.
     */
    private Activity resumedActivity;

    /**
     * Set only while the head unit is connected.
     */
    private TouchInjector touchInjector;
    private WindowTransformer windowTransformer;

    public static synchronized ServiceClient getInstance() {
        if (instance == null) {
            instance = new ServiceClient();
        }
        return instance;
    }

    /**
     * Called once, when the app starts the library.
     */
    public void start(Application application) {
        analyticsTracker = new AnalyticsTracker(application);
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Puts the view on top; a view already listed moves there.
     */
    public void addView(View view) {
        // Removing first keeps each view listed once: with [A, B], addView(A) gives [B, A].
        views.remove(view);
        views.add(view);
    }

    public void removeView(View view) {
        views.remove(view);
    }

    public void registerCarDataListener(IOnCarDataChangeListener listener) {
        carDataListeners.addIfAbsent(listener);
    }

    public void unregisterCarDataListener(IOnCarDataChangeListener listener) {
        carDataListeners.remove(listener);
    }

    public void registerPhoneCallStateListener(IPhoneCallStateListener listener) {
        phoneCallStateListeners.addIfAbsent(listener);
    }

    public void unregisterPhoneCallStateListener(IPhoneCallStateListener listener) {
        phoneCallStateListeners.remove(listener);
    }

    /**
     * Host: the head unit has connected.
     * @param width the car screen's width in pixels
     * @param height the car screen's height in pixels
     * @param touchScale the factor for the car's touch coordinates
     */
    public void onConnected(int width, int height, float touchScale) {
        analyticsTracker.onConnectionChanged(true);
        touchInjector = new TouchInjector(touchScale);
        keyboardHandler.setKeyboardSize(width, height);
        // Built before the attach below, which needs it.
        windowTransformer = new WindowTransformer(new ConnectedWindowTransformation(width, height));
        // An activity resumed before the connection is attached here; one resumed after it is
        // attached by onActivityResumed.
        if (resumedActivity != null) {
            attach(resumedActivity);
        }
    }

    /**
     * Host: the head unit has disconnected.
     */
    public void onDisconnected() {
        windowTransformer.restoreAllWindows();
        if (keyboardHandler.isKeyboardVisible()) {
            keyboardHandler.hideKeyboard();
        }
        // The status windows are hidden before the list is cleared, which would lose track of
        // them.
        for (Activity activity : attachedActivities) {
            ConnectedStatusWindow.getInstance(activity).hide();
        }
        attachedActivities.clear();
        views.clear();
        // Nulling marks the disconnection: later touches are dropped and later resumes no longer
        // attach.
        touchInjector = null;
        analyticsTracker.onConnectionChanged(false);
    }

    /**
     * Host: one frame of the car's touches, in the form {@link TouchInjector} takes. Ignored while
     * the head unit is not connected.
     */
    public void onTouchEvent(int[] action, int[] x, int[] y, int[] id, int count) {
        if (touchInjector != null) {
            touchInjector.dispatchPointerEvents(action, x, y, id, count);
        }
    }

    /**
     * Host: the car's location.
     */
    public void onCarLocationChanged(Location location) {
        // Listeners are called in registration order, on the caller's thread.
        for (IOnCarDataChangeListener listener : carDataListeners) {
            listener.onLocationUpdate(location);
        }
    }

    /**
     * Host: the car's day/night mode.
     */
    public void onDayNightModeChanged(boolean isNightMode) {
        for (IOnCarDataChangeListener listener : carDataListeners) {
            listener.onDayNightModeChanged(isNightMode);
        }
    }

    /**
     * Host: whether the car stands still.
     */
    public void onCarStationaryStatusChanged(boolean isCarStationary) {
        for (IOnCarDataChangeListener listener : carDataListeners) {
            listener.onCarStationaryStatusChanged(isCarStationary);
        }
    }

    /**
     * Host: the phone call state, one of the constants of {@link IPhoneCallStateListener}.
     */
    public void onPhoneCallStateChanged(int phoneCallState) {
        for (IPhoneCallStateListener listener : phoneCallStateListeners) {
            listener.onPhoneCallStateChanged(phoneCallState);
        }
    }

    /**
     * Shows the activity on the car's screen. An activity already shown is left as it is.
     */
    private void attach(Activity activity) {
        // An activity paused and resumed without being stopped is still listed, so its window is
        // not transformed twice.
        if (attachedActivities.contains(activity)) {
            return;
        }
        attachedActivities.add(activity);
        windowTransformer.transformWindow(activity.getWindow());
        keyboardHandler.addKeyboardToActivity(activity);
        addView(activity.getWindow().getDecorView());
        ConnectedStatusWindow.getInstance(activity).show();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded even while disconnected; the attach below runs only while a touch injector
        // exists, that is, while connected.
        resumedActivity = activity;
        analyticsTracker.onVisibilityChanged(true);
        if (touchInjector != null) {
            attach(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the pausing activity is the stored one, so a pause of any other
        // activity leaves the stored one in place.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        analyticsTracker.onVisibilityChanged(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The keyboard handler hears of every stop, while the window steps below run only for
        // activities that attach handled.
        keyboardHandler.onActivityStopped(activity);
        // remove returns true only for a listed activity, so windows that were never attached are
        // not restored.
        if (attachedActivities.remove(activity)) {
            views.remove(activity.getWindow().getDecorView());
            windowTransformer.restoreWindow(activity.getWindow());
            ConnectedStatusWindow.getInstance(activity).hide();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Releases the per-activity status window for every destroyed activity, attached or not.
        ConnectedStatusWindow.release(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Additions and removals among the content view's direct children both go to the same
        // keyboard handler call.
        keyboardHandler.onLayoutChanged(parent, child);
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        keyboardHandler.onLayoutChanged(parent, child);
    }
}
