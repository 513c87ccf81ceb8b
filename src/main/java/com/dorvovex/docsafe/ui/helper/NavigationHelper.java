/*
 * Chooses which activity to open after a safe is selected, sending the user to terms acceptance,
 * an SMS or passphrase challenge, or the home screen. When the current activity was started with
 * ACTION_SEND, its data is carried over to the new intent.
 */
package com.dorvovex.docsafe.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.docsafe.ui.activities.login.AgbActivity;
import com.dorvovex.docsafe.ui.activities.login.ChallengeActivity;
import com.dorvovex.ent.docsafe.R;

import unnamed.AuthMethod;
import unnamed.SafeModel;

public final class NavigationHelper
{
	@Inject
	private UiHelper dialogHelper;

	private static void showLoginStatus(final Activity activity)
	{
		if (activity instanceof BaseActivity)
		{
			((BaseActivity) activity).showLoading(R.string.login_status_2);
		}
	}

	/**
	 * Copies action and type, then merges extras, with result's own values winning on duplicate
	 * keys, e.g. source "k"=1 and result "k"=2 keep 2; result must be non-null.
	 */
	public static void copyIntentData(final Intent intent, final Intent result)
	{
		if (intent != null)
		{
			result.setAction(intent.getAction());
			result.setType(intent.getType());

			if (intent.getExtras() != null)
			{
				final Bundle extras = new Bundle(intent.getExtras());
				if (result.getExtras() != null)
				{
					extras.putAll(result.getExtras());
				}
				result.replaceExtras(extras);
			}
		}
	}

	/**
	 * app2app skips every check and always goes home; null is returned only when a changing safe
	 * has no mobile number for the SMS challenge, after an error has been shown.
	 */
	public final Intent buildIntent(final SafeModel safeModel, final boolean app2app, final Activity activity)
	{
		Intent result = new Intent(activity, HomeActivity.class);
		result.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (safeModel.hasSafeAndUser() && !app2app)
		{
			if (!safeModel.getCurrentUser().isAgbAccepted())
			{
				result = new Intent(activity, AgbActivity.class);
			}
			else
			{
				if (safeModel.isChanging())
				{
					if (TextUtils.isEmpty(safeModel.getCurrentUser().getMobile()))
					{
						if (activity instanceof BaseActivity)
						{
							UiHelper.showErrorDialog(activity.getString(R.string.no_mobile_for_sms), (BaseActivity) activity);
						}
						else
						{
							dialogHelper.showSnackbar(activity.getString(R.string.no_mobile_for_sms), activity);
						}
						return null;
					}
					showLoginStatus(activity);
					result = new Intent(activity, ChallengeActivity.class);
					result.putExtra("EXTRA_CHALLENGE_TYPE", AuthMethod.SMS_SAFE_ACCESS.name());
				}
				else if (safeModel.isMpSafe())
				{
					showLoginStatus(activity);
					result = new Intent(activity, ChallengeActivity.class);
					result.putExtra("EXTRA_CHALLENGE_TYPE", AuthMethod.PASSPHRASE.name());
				}
			}
		}
		// Shared content is forwarded so that the target activity still receives it.
		if (Intent.ACTION_SEND.equals(activity.getIntent().getAction()))
		{
			copyIntentData(activity.getIntent(), result);
		}
		// setFlags overwrites the earlier addFlags value, so only FLAG_ACTIVITY_CLEAR_TOP is set
		// on the result.
		result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return result;
	}
}
