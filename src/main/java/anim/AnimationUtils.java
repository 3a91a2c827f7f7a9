/*
 * Expands a collapsed view with a height animation. The view is first measured at its parent's
 * width to learn its full height, then shown at height 1. Each animation frame sets its layout
 * height to a share of that target, and the last frame hands the height back to wrap_content.
 */
package anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Section animations of the media-center page.
 */
public class AnimationUtils {

    /**
     * Makes the view visible and grows its height from nothing to its full height within the
     * given time; at the end the view wraps its content again.
     */
    public static void expand(final View view, int durationMs) {
        View parent = (View) view.getParent();
        // Without a parent the view is measured at an exact width of zero.
        int width = parent != null ? parent.getWidth() : 0;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to 1 before the view turns visible, so its first visible frame is not
        // at its old height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: with targetHeight 200, interpolatedTime 0.5 gives height 100; at
                // exactly 1, WRAP_CONTENT lets later content changes resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(durationMs);
        view.startAnimation(animation);
    }
}
