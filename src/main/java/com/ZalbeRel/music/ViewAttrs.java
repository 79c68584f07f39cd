package com.ZalbeRel.music;

/**
 * The styleable attribute arrays that the app's custom views read.
 */
final class ViewAttrs {

    static final class Styleable {
        /** Index 0 is the panel's fade duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
