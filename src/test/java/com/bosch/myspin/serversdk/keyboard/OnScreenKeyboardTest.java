/*
 * Robolectric tests of the on-screen keyboard as it edits a real EditText. setUp resets the
 * library, sets the context directly and builds EditActivity. It then gives the activity a
 * keyboard sized for an 800x480 screen and taps the text field. Touches go straight to the
 * keyboard view at positions computed from its measured size, and each is followed by a draw so
 * the keyboard acts on it. Looper idling moves time on for the timed test.
 */
package com.bosch.myspin.serversdk.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bosch.myspin.serversdk.TestSupport;
import com.bosch.myspin.serversdk.service.client.ContextHolder;
import com.bosch.myspin.serversdk.service.client.KeyboardHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Key positions follow the rows of res/values/keyboard.xml: a fraction of the row's width.
 */
@RunWith(RobolectricTestRunner.class)
public class OnScreenKeyboardTest {

    private static final float Q = 0.05f;
    private static final float W = 0.15f;
    private static final float E = 0.25f;
    private static final float SHIFT = 0.075f;
    private static final float DELETE = 0.925f;
    private static final float DIGITS = 0.1f;
    /**
     * Row 4 is counted in units of 1/7.5 of its width: PERIOD is about 0.667 and ENTER about
     * 0.867.
     */
    private static final float PERIOD = 5 / 7.5f;
    private static final float ENTER = 6.5f / 7.5f;
    private static final float DIGITS_ALT = 0.75f / 8;
    private static final float DIGITS_PERIOD = 2f / 8;
    private static final float LETTERS = 0.75f / 6.5f;
    private static final float A = 0.5f / 9;
    /** The flyout's next arrow, in suggestion slots. */
    private static final float NEXT = 6.5f;

    private EditText editText;
    private OnScreenKeyboard keyboard;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibrary();
        // Sets the context without registerApplication, so ServiceClient is never started and no
        // lifecycle callbacks are registered.
        ContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        TestSupport.EditActivity activity = Robolectric.buildActivity(TestSupport.EditActivity.class).setup().get();
        editText = activity.editText;
        KeyboardHandler handler = new KeyboardHandler();
        handler.setKeyboardSize(800, 480);
        handler.addKeyboardToActivity(activity);
        keyboard = TestSupport.findKeyboard(activity.getWindow().getDecorView());

        // Taps the field so the keyboard is visible when each test starts.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
            editText.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(float x, float y, int... actions) {
        for (int action : actions) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            keyboard.dispatchTouchEvent(event);
            event.recycle();
            TestSupport.draw(keyboard);
        }
    }

    private void tap(int row, float fraction) {
        press(row, fraction, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /**
     * Touches a key of row 1 to 4.
     */
    private void press(int row, float fraction, int... actions) {
        int width = keyboard.getWidth();
        int height = keyboard.getHeight();
        // Coordinates are relative to the keyboard view. For a keyboard 800 wide and 400 high,
        // margin is 8 and keyHeight 76, so row 3 is touched at y 80 + 8 + 152 + 38 = 278 and
        // DELETE at x 8 + 784 * 0.925 = 733.2.
        int margin = width / 100;
        int keyHeight = (height - height * 2 / 10 - margin * 2) / 4;
        touch(margin + (width - 2 * margin) * fraction, height * 2 / 10 + margin + keyHeight * (row - 1) + keyHeight / 2f, actions);
    }

    private void tapSuggestion(float index) {
        int width = keyboard.getWidth();
        // Slots are ninths of the width less both margins and width / 7.5. For a width of 800 that
        // is 677.33, so slot 1 is touched at x 188.1 and NEXT at 602.1, in the middle of the top
        // fifth.
        float rowWidth = width - 2 * (width / 100) - width / 7.5f;
        touch(rowWidth * (index + 1.5f) / 9, keyboard.getHeight() / 10f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    @Test
    public void typesIntoTheTextField() {
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        tap(1, Q);
        // Shift upper-cases only the next letter, so W is a capital and e is not.
        tap(3, SHIFT);
        tap(1, W);
        tap(1, E);
        assertEquals("qWe", editText.getText().toString());
        // Slot 1 replaces the last letter e with é.
        tapSuggestion(1);
        assertEquals("qWé", editText.getText().toString());
        tap(3, DELETE);
        assertEquals("qW", editText.getText().toString());

        tap(4, ENTER);
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void shiftCyclesUpperCapsLockAndLower() {
        // One shift gives one capital, two in a row lock capitals, and a third returns to lower
        // case: Q q Q Q q.
        tap(3, SHIFT);
        tap(1, Q);
        tap(1, Q);
        tap(3, SHIFT);
        tap(3, SHIFT);
        tap(1, Q);
        tap(1, Q);
        tap(3, SHIFT);
        tap(1, Q);

        assertEquals("QqQQq", editText.getText().toString());
    }

    @Test
    public void digitsSwitchToAltDigitsAndBack() {
        // DIGITS switches row 1's first key to 1, DIGITS_ALT toggles it to [ and back, and LETTERS
        // returns it to q.
        tap(4, DIGITS);
        tap(1, Q);
        tap(3, DIGITS_ALT);
        tap(1, Q);
        tap(3, DIGITS_ALT);
        tap(1, Q);
        tap(4, LETTERS);
        tap(1, Q);

        assertEquals("1[1q", editText.getText().toString());
    }

    @Test
    public void sevenSuggestionsScrollBetweenArrows() {
        tap(2, A);
        tapSuggestion(NEXT);
        tapSuggestion(NEXT);
        // Scrolled, the first slot stands where the unscrolled second one would.
        tapSuggestion(1);

        assertEquals("\u00e2", editText.getText().toString());
    }

    @Test
    public void deleteRepeatsOnlyAfterHeldFor500Ms() {
        editText.setText("abcdefghij");
        editText.setSelection(10);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        tap(3, DELETE);
        looper.idleFor(Duration.ofMillis(160));

        // The tap above removed j. Held down alone, the key removes nothing for 450 ms, one
        // character once 500 ms have passed, and another within the next 200 ms.
        press(3, DELETE, MotionEvent.ACTION_DOWN);
        looper.idleFor(Duration.ofMillis(450));
        assertEquals("abcdefghi", editText.getText().toString());
        looper.idleFor(Duration.ofMillis(100));
        assertEquals("abcdefgh", editText.getText().toString());
        looper.idleFor(Duration.ofMillis(200));
        assertEquals("abcdefg", editText.getText().toString());
    }

    @Test
    public void deleteAtTheStartRemovesNothing() {
        editText.setText("ab");
        editText.setSelection(0);

        tap(3, DELETE);

        assertEquals("ab", editText.getText().toString());
        assertEquals(0, editText.getSelectionStart());
    }

    @Test
    public void punctuationGetsASpaceOnlyInTheLetterRows() {
        tap(1, Q);
        // In the letter rows a period comes with a space after it.
        tap(4, PERIOD);
        assertEquals("q. ", editText.getText().toString());
        // Slot 0 swaps the period for a comma and keeps the space.
        tapSuggestion(0);
        assertEquals("q, ", editText.getText().toString());
        // W comes out upper-case with no shift tap after the punctuation.
        tap(1, W);
        assertEquals("q, W", editText.getText().toString());

        tap(4, DIGITS);
        // The digit rows' period adds no space.
        tap(3, DIGITS_PERIOD);
        assertEquals("q, W.", editText.getText().toString());
    }

    @Test
    public void punctuationLeavesTheTextAroundItsPlace() {
        editText.setText("abcdef");
        editText.setSelection(1, 3);
        // The period and its space replace the selected bc, leaving the cursor at 3, after the
        // space.
        tap(4, PERIOD);
        assertEquals("a. def", editText.getText().toString());
        assertEquals(3, editText.getSelectionStart());

        // The flyout is still open; a comma taken at the field's start is inserted there.
        editText.setSelection(0);
        tapSuggestion(0);
        assertEquals(",a. def", editText.getText().toString());
    }

    @Test
    public void previousOnTheFirstFieldOfAnOldAndroidKeepsTheFocus() {
        editText.setImeOptions(EditorInfo.IME_ACTION_PREVIOUS);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set by reflection and put back in the finally block, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            // Presses enter by the key's name instead of by a touch position. With the previous
            // action and no earlier field, the focus and keyboard stay.
            keyboard.onKeyPressed("*enter");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(editText.hasFocus());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
    }
}
