/*
 * Drives the ServiceClient singleton as the car-side service would: connect, disconnect, touch
 * frames, car data and phone call state. The test activities are TestSupport activities with a
 * text field. setUp resets the library, registers the application and starts one activity, so
 * every test begins registered with a resumed activity. Assertions read the client's views list,
 * whose last entry is the topmost window. They also read the views recorded by the window manager
 * shadow, the activity's window attributes and the analytics event counts. Touches go in as
 * parallel arrays of action, x, y, pointer id and count, with action 0 for down and 1 for up.
 */
package com.bosch.myspin.serversdk.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.bosch.myspin.serversdk.IOnCarDataChangeListener;
import com.bosch.myspin.serversdk.IPhoneCallStateListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.TestSupport;
import com.bosch.myspin.serversdk.dialog.DialogHandler;
import com.bosch.myspin.serversdk.keyboard.OnScreenKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {

    /**
     * Fetched after registration in setUp, so it is the instance that the registered library uses.
     */
    private ServiceClient client;
    /**
     * Kept so that a test can stop the first activity later.
     */
    private ActivityController<TestSupport.EditActivity> controller;
    private TestSupport.EditActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibrary();
        MySpinServerSDK.sharedInstance().registerApplication(RuntimeEnvironment.getApplication());
        client = ServiceClient.getInstance();
        controller = Robolectric.buildActivity(TestSupport.EditActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windowViews() {
        // Counting these before and after a step shows whether a window was added or removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /**
     * A one-pointer down frame followed by an up frame for pointer id 0 at the same point.
     */
    private void tap(int x, int y) {
        client.onTouchEvent(new int[] {0}, new int[] {x}, new int[] {y}, new int[] {0}, 1);
        client.onTouchEvent(new int[] {1}, new int[] {x}, new int[] {y}, new int[] {0}, 1);
    }

    @Test
    public void connectShowsTheResumedActivityOnTheCar() {
        int windows = windowViews().size();
        // Connects with a car screen of 800 by 480 at scale 1.
        client.onConnected(800, 480, 1f);

        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // The activity window is resized to the car screen and made fullscreen.
        assertEquals(800, attributes.width);
        assertEquals(480, attributes.height);
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View decor = activity.getWindow().getDecorView();
        // A keyboard is attached to the decor view, and the decor becomes the topmost view.
        assertNotNull(TestSupport.findKeyboard(decor));
        assertSame(decor, client.views.get(client.views.size() - 1));
        // Connecting adds exactly one window and sends exactly one start event.
        assertEquals(windows + 1, windowViews().size());
        assertEquals(1, TestSupport.analyticsEvents("startEvent"));
    }

    @Test
    public void disconnectRestoresAndHides() {
        // Counted before connecting, so disconnect must return the window count to this value.
        int windows = windowViews().size();
        client.onConnected(800, 480, 1f);
        OnScreenKeyboard keyboard = TestSupport.findKeyboard(activity.getWindow().getDecorView());
        // The keyboard is shown first so that the test can see disconnect hide it.
        keyboard.show();
        client.onDisconnected();

        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Width returns to MATCH_PARENT and the fullscreen flag is cleared.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, attributes.width);
        assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(windows, windowViews().size());
        assertEquals(View.GONE, keyboard.getVisibility());
        assertTrue(client.views.isEmpty());
        assertEquals(1, TestSupport.analyticsEvents("stopEvent"));
    }

    @Test
    public void activitiesFollowTheCarScreenWhileConnected() {
        client.onConnected(800, 480, 1f);
        // An activity started while connected becomes the topmost view without any further call.
        TestSupport.EditActivity second = Robolectric.buildActivity(TestSupport.EditActivity.class).setup().get();
        assertSame(second.getWindow().getDecorView(), client.views.get(client.views.size() - 1));

        // Stopping the first activity removes its decor and restores its width, while the second
        // activity keeps the car width of 800.
        controller.stop();
        assertFalse(client.views.contains(activity.getWindow().getDecorView()));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().width);
        assertEquals(800, second.getWindow().getAttributes().width);
    }

    @Test
    public void touchOnTheTextFieldShowsTheKeyboard() {
        client.onConnected(800, 480, 1f);
        // The looper is drained so the layout is done before the field's position is read.
        idle();
        int[] location = new int[2];
        activity.editText.getLocationInWindow(location);

        // Taps 20 px inside the field's left edge at its vertical centre.
        tap(location[0] + 20, location[1] + activity.editText.getHeight() / 2);

        assertEquals(View.VISIBLE, TestSupport.findKeyboard(activity.getWindow().getDecorView()).getVisibility());
    }

    @Test
    public void textFieldAddedWhileConnectedGetsTheKeyboard() {
        client.onConnected(800, 480, 1f);
        EditText added = new EditText(activity);
        // The field does not exist at connect time, yet tapping it must still show the keyboard.
        activity.setContentView(added);
        idle();
        int[] location = new int[2];
        added.getLocationInWindow(location);

        tap(location[0] + 20, location[1] + 10);

        assertEquals(View.VISIBLE, TestSupport.findKeyboard(activity.getWindow().getDecorView()).getVisibility());
    }

    @Test
    public void touchesAreIgnoredWhileDisconnected() {
        final List<Integer> actions = new ArrayList<>();
        activity.editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                actions.add(event.getAction());
                return true;
            }
        });
        // The decor is added to views without connecting, so only the disconnected state can keep
        // the tap from reaching the field.
        client.views.add(activity.getWindow().getDecorView());
        int[] location = new int[2];
        activity.editText.getLocationInWindow(location);

        tap(location[0] + 20, location[1] + 10);

        assertTrue(actions.isEmpty());
    }

    @Test
    public void carDataAndPhoneCallStateReachRegisteredListeners() throws MySpinException {
        final List<Object> received = new ArrayList<>();
        IOnCarDataChangeListener carListener = new IOnCarDataChangeListener() {
            @Override
            public void onCarStationaryStatusChanged(boolean isCarStationary) {
                received.add("stationary " + isCarStationary);
            }

            @Override
            public void onDayNightModeChanged(boolean isNightMode) {
                received.add("night " + isNightMode);
            }

            @Override
            public void onLocationUpdate(Location location) {
                received.add(location);
            }
        };
        IPhoneCallStateListener callListener = new IPhoneCallStateListener() {
            @Override
            public void onPhoneCallStateChanged(int phoneCallState) {
                received.add(phoneCallState);
            }
        };
        MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
        sdk.registerCarDataChangedListener(carListener);
        // Registering the same listener twice still gives each event only once in the expected
        // list.
        sdk.registerCarDataChangedListener(carListener);
        sdk.registerPhoneCallStateListener(callListener);
        Location location = new Location("car");

        client.onCarLocationChanged(location);
        client.onDayNightModeChanged(true);
        client.onCarStationaryStatusChanged(false);
        client.onPhoneCallStateChanged(IPhoneCallStateListener.PHONECALLSTATE_ACTIVE);
        // After unregistering, the night-mode false and call-ended events that follow must reach
        // neither listener.
        sdk.unregisterCarDataChangedListener(carListener);
        sdk.unregisterPhoneCallStateListener(callListener);
        client.onDayNightModeChanged(false);
        client.onPhoneCallStateChanged(IPhoneCallStateListener.PHONECALLSTATE_ENDED);

        List<Object> expected = new ArrayList<>();
        // Location does not override equals, so this entry matches only the same instance that was
        // passed to the client.
        expected.add(location);
        expected.add("night true");
        expected.add("stationary false");
        expected.add(IPhoneCallStateListener.PHONECALLSTATE_ACTIVE);
        assertEquals(expected, received);
    }

    @Test
    public void registrationBeforeTheLibraryStartsThrows() throws Exception {
        // The reset undoes setUp's registration, so registering even a null listener must throw
        // MySpinException.
        TestSupport.resetLibrary();
        try {
            MySpinServerSDK.sharedInstance().registerCarDataChangedListener(null);
            fail("car data listener registered before start");
        } catch (MySpinException expected) {
        }
        try {
            MySpinServerSDK.sharedInstance().registerPhoneCallStateListener(null);
            fail("phone call state listener registered before start");
        } catch (MySpinException expected) {
        }
    }

    @Test
    public void shownDialogIsOnTopAndGetsTheTouch() {
        client.onConnected(800, 480, 1f);
        final List<Integer> actions = new ArrayList<>();
        View content = new View(activity);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                actions.add(event.getAction());
                return true;
            }
        });
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content, new ViewGroup.LayoutParams(400, 300));
        // A 400 by 300 dialog is added to the handler before it is shown; after show and idle, its
        // decor becomes the topmost view.
        new DialogHandler(400, 300).addDialog(dialog);

        dialog.show();
        idle();
        assertSame(dialog.getWindow().getDecorView(), client.views.get(client.views.size() - 1));
        // The tap at 200,150 lies within the dialog's 400 by 300 size, and the content's last
        // recorded action must be ACTION_UP.
        tap(200, 150);
        assertEquals(MotionEvent.ACTION_UP, (int) actions.get(actions.size() - 1));

        // After dismissal the activity decor is the topmost view again.
        dialog.dismiss();
        idle();
        assertSame(activity.getWindow().getDecorView(), client.views.get(client.views.size() - 1));
    }

    @Test
    public void contextHolderThrowsUntilSet() throws Exception {
        // After the reset, getContext throws a RuntimeException until a context is set.
        TestSupport.resetLibrary();
        try {
            ContextHolder.getInstance().getContext();
            fail("no context was set");
        } catch (RuntimeException expected) {
        }
        ContextHolder.getInstance().setContext(activity);
        assertSame(activity, ContextHolder.getInstance().getContext());
    }
}
