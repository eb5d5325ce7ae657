/*
 * Lazily created singleton that guards access to ServiceClient. registerApplication stores the
 * application in ContextHolder and starts ServiceClient once. Every listener method goes through
 * getServiceClient, which throws MySpinException until that has happened. Both read the started
 * flag under the instance's lock, so two threads starting the library at once still start
 * ServiceClient only once.
 */
package com.bosch.myspin.serversdk;

import android.app.Application;

import com.bosch.myspin.serversdk.service.client.ContextHolder;
import com.bosch.myspin.serversdk.service.client.ServiceClient;

/**
 * The app's entry point. The app starts the library once with
 * {@link #registerApplication(Application)}; from then on its resumed activity is shown on the car's
 * screen while the head unit is connected, and the listeners registered here get the car's data and
 * the phone call state.
 */
public class MySpinServerSDK {

    private static MySpinServerSDK instance = null;

    /**
     * Set only after both steps succeed; if start throws, a later registerApplication tries again.
     */
    private boolean started = false;

    /**
     * Synchronized on the class, so concurrent first calls still get one instance.
     */
    public static synchronized MySpinServerSDK sharedInstance() {
        if (instance == null) {
            instance = new MySpinServerSDK();
        }
        return instance;
    }

    /**
     * Starts the library for the app. Later calls do nothing.
     */
    public synchronized void registerApplication(Application application) {
        if (started) {
            return;
        }
        ContextHolder.getInstance().setContext(application);
        ServiceClient.getInstance().start(application);
        started = true;
    }

    /**
     * A listener registered twice is kept once.
     * @throws MySpinException while the app has not started the library
     */
    public void registerCarDataChangedListener(IOnCarDataChangeListener listener) throws MySpinException {
        getServiceClient().registerCarDataListener(listener);
    }

    /**
     * @throws MySpinException while the app has not started the library
     */
    public void unregisterCarDataChangedListener(IOnCarDataChangeListener listener) throws MySpinException {
        // Removing a listener that was never registered does nothing.
        getServiceClient().unregisterCarDataListener(listener);
    }

    /**
     * A listener registered twice is kept once.
     * @throws MySpinException while the app has not started the library
     */
    public void registerPhoneCallStateListener(IPhoneCallStateListener listener) throws MySpinException {
        getServiceClient().registerPhoneCallStateListener(listener);
    }

    /**
     * @throws MySpinException while the app has not started the library
     */
    public void unregisterPhoneCallStateListener(IPhoneCallStateListener listener) throws MySpinException {
        getServiceClient().unregisterPhoneCallStateListener(listener);
    }

    /**
     * Shares the lock with registerApplication, so a caller never sees started true while start is
     * still running.
     */
    private synchronized ServiceClient getServiceClient() throws MySpinException {
        if (!started) {
            throw new MySpinException("The library is not started: call registerApplication first");
        }
        return ServiceClient.getInstance();
    }
}
