package com.calrovio.gameofthroneringtones;

/**
 * The styleable attribute arrays of the app's custom views, as declared in res/values/attrs.xml.
 */
final class ViewAttrs {
  private ViewAttrs() {
  }

  static final class Styleable {
    /**
     * Index 0 dominantMeasurement, 1 heightRatio, 2 referenceView, 3 widthRatio.
     */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
