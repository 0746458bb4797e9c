package app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Takes a SleepFragment but keeps no reference to it, and the end callback does nothing.
 */
public class AnimatorEndListener extends AnimatorListenerAdapter {

        public AnimatorEndListener(SleepFragment owner) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }
