/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio along the axes chosen
 * by the adjust attribute. The constructor reads the adjust flags, the target ancestor id and the
 * two ratios once, into final fields. onMeasure first takes the largest content box the measure
 * specs allow, minus padding. It can then shrink that box to a fraction of a named ancestor's
 * size, and it turns the result into EXACTLY specs for ImageView's own measuring. If no drawable
 * is set, no axis is adjusted or an intrinsic size is not positive, the incoming specs pass
 * through unchanged.
 */
package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    /**
     * Fractions of the target ancestor's size. Both default to 1, and when both stay 1 the
     * ancestor walk is skipped even if a target id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor called for views inflated from XML; it delegates with no default style.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray styles = context.obtainStyledAttributes(attrs
                                                        , R.styleable.AspectRatioImageView
                                                        , defStyle
                                                        , 0);
        // adjust is a bit flag: 0x01 adjusts the width, 0x02 adjusts the height, and both
        // together scale to fit both ways. Without the attribute both flags are false and
        // ImageView measures as usual.
        adjustWidth = (styles.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (styles.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // View.NO_ID means no target ancestor, which turns off the ancestor limit below.
        targetViewId = styles.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Every attribute has been read into a field above, because values must not be read from a
        // TypedArray after it is recycled.
        styles.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec
            , int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

        // The spec mode is not consulted, so whatever size the spec carries becomes the limit,
        // whether it is EXACTLY, AT_MOST or UNSPECIFIED.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if(targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
        {
            // Limit the size to a fraction of the size of the target ancestor view
            // The walk ends at the window's root, whose parent is not a View.
            for(ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
            {
                View parent = (View)ancestor;
                if(parent.getId() == targetViewId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if(params != null)
                    {
                        double measuredWidth = 0;
                        double measuredHeight = 0;

                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so for those the ancestor's
                        // measured width is used instead, which is 0 if the ancestor has not been
                        // measured yet.
                        if(params.width > 0)
                            measuredWidth = params.width;
                        else
                            measuredWidth = parent.getMeasuredWidth();

                        if(params.height > 0)
                            measuredHeight = params.height;
                        else
                            measuredHeight = parent.getMeasuredHeight();

                        // Example: the ancestor is 1000 px wide, widthRatio is 0.5 and the
                        // horizontal padding is 20, so the content width limit is 500 - 20 = 480.
                        measuredWidth *= widthRatio;
                        measuredHeight *= heightRatio;

                        measuredWidth -= paddingWidth;
                        measuredHeight -= paddingHeight;

                        // The ancestor can only tighten the limit, never widen it. A non-positive
                        // result, such as from an unmeasured ancestor, is ignored.
                        if(measuredWidth > 0 && maxWidth > measuredWidth)
                            maxWidth = measuredWidth;
                        if(measuredHeight > 0 && maxHeight > measuredHeight)
                            maxHeight = measuredHeight;
                    }
                    // The walk stops at the first ancestor with the target id, even when that
                    // ancestor has no layout params.
                    break;
                }
            }
        }

        final Drawable drawable = this.getDrawable();
        if(drawable != null)
        {
            // Both axes are adjusted, so the drawable is scaled uniformly by the smaller of the
            // two ratios, limit to intrinsic size, so that it fits inside both limits.
            if(adjustWidth && adjustHeight)
            {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which lands in the plain
                // measuring branch.
                if(width > 0 && height > 0)
                {
                    final double hScale = Math.abs(maxWidth / width);
                    final double vScale = Math.abs(maxHeight / height);
                    // Example: a 200x100 drawable in a 400x400 box gives hScale 2 and vScale 4, so
                    // scale is 2 and the content becomes 400x200.
                    final double scale = Math.min(hScale, vScale);

                    width *= scale;
                    height *= scale;

                    // Adding 0.5 before the int cast rounds to the nearest pixel. The padding that
                    // was taken out of the limits is then added back.
                    final int finalWidth = (int)(width + 0.5) + paddingWidth;
                    final int finalHeight = (int)(height + 0.5) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth
                            , MeasureSpec.EXACTLY)
                            , MeasureSpec.makeMeasureSpec(finalHeight
                            , MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec
                            , heightMeasureSpec);
                }
            } else if(adjustWidth)
            {
                // Only the width is adjusted: the incoming width spec is kept, and the height
                // follows from the limited width and the drawable's ratio.
                final double width = drawable.getIntrinsicWidth();

                if(width > 0)
                {
                    // Example: a 300 px content width and a 150x100 drawable give 300 * 100 / 150
                    // = 200, plus the vertical padding.
                    final int finalHeight = ((int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / width)
                            + paddingHeight);

                    super.onMeasure(widthMeasureSpec
                            , MeasureSpec.makeMeasureSpec(finalHeight
                            , MeasureSpec.EXACTLY));
                } else
                {
                    super.onMeasure(widthMeasureSpec
                            , heightMeasureSpec);
                }
            } else if(adjustHeight)
            {
                // This mirrors the width case: the height spec is kept, and the width is derived
                // from the limited height.
                final double height = drawable.getIntrinsicHeight();

                if(height > 0)
                {
                    // Example: a 200 px content height and a 150x100 drawable give 200 * 150 / 100
                    // = 300, plus the horizontal padding.
                    final int finalWidth = ((int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / height)
                            + paddingWidth);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth
                            , MeasureSpec.EXACTLY)
                            , heightMeasureSpec);
                } else
                {
                    super.onMeasure(widthMeasureSpec
                            , heightMeasureSpec);
                }
            } else
            {
                // Neither adjust flag is set, so the view measures like a plain ImageView,
                // although any ancestor limit was already computed.
                super.onMeasure(widthMeasureSpec
                        , heightMeasureSpec);
            }
        } else
        {
            super.onMeasure(widthMeasureSpec
                    , heightMeasureSpec);
        }
    }
}
