/*
 * Checks LabelDrawable without comparing pixels. It draws onto a Canvas subclass that records the
 * string and text size of each drawText call, and uses an icon whose draw records "icon". Each
 * test asserts on these recorded lists.
 */
package com.bosch.myspin.serversdk.uielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelDrawableTest {

    private final List<String> drawn = new ArrayList<>();
    private final List<Float> sizes = new ArrayList<>();

    /**
     * The 200 by 200 bitmap only gives the canvas a backing; drawText is overridden, so no text is
     * rendered.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
            sizes.add(paint.getTextSize());
        }
    };

    private final ColorDrawable icon = new ColorDrawable() {
        @Override
        public void draw(Canvas canvas) {
            drawn.add("icon");
        }
    };

    @Test
    public void drawsItsTextOrItsIconInstead() {
        LabelDrawable label = new LabelDrawable();
        label.setText("Menu");
        // The first draw records "Menu"; once an icon is set, only "icon" is recorded, so the icon
        // replaces the text.
        label.setFullText(true);
        label.draw(canvas);

        label.setIconDrawable(icon);
        label.draw(canvas);

        List<String> expected = new ArrayList<>();
        expected.add("Menu");
        expected.add("icon");
        assertEquals(expected, drawn);
    }

    @Test
    public void containsPointFollowsTheAnchoredBounds() {
        LabelDrawable label = new LabelDrawable();
        // Before any anchored bounds are set, no point is contained.
        assertFalse(label.containsPoint(50, 180));

        // With (10, 200, 50, 80, true), the point 50,180 is inside and 50,140 is outside; with
        // (10, 200, 100, 90, false), 50,140 is inside and 95,140 is outside.
        label.setAnchoredBounds(10, 200, 50, 80, true);
        assertTrue(label.containsPoint(50, 180));
        assertFalse(label.containsPoint(50, 140));

        label.setAnchoredBounds(10, 200, 100, 90, false);
        assertTrue(label.containsPoint(50, 140));
        assertFalse(label.containsPoint(95, 140));
    }

    @Test
    public void twoLineTextIsSmallerAndLeavesTheSizeAsSet() {
        LabelDrawable label = new LabelDrawable();
        // The size is set to 30; two-line text draws both lines at 28, then one-line text draws at
        // 30, so the reduction does not overwrite the set size.
        label.setTextSize(30);
        label.setFullText(true);
        label.setText("Two\nlines");
        label.draw(canvas);
        label.setText("One");
        label.draw(canvas);

        List<Float> expected = new ArrayList<>();
        expected.add(28f);
        expected.add(28f);
        expected.add(30f);
        assertEquals(expected, sizes);
    }

    @Test
    public void aTrailingLineBreakDrawsAnEmptySecondLineAndEmptyTextNothing() {
        LabelDrawable label = new LabelDrawable();
        // "One\n" draws "One" plus an empty second line, and empty text draws nothing at all.
        label.setText("One\n");
        label.draw(canvas);
        label.setText("");
        label.draw(canvas);

        List<String> expected = new ArrayList<>();
        expected.add("One");
        expected.add("");
        assertEquals(expected, drawn);
    }
}
