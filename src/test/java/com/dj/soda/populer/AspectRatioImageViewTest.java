/*
 * Robolectric tests of AspectRatioImageView's measuring. Every view gets a 600 x 200 drawable, so
 * its 3:1 ratio decides the free side. The tests check one side following the other, and a cap
 * taken from a named ancestor's size times widthRatio. Views are built from attribute sets and
 * measured directly with hand-made specs.
 */
package com.dj.soda.populer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * setup() runs the activity through to a resumed state; it only supplies the context every
     * view is built with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * adjust is always set, while parentId and widthRatio are added together and only when
     * parentId is non-null, so the uncapped cases carry neither.
     */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            b.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        // 600 x 200 is the 3:1 ratio every expected size in the tests is worked from.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(600);
        d.setIntrinsicHeight(200);
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void adjustsHeightToWidthOrWidthToHeight() {
        AspectRatioImageView w = view("width", null, null);
        // Width fixed at 300 with height unspecified: 300 / 3 gives the height 100.
        w.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, w.getMeasuredWidth());
        assertEquals(100, w.getMeasuredHeight());

        AspectRatioImageView h = view("height", null, null);
        // Height fixed at 100 with width unspecified: 100 * 3 gives the width 300.
        h.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(100));
        assertEquals(300, h.getMeasuredWidth());
        assertEquals(100, h.getMeasuredHeight());
    }

    @Test
    public void bothAndWidthOnlyFitInsideTheAncestorCap() {
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        AspectRatioImageView v = view("width|height", "@android:id/content", "0.5");
        AspectRatioImageView w = view("width", "@android:id/content", "0.5");
        parent.addView(v);
        parent.addView(w);
        // The parent is never measured or laid out, so its 400 x 400 exists only in these layout
        // params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        v.measure(exactly(300), exactly(200));
        // capped to 400 * 0.5 = 200 wide; the 3:1 drawable then fits as 200 x 67
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(67, v.getMeasuredHeight());
        // Width-only adjusting obeys the same cap: the requested 300 becomes 200, and the height
        // follows as 67.
        w.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, w.getMeasuredWidth());
        assertEquals(67, w.getMeasuredHeight());
    }

    @Test
    public void anIdThatNamesNoAncestorLeavesTheSpaceUncapped() {
        FrameLayout parent = new FrameLayout(activity);
        // setContentView puts the parent inside the activity's window, so the upward search has
        // real ancestors to pass through.
        activity.setContentView(parent);
        AspectRatioImageView v = view("width", "@android:id/button1", "0.5");
        parent.addView(v);
        // the search walks up past the window's root view without finding the id
        v.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
