/*
 * Holds one Context in a lazily created singleton. getContext throws a RuntimeException until a
 * non-null context has been set, and setting null makes it throw again.
 */
package com.bosch.myspin.serversdk.service.client;

import android.content.Context;

public class ContextHolder {

    private Context context;

    private static ContextHolder instance = null;

    private boolean initialized = false;

    public static ContextHolder getInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }

    /**
     * Keeps initialized equal to whether context is non-null, so the check in getContext follows
     * every setContext call.
     */
    private void updateInitialized() {
        if (context != null) {
            initialized = true;
        }
        else {
            initialized = false;
        }
    }

    private void checkInitialized() {
        if (!initialized) {
            throw new RuntimeException(this.getClass().getSimpleName() + " not initialized yet!");
        }
    }

    public void setContext(Context newContext) {
        context = newContext;
        updateInitialized();
    }

    public Context getContext() {
        checkInitialized();
        return context;
    }
}
