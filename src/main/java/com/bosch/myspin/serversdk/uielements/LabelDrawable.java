package com.bosch.myspin.serversdk.uielements;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Class representing a labeled drawable.
 */
public class LabelDrawable extends Drawable {
    /** Drawable's dimensions and position */
    private Rect bounds = null;
    /** Background drawable */
    private Drawable background = null;
    /** Drawable for selected state */
    private Drawable selectedDrawable = null;
    /** Icon drawable to be placed in the center of this drawable */
    private Drawable iconDrawable = null;
    /** Text's size in pixels */
    private float textSize;
    /** Text to be placed in the center of the drawable */
    private String text;
    /** Vertical inset defines how much smaller is drawable's height in relation to the bounds */
    private int verticalInset = 2;
    /** Horizontal inset defines how much smaller is drawable's width in relation to the bounds */
    private int horizontalInset = 0;
    /** Padding of icon drawble inside of this drawable */
    private int iconPadding = 20;
    /** Paint object for drawing text */
    private Paint paint = null;
    /** Flag defining whether the full text should be shown or only its first character. */
    private boolean fullText = false;
    /** Shows if the item is highlighted or not. */
    private boolean selected = false;
    /** Shows if the secondary items are enabled. */
    private boolean secondaryEnabled = false;

    /** Constructor for creating an instance of this class. */
    public LabelDrawable() {
        // The Rect must exist before any setter runs, because applyBounds and containsPoint read
        // it. Until setAnchoredBounds is called it is empty, so nothing is hit-testable.
        bounds = new Rect();
        paint = new Paint();
        initPaint();
    }

    /** Initializing a paint object that we are using for painting the text. */
    private void initPaint() {
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(5);
    }

    /** Setting a text that should be shown in that drawable. */
    public void setText(final String text) {
        this.text = text;
    }

    /** {@inheritDoc} */
    @Override
    public void draw(final Canvas p_canvas) {
        Rect selectedBounds;
        // The selected drawable is only drawn when a background is set, even if it has been
        // assigned.
        if (null != background) {
            if (secondaryEnabled && selectedDrawable != null) {
                if (!fullText) {
                    // This stretches the selected drawable upward by one full height to cover the
                    // secondary row above. For example, top 100 and bottom 160 become top 40.
                    // These bounds stay in place until applyBounds runs again.
                    selectedBounds = new Rect(this.bounds);
                    selectedBounds.top -= this.bounds.height();
                    selectedDrawable.setBounds(selectedBounds);
                }
                selectedDrawable.draw(p_canvas);
            } else {
                background.draw(p_canvas);
            }
        }

        if (null != iconDrawable) {
            iconDrawable.draw(p_canvas);
        }

        // An icon takes precedence, so text is never drawn while an icon is set.
        if (null != this.text && null == iconDrawable) {
            if (this.text.contains("\n")) {
                // Only the first two lines are drawn, an empty second line too. The first sits on
                // the centre line and the second 8 px above the bottom edge, at a size 2 px smaller.
                paint.setTextSize(textSize - 2.f);
                p_canvas.drawText(this.text.split("\n", -1)[0], this.bounds.centerX(), this.bounds.centerY(), paint);
                p_canvas.drawText(this.text.split("\n", -1)[1], this.bounds.centerX(), this.bounds.bottom - 8, paint);
                paint.setTextSize(textSize);
            } else if (fullText) {
                // drawText positions by baseline. Moving it down by a quarter of the text size
                // roughly centres the glyphs; with size 40 the baseline is 10 px below centre.
                p_canvas.drawText(this.text, this.bounds.centerX(), this.bounds.centerY() + textSize / 4, paint);
            } else if (!this.text.isEmpty()) {
                // Only the first character is shown, so empty text shows nothing.
                if (secondaryEnabled) {
                    // The first character is repeated one full height higher, inside the area the
                    // selected drawable was stretched to.
                    p_canvas.drawText(this.text.substring(0, 1), this.bounds.centerX(), this.bounds.centerY() + textSize / 4
                            - this.bounds.height(),
                            paint);
                }
                p_canvas.drawText(this.text.substring(0, 1), this.bounds.centerX(), this.bounds.centerY() + textSize / 4,
                        paint);
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public void setAlpha(final int p_alpha) {
    }

    /** {@inheritDoc} */
    @Override
    public void setColorFilter(final ColorFilter p_cf) {
    }

    /** {@inheritDoc} */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /** Checking whether the selected point is contained in this drawing area. */
    public boolean containsPoint(final int pointX, final int pointY) {
        // The test uses the anchor bounds, not the inset or upward-stretched area.
        return bounds.contains(pointX, pointY);
    }

    /** Setting a background for this drawable. */
    public void setBackground(final Drawable drawable) {
        // This does not call applyBounds, so the background has no bounds until the next
        // setAnchoredBounds, setIconDrawable or inset change.
        this.background = drawable;
    }

    /** Setting an icon for this drawable. */
    public void setIconDrawable(final Drawable drawable) {
        this.iconDrawable = drawable;
        applyBounds();
    }

    /** Setting a selected drawable for this drawable. */
    public void setSelectedDrawable(final Drawable drawable) {
        // As with the background, bounds are assigned only by a later applyBounds.
        this.selectedDrawable = drawable;
    }

    /** Setting a text size for this drawable. */
    public void setTextSize(final float textSize) {
        this.textSize = textSize;
        if (null != paint) {
            paint.setTextSize(textSize);
        }
    }

    /**
     * Sets the bounds of this drawable.
     * @param cornerX
     *            the left edge
     * @param cornerY
     *            the bottom edge
     * @param height
     *            the height of the element, or the top edge if isLeftSubmenu is false
     * @param width
     *            the width of the element, or the right edge if isLeftSubmenu is false
     * @param isLeftSubmenu
     *            true means cornerX and cornerY are the bottom-left corner and height and width are sizes
     */
    public void setAnchoredBounds(final int cornerX, final int cornerY, final int height, final int width,
            final boolean isLeftSubmenu) {
        // Example: (10, 200, 50, 80, true) gives left 10, top 150, right 90, bottom 200. The call
        // (10, 200, 150, 90, false) gives the same rect.
        if (isLeftSubmenu) {
            bounds.set(cornerX, cornerY - height, cornerX + width, cornerY);
        } else {
            bounds.set(cornerX, height, width, cornerY);
        }
        applyBounds();
    }

    /**
     * This returns the live Rect. Changing it moves this drawable without updating the child
     * drawables' bounds.
     */
    public Rect getContentBounds() {
        return bounds;
    }

    /**
     * Applies the set bounds to the icon, the background and the selected drawable.
     */
    private void applyBounds() {
        if (null != bounds) {
            // Insets are subtracted on every side. For example, (0, 0, 100, 60) with a vertical
            // inset of 2 gives (0, 2, 100, 58).
            Rect drawableBounds = new Rect(bounds.left + horizontalInset, bounds.top + verticalInset, bounds.right
                    - horizontalInset, bounds.bottom - verticalInset);
            if (null != background) {
                background.setBounds(drawableBounds);
            }
            if (selectedDrawable != null) {
                selectedDrawable.setBounds(drawableBounds);
            }
            if (null != iconDrawable) {
                int iconWidth = iconDrawable.getIntrinsicWidth();
                int iconHeight = iconDrawable.getIntrinsicHeight();
                int centerWidth = bounds.centerX();
                int centerHeight = bounds.centerY();
                // The icon is centred on the anchor bounds and shrunk by iconPadding on each side.
                // A 100x100 icon centred at (200, 150) gets (170, 120, 230, 180). Icons under 40
                // px yield an empty or inverted rect.
                Rect iconBounds = new Rect(centerWidth - iconWidth / 2 + iconPadding, centerHeight - iconHeight / 2
                        + iconPadding, centerWidth + iconWidth / 2 - iconPadding, centerHeight + iconHeight / 2
                        - iconPadding);
                iconDrawable.setBounds(iconBounds);
            }
        }
    }

    /**
     * Fits text to width of this drawable. If the text does not fit into this drawable's bounds, the text size is
     * reduced until it fits, but not below 25.
     */
    void fitTextToWidth() {
        // Text starting with "*" is left at its size. The size only ever shrinks here, and the
        // text may still overflow once it reaches 25.
        if (bounds.width() > 0 && null != text && !text.startsWith("*")) {
            while (paint.measureText(text) > bounds.width() - horizontalInset && textSize > 25) {
                // setTextSize also updates the paint, which measureText needs so the loop can
                // progress.
                setTextSize(textSize - 1);
            }
        }
    }

    /** Sets horizontal inset. */
    public void setHorizontalInset(final int p_horizontalInset) {
        this.horizontalInset = p_horizontalInset;
        applyBounds();
    }

    /** Sets vertical inset. */
    public void setVerticalInset(final int p_verticalInset) {
        this.verticalInset = p_verticalInset;
        applyBounds();
    }

    /** Returns current text. */
    public String getText() {
        return this.text;
    }

    /** Setting fullText to true/false, if we want/ do not want to show the full text. */
    public void setFullText(final boolean p_fullText) {
        this.fullText = p_fullText;
    }

    public void setSelected(boolean p_selected) {
        selected = p_selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the secondary item display to true or false
     * @param p_boolean
     * 			Tells if the secondary items are enabled.
     */
    public void setSecondaryEnabled(boolean p_boolean) {
        this.secondaryEnabled = p_boolean;
    }

}
