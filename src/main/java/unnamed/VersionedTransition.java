package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

/**
 * Picks its delegate once by API level: FadeTransition on 19 and above, FallbackSetup below. All
 * transition callbacks just forward to it.
 */
public final class VersionedTransition extends TransitionBase {
    public VersionedTransition() {
        this(-1);
    }

    public VersionedTransition(int resId) {
        if (Build.VERSION.SDK_INT >= 19) {
            // Only positive resource ids are passed on; the default of -1 selects the no-resource
            // constructor.
            if (resId > 0) {
                this.delegate = new FadeTransition(this, resId);
            } else {
                this.delegate = new FadeTransition(this);
            }
        } else if (resId > 0) {
            this.delegate = new FallbackSetup(this, resId);
        } else {
            this.delegate = new FallbackSetup(this);
        }
    }

    @Override
    public final Animator createAnimator(ViewGroup paramViewGroup, TransitionSnapshot paramTransitionValues1, TransitionSnapshot paramTransitionValues2) {
        return this.delegate.createAnimator(paramViewGroup, paramTransitionValues1, paramTransitionValues2);
    }

    @Override
    public final void captureStartValues(TransitionSnapshot paramTransitionValues) {
        this.delegate.captureStartValues(paramTransitionValues);
    }

    @Override
    public final void captureEndValues(TransitionSnapshot paramTransitionValues) {
        this.delegate.captureEndValues(paramTransitionValues);
    }

}
