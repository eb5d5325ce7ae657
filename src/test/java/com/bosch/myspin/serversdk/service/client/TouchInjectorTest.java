/*
 * Feeds pointer frames to a TouchInjector at scale 1 and records a copy of every MotionEvent it
 * dispatches. The only target is an 800 by 400 view placed in the service client's views list.
 * Each frame gives per-pointer action codes (0 down, 1 up, 2 move), positions and ids. The tests
 * check the resulting action, pointer index and pointer count across multi-touch sequences.
 */
package com.bosch.myspin.serversdk.service.client;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.bosch.myspin.serversdk.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchInjectorTest {

    /**
     * Events are stored as copies because the dispatcher may reuse or recycle an event once
     * dispatch returns.
     */
    private final List<MotionEvent> events = new ArrayList<>();
    private TouchInjector injector;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibrary();
        View view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                events.add(MotionEvent.obtain(event));
                return true;
            }
        };
        view.layout(0, 0, 800, 400);
        // The view is the only entry in views, so it receives every injected event.
        ServiceClient.getInstance().views.add(view);
        injector = new TouchInjector(1f);
    }

    private void frame(int[] action, int[] id) {
        int[] x = new int[action.length];
        int[] y = new int[action.length];
        for (int i = 0; i < action.length; i++) {
            // Position follows the id: id 0 is at x 100 and id 1 at x 150, both at y 100.
            x[i] = 100 + 50 * id[i];
            y[i] = 100;
        }
        injector.dispatchPointerEvents(action, x, y, id, action.length);
    }

    private MotionEvent last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void secondFingerGoesDownAndUpWithItsIndex() {
        frame(new int[] {0}, new int[] {0});
        assertEquals(MotionEvent.ACTION_DOWN, last().getAction());

        // Pointer id 1 going down gives ACTION_POINTER_DOWN with pointer index 1, two pointers,
        // and the second pointer at x 150.
        frame(new int[] {2, 0}, new int[] {0, 1});
        assertEquals(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last().getAction());
        assertEquals(2, last().getPointerCount());
        assertEquals(150f, last().getX(1), 0f);

        // Pointer id 1 going up gives ACTION_POINTER_UP with index 1, and releasing id 0 then
        // gives a plain ACTION_UP with one pointer.
        frame(new int[] {2, 1}, new int[] {0, 1});
        assertEquals(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last().getAction());

        frame(new int[] {1}, new int[] {0});
        assertEquals(MotionEvent.ACTION_UP, last().getAction());
        assertEquals(1, last().getPointerCount());
    }

    @Test
    public void pointerMissingFromAFrameIsReleased() {
        frame(new int[] {0}, new int[] {0});
        frame(new int[] {2, 0}, new int[] {0, 1});

        // Pointer id 0 is absent from this frame, and the last event is a move of the remaining
        // pointer alone.
        frame(new int[] {2}, new int[] {1});

        assertEquals(MotionEvent.ACTION_MOVE, last().getAction());
        assertEquals(1, last().getPointerCount());
    }

    @Test
    public void gestureWithANonZeroIdLeavesNoPointerBehind() {
        // A full down, move, up gesture on id 5 comes first; the following id 0 gesture must
        // produce only a one-pointer down and an up.
        frame(new int[] {0}, new int[] {5});
        frame(new int[] {2}, new int[] {5});
        frame(new int[] {1}, new int[] {5});
        events.clear();

        frame(new int[] {0}, new int[] {0});
        frame(new int[] {1}, new int[] {0});

        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(1, events.get(0).getPointerCount());
        assertEquals(MotionEvent.ACTION_UP, events.get(1).getAction());
    }

    @Test
    public void touchFarBelowTheViewEndsTheGesture() {
        frame(new int[] {0}, new int[] {0});

        // Here y is 501, well below the 400 px high view, so the gesture ends with ACTION_UP; with
        // only two events in total, no move was dispatched.
        injector.dispatchPointerEvents(new int[] {2}, new int[] {100}, new int[] {501}, new int[] {0}, 1);

        assertEquals(MotionEvent.ACTION_UP, last().getAction());
        assertEquals(2, events.size());
    }
}
