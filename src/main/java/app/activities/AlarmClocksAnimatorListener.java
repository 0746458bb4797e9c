/*
 * Declares an animator listener whose constructor ignores the fragment it is given and whose end
 * callback does nothing.
 */
package app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AlarmClocksAnimatorListener extends AnimatorListenerAdapter {
        public AlarmClocksAnimatorListener(AlarmClocksFragment fragment) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }
    }
