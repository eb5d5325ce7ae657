/*
 * Shows ConnectedStatusWindow over a Robolectric activity and inspects the window it adds through
 * the window manager shadow. The first child of the last added window is taken as the shown
 * layout. Orientation is set with Config qualifiers: landscape expects the landscape image view,
 * and portrait expects none.
 */
package com.bosch.myspin.serversdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.myspin.serversdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectedStatusWindowTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own started activity.
     */
    private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /**
     * The layout shown in the status window after show().
     */
    private View shownContent() {
        ConnectedStatusWindow.getInstance(activity).show();
        List<View> views = windowViews();
        // The last view added to the window manager is the status window, and its child 0 is the
        // layout.
        return ((ViewGroup) views.get(views.size() - 1)).getChildAt(0);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheRotatedLogoAndHideRemovesIt() {
        int windows = windowViews().size();
        ImageView logo = (ImageView) shownContent().findViewById(R.id.connectedscreenimage_landscape_image);
        BitmapDrawable original = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.myspin_sdk_icon_connected);

        assertEquals(windows + 1, windowViews().size());
        // The shown bitmap's height equals the source bitmap's width, meaning the logo is rotated;
        // the next check makes sure the source is not square, so this cannot pass by accident.
        assertEquals(original.getBitmap().getWidth(), ((BitmapDrawable) logo.getDrawable()).getBitmap().getHeight());
        assertTrue(original.getBitmap().getWidth() != original.getBitmap().getHeight());

        // Hiding removes the window, and the count returns to its value before show.
        ConnectedStatusWindow.getInstance(activity).hide();
        assertEquals(windows, windowViews().size());
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitShowsThePortraitLayout() {
        assertNull(shownContent().findViewById(R.id.connectedscreenimage_landscape_image));
    }
}
