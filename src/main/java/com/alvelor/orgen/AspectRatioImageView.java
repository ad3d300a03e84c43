package com.alvelor.orgen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of {@link ImageView} that keeps the aspect ratio of its drawable.
 * <p>
 * Depending on the flags it derives the height from the width, the width from the height, or both from the
 * available space. The available space can additionally be limited by an ancestor view with a given id, scaled by
 * a width and a height ratio.
 * </p>
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int constrainViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags share one integer attribute: bit 1 sets heightFromWidth and bit 2 sets
        // widthFromHeight, so a value of 3 sets both.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        // Without this attribute the ancestor constraint is skipped.
        constrainViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectConstrainViewId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // padding on each axis
        final int widthPadding = getPaddingLeft() + getPaddingRight();
        final int heightPadding = getPaddingTop() + getPaddingBottom();
        // available size without padding
        double constraintW = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double constraintH = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
        // limit the available size relative to the ancestor with the constraining id
        if (constrainViewId != NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            // the walk ends at the root view, whose parent (the window's) is no View
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                if (((View) parent).getId() == constrainViewId) {
                    ViewGroup.LayoutParams lp = ((View) parent).getLayoutParams();
                    if (lp != null) {
                        // A positive layout size wins over the size measured in an earlier pass.
                        // Example: a layout width of 400, a widthRatio of 0.5 and 20 px of this
                        // view's padding give 180.
                        double cw = ((lp.width > 0 ? lp.width : ((View) parent).getMeasuredWidth()) * widthRatio);
                        double ch = (lp.height > 0 ? lp.height * heightRatio : ((View) parent).getMeasuredHeight() * heightRatio);

                        cw -= widthPadding;
                        ch -= heightPadding;
                        // The ancestor can only shrink the available space, never enlarge it, and
                        // a non-positive result is ignored.
                        if (cw > 0 && constraintW > cw) {
                            constraintW = cw;
                        }
                        if (ch > 0 && constraintH > ch) {
                            constraintH = ch;
                        }
                    }
                    break;
                }
            }
        }
        // handle drawable aspect
        Drawable d = getDrawable();
        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so the plain ImageView
                // measurement is used instead.
                if (dw <= 0 || dh <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // largest size that fits the available space and keeps the drawable's aspect ratio;
                // an UNSPECIFIED side (as in a scrolling container) sets no limit
                double f = widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(constraintH / dh)
                        : heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(constraintW / dw)
                        : Math.min(Math.abs(constraintW / dw), Math.abs(constraintH / dh));
                // Example: a 100x50 drawable in 300x300 of space gives f = min(3, 6) = 3, so the
                // size is 300x150 plus padding, and both sides are forced EXACTLY. Adding 0.5
                // before the cast rounds to the nearest pixel.
                int w = (int) (dw * f + 0.5) + widthPadding;
                int h = (int) (dh * f + 0.5) + heightPadding;

                int newWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                int newHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                super.onMeasure(newWidthSpec, newHeightSpec);
            } else if (heightFromWidth) {
                double dw = d.getIntrinsicWidth();
                // Only the height is forced and the width spec passes through. Example: 300 px of
                // width for a 200x100 drawable gives a height of 150 plus padding.
                if (dw > 0) {
                    // height from the available width
                    int h = (int) (constraintW * d.getIntrinsicHeight() / dw + 0.5);
                    // add padding back in
                    h += heightPadding;
                    int newHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, newHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // width from the available height
                    int w = (int) (constraintH * d.getIntrinsicWidth() / dh + 0.5);
                    // The width is forced and the height spec passes through unchanged.
                    w += widthPadding;
                    int newWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    super.onMeasure(newWidthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
