/*
 * Turns per-frame raw touch arrays into MotionEvents for the last view in the ServiceClient's view
 * list. Up to 10 active pointers are kept in parallel slot arrays, pointerProperties for ids and
 * pointerCoords for positions, with the first pointerCount slots in use. Each frame, slots whose
 * id is missing from the frame are dropped first. Then each touch is mapped to a down,
 * pointer-down, up, pointer-up or move event, and its scaled coordinates are written into its
 * slot. After dispatch, lifted pointers are removed, unseen ids are added, and all slots are reset
 * once every touch in the frame is an up. downTime and eventTime persist across calls so one
 * gesture keeps consistent timing.
 */
package com.bosch.myspin.serversdk.service.client;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

/**
 * Converts raw touch data into MotionEvents and dispatches them to the topmost view.
 * The dispatch only does the pointer handling
 */
class TouchInjector {
    private ServiceClient serviceClient;

    private int pointerCount = 0;

    private long downTime = 0;
    private long eventTime = 0;

    /**
     * Factor from input coordinates to view pixels; with scale 1.5, tx 100 becomes x 150.
     */
    private float scale = 1.0f;

    // pointers
    private PointerCoords[] pointerCoords = null;
    private PointerProperties[] pointerProperties = null;

    TouchInjector(float scale) {
        serviceClient = ServiceClient.getInstance();
        this.scale = scale;

        initPointers();
    }

    void dispatchPointerEvents(int[] taction, int[] tx, int[] ty, int[] tid, int tcount) {
        if (serviceClient.views.size() == 0) {
            return;
        }
        // The last view in the list is the target for every event in the frame.
        View view = serviceClient.views.get(serviceClient.views.size() - 1);

        // If the slots hold ids 3 and 7 and the frame carries only 7, slot 0 is dropped and id 7
        // moves into slot 0.
        releaseStalePointers(tcount, tid);

        int action = -1;
        // Only the first touch is tested; with view height 480 and scale 1 the limit is 600, so a
        // ty of 650 ends the gesture. The slots are not reset here, and the up event uses the
        // downTime of the last down.
        if (ty[0] * scale > view.getHeight() * 1.25f) {
            // A touch far below the view just ends the gesture with an up event.
            pointerCoords[0].y = 0f;
            pointerCoords[0].x = tx[0] * scale;
            MotionEvent evt = MotionEvent.obtain(
                    downTime,
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    1,
                    pointerProperties, pointerCoords,
                    0, 0,
                    1.0f, 1.0f,
                    0, 0, 0, 0);
            view.dispatchTouchEvent(evt);
            evt.recycle();
            return;
        }

        for (int i = 0; i < tcount; i++) {
            action = -1;
            switch (taction[i]) {
                case 0: // ACTION_DOWN:
                    addPointer(tid[i]);
                    if (pointerCount == 1) {
                        action = MotionEvent.ACTION_DOWN;
                        downTime = SystemClock.uptimeMillis();
                        eventTime = downTime;
                    } else {
                        int index = findPointerIndex(tid[i]);
                        // A second finger placed in slot 1 gives ACTION_POINTER_DOWN (5) | (1 <<
                        // 8) = 0x105.
                        action = MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_ID_SHIFT);
                    }
                    break;
                case 1: // ACTION_UP:
                    // Up and move times advance by a fixed 10 ms per event rather than reading the
                    // clock; only a first down takes the clock time.
                    eventTime += 10;
                    if (pointerCount > 1) {
                        int index = findPointerIndex(tid[i]);
                        // An up for an id not in the slots leaves action at -1, so nothing is
                        // dispatched for it.
                        if (index >= 0 && index < 10) {
                            action = MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_ID_SHIFT);
                        }
                    } else {
                        action = MotionEvent.ACTION_UP;
                    }
                    break;
                case 2: // ACTION_MOVE:
                    action = MotionEvent.ACTION_MOVE;
                    eventTime += 10;
                    break;
                // Unknown action codes still update the pointer's coordinates but dispatch
                // nothing.
                default:
                    break;
            }

            // update coordinates
            PointerCoords ptc = getPointerCoords(tid[i]);
            if (ptc != null) {
                ptc.x = tx[i] * scale;
                ptc.y = ty[i] * scale;
            }

            if (action > -1 && pointerCount > 0) {
                // With a single touch in the frame, slot 0 is forced to id 0 and that touch's
                // position, so single-finger events always carry pointer id 0.
                if (tcount == 1) {
                    pointerProperties[0].id = 0;
                    pointerCoords[0].x = tx[0] * scale;
                    pointerCoords[0].y = ty[0] * scale;
                }

                if (pointerCount > 10) {
                    pointerCount = 10;
                }

                MotionEvent evt = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        action,
                        pointerCount,
                        pointerProperties, pointerCoords,
                        0, 0,
                        1.0f, 1.0f,
                        0, 0, 0, 0);
                view.dispatchTouchEvent(evt);
                evt.recycle();
            }

            // end contact for this pointer
            if (taction[i] == 1) {
                removePointerById(tid[i]);
            }
        }

        // Ids that have no slot yet, such as a move without an earlier down, get one now so the
        // next frame's stale check keeps them.
        updatePointerCoords(tcount, tid, tx, ty);

        // no more contact in this frame -> invalidate pointer list
        boolean allPointerUp = true;

        // An empty frame with tcount 0 skips this loop and so counts as all up, which resets the
        // slots.
        for (int z = 0; z < tcount; z++) {
            if (taction[z] != 1) {
                allPointerUp = false;
                break;
            }
        }

        if (allPointerUp) {
            // Creates fresh slot arrays rather than clearing the old ones, which also restores the
            // default pressure, size, tool type and id.
            this.initPointers();
            pointerCount = 0;
        }
    }

    /** 
     * release stale pointer (not in contact anymore) 
     */
    private void releaseStalePointers(int tcount, int[] tid) {
        if (pointerCount > 10) {
            pointerCount = 10;
        }

        // The limit applies only inside this method; the caller's loops still use the original
        // tcount.
        if (tcount > tid.length) {
            tcount = tid.length;
        }

        // The loop runs backwards because removePointer fills the gap from the last slot, and that
        // slot has already been checked by the time it moves.
        for (int i = pointerCount - 1; i >= 0; i--) {
            int iid = pointerProperties[i].id;
            boolean isIdFound = false;

            for (int j = 0; j < tcount; j++) {
                if (iid == tid[j]) {
                    isIdFound = true;
                    break;
                }
            }

            if (!isIdFound) {
                removePointer(i);
            }
        }   
    }

    private void updatePointerCoords(int tcount, int[] tid, int[] tx, int[] ty) {
        for (int i = 0; i < tcount; i++) {
            if (findPointerIndex(tid[i]) < 0) {
                // add it
                addPointer(tid[i]);
                PointerCoords ptc = getPointerCoords(tid[i]);
                if (ptc != null) {
                    ptc.x = tx[i] * scale;
                    ptc.y = ty[i] * scale;
                }
            }
        }
    }

    /**
     * removes pointer at specified index 
     */
    private void removePointer(int indexToRemove) {
        // Swap-with-last removal does not keep slot order: ids [3, 7, 9] minus index 0 become [9,
        // 7] with a count of 2; only id, x and y are copied.
        if (indexToRemove >= 0 && indexToRemove < 10 && pointerCount <= 10) {
            // only copy when item count > 1 and not simply reset last element
            if (pointerCount > 1) {
                pointerProperties[indexToRemove].id = pointerProperties[pointerCount - 1].id;
                pointerCoords[indexToRemove].x = pointerCoords[pointerCount - 1].x;
                pointerCoords[indexToRemove].y = pointerCoords[pointerCount - 1].y;
            }
            if (pointerCount > 0) {
                pointerCount--;
            }
        }
    }

    /**
     * looks for pointer with given ID 
     */
    private int findPointerIndex(int tid) {
        // Returns -1 when the id is absent; a linear scan is enough over at most 10 slots.
        int pointerIndex = -1;

        if (pointerCount > 10) {
            pointerCount = 10;
        }

        for (int i = 0; i < pointerCount; i++) {
            if (pointerProperties[i].id == tid) {
                pointerIndex = i;
                break;
            }
        }

        return pointerIndex;
    }

    private void addPointer(int id) {
        // When all 10 slots are full, a new id is dropped, and an id already present is not added
        // twice.
        if (pointerCount < 10) {
            if (findPointerIndex(id) < 0) {
                pointerProperties[pointerCount].id = id;
                pointerCount++;
            }
        }
    }

    private void removePointerById(int id) {
        int index = findPointerIndex(id);
        if (index >= 0) {
            removePointer(index);
        }
    }

    private PointerCoords getPointerCoords(int id) {
        PointerCoords coords = null;
        int index = findPointerIndex(id);

        if (index >= 0 && index < 10) {
            coords = pointerCoords[index];
        }

        return coords;
    }

    /**
     * Every slot starts with pressure and size 0.5, finger tool type and id 0.
     */
    private void initPointers() {
        pointerCoords = new PointerCoords[10];
        for (int i = 0; i < 10; i++) {
            PointerCoords ptc = new PointerCoords();
            ptc.pressure = 0.5f;
            ptc.size = 0.5f;
            pointerCoords[i] = ptc;
        }

        pointerProperties = new PointerProperties[10];
        for (int i = 0; i < 10; i++) {
            PointerProperties ptp = new PointerProperties();
            ptp.toolType = MotionEvent.TOOL_TYPE_FINGER;
            ptp.id = 0;
            pointerProperties[i] = ptp;
        }
    }
}
