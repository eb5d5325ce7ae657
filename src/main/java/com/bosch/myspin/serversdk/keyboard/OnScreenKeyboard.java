/*
 * Draws a full on-screen keyboard as a single custom View and types into whichever EditText it is
 * attached to, for views hooked up through attachListeners. Touches are not mapped to keys
 * directly: onTouchEvent only stores the position and action in the static TouchState and
 * invalidates, and onDraw checks that stored point while it lays out each key rectangle, draws
 * pressed keys, and calls onKeyPressed on release. onKeyPressed edits the target's text through
 * setText and setSelection, switches the layout mode that picks the key-row array onDraw uses, and
 * manages the suggestion string shown in the top strip. A Handler times the suggestion flyout and
 * the repeating delete key. A target EditText must be set before any key press or enter-key
 * caption is handled.
 */
package com.bosch.myspin.serversdk.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.bosch.myspin.serversdk.R;
import com.bosch.myspin.serversdk.service.client.ContextHolder;

import java.util.Locale;

/**
 * An on-screen keyboard view to enter text in the HU
 *
 */
public class OnScreenKeyboard extends View implements View.OnKeyListener {

    /**
     * Sizes passed to create; onMeasure uses them instead of the measure specs, and the wrapping
     * RelativeLayout is given exactly this size.
     */
    private int keyboardWidth;
    private int keyboardHeight;

    /**
     * Last touch seen by onTouchEvent, held in static fields, so all instances share one touch
     * state; after reset, -1 in every field matches no key rectangle and no MotionEvent action.
     */
    public static final class TouchState {
        private static int touchX;
        private static int touchY;
        private static int action;

        public static void reset() {
            touchX = -1;
            touchY = -1;
            action = -1;
        }
    }

    /**
     * Layout modes kept in layoutMode; getRowsForMode maps them to row arrays, and UPPER and
     * CAPSLOCK share the shift rows, differing only in the shift icon and in whether onKeyPressed
     * falls back to LOWER after one character.
     */
    private static final int LAYOUT_LOWER = 1001;
    private static final int LAYOUT_UPPER = 1002;
    private static final int LAYOUT_CAPSLOCK = 1003;
    private static final int LAYOUT_DIGITS = 1004;
    private static final int LAYOUT_DIGITS_ALT = 1005;

    // Calculated offsets and widths.
    private int margin;

    // Keys
    private String[] keyRows;
    /**
     * Each entry is one row of space-separated tokens, and onDraw reads the first four entries. A
     * token starting with '*' names a special key; any other token types its first character and
     * offers its remaining characters as suggestions.
     */
    private String[] shiftKeyRows;
    private String[] digitKeyRows;
    private String[] altDigitKeyRows;

    // Key backgrounds and icons
    private Drawable backgroundDrawable;
    /**
     * flyoutDrawable covers the whole view while suggestions show; flyinDrawable backs each
     * unpressed suggestion character.
     */
    private Drawable flyoutDrawable;
    private Drawable keyDrawable;
    private Drawable keyPressedDrawable;
    private Drawable nextPageDrawable;
    private Drawable nextPageAltDrawable;
    private Drawable capsOffDrawable;
    private Drawable capsOnDrawable;
    private Drawable capsLockDrawable;
    private Drawable backspaceDrawable;
    private Drawable keyboardIconDrawable;
    private Drawable leftArrowDrawable;
    private Drawable rightArrowDrawable;
    private Drawable leftArrowInactiveDrawable;
    private Drawable flyinDrawable;
    private Drawable rightArrowInactiveDrawable;

    // Dimensions for keyboard areas
    private Rect[] rowRects = new Rect[5];
    // The current key being evaluated
    private Rect keyBounds = new Rect();

    // Layout mode
    private int layoutMode;

    /** The paint to draw text. */
    private final Paint paint = new Paint();

    /**
     * Runs the delayed suggestion-hide and delete-repeat tasks on the looper of the thread that
     * constructed the keyboard.
     */
    private Handler handler;
    private ViewGroup container;
    /**
     * Holds the constructor's context after its cast to Activity; read only to reach the input
     * method service.
     */
    private Context activity;
    /**
     * The EditText that every key press edits; set by setTargetEditText from the touch and focus
     * listeners.
     */
    private EditText targetEditText;
    /**
     * Extra characters of the last multi-character key typed, shown one per cell in the top strip;
     * null until such a key has been typed.
     */
    private String suggestion;
    /**
     * Index of the first suggestion character shown; onKeyPressed clamps it to 0 through
     * suggestion.length() - 5 when scrolling.
     */
    private int suggestionOffset;
    /**
     * Set when onKeyPressed shows suggestions, cleared by any other key or by hideSuggestionsTask
     * after five seconds; onDraw reads suggestion only while this is true.
     */
    private boolean suggestionsVisible;
    /**
     * True while the delete key is drawn pressed; repeatDeleteTask keeps deleting only while it
     * stays true.
     */
    private boolean deleteHeld;

    static int instanceCounter = 0;

    /**
     *
     * @param context - Parent Context
     * @param layout - The layout to overlay with the keyboard
     * @param keyboardHeight
     * @param keyboardWidth
     */
    public static OnScreenKeyboard create(Context context, ViewGroup layout, int keyboardHeight, int keyboardWidth) {
        // The keyboard inserts itself into layout during construction and starts hidden, so the
        // caller does not add the returned view itself.
        return new OnScreenKeyboard(context, layout, keyboardHeight, keyboardWidth);
    }

    /**
     * Loads every icon and key-row array from resources once, then places itself into the given
     * layout.
     */
    private OnScreenKeyboard(Context context, ViewGroup layout, int keyboardHeight, int keyboardWidth) {
        super(context);
        this.keyboardHeight = keyboardHeight;
        this.keyboardWidth = keyboardWidth;

        this.setVisibility(View.GONE);
        Resources res = context.getResources();

        backgroundDrawable = res.getDrawable(R.drawable.keyboard_back);
        flyoutDrawable = res.getDrawable(R.drawable.keyboard_flyout);
        keyDrawable = res.getDrawable(R.drawable.button_keyboard);
        keyPressedDrawable = res.getDrawable(R.drawable.button_keyboard_green);
        nextPageDrawable = res.getDrawable(R.drawable.icon_button_key_nextpage1);
        nextPageAltDrawable = res.getDrawable(R.drawable.icon_button_key_nextpage2);
        capsOffDrawable = res.getDrawable(R.drawable.icon_button_key_caps1);
        capsOnDrawable = res.getDrawable(R.drawable.icon_button_key_caps2);
        capsLockDrawable = res.getDrawable(R.drawable.icon_button_key_caps3);
        backspaceDrawable = res.getDrawable(R.drawable.icon_button_backspace);
        keyboardIconDrawable = res.getDrawable(R.drawable.icon_button_keyboard);
        flyinDrawable = res.getDrawable(R.drawable.button_keyboard_flyin);
        leftArrowDrawable = res.getDrawable(R.drawable.button_left);
        leftArrowInactiveDrawable = res.getDrawable(R.drawable.button_left_inactive);
        rightArrowDrawable = res.getDrawable(R.drawable.button_right);
        rightArrowInactiveDrawable = res.getDrawable(R.drawable.button_right_inactive);
        this.keyRows = res.getStringArray(R.array.keyboard);
        this.shiftKeyRows = res.getStringArray(R.array.keyboard_shift);
        this.digitKeyRows = res.getStringArray(R.array.keyboard_digits);
        this.altDigitKeyRows = res.getStringArray(R.array.keyboard_digits_alt);
        // onMeasure only writes fields of these five rectangles, so they must exist before the
        // first measure pass.
        rowRects[0] = new Rect();
        rowRects[1] = new Rect();
        rowRects[2] = new Rect();
        rowRects[3] = new Rect();
        rowRects[4] = new Rect();
        // set up handler
        handler = new Handler();

        // Throws ClassCastException when context is not an Activity.
        this.activity = (Activity) context;
        this.container = layout;
        RelativeLayout rlayout = new RelativeLayout(context);
        ViewGroup.LayoutParams parent = new ViewGroup.LayoutParams(keyboardWidth, keyboardHeight);
        container.addView(rlayout, parent);
        // The params ask for keyboardWidth / 1.95 in height, e.g. (int) 410.25 = 410 for a width
        // of 800, but onMeasure sets the measured height to keyboardHeight / 1.2 regardless.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (keyboardWidth / 1.95));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlayout.addView(this, params);
        // Starts on the lowercase rows; show resets to them each time the keyboard goes from
        // hidden to visible.
        this.setLayoutMode(LAYOUT_LOWER);
    }

    /**
     * Ignores the measure specs and derives all geometry from the stored size: a top strip (row 0)
     * for suggestions, with width / 7.5 left free on its right for the keyboard-icon key, and four
     * equal key rows below. Example with 800 by 480: height 400, margin 8, row 0 spans x 8 to 685
     * and y 0 to 80, keyHeight is (400 - 80 - 16) / 4 = 76, so rows 1 to 4 span y 88-164, 164-240,
     * 240-316 and 316-392.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = keyboardWidth;
        int height = (int) (keyboardHeight / 1.2);

        margin = width / 100;

        rowRects[0].left = margin;
        rowRects[1].left = margin;
        rowRects[2].left = margin;
        rowRects[3].left = margin;
        rowRects[4].left = margin;

        rowRects[0].right = (int) (width - margin - width / 7.5);
        rowRects[1].right = width - margin;
        rowRects[2].right = width - margin;
        rowRects[3].right = width - margin;
        rowRects[4].right = width - margin;

        // Calc heights
        rowRects[0].bottom = height * 2 / 10;
        // Two margins come off: one gap under row 0 and one left free at the bottom, which is why
        // the last row ends at 392 of 400 in the example.
        int keyHeight = (height - rowRects[0].bottom - margin * 2) / 4;
        rowRects[1].top = rowRects[0].bottom + margin;
        rowRects[1].bottom = rowRects[1].top + keyHeight;
        rowRects[2].top = rowRects[1].bottom;
        rowRects[2].bottom = rowRects[2].top + keyHeight;
        rowRects[3].top = rowRects[2].bottom;
        rowRects[3].bottom = rowRects[3].top + keyHeight;
        rowRects[4].top = rowRects[3].bottom;
        rowRects[4].bottom = rowRects[4].top + keyHeight;

        setMeasuredDimension(width, height);
    }

    /**
     * Drawing and input detection share this pass: each key rectangle is computed, tested against
     * TouchState, drawn pressed or normal, and on UP or CANCEL handed to onKeyPressed, which
     * resets TouchState and invalidates so the next pass shows the result. Any change to key
     * geometry here changes which key a touch hits.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        backgroundDrawable.setBounds(0, 0, width, height);
        backgroundDrawable.draw(canvas);
        if (suggestionsVisible) {
            flyoutDrawable.setBounds(0, 0, width, height);
            flyoutDrawable.draw(canvas);
        }

        // An unknown mode falls back to the lowercase rows.
        String[] keyboard = getRowsForMode(layoutMode);

        paint.setColor(Color.WHITE);
        // Key labels are half a key-row height tall; word captions below use 40% instead.
        paint.setTextSize(rowRects[1].height() * 5 / 10);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Draw keyboard icon
        keyBounds.set((int) (width - width / 7.5), rowRects[0].top + margin, width - margin, rowRects[0].bottom);
        // The icon key sits to the right of the suggestion strip, from width - width / 7.5 to
        // width - margin; releasing on it hides the keyboard.
        if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                && (TouchState.action == MotionEvent.ACTION_DOWN || TouchState.action == MotionEvent.ACTION_MOVE)) {
            keyPressedDrawable.setBounds(keyBounds);
            keyPressedDrawable.draw(canvas);
        }
        else {
            keyDrawable.setBounds(keyBounds);
            keyDrawable.draw(canvas);
        }
        fitDrawable(keyboardIconDrawable, keyBounds);
        keyboardIconDrawable.draw(canvas);
        // hide() resets TouchState, so the key loop below sees no touch in this same pass.
        if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                && (TouchState.action == MotionEvent.ACTION_UP || TouchState.action == MotionEvent.ACTION_CANCEL)) {
            hide();
        }

        // Draw the four key rows
        for (int j = 0; j < 4; j++) {
            // Array rows 0 to 3 are drawn into rowRects 1 to 4, each split on single spaces into
            // key tokens.
            final String[] rowContent = keyboard[j].split(" ");
            // Calculate even pixel width for every key.
            double rowKeyNum = rowContent.length;
            // Special buttons count more (they are wider)
            if (keyboard[j].contains("*space")) {
                // Wide keys count as extra key units so the row adds up: nine tokens including
                // *shift and *del give 9 + 0.5 + 0.5 = 10 units, and a 1000 px row gives keyWidth
                // 100, with shift and del 150 each. A row holding *123alt also passes the "*123"
                // substring test, which supplies its extra 0.5.
                rowKeyNum += 2;
            }
            if (keyboard[j].contains("*shift")) {
                rowKeyNum += 0.5;
            }
            if (keyboard[j].contains("*del")) {
                rowKeyNum += 0.5;
            }
            if (keyboard[j].contains("*abc")) {
                rowKeyNum += 0.5;
            }
            if (keyboard[j].contains("*123")) {
                rowKeyNum += 0.5;
            }
            if (keyboard[j].contains("*enter")) {
                rowKeyNum += 1;
            }
            // Truncated to whole pixels, so the keys can fall a few pixels short of the row width.
            int keyWidth = (int) (rowRects[j + 1].width() / (rowKeyNum));

            // Calculate offset to center row key buttons
            keyBounds.left = 0;
            keyBounds.top = rowRects[j + 1].top;
            // The truncation leftover is split to centre the row: 1000 px over 10.5 units gives
            // keyWidth 95, 95 * 10.5 = 997.5, so the first key starts (1000 - 997.5) / 2 = 1.25,
            // i.e. 1 px, after the row's left edge.
            keyBounds.right = rowRects[j + 1].left + (int) ((rowRects[j + 1].width() - (keyWidth * rowKeyNum)) / 2d);
            keyBounds.bottom = rowRects[j + 1].bottom;

            // Evaluate every key in row
            for (int i = 0; i < rowContent.length; i++) {
                // Each key starts where the previous one ended, so keyBounds.right carries the
                // running x position.
                keyBounds.left = keyBounds.right;
                // Width factor of special keys
                double factor = 1;
                // These factors must add the same extra widths counted into rowKeyNum above (space
                // 2, enter 1, shift, del, abc, 123 and 123alt 0.5), or the row would no longer
                // fill its rectangle.
                if (rowContent[i].equals("*space")) {
                    factor = 3;
                }
                else if (rowContent[i].equals("*shift")) {
                    factor = 1.5;
                }
                else if (rowContent[i].equals("*del")) {
                    factor = 1.5;
                }
                else if (rowContent[i].equals("*abc")) {
                    factor = 1.5;
                }
                else if (rowContent[i].equals("*123")) {
                    factor = 1.5;
                }
                else if (rowContent[i].equals("*enter")) {
                    factor = 2;
                }
                else if (rowContent[i].equals("*123alt")) {
                    factor = 1.5;
                }

                keyBounds.right = (int) (keyBounds.left + (keyWidth * factor));
                // Draw pressed or normal key background based on touch state
                if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                        && (TouchState.action == MotionEvent.ACTION_DOWN || TouchState.action == MotionEvent.ACTION_MOVE)) {
                    keyPressedDrawable.setBounds(keyBounds);
                    keyPressedDrawable.draw(canvas);

                    /*
                     * repeat events code
                     */
                    if (rowContent[i].equals("*del")) {

                        // Only the ACTION_DOWN pass schedules the first repeat after 500 ms; later
                        // MOVE passes just keep deleteHeld true. onTouchEvent clears deleteHeld
                        // and removes the task before this draw on every DOWN, so each new press
                        // starts its own schedule.
                        if (TouchState.action == MotionEvent.ACTION_DOWN) handler.postDelayed(repeatDeleteTask, 500);
                        deleteHeld = true;
                    }
                }
                else {
                    keyDrawable.setBounds(keyBounds);
                    keyDrawable.draw(canvas);
                }

                if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                        && (TouchState.action == MotionEvent.ACTION_UP || TouchState.action == MotionEvent.ACTION_CANCEL)) {
                    // The key under the finger at release fires, even if the press began on a
                    // different key.
                    this.onKeyPressed(rowContent[i]);
                }

                String text = null;
                Drawable specialDrawable = null;
                if (rowContent[i].equals("*shift")) {
                    // The icon shows the shift state: off in LOWER, on in UPPER, locked in
                    // CAPSLOCK; in other modes neither icon nor text is drawn.
                    switch (layoutMode) {
                    case LAYOUT_LOWER:
                        specialDrawable = capsOffDrawable;
                        break;
                    case LAYOUT_UPPER:
                        specialDrawable = capsOnDrawable;
                        break;
                    case LAYOUT_CAPSLOCK:
                        specialDrawable = capsLockDrawable;
                        break;
                    }
                }
                else if (rowContent[i].equals("*del")) {
                    specialDrawable = backspaceDrawable;
                }
                else if (rowContent[i].equals("*abc")) {
                    Context context = ContextHolder.getInstance().getContext();
                    text = context.getString(R.string.keyboard_abc);
                }
                else if (rowContent[i].equals("*123")) {
                    // Drawn on two lines, split at the newline further down.
                    text = "?!&\n123";
                }
                else if (rowContent[i].equals("*enter")) {
                    Context context = ContextHolder.getInstance().getContext();
                    // The caption follows the target's IME options, so targetEditText must be set
                    // before a row with *enter is drawn. The switch compares the whole
                    // getImeOptions value, so any value not equal to one of these actions gets the
                    // OK caption.
                    switch (targetEditText.getImeOptions()) {
                    case EditorInfo.IME_ACTION_GO:
                        text = context.getString(R.string.keyboard_go);
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        text = context.getString(R.string.keyboard_next);
                        break;
                    case EditorInfo.IME_ACTION_PREVIOUS:
                        text = context.getString(R.string.keyboard_prev);
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        text = context.getString(R.string.keyboard_done);
                        break;
                    case EditorInfo.IME_ACTION_SEARCH:
                        text = context.getString(R.string.keyboard_search);
                        break;
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    default:
                        text = context.getString(R.string.keyboard_ok);
                        break;
                    }
                }
                else if (rowContent[i].equals("*space")) {
                    text = ContextHolder.getInstance().getContext().getString(R.string.keyboard_space);
                }
                else if (rowContent[i].equals("*123alt")) {

                    // Shows which digit page the key switches to; outside the digit modes it has
                    // no icon.
                    if (layoutMode == LAYOUT_DIGITS) {
                        specialDrawable = nextPageDrawable;
                    }
                    else if (layoutMode == LAYOUT_DIGITS_ALT) {
                        specialDrawable = nextPageAltDrawable;
                    }
                }
                else {
                    // Ordinary tokens show only their first character; the rest appear only in the
                    // suggestion strip.
                    text = rowContent[i].substring(0, 1);
                }

                if (specialDrawable != null) {
                    fitDrawable(specialDrawable, keyBounds);
                    specialDrawable.draw(canvas);
                }
                else if (text != null) {
                    float defaultSize = paint.getTextSize();
                    float orig = 0;
                    if (rowContent[i].equals("*space") || rowContent[i].equals("*abc") || rowContent[i].equals("*123")
                            || rowContent[i].equals("*enter")) {
                        // Word captions are drawn at 40% of a row height; the previous size is
                        // restored afterwards so the next key starts from it.
                        orig = rowRects[1].height() * 4 / 10;
                        paint.setTextSize(orig);
                    }
                    int xPos = keyBounds.width() / 2;
                    // Centres text vertically: the baseline goes half the key height down plus
                    // half of -(ascent + descent), since ascent is negative.
                    int yPos = (int) ((keyBounds.height() / 2) - ((paint.descent() + paint.ascent()) / 2));

                    if (!text.contains("\n")) {
                        canvas.drawText(text, keyBounds.left + xPos, keyBounds.top + yPos, paint);
                    }
                    else {
                        // Two-line captions are drawn a quarter of the key height above and below
                        // the centred baseline.
                        int lineOffset = keyBounds.height() / 4;
                        canvas.drawText(text.split("\n")[0], keyBounds.left + xPos, keyBounds.top + yPos - lineOffset, paint);
                        canvas.drawText(text.split("\n")[1], keyBounds.left + xPos, keyBounds.top + yPos + lineOffset, paint);
                    }
                    if (orig != 0) {
                        paint.setTextSize(defaultSize);
                    }
                }
            }
        }

        /*
         * Draw suggestions
         */
        if (suggestionsVisible) {
            // With seven or more characters only five are shown and arrow keys scroll them; with
            // fewer, all are shown with no arrows. The strip is measured in ninths of row 0, with
            // left being half a cell: row 0 width 677 gives left 37 and cell 75, so the prev arrow
            // spans 37-112, characters 150-525 and, with row 0 ending at 685, the next arrow
            // 573-648; without scrolling, characters start at 2 * left = 74.
            int length = suggestion.length();
            int left = rowRects[0].width() / 18;
            int keyWidth = rowRects[0].width() / 9;
            boolean enableScrolling = false;
            if (length >= 7) {
                enableScrolling = true;
                length = 5;

                // Draw arrow for prev
                keyBounds.set(left, rowRects[0].top, left + keyWidth, rowRects[0].bottom);
                // The prev arrow is greyed at offset 0 and the next arrow at suggestion.length() -
                // 5, the same bounds onKeyPressed clamps to.
                if (suggestionOffset == 0) {
                    leftArrowInactiveDrawable.setBounds(keyBounds);
                    leftArrowInactiveDrawable.draw(canvas);
                }
                else {
                    leftArrowDrawable.setBounds(keyBounds);
                    leftArrowDrawable.draw(canvas);
                }
                if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                        && (TouchState.action == MotionEvent.ACTION_UP || TouchState.action == MotionEvent.ACTION_CANCEL)) {
                    // Arrows reuse onKeyPressed with the words prev and next, which move
                    // suggestionOffset by one and keep the flyout open.
                    this.onKeyPressed("prev");
                }

                // Draw arrow for next
                keyBounds.set(rowRects[0].right - left - keyWidth, rowRects[0].top,
                        rowRects[0].right - left, rowRects[0].bottom);
                if (suggestionOffset == suggestion.length() - 5) {
                    rightArrowInactiveDrawable.setBounds(keyBounds);
                    rightArrowInactiveDrawable.draw(canvas);
                }
                else {
                    rightArrowDrawable.setBounds(keyBounds);
                    rightArrowDrawable.draw(canvas);
                }
                if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                        && (TouchState.action == MotionEvent.ACTION_UP || TouchState.action == MotionEvent.ACTION_CANCEL)) {
                    this.onKeyPressed("next");
                }
            }
            // Draw character images
            for (int i = this.suggestionOffset; i < (this.suggestionOffset + length); i++) {
                int xOffset;
                if (enableScrolling) xOffset = (keyWidth * 2) + (keyWidth * (i - this.suggestionOffset));
                else xOffset = (2 * left) + (keyWidth * (i - this.suggestionOffset));
                keyBounds.set(xOffset, rowRects[0].top,
                        (enableScrolling ? (keyWidth * 2) + (keyWidth * (i - this.suggestionOffset + 1)) : (2 * left)
                                + (keyWidth * (i - this.suggestionOffset + 1))), rowRects[0].bottom);

                // A suggestion cell is drawn pressed whenever it contains the last touch point,
                // whatever the action.
                if (!keyBounds.contains(TouchState.touchX, TouchState.touchY)) {
                    flyinDrawable.setBounds(keyBounds);
                    flyinDrawable.draw(canvas);
                }
                else {
                    keyPressedDrawable.setBounds(keyBounds);
                    keyPressedDrawable.draw(canvas);
                }
                if (keyBounds.contains(TouchState.touchX, TouchState.touchY)
                        && (TouchState.action == MotionEvent.ACTION_UP || TouchState.action == MotionEvent.ACTION_CANCEL)) {
                    // The degree-sign prefix tells onKeyPressed this is a suggestion that replaces
                    // the character before the cursor rather than a key to insert.
                    this.onKeyPressed("\u00b0" + suggestion.substring(i, i + 1));
                }
                // The baseline bottom - (height - textSize) equals top + textSize.
                canvas.drawText(suggestion.substring(i, i + 1), keyBounds.left + (keyBounds.width() / 2), keyBounds.bottom
                        - (keyBounds.height() - paint.getTextSize()), paint);
            }
        }
    }

    /**
     * Calculate bounds for drawable
     *
     * @param drawable - the drawable to fit in rect
     * @param rect - the rect to fit in
     */
    private static void fitDrawable(Drawable drawable, Rect rect) {
        // Scales by the smaller of the two ratios so the drawable keeps its aspect and fits inside
        // rect, then centres it. Example: a 40 x 20 drawable in a 100 x 60 rect gets factors 2.5
        // and 3, uses 2.5, and ends up 100 x 50 with 5 px free above and below.
        int origWidth = drawable.getIntrinsicWidth();
        int origHeight = drawable.getIntrinsicHeight();
        int height = rect.height();
        float factorW = rect.width() / (float) origWidth;
        float factorH = height / (float) origHeight;
        float factor;
        if (factorW < factorH) factor = factorW;
        else factor = factorH;

        int centerX = rect.left + (rect.width() / 2);
        int centerY = rect.top + (rect.height() / 2);
        drawable.setBounds((int) (centerX - (origWidth * factor / 2)),
                (int) (centerY - (origHeight * factor / 2)),
                (int) (centerX + (origWidth * factor / 2)),
                (int) (centerY + (origHeight * factor / 2)));
    }

    /*
     * Touch handler
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Records the touch and consumes every event; keys are matched to the touch only in the
        // redraw triggered by invalidate below.
        TouchState.touchX = (int) event.getX();
        TouchState.touchY = (int) event.getY();
        TouchState.action = event.getAction();

        // stop repeating keys on touch release
        if (TouchState.action == MotionEvent.ACTION_DOWN || TouchState.action == MotionEvent.ACTION_CANCEL
                || TouchState.action == MotionEvent.ACTION_UP) {
            // A new press, a release or a cancel stops a running delete repeat; MOVE leaves it
            // running so holding delete keeps deleting.
            deleteHeld = false;
            handler.removeCallbacks(repeatDeleteTask);
        }

        this.invalidate();
        return true;
    }

    /**
     * Recursively attaches the keyboard listeners to all text input views in the given container.
     */
    public void attachListeners(ViewGroup viewGroup) {
        // Walks the tree depth first; a child that is a ViewGroup is only descended into, so
        // attachEditListeners sees leaf views only.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                attachListeners((ViewGroup) child);
            }
            else if (child != null) {
                attachEditListeners(child);
            }
        }
    }

    /**
     * Listen for clicks and focus on an EditText and display our custom keyboard
     */
    private void attachEditListeners(final View target) {

        // Matches EditText, SearchView and the search view's inner text field by its runtime class
        // name. Each match gets a touch listener that shows this keyboard and places the cursor,
        // and a focus listener that shows or hides it.
        if (target instanceof EditText || target instanceof SearchView
                || target.getClass().toString().equals("class android.widget.SearchView$SearchAutoComplete")) {
            target.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A field that can take focus by touch takes it and, on release, becomes the
                    // target and shows the keyboard; a field that cannot hides it.
                    if (v.isFocusableInTouchMode()) {
                        v.requestFocus();
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // set input focus
                            setTargetEditText((EditText) v);
                            show();
                        }
                    }
                    else {
                        hide();
                    }
                    // Places the cursor on the touched character of targetEditText through its
                    // text layout, with x corrected by the left compound padding; the catch covers
                    // a targetEditText that is still null.
                    try {
                        // Seek the matching character position
                        final Layout layout = targetEditText.getLayout();
                        if (layout != null) {
                            int line = layout.getLineForVertical((int) event.getY());
                            int offset = layout.getOffsetForHorizontal(line,
                                    event.getX() - targetEditText.getCompoundPaddingLeft());
                            targetEditText.setSelection(offset);
                        }
                    } catch (NullPointerException e) {
                        // no target EditText set yet
                    }
                    // Returning true keeps the view's own onTouchEvent from running; cursor
                    // placement is done above instead.
                    return true;
                }
            });

            target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus gained by any route, such as requestFocus from the enter key, also
                    // retargets and shows the keyboard.
                    if (hasFocus) {
                        setTargetEditText((EditText) v);
                        show();
                    }
                    else {
                        hide();
                    }
                    // For the search view's inner field the system soft input is hidden on every
                    // focus change.
                    if (target.getClass().toString().equals("class android.widget.SearchView$SearchAutoComplete")) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
                    }
                }
            });
        }
    }

    /**
     * Make the CustomKeyboard visible.
     */
    public void show() {
        // ignore if already visible
        if (this.getVisibility() == View.VISIBLE) return;

        // Only the hidden-to-visible change resets to lowercase; calling show() while visible
        // keeps the current mode.
        this.setVisibility(View.VISIBLE);
        // reset layout
        this.setLayoutMode(LAYOUT_LOWER);
    }

    /**
     * Make the CustomKeyboard invisible.
     */
    public void hide() {
        // Clearing TouchState keeps a stored release from firing a key on a later draw, and
        // clearing deleteHeld makes a pending repeatDeleteTask return without deleting.
        this.setVisibility(View.GONE);
        TouchState.reset();
        deleteHeld = false;
    }

    /**
     * Sets the EditText that receives the input of this keyboard.
     *
     * @param editText The EditText to type into.
     */
    protected void setTargetEditText(EditText editText) {
        this.targetEditText = editText;
        // Registers for hardware key events on the target so BACK hides this keyboard; the mode is
        // then re-set only to redraw the enter caption for the new target.
        editText.setOnKeyListener(this);
        // update buttons based on imAction
        setLayoutMode(this.layoutMode);
    }

    /**
     * Dismiss the on screen keyboard on the back key
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // BACK is consumed after hiding; other keys go to this view's inherited onKeyDown and its
        // result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set the layout mode of the keyboard
     *
     * @param mode - The mode of the keyboard
     */
    private void setLayoutMode(int mode) {
        // Every mode change redraws the whole keyboard.
        this.layoutMode = mode;
        invalidate();
    }

    /**
     * Get the right type of key rows depending on the layout mode
     *
     * @param mode - The mode of the keyboard
     * @return the key rows of that mode
     */
    private String[] getRowsForMode(int mode) {
        // Unknown modes fall through the default label to the lowercase rows.
        switch (mode) {
        default:
        case LAYOUT_LOWER:
            return keyRows;
        case LAYOUT_UPPER:
        case LAYOUT_CAPSLOCK:
            return shiftKeyRows;
        case LAYOUT_DIGITS:
            return digitKeyRows;
        case LAYOUT_DIGITS_ALT:
            return altDigitKeyRows;
        }
    }

    /**
     * Handles a pressed key and applies it to the target EditText
     */
    public void onKeyPressed(String key) {
        // Dispatches on the key token: prev and next scroll suggestions, tokens starting with '*'
        // are special keys, a degree-sign prefix marks a suggestion, and anything else types its
        // first character. Edits rewrite the whole text with setText and then place the cursor. At
        // the end the flyout stays open only if this key asked for it, and TouchState is reset.
        boolean updateSuggestions = false;

        // Both selection ends are read once up front; start == end means a plain cursor.
        int start = targetEditText.getSelectionStart();
        int end = targetEditText.getSelectionEnd();

        if (key.equals("prev") || key.equals("next")) {
            suggestionOffset = suggestionOffset + (key.equals("prev") ? -1 : 1);
            updateSuggestions = true;
            if (suggestionOffset < 0) suggestionOffset = 0;
            // Keeps a full window of five: for an 8-character suggestion the offset stays within 0
            // to 3.
            if (suggestionOffset > (suggestion.length() - 5)) suggestionOffset = suggestion.length() - 5;
        }
        else if (key.equals("*shift")) {
            // keep the suggestions visible
            if (suggestionsVisible) updateSuggestions = true;

            // Shift cycles LOWER, UPPER, CAPSLOCK and back to LOWER, and the suggestion's case
            // follows; from a digit mode the else branch goes to LOWER.
            if (layoutMode == LAYOUT_LOWER) {
                setLayoutMode(LAYOUT_UPPER);
                if (suggestion != null) {
                    suggestion = suggestion.toUpperCase(Locale.getDefault());
                }
            }
            else if (layoutMode == LAYOUT_UPPER) {
                setLayoutMode(LAYOUT_CAPSLOCK);
                if (suggestion != null) {
                    suggestion = suggestion.toUpperCase(Locale.getDefault());
                }
            }
            else {
                if (suggestion != null) {
                    suggestion = suggestion.toLowerCase(Locale.getDefault());
                }
                setLayoutMode(LAYOUT_LOWER);
            }
        }
        else if (key.equals("*del")) {
            // With a plain cursor the character before it is removed, otherwise the selection is.
            // Example: "abc" with the cursor at 2 becomes "ac" with the cursor at 1; at position 0
            // nothing changes.
            if (start == end) start--;
            if (start < 0) start = 0;
            targetEditText.setText(new StringBuffer(targetEditText.getText().toString()).replace(start, end, "").toString());
            targetEditText.setSelection(start);
        }
        else if (key.equals("*abc")) {
            setLayoutMode(LAYOUT_LOWER);
        }
        else if (key.equals("*123")) {
            setLayoutMode(LAYOUT_DIGITS);
        }
        else if (key.equals("*123alt")) {
            // Flips between the two digit pages; in any other mode it does nothing.
            if (layoutMode == LAYOUT_DIGITS) {
                setLayoutMode(LAYOUT_DIGITS_ALT);
            }
            else if (layoutMode == LAYOUT_DIGITS_ALT) {
                setLayoutMode(LAYOUT_DIGITS);
            }
        }
        else if (key.startsWith("\u00b0")) {
            // suggestions text
            if (start == end) start--;
            if (start < 0) start = 0;
            System.out.println("SYSA start: " + start + ", end: " + end);
            System.out.println("SYSA current Text: " + targetEditText.getText().toString() + ", replace with: '" + key.substring(1)
                    + "'");
            int deleteBefore = 0;
            String deleteAfter = "";
            // A punctuation suggestion right after a punctuation mark and its automatic space
            // replaces both, and a fresh space is added. Example: "Hi. " with the cursor at 4
            // becomes "Hi, " (range 2..4 replaced). Elsewhere it replaces one character as a letter
            // suggestion does.
            String text = targetEditText.getText().toString();
            if (".,;?!".contains(key.substring(1)) && start > 0 && text.charAt(start) == ' '
                    && ".!?:;,".indexOf(text.charAt(start - 1)) >= 0) {
                deleteBefore = -1;
                deleteAfter = " ";
            }
            // The cursor goes to the old end, since a one-for-one replacement keeps the length:
            // "ab" with the cursor at 2 and suggestion x replaces 1..2 and gives "ax" with the
            // cursor still at 2.
            targetEditText.setText(new StringBuffer(text).replace(start + deleteBefore, end,
                    key.substring(1).concat(deleteAfter)).toString());
            targetEditText.setSelection(end);
        }
        else if (key.equals("*enter")) {
            int action = targetEditText.getImeOptions();
            // Fields without an action, unspecified or none, get a newline in place of the
            // selection.
            if (action == EditorInfo.IME_ACTION_UNSPECIFIED || action == EditorInfo.IME_ACTION_NONE) {
                targetEditText.setText(new StringBuffer(targetEditText.getText().toString()).replace(start, end, "\n").toString());
                targetEditText.setSelection(start + 1);
            }
            else if (action == EditorInfo.IME_ACTION_PREVIOUS && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // Move the focus to the previous EditText on API level 15 and below
                // Null when the target is the first EditText; the focus then stays.
                EditText previousEditText = findNextEditText(container, targetEditText, null);
                if (previousEditText != null) previousEditText.requestFocus();
            }
            else {
                targetEditText.onEditorAction(action);
            }
            // Hide the keyboard after done or search
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_SEARCH) hide();
        }
        else {
            // The space token becomes a literal space so it takes the same insert path as a
            // letter.
            if (key.equals("*space")) key = " ";
            String newKey = key.substring(0, 1);
            targetEditText.setText(new StringBuffer(targetEditText.getText().toString()).replace(start, end, newKey).toString());
            targetEditText.setSelection(start + 1);
            // add a space after punctuation in the letter layouts
            if (".!?:;,".contains(newKey) && (layoutMode == LAYOUT_LOWER || layoutMode == LAYOUT_UPPER || layoutMode == LAYOUT_CAPSLOCK)) {
                // Inserts a space right after the punctuation that was just inserted, in letter
                // layouts only, and moves the cursor past it.
                targetEditText.setText(new StringBuffer(targetEditText.getText().toString()).insert(start + 1, " ").toString());
                targetEditText.setSelection(start + 2);
            }
            // Build suggestion
            if (key.length() > 1) {
                // A multi-character token replaces the suggestion and restarts it at offset 0; a
                // one-character token leaves updateSuggestions false, so the flyout closes.
                updateSuggestions = true;
                suggestion = key.substring(1);
                suggestionOffset = 0;
            }
            // UPPER is a one-shot shift that returns to LOWER after one character, while CAPSLOCK
            // stays; the sentence-end check runs after it, so a '.' typed in UPPER goes to LOWER
            // and then back to UPPER.
            if (layoutMode == LAYOUT_UPPER) setLayoutMode(LAYOUT_LOWER);
            // shift after the end of a sentence
            if (".!?:".contains(newKey) && layoutMode == LAYOUT_LOWER) setLayoutMode(LAYOUT_UPPER);

        }

        // Show the suggestions flyout for five seconds
        if (updateSuggestions && suggestion != null) {
            suggestionsVisible = true;
            // Reposting replaces any earlier timer, so the five seconds count from the latest such
            // key.
            handler.removeCallbacks(hideSuggestionsTask);
            handler.postDelayed(hideSuggestionsTask, 5 * 1000);
        }
        else {
            // Any key that did not ask for suggestions hides them at once.
            suggestionsVisible = false;
        }
        // Without this reset the redraw below would still see the UP inside this key and press it
        // again.
        TouchState.reset();

        this.invalidate();
    }

    /**
     * Helper method to find the EditText placed before the target EditText
     * 
     * @param view - the container to search in
     * @param currentFocus - the currently focused EditText
     * @param viewArray - search state, null on the first call
     * @return the EditText before the target EditText, or null
     */
    public EditText findNextEditText(ViewGroup view, EditText currentFocus, EditText[] viewArray) {
        // Depth-first walk that keeps two slots shared by all recursive calls, which is why they
        // ignore the return value: viewArray[0] is the last EditText passed and viewArray[1]
        // receives it when targetEditText is reached. Once viewArray[1] is non-null no further
        // group is entered and no slot changes; if the target is the first EditText, viewArray[1]
        // stays null and so does the result.
        if (viewArray == null) viewArray = new EditText[2];
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof ViewGroup && (viewArray[1] == null)) {
                findNextEditText((ViewGroup) child, currentFocus, viewArray);
            }
            else if (viewArray[1] == null && child instanceof EditText) {
                if (child == targetEditText) {
                    viewArray[1] = viewArray[0];
                } else {
                    viewArray[0] = (EditText) child;
                }
            }
        }
        return viewArray[1];
    }

    /**
     * Task to hide the suggestions view
     */
    private Runnable hideSuggestionsTask = new Runnable() {
        @Override
        public void run() {
            // Posted by onKeyPressed five seconds after the last key that showed suggestions;
            // clears the flag and redraws without them.
            suggestionsVisible = false;
            invalidate();
        }
    };

    /**
     * Repeat evaluation task for delete key
     */
    private Runnable repeatDeleteTask = new Runnable() {
        @Override
        public void run() {
            // The first run comes 500 ms after delete was pressed down; it stops without deleting
            // once deleteHeld is false.
            if (!deleteHeld) {
                return;
            }
            else {
                OnScreenKeyboard.this.onKeyPressed("*del");
                // Repeats every 200 ms until onTouchEvent or hide() clears deleteHeld.
                handler.postDelayed(this, 200);
            }
        }
    };

    /*
     * The OS will try to layout -- ignore that.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
