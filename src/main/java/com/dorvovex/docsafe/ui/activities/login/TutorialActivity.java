/*
 * Pages through one TutorialFragment per TutorialScreen value in a ViewPager and shows a matching
 * row of page indicators. onCreate inflates one indicator per screen with the first active. The
 * page change listener keeps only the selected page's indicator active. Back moves one page left
 * and leaves the activity only from the first page.
 */
package com.dorvovex.docsafe.ui.activities.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.fragments.TutorialFragment;
import com.dorvovex.ent.docsafe.R;

import unnamed.TutorialScreen;

public final class TutorialActivity extends BaseActivity {

	private ViewPager viewPager;
	private ViewGroup pageIndicatorContainer;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pageIndicatorContainer = (ViewGroup) findViewById(R.id.page_indicator_container);

		// add correct number of page indicators
		for (int i = 0; i < TutorialScreen.values().length; i++) {
			// The container is passed so layout params apply, but not attached, because the view
			// is added explicitly on the next line.
			View view = getLayoutInflater().inflate(R.layout.page_indicator, pageIndicatorContainer, false);
			pageIndicatorContainer.addView(view);
			view.setActivated(i == 0);
		}

		TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Keeps one page on each side of the current page alive.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			@Override
			public final void onPageSelected(final int position) {
				// update active and inactive page indicators
				for (int i = 0; i < pageIndicatorContainer.getChildCount(); i++) {
					// Selecting position 2 of four screens activates the third indicator and
					// deactivates the other three.
					pageIndicatorContainer.getChildAt(i).setActivated(i == position);
				}
			}

			@Override
			public final void onPageScrollStateChanged(final int state) {
			}
		});

		viewPager.setCurrentItem(0);
	}

	@Override
	public final void onBackPressed() {
		if (viewPager.getCurrentItem() == 0) {
			super.onBackPressed();
		}
		else {
			// From page 3, back goes to page 2; it leaves only once page 0 is shown.
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	private final class TutorialPagerAdapter extends FragmentPagerAdapter {

		public TutorialPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(final int position) {
			// The pager position is passed straight through as the screen index.
			return TutorialFragment.newInstance(position);
		}

		@Override
		public final int getCount() {
			// Must match the indicator count built in onCreate, since both come from TutorialScreen.
			return TutorialScreen.values().length;
		}
	}
}
