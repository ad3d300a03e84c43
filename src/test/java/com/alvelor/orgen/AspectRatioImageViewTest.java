package com.alvelor.orgen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity context = Robolectric.setupActivity(Activity.class);

    /** Measures a view with those attributes and a drawable of that size; returns {width, height}. */
    private int[] measure(String flags, int drawableWidth, int drawableHeight, int widthSize, int heightSize,
                          String widthRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        FrameLayout ancestor = new FrameLayout(context);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.aspectConstrainViewId, "@id/recycler")
                    .addAttribute(R.attr.aspectWidthRatio, widthRatio);
            ancestor.setId(R.id.recycler);
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        ancestor.addView(view);
        view.setPadding(0, 5, 0, 5);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresFromItsDrawablesAspectRatio() {
        // height from width: 300 px for a 200x100 drawable gives 150, plus 10 px of padding
        assertEquals(160, measure("1", 200, 100, 300, 1000, null)[1]);
        // width from height: 110 px (100 without padding) for a 200x100 drawable gives 200
        assertEquals(200, measure("2", 200, 100, 50, 110, null)[0]);
        // both: a 100x50 drawable fits 300x310 (300x300 without padding) as 300x150
        int[] both = measure("3", 100, 50, 300, 310, null);
        assertEquals(300, both[0]);
        assertEquals(160, both[1]);
        // an ancestor 400 px wide with a width ratio of 0.5 limits the width to 200: height 100
        assertEquals(110, measure("1", 200, 100, 300, 1000, "0.5")[1]);
    }

    @Test
    public void measuresOnScreenInAScrollingSpaceWithoutTheConstrainingAncestor() {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, "3")
                .addAttribute(R.attr.aspectConstrainViewId, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        context.setContentView(view);
        // a vertical scroll gives the height no limit: the width alone sizes the drawable
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }
}
