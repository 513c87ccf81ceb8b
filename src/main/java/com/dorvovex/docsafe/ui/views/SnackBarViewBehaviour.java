/*
 * CoordinatorLayout behaviour that keeps the app bar's scrolling-view behaviour and also lifts its
 * child above a shown snackbar.
 */
package com.dorvovex.docsafe.ui.views;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * Moves the view with this behaviour upwards by the visible height of a snack bar.
 */
public class SnackBarViewBehaviour extends AppBarLayout.ScrollingViewBehavior {

	public SnackBarViewBehaviour(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout || super.layoutDependsOn(parent, child, dependency);
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

		if ((dependency instanceof Snackbar.SnackbarLayout)) {
			// Example: a 48 px snackbar at translation 0 gives -48, and sliding in at translation
			// 30 gives -18; the min clamps to 0, so the child never moves down.
			float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
			child.setTranslationY(translationY);
			return true;

		} else {
			return super.onDependentViewChanged(parent, child, dependency);
		}
	}

}
