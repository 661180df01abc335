/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio within the space it is
 * given. The constructor reads the styled attributes once into final fields, and onMeasure uses
 * them in two stages. First it may shrink the available content size to a fraction of a chosen
 * ancestor's size. Then it fixes one or both sides to EXACTLY specs taken from the drawable's
 * proportions. With no dominant flag, no drawable or no intrinsic size, measuring falls back to
 * plain ImageView behaviour.
 */
package com.calrovio.gameofthroneringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resize image to fit maximum of width and height while keeping original
 * aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
  
  private final boolean widthDominant;
  private final boolean heightDominant;
  private final double widthRatio;
  private final double heightRatio;
  private final int referenceViewId;

  public AspectRatioImageView(final Context context,
          final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context,
          final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyle, 0);
    // Dominant measurement flags: bit 1 = width, bit 2 = height
    this.widthDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 1) == 1;
    this.heightDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 2) == 2;
    this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    
    // Content sizes leave out padding, which is added back when the EXACTLY specs are built; they
    // go negative when padding exceeds the spec size.
    double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
    
    // The lookup runs only when a reference id is set and at least one ratio differs from 1.0, so
    // a reference with both ratios at 1.0 has no effect.
    if (referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      // Walk up the view hierarchy looking for the reference view
      ViewParent parent = getParent();
      View rootView = parent instanceof View ? (View) parent : null;
      while (rootView != null) {
        if (rootView.getId() == referenceViewId) {
          ViewGroup.LayoutParams params = rootView.getLayoutParams();
          if (params != null) {
            // A positive layout width is a fixed pixel size, while MATCH_PARENT and WRAP_CONTENT
            // are negative and fall back to the measured width. Example: width 400, ratio 0.5 and
            // padding 20 give 400 * 0.5 - 20 = 180.
            double referenceWidth = (params.width > 0 ? params.width : rootView.getMeasuredWidth()) * this.widthRatio - paddingWidth;
            double referenceHeight = params.height > 0 ? params.height * this.heightRatio - paddingHeight :
                                                         rootView.getMeasuredHeight() * this.heightRatio - paddingHeight;
            // Limits only ever shrink the available size, and a non-positive limit, such as from
            // an ancestor not yet measured, is ignored.
            if (referenceWidth > 0.0 && widthSize > referenceWidth) {
              widthSize = referenceWidth;
            }
            if (referenceHeight > 0.0 && heightSize > referenceHeight) {
              heightSize = referenceHeight;
            }
          }
          break;
        }
        parent = rootView.getParent();
        rootView = parent instanceof View ? (View) parent : null;
      }
    }
    
    final Drawable d = getDrawable();
    if (d != null) {
      if (this.widthDominant && this.heightDominant) {
        final double dWidth = d.getIntrinsicWidth();
        final double dHeight = d.getIntrinsicHeight();
        if (dWidth > 0.0 && dHeight > 0.0) {
          // The smaller scale factor keeps the whole image inside both limits. Example: 300 by 300
          // available and a 600 by 400 drawable give factors 0.5 and 0.75, so 0.5 yields 300 by
          // 200 before padding.
          double ratio = Math.min(Math.abs(widthSize / dWidth), Math.abs(heightSize / dHeight));
          widthSize = (int) (dWidth * ratio + 0.5) + paddingWidth;
          heightSize = (int) (dHeight * ratio + 0.5) + paddingHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.widthDominant) {
        final double dWidth = d.getIntrinsicWidth();
        if (dWidth > 0.0) {
          // Height follows width: 300 of content width and a 600 by 400 drawable give 300 * 400 /
          // 600 = 200, plus vertical padding, while the incoming width spec is passed on
          // unchanged.
          heightSize = (int) (0.5 + (widthSize * d.getIntrinsicHeight() / dWidth)) + paddingHeight;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) heightSize, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.heightDominant) {
        final double dHeight = d.getIntrinsicHeight();
        if (dHeight > 0.0) {
          widthSize = (int) (0.5 + (heightSize * d.getIntrinsicWidth() / dHeight)) + paddingWidth;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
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
