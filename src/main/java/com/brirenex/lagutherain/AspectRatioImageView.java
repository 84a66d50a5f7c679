/*
 * Sizes an ImageView so its image keeps the drawable's own aspect ratio, optionally capped to a
 * fraction of a chosen ancestor's size. The constructor reads the match flags, the ancestor id and
 * the two ratios from styled attributes once, into final fields. Each onMeasure pass first works
 * out the content space inside the padding and, if configured, clamps it against the ancestor. It
 * then rewrites one or both measure specs to EXACTLY sizes derived from the drawable's intrinsic
 * size before delegating to ImageView.
 */
package com.brirenex.lagutherain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A GUI widget that displays an image and maintains the aspect ratio.
 */
public class AspectRatioImageView extends ImageView
    {

    /**
     * A value of -1 means no ancestor is named, so the ancestor cap in onMeasure is skipped.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchWidthRatio;
    private final boolean matchHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
        {
        this(context, attrs, 0);
        }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);

        // Attributes are read by index rather than by name, and the TypedArray is recycled once
        // the final fields are set.
        TypedArray a = context.obtainStyledAttributes(
            attrs,
            R.styleable.AspectRatioImageView,
            defStyle,
            0);
        // Index 0: match ratio flags (1 = width, 2 = height).
        int matchRatio = a.getInt(
            0,
            0);
        // Both flags can be set together: a flag value of 3 sets both, and the image is then
        // fitted inside the space in both directions.
        matchWidthRatio = (matchRatio & 1) == 1;
        matchHeightRatio = (matchRatio & 2) == 2;
        // Index 2: id of the ancestor view, index 3: width ratio, index 1: height ratio.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
        }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorz = getPaddingLeft() + getPaddingRight();
        int paddingVert = getPaddingTop() + getPaddingBottom();

        // The content space excludes padding; the padding is added back when the new specs are
        // built.
        double imageWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorz;
        double imageHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

        // The ancestor walk is skipped when no id is set or when both ratios are 1.0.
        if ((parentId != -1) &&
            ((widthRatio != 1.0) ||
             (heightRatio != 1.0)))
            {
            // Walk up the parent tree to the view with the given id and
            // limit the image size to a fraction of that view's size.
            ViewParent nextParent = getParent();
            View parent = nextParent instanceof View ? (View) nextParent : null;

            // The walk stops at the first ancestor that is not a View; if the id is never found,
            // the size is left unclamped.
            while (parent != null)
                {
                int parentViewId = parent.getId();

                if (parentViewId == parentId)
                    {
                    // Have found the parent view.
                    ViewGroup.LayoutParams layout = parent.getLayoutParams();

                    if (layout != null)
                        {
                        // Have a parent layout.
                        double parentWidth = layout.width > 0 ?
                                             layout.width :
                                             parent.getMeasuredWidth();
                        double maxImageWidth = (parentWidth * widthRatio) - paddingHorz;
                        double maxImageHeight;

                        if (layout.height > 0)
                            {
                            maxImageHeight = layout.height * heightRatio;
                            maxImageHeight -= paddingVert;
                            }
                        else
                            {
                            maxImageHeight = parent.getMeasuredHeight();
                            maxImageHeight = (maxImageHeight * heightRatio) - paddingVert;
                            }

                        // A cap of zero or less is ignored. This happens when the ancestor has not
                        // been measured yet (size 0), so the cap works out to minus the padding.
                        if ((maxImageWidth > 0) &&
                            (imageWidth > maxImageWidth))
                            {
                            imageWidth = maxImageWidth;
                            }

                        if ((maxImageHeight > 0) &&
                            (imageHeight > maxImageHeight))
                            {
                            imageHeight = maxImageHeight;
                            }
                        }

                    // Only the first ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                    }
                else
                    {
                    nextParent = parent.getParent();
                    parent = nextParent instanceof View ? (View) nextParent : null;
                    }
                }
            }

        Drawable d = getDrawable();

        if (d != null)
            {
            if (matchWidthRatio && matchHeightRatio)
                {
                // Override width and height so image takes up
                // as much of view as possible with correct ratio.
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // Drawables whose intrinsic width or height is not positive leave the incoming
                // specs unchanged.
                if ((w > 0) && (h > 0))
                    {
                    double ratioWidth = (double) Math.abs(imageWidth / w);
                    double ratioHeight = (double) Math.abs(imageHeight / h);
                    // The smaller scale keeps the image inside both limits. For example, a 300x400
                    // space with a 200x100 drawable gives scales of 1.5 and 4, so the image is
                    // 300x150 plus padding.
                    double ratio = Math.min(ratioWidth, ratioHeight);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    imageWidth = (int) ((w * ratio) + 0.5) + paddingHorz;
                    imageHeight = (int) ((h * ratio) + 0.5) + paddingVert;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) imageWidth,
                        MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) imageHeight,
                        MeasureSpec.EXACTLY);
                    }

                // Because both specs are EXACTLY here, ImageView adopts these sizes as given.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            else if (matchWidthRatio)
                {
                // Override height so image is correct ratio for width.
                double w = d.getIntrinsicWidth();

                if (w > 0)
                    {
                    double h = d.getIntrinsicHeight();

                    // The height follows from the width. For example, a width of 300 and a 200x100
                    // drawable give a height of 150 plus the vertical padding.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((imageWidth * h / w) + 0.5) + paddingVert,
                        MeasureSpec.EXACTLY);
                    }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            else if (matchHeightRatio)
                {
                // Override width so image is correct ratio for height.
                double h = d.getIntrinsicHeight();

                if (h > 0)
                    {
                    double w = d.getIntrinsicWidth();

                    // The width follows from the height in the same way. For example, a height of
                    // 150 and a 200x100 drawable give a width of 300 plus the horizontal padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((imageHeight * w / h) + 0.5) + paddingHorz,
                        MeasureSpec.EXACTLY);
                    }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
