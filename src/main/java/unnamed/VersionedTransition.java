/*
 * A transition whose work is all forwarded to a delegate, which the constructor picks once by
 * platform version: API level 19 and up gets a FadeTransition, older levels a FallbackSetup.
 * Capturing start and end values and building the animator each pass straight through to that
 * delegate, which the base class holds.
 */
package unnamed;

import android.animation.Animator;
import android.os.Build;
import android.view.ViewGroup;

public final class VersionedTransition extends TransitionBase {
    public VersionedTransition() {
        this(-1);
    }

    public VersionedTransition(int fadingMode) {
        if (Build.VERSION.SDK_INT >= 19) {
            // Only positive fading modes are passed on; the default of -1 selects the one-argument
            // constructor.
            if (fadingMode > 0) {
                this.delegate = new FadeTransition(this, fadingMode);
            } else {
                this.delegate = new FadeTransition(this);
            }
        } else if (fadingMode > 0) {
            // Below API level 19 the same positive-only rule applies to the fallback delegate.
            this.delegate = new FallbackSetup(this, fadingMode);
        } else {
            this.delegate = new FallbackSetup(this);
        }
    }

    @Override
    public final Animator createAnimator(ViewGroup sceneRoot, TransitionSnapshot startValues, TransitionSnapshot endValues) {
        return this.delegate.createAnimator(sceneRoot, startValues, endValues);
    }

    @Override
    public final void captureStartValues(TransitionSnapshot values) {
        this.delegate.captureStartValues(values);
    }

    @Override
    public final void captureEndValues(TransitionSnapshot values) {
        this.delegate.captureEndValues(values);
    }

}
