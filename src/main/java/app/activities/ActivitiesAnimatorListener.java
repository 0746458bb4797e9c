/*
 * Animator listener whose constructor keeps no reference to the given fragment and whose
 * end-of-animation callback does nothing.
 */
package app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class ActivitiesAnimatorListener extends AnimatorListenerAdapter {

    public ActivitiesAnimatorListener(ActivitiesFragment fragment) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}
