package com.bosch.myspin.serversdk;

/**
 * Get informed about the phone call state.
 */
public interface IPhoneCallStateListener {

    /** unknown phone call state */
    int PHONECALLSTATE_UNKNOWN = -1;

    /** phone call received at headunit */
    int PHONECALLSTATE_RECEIVED = 1;

    /** phone call started at headunit */
    int PHONECALLSTATE_STARTED = 2;

    /** phone call active at headunit */
    int PHONECALLSTATE_ACTIVE = 3;

    /** phone call ended at headunit */
    int PHONECALLSTATE_ENDED = 4;

    /** call waiting at headunit */
    int PHONECALLSTATE_WAITING = 5;

    /** phone call rejected at headunit */
    int PHONECALLSTATE_REJECTED = 6;

    /**
     * Notify a phonecallstate change.
     * @param phoneCallState changed state of the phone call.
     * accepted values: {@link #PHONECALLSTATE_UNKNOWN}, {@link #PHONECALLSTATE_RECEIVED},
     * {@link #PHONECALLSTATE_STARTED}, {@link #PHONECALLSTATE_ACTIVE}, {@link #PHONECALLSTATE_ENDED}, {@link #PHONECALLSTATE_WAITING},
     * {@link #PHONECALLSTATE_REJECTED}
     */
    void onPhoneCallStateChanged(int phoneCallState);
}
