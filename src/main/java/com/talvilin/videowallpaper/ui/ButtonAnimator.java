/*
 * Drives three endless animation chains on one ImageView and makes the view a link to the
 * publisher's store search. Each create method builds a one-shot AnimatorSet whose end listener
 * builds and starts its mirror, so each chain alternates between two halves. startAnimations seeds
 * the three chains: scale down, move down and rotate left. The two static fields set the pulse
 * depth and bob distance for every set built afterwards.
 */
package com.talvilin.videowallpaper.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Loops three animations on one view: a bob, a rock and a pulse. Each set starts its mirror in
 * onAnimationEnd while the view is attached to a window, so the loops end when its screen goes.
 * Animator.cancel() also calls onAnimationEnd, so cancelling one set still starts the next.
 */
public class ButtonAnimator {

    /**
     * Smallest scale in the pulse, 70% of full size; both scale sets read it, so their ends meet.
     */
    private static float scaleFactor = 0.7f;

    /**
     * Bob distance in pixels, with positive meaning down. It is package-visible, not final, and
     * read each time a set is built, so a change takes effect from the next half-cycle.
     */
    static float translationDistance = 30;

    private static final AnimatorSet createMoveDownAnimator(final ImageView view) {
        // Moves from rest down to translationDistance in 2.5 s; with the move-up half, one bob
        // lasts 5 s.
        ObjectAnimator animatorTransY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0.0f, translationDistance);
        animatorTransY.setDuration(2500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorTransY);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A fresh set is built for every half-cycle rather than reusing this one.
                if (view.isAttachedToWindow())
                    createMoveUpAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    private static final AnimatorSet createMoveUpAnimator(final ImageView view) {
        // Starts where the move-down set ends, so the chain runs without a jump; starting this set
        // alone would snap the view down first.
        ObjectAnimator animatorTransY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationDistance, 0.0f);
        animatorTransY.setDuration(2500);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorTransY);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (view.isAttachedToWindow())
                    createMoveDownAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    // Rotates from -20 to 20 degrees, then starts the reverse rotation.
    private static final AnimatorSet createRotateRightAnimator(final ImageView view) {
        // One swing lasts 1 s, so a full rock from -20 to 20 degrees and back takes 2 s.
        ObjectAnimator animatorRotateRight = ObjectAnimator.ofFloat(view, View.ROTATION, -20.0f, 20.0f);
        animatorRotateRight.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorRotateRight);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hands off to the left swing, which starts at 20 degrees, where this one ends.
                if (view.isAttachedToWindow())
                    createRotateLeftAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    // Rotates from 20 to -20 degrees, then starts the reverse rotation.
    private static final AnimatorSet createRotateLeftAnimator(final ImageView view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 20.0f, -20.0f);
        animator.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (view.isAttachedToWindow())
                    createRotateRightAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    // Scales from full size to scaleFactor, then starts scaling back.
    private static final AnimatorSet createScaleDownAnimator(final ImageView view) {
        // Together with the scale-up set, one pulse takes 4 s.
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, scaleFactor);
        // X and Y scale by the same factor, so the view keeps its shape.
        ObjectAnimator animatorScaleY  = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, scaleFactor);
        animatorScaleX.setDuration(2000);
        animatorScaleY.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        // play().with() runs both scales at once; the order of the two animators does not matter,
        // and the scale-up set lists them the other way round.
        animatorSet.play(animatorScaleY).with(animatorScaleX);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (view.isAttachedToWindow())
                    createScaleUpAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    // Scales from scaleFactor back to full size, then starts over.
    private static final AnimatorSet createScaleUpAnimator(final ImageView view) {
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, scaleFactor, 1.0f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, scaleFactor, 1.0f);
        animatorScaleX.setDuration(2000);
        animatorScaleY.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorScaleX).with(animatorScaleY);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Continues the pulse only while the view is attached.
                if (view.isAttachedToWindow())
                    createScaleDownAnimator(view).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        return animatorSet;
    }

    /**
     * Each call starts three more chains, so it should run once per view; a second call would have
     * two chains drive the same properties. If the view is not attached when a first half ends,
     * that chain stops after one half.
     */
    public static void startAnimations(final Context context, final ImageView view) {
        // Each chain animates a different property (translationY, rotation or scale), so the three
        // run together without overriding each other. The rotate-left start snaps rotation to 20
        // degrees at once.
        createScaleDownAnimator(view).start();
        createMoveDownAnimator(view).start();
        createRotateLeftAnimator(view).start();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Store search for the publisher; if no app handles the market scheme, the
                    // http address is tried, then a toast is shown.
                    String str = "market://search?q=pub:" + "Sample+Studio";
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str));
                    // NEW_TASK lets this start an activity from a Context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    context.startActivity(intent);
                }
                catch(ActivityNotFoundException e1)
                {
                    try {
                        String str2 = "http://play.google.com/store/search?q=pub:" + "Sample+Studio";
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str2));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(context, "Google Play Error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

}
