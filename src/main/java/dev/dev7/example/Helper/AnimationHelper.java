package dev.dev7.example.Helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Endless rotations of the main screen's images; a view keeps its running rotation in its tag.
 */
public class AnimationHelper {

    /**
     * Turns the view once around every durationMillis, counter-clockwise when reverse, until paused
     * or given another rotation.
     */
    public static void rotateViewDotConnecting(Context context, View view, int durationMillis, boolean reverse) {
        pauseView(view);
        float from = view.getRotation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, from, from + (reverse ? -360f : 360f));
        animator.setDuration(durationMillis);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        view.setTag(animator);
        animator.start();
    }

    public static void pauseView(View view) {
        if (view.getTag() instanceof Animator) {
            ((Animator) view.getTag()).pause();
        }
    }
}
