/*
 * Measures AspectRatioImageView against a 600x400 drawable, with its attributes built in code. The
 * tests check how the adjust flags derive one side from the other, and how widthRatio with
 * targetViewId caps the size at a fraction of a named ancestor. Each test builds a view through
 * the view helpers, measures it with explicit specs and compares the measured pixels with values
 * worked out from the 3:2 ratio.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String adjust, String widthRatio) {
        // The two-argument form aims the ratio at android:id/content, the id that the ancestor
        // test assigns to its outer layout.
        return view(adjust, widthRatio, "@android:id/content");
    }

    private AspectRatioImageView view(String adjust, String widthRatio, String targetViewId) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // With no ratio, neither widthRatio nor targetViewId is set, so only the adjust flags act.
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.targetViewId, targetViewId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // This 3:2 intrinsic size is what every expected value is worked from.
        drawable.setSize(600, 400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthFlagDerivesHeightFromWidth() {
        AspectRatioImageView view = view("width", null);
        // An unspecified height leaves the width to decide: 300 * 400 / 600 = 200.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void heightFlagDerivesWidthFromHeight() {
        AspectRatioImageView view = view("height", null);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(200));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheSmallerScale() {
        // The width scale is 1200 / 600 = 2 and the height scale is 1200 / 400 = 3; the smaller
        // scale, 2, gives 1200x800.
        AspectRatioImageView view = view("width|height", null);
        view.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST));
        assertEquals(1200, view.getMeasuredWidth());
        assertEquals(800, view.getMeasuredHeight());
    }

    @Test
    public void ancestorFractionLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so its 1000 pixel size exists only in these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5");
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST));
        // Half of 1000 caps the width at 500, and 500 * 400 / 600 = 333.3 is expected as 333.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(333, view.getMeasuredHeight());
    }

    @Test
    public void noMatchingAncestorUpToTheWindowLeavesTheParentSpec() {
        // No ancestor carries android:id/list, so the 1200 at-most specs give the same 1200x800 as
        // a view without a ratio.
        AspectRatioImageView view = view("width|height", "0.5", "@android:id/list");
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1200, MeasureSpec.AT_MOST));
        assertEquals(1200, view.getMeasuredWidth());
        assertEquals(800, view.getMeasuredHeight());
    }
}
