package app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Takes an AnimationOwner but keeps no reference to it, and the end callback does nothing.
 */
public class AnimatorEndListener extends AnimatorListenerAdapter {

        public AnimatorEndListener(AnimationOwner owner) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }
