package com.bosch.myspin.serversdk.window2;

import android.util.Log;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Class which supports the migration of windows:
 * <b> For transform: </b>
 * Every applied layout parameters and the applied window reference is stored in a {@link SparseArray}
 * with the hashcode of the window as a key. The object of the {@link SparseArray} contains a
 * weak reference to the transformed window and a object of the {@link android.view.WindowManager.LayoutParams}.
 * <b> For restore: </b>
 * The restore is executed by searching in the {@link SparseArray} for the hashcode of the window.
 * If this SparseArray contains a object to this hashcode, then restore all properties, if nothing found
 * do nothing.
 */
public class WindowTransformer {

    private static final String LOG_TAG = "MySpin:WindowTransformer";

    public interface Callback {
        /**
         * This method is called after an object of the {@link android.view.WindowManager.LayoutParams} were created
         * @param outParams The after creating patched {@link android.view.WindowManager.LayoutParams}
         *                  which has to get a call on {@link android.view.ViewManager#updateViewLayout(android.view.View, android.view.ViewGroup.LayoutParams)}
         *                  or {@link android.view.ViewManager#addView(android.view.View, android.view.ViewGroup.LayoutParams)}
         */
        void onWindowTransform(Window window, WindowManager.LayoutParams outParams);

        /**
         * This method is called when a window should restored
         * @param restorableParam The previous {@link android.view.WindowManager.LayoutParams} which has to get a call on
         *                        {@link android.view.ViewManager#updateViewLayout(android.view.View, android.view.ViewGroup.LayoutParams)}
         *                        {@link android.view.ViewManager#addView(android.view.View, android.view.ViewGroup.LayoutParams)}
         */
        void onWindowRestore(Window window, WindowManager.LayoutParams restorableParam);
    }

    /**
     * enabled is a final constant set to true, so the early returns on !enabled in the public
     * methods are never taken.
     */
    private final boolean enabled = true;

    /**
     * Class to store the window reference and the applied / patched layout parameter
     */
    private class StoredWindowParams {

        /**
         * Constructor
         * @param window The transformed window
         * @param newLayoutParams The applied layout parameter
         */
        private StoredWindowParams(Window window, WindowManager.LayoutParams newLayoutParams) {
            // The reference is weak so a stored entry does not keep the window alive.
            // restoreAllWindows skips entries whose window has been collected.
            windowRef = new WeakReference<>(window);
            params = newLayoutParams;
        }

        /**
         * The transformed window
         */
        WeakReference<Window> windowRef = null;

        /**
         * The applied and changed {@link android.view.WindowManager.LayoutParams}
         */
        WindowManager.LayoutParams params = null;
    }

    /**
     * Callback which is fired on transforms
     */
    private Callback callback;

    /**
     * Sparse array that stores the last applied changes by key = hash of window.
     * value = {@link StoredWindowParams}
     */
    private SparseArray<StoredWindowParams> storedParams = new SparseArray<>();

    /**
     * Constructor
     * @param windowCallback The callback to fire for transforms and restores
     */
    public WindowTransformer(Callback windowCallback) {
        // Must not be null once windows are transformed, because both callbacks are invoked
        // without a check.
        this.callback = windowCallback;
    }

    /**
     * Transforms a window at most once per stored entry. A repeat call for a window whose hash is
     * already stored neither calls the callback nor replaces the entry. The same LayoutParams
     * instance handed to onWindowTransform is the one later passed to onWindowRestore.
     */
    public void transformWindow(Window window) {
        if (!enabled) {
            return;
        }
        if (window == null) {
            Log.w(LOG_TAG, "transformWindow(window is null)");
            return;
        }
        Log.d(LOG_TAG, "transformWindow(" + window + ")");
        // No stored parameters available
        if (storedParams.get(window.hashCode()) == null) {
            // Create new layout parameter
            WindowManager.LayoutParams newLayoutParams = new WindowManager.LayoutParams();
            // Notify modification
            callback.onWindowTransform(window, newLayoutParams);
            // Store modified parameters with a weak reference to the window
            StoredWindowParams params = new StoredWindowParams(window, newLayoutParams);
            // Store the params with a key which contains the hash of the window
            storedParams.put(window.hashCode(), params);
        }
        Log.v(LOG_TAG, "-- transformWindow: Size of stored params("+storedParams.size()+")");
    }

    /**
     * onWindowRestore runs at most once per transform, because the entry is removed right after
     * the callback. A null or unknown window is only logged.
     */
    public void restoreWindow(Window window) {
        if (!enabled) {
            return;
        }
        if (window == null) {
            Log.w(LOG_TAG, "restoreWindow(window is null)");
            return;
        }
        Log.d(LOG_TAG, "restoreWindow(" + window + ")");
        // The lookup uses window.hashCode() only. The weak reference is not compared.
        StoredWindowParams storedParam = storedParams.get(window.hashCode());
        if (storedParam != null) {
            if (storedParam.params != null) {
                Log.v(LOG_TAG, "-- restoreWindow: Backup available");
                callback.onWindowRestore(window, storedParam.params);
                // Window is restored so remove the window and value from the map
                storedParams.remove(window.hashCode());
            }
        }
        Log.v(LOG_TAG, "-- restoreWindow: Size of stored params("+storedParams.size()+")");
    }

    public void restoreAllWindows() {
        if (!enabled) {
            return;
        }
        Log.d(LOG_TAG, "restoreAllWindows: Size("+storedParams.size()+")");
        // Entries whose window was collected or whose params are null get no callback. They are
        // still dropped by the clear below.
        for (int i=0; i < storedParams.size(); i++) {
            StoredWindowParams storedParam = storedParams.valueAt(i);
            if (storedParam.windowRef.get() != null && storedParam.params != null) {
                callback.onWindowRestore(storedParam.windowRef.get(), storedParam.params);
            }
        }
        // The map is cleared after the loop rather than inside it, so the valueAt indices stay
        // valid while iterating.
        storedParams.clear();
    }
}
