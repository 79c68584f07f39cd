/*
 * A LinearLayout that hides by playing a loaded fade animation and then becoming GONE when it
 * ends, and shows again at once. isHidden records the intended state from the moment hide is
 * called. Saved state therefore reports GONE even while the fade is still running, and restoring
 * sets visibility directly without animating.
 */
package com.ZalbeRel.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout whose duration comes from its styled duration attribute, defaulting to 300 ms.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;

    private boolean isHidden = false;

    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation anim) {}
        @Override
        public final void onAnimationRepeat(Animation anim) {}
        @Override
        public final void onAnimationEnd(Animation anim) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Falls back to 300 ms when the attribute is absent, and the array is recycled once read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();

        // One animation instance is loaded here and reused by every hide call, which resets its
        // duration and listener first.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out; the animation listener sets it to GONE when the fade ends.
     */
    public void hide() {
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
        isHidden = true;
    }

    public void show() {
        // Clearing the animation before making the view visible stops a running fade from setting
        // it to GONE later.
        clearAnimation();
        setVisibility(View.VISIBLE);
        isHidden = false;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.visibility = isHidden ? View.GONE : getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
        // Both GONE and INVISIBLE count as hidden.
        isHidden = savedState.visibility != View.VISIBLE;
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the superclass data, and the Parcel constructor reads in the same
            // order, so the two must change together.
            out.writeInt(visibility);
        }


        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
