/*
 * Builds six translate animations for showing and hiding an ad and hands them out by an int type
 * code. The first getInstance call creates and caches the single instance, and later calls return
 * it whatever Context they pass. The horizontal slide offsets come from the ad width reported by
 * AdManager, while the vertical expand offsets use a fixed 500. If AdManager.getInstance returns
 * null, no set is built, and getAnimation then returns null for every type.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AdAnimation {
    protected static final  int    SLIDE_IN            = 0;
    protected static final  int    SLIDE_OUT           = 1;
    protected static final  int    EXPAND_TOP_IN       = 2;
    protected static final  int    EXPAND_TOP_OUT      = 3;
    protected static final  int    EXPAND_BOTTOM_IN    = 4;
    protected static final  int    EXPAND_BOTTOM_OUT   = 5;

    /**
     * Durations are in milliseconds, as setDuration expects, so both the long and short animations
     * currently run for one second.
     */
    protected static final  int    LONG_TIME           = 1000;
    protected static final  int    SHORT_TIME          = 1000;
    
    /**
     * Cached after the first construction even when the sets were left null, so a later call never
     * retries the build.
     */
    protected static AdAnimation mSelf;
    
    AnimationSet mSlideIn;
    AnimationSet mSlideOut;
    AnimationSet mExpandTopIn;
    AnimationSet mExpandTopOut;
    AnimationSet mExpandBottomIn;
    AnimationSet mExpandBottomOut;
    
    AdAnimation(Context context) {
        AdManager admanager = AdManager.getInstance(context);

        // Every set is built with shareInterpolator false, so each child keeps its own
        // interpolator instead of taking the set's.
        if (admanager != null) {
            // Slide in
            mSlideIn = new AnimationSet(false);
            // Starts one ad width to the right: a width of 320 starts at x = 320.
            Animation animation = new TranslateAnimation(admanager.getAdWidth(), 0, 0, 0);
            animation.setDuration(LONG_TIME);

            mSlideIn.addAnimation(animation);

            // Slide out
            mSlideOut = new AnimationSet(false);
            // Moves from the resting position to one ad width left: a width of 320 ends at x =
            // -320.
            animation = new TranslateAnimation(0, -1f * admanager.getAdWidth(), 0, 0);
            animation.setDuration(LONG_TIME);

            mSlideOut.addAnimation(animation);

            // Expand Top Show

            mExpandTopIn = new AnimationSet(false);
            // Starts 500 pixels above the final position and drops down into place.
            animation = new TranslateAnimation(0, 0, -500, 0);
            mExpandTopIn.addAnimation(animation);
            // The duration is set on the set here, whereas the slide animations carry it on the
            // inner animation.
            mExpandTopIn.setDuration(SHORT_TIME);

            // Expand Top Hide

            mExpandTopOut = new AnimationSet(false);
            // Reverses the top entry by rising 500 pixels upward from the resting position.
            animation = new TranslateAnimation(0, 0, 0, -500);
            mExpandTopOut.addAnimation(animation);
            mExpandTopOut.setDuration(SHORT_TIME);

            // Expand Bottom Show

            mExpandBottomIn = new AnimationSet(false);
            // Starts 500 pixels below the final position and rises into place.
            animation = new TranslateAnimation(0, 0, 500, 0);
            mExpandBottomIn.addAnimation(animation);
            mExpandBottomIn.setDuration(SHORT_TIME);

            // Expand Bottom Hide

            mExpandBottomOut = new AnimationSet(false);
            // Falls 500 pixels downward from the resting position.
            animation = new TranslateAnimation(0, 0, 0, 500);
            mExpandBottomOut.addAnimation(animation);
            mExpandBottomOut.setDuration(SHORT_TIME);
        }
    }

    protected static AdAnimation getInstance(Context context) {
        if (mSelf != null) {
            return mSelf;
        } else {
            mSelf = new AdAnimation(context);
            return mSelf;
        }
    }

    /**
     * Returns the cached set itself, so callers that start the same type share one AnimationSet
     * object. Any code outside 0 to 5 falls through the switch and yields null.
     */
    AnimationSet getAnimation(int type) {
        AnimationSet result = null;

        switch (type) {
            case SLIDE_IN:
                result = mSlideIn;
                break;

            case SLIDE_OUT:
                result = mSlideOut;
                break;

            case EXPAND_TOP_IN:
                result = mExpandTopIn;
                break;

            case EXPAND_TOP_OUT:
                result = mExpandTopOut;
                break;

            case EXPAND_BOTTOM_IN:
                result = mExpandBottomIn;
                break;

            case EXPAND_BOTTOM_OUT:
                result = mExpandBottomOut;
                break;
        }

        return result;
    }
}
