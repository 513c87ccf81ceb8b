/*
 * Looks up fragments by tag or creates them, and adds them with animations to one container on the
 * back stack so they can be popped later.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.google.inject.Inject;
import com.dorvovex.ent.docsafe.R;

public final class FragmentHelper
{
	@Inject
	private FragmentManager fragmentManager;
	@Inject
	private Application application;

	/**
	 * args only reach a newly created fragment; if the tag belongs to a fragment of another class,
	 * the unchecked cast fails at the call site.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends Fragment> T getOrCreateFragment(final Class<T> fragmentClass, final String tag, final Bundle args)
	{
		T fragment = (T) fragmentManager.findFragmentByTag(tag);
		if (fragment == null)
		{
			fragment = (T) Fragment.instantiate(application, fragmentClass.getName(), args);
		}
		return fragment;
	}

	public final void addFragment(final Fragment fragment, final String tag, final int anim, final int animEnd)
	{
		final FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		fragTransaction.setCustomAnimations(anim, animEnd, anim, animEnd);
		// The same two animations are used for adding and for popping.
		fragTransaction.add(R.id.fragment_container_chooser, fragment, tag);
		fragTransaction.addToBackStack(null);
		fragTransaction.commitAllowingStateLoss();
	}

	/**
	 * popBackStack undoes the most recent back-stack entry, so this removes the tagged fragment
	 * only when it was the last one added.
	 */
	public final boolean popFragment(final String tag)
	{
		final Fragment hideFragment = fragmentManager.findFragmentByTag(tag);
		if (hideFragment != null && hideFragment.isAdded())
		{
			fragmentManager.popBackStack();
			return true;
		}
		return false;
	}
}
