/*
 * Checked exception thrown by the SDK's listener methods until registerApplication has started the
 * library.
 */
package com.bosch.myspin.serversdk;

/**
 * Thrown when a call needs the library to be started first, see
 * {@link MySpinServerSDK#registerApplication(android.app.Application)}.
 */
public class MySpinException extends Exception {

    public MySpinException(String message) {
        super(message);
    }
}
