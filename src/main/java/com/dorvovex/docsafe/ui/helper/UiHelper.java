/*
 * Shared UI routines for activities: message display, view animations, label chips, keyboard
 * control, WebView setup and cleanup, clipboard and sharing. Messages from showStringError,
 * showMessage and showGenericError all go through showErrorMessage, which picks a snackbar or a
 * dialog by message length. Label rows are filled by layoutLabels, which binds each child view
 * through bindLabel, and the overflow marker goes through showLabel. Instance members depend on
 * the injected Application, FontHelper and InputMethodManager, so they need an injected instance,
 * while the static helpers need none.
 */
package com.dorvovex.docsafe.ui.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import roboguice.util.Ln;

import unnamed.Label;
import unnamed.LabelColor;
import unnamed.SafeModel;
import unnamed.Tag;

public final class UiHelper
{
    /**
     * Used only for its resources: the animation duration and the label margin.
     */
    @Inject
    private Application application;
    /**
     * Applies the app fonts to label letters and snackbar text.
     */
    @Inject
    private FontHelper textStyler;
    /**
     * Shared by hideKeyboard and showSoftInput; createSnackbar also uses it through hideKeyboard.
     */
    @Inject
    private InputMethodManager inputMethods;

    /**
     * A null or empty message becomes the generic backend error text. A message under 80
     * characters goes to a snackbar if the activity is not finishing. Anything else, such as a
     * 120-character message, goes to a dialog, which itself does nothing on a finishing activity.
     */
    private void showErrorMessage(String errorMessage, final BaseActivity activity)
    {
        if (TextUtils.isEmpty(errorMessage))
        {
            errorMessage = activity.getString(R.string.backend_error_generic_error);
        }

        // Short messages go to a snackbar, longer ones to a dialog
        if (errorMessage.length() < 80 && !activity.isFinishing())
        {
            showSnackbar(errorMessage, activity);
        }
        else
        {
            showErrorDialog(errorMessage, activity);
        }
    }

    public final void showStringError(final int errorMessageId, BaseActivity activity)
    {
        String errorMessage = activity.getString(errorMessageId);
        showErrorMessage(errorMessage, activity);
    }

    public final void hideKeyboard(View view)
    {
        this.inputMethods.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The view is made VISIBLE before animating so that a GONE view can fade in. Only a fade to
     * exactly 0 sets it GONE at the end, so a fade to 0.5 leaves it visible and in the layout.
     */
    public final void fadeTo(final View inView, float fromAlpha, final float toAlpha)
    {
        inView.setAlpha(fromAlpha);
        inView.setVisibility(View.VISIBLE);
        inView.animate().alpha(toAlpha).setDuration(application.getResources().getInteger(R.integer.translation_duration)).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                if (toAlpha == 0.0f)
                {
                    inView.setVisibility(View.GONE);
                }
            }
        });
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The string must be non-null and not blank, and Pattern.matches must match the whole string,
     * not just a part of it.
     */
    public static boolean isValidEmail(String str)
    {
        return str != null && !str.trim().isEmpty() ? Pattern.matches("^$|[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})", str) : false;
    }

    /**
     * Each half takes half the resource duration, and the in-view starts after that same half as a
     * delay. If the duration resource were 400, the out-view would fade and turn to 180 degrees
     * from 0 to 200 ms, and the in-view would turn from 180 to 360 degrees from 200 to 400 ms.
     */
    public final void flipViews(final View inView, final View outView)
    {
        outView.setAlpha(1.0f);
        outView.animate().alpha(0.0f).setInterpolator(new DecelerateInterpolator()).rotation(180.0f).setDuration(application.getResources().getInteger(R.integer.translation_duration) / 2).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                // INVISIBLE, not GONE, so the out-view keeps its layout space.
                outView.setVisibility(View.INVISIBLE);
            }
        });
        inView.setAlpha(0.0f);
        inView.setRotation(180.0f);
        inView.setVisibility(View.VISIBLE);
        inView.animate().alpha(1.0f).setStartDelay(application.getResources().getInteger(R.integer.translation_duration) / 2).setDuration(application.getResources().getInteger(R.integer.translation_duration) / 2).setInterpolator(new DecelerateInterpolator()).rotation(360.0f).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public final void onAnimationEnd(Animator animator)
            {
                super.onAnimationEnd(animator);
                // 360 degrees looks the same as 0, so resetting the rotation lets the next flip
                // start again from 180 without piling up rotation.
                inView.setRotation(0.0f);
            }
        });
    }

    /**
     * Builds a temporary Label whose color is the enum ordinal, so that bindLabel resolves it back
     * through LabelColor.fromOrdinalOrDefault.
     */
    public final void showLabel(View labelView, String label, LabelColor color)
    {
        Label labelItem = new Label();
        labelItem.setName(label);
        labelItem.setColor(Integer.valueOf(color.ordinal()));
        bindLabel(labelView, labelItem);
    }

    public static String getTextOrNull(EditText editText)
    {
        return TextUtils.isEmpty(editText.getText()) ? null : String.valueOf(editText.getText());
    }

    /**
     * An empty folderId returns null. Without a tag, the result is the folder's name. With a tag,
     * the folder comes from the tag's own folderId, not from the argument, giving "Folder • Tag".
     */
    public static String buildContactLabel(SafeModel dataSource, String folderId, String tagId)
    {
        String str = null;
        if (TextUtils.isEmpty(folderId))
        {
            return str;
        }
        if (TextUtils.isEmpty(tagId))
        {
            str = dataSource.findFolderById(folderId).getName();
        }
        else
        {
            Tag tag = dataSource.findTagById(tagId);
            str = dataSource.findFolderById(tag.getFolderId()).getName() + " • " + tag.getName();
        }
        return str;
    }

    /**
     * JavaScript is enabled, while pages loaded from file URLs may not read other file or
     * universal origins.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(WebView webView)
    {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
    }

    /**
     * Clears the cache, form data, find matches and history, then removes the cookies. On API 21
     * and later this uses the asynchronous removeAllCookies and flush, then returns. Older APIs
     * use the deprecated removeAllCookie with a CookieSyncManager sync. Below API 18 password
     * saving is also turned off. Any exception from cookie removal is only logged.
     */
    public static void clearWebViewData(WebView webView, Activity activity)
    {
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearMatches();
        webView.clearHistory();
        webView.getSettings().setSaveFormData(false);
        boolean isMinimumSdk21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try
        {
            if (isMinimumSdk21)
            {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                return;
            }
            boolean isMinimumSdk18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            if (!isMinimumSdk18)
            {
                webView.getSettings().setSavePassword(false);
            }
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.createInstance(activity);
            CookieSyncManager.getInstance().sync();
        }
        catch (Exception exception)
        {
            Ln.e(exception, "Error deleting cookies");
        }
    }

    public final void showSnackbar(String message, Activity activity)
    {
        if (!activity.isFinishing())
        {
            createSnackbar(message, activity).show();
        }
    }

    public final void showMessage(String message, BaseActivity activity)
    {
        showErrorMessage(message, activity);
    }

    /**
     * The clip label is the app name. The confirmation goes through the normal message path, so it
     * appears as a snackbar.
     */
    public final void copyToClipboard(BaseActivity activity, String message)
    {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), message));
        showStringError(R.string.generic_copy_success, activity);
    }

    /**
     * The view is made visible because layoutLabels may have hidden it before. A favorite label
     * shows an icon and no letter. Any other label shows its first letter, upper-cased in the
     * default locale, except the overflow marker "...", which is shown whole.
     */
    public final void bindLabel(View labelView, Label label)
    {
        labelView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) labelView.findViewById(R.id.label_letter);
        ImageView imageView = (ImageView) labelView.findViewById(R.id.label_color);
        imageView.setBackgroundResource(LabelColor.fromOrdinalOrDefault(label.getColor()).getLabelDrawableId());
        if (label.isFavorite())
        {
            textView.setText(null);
            imageView.setImageResource(R.drawable.ic_label_favorite);
        }
        else
        {
            textView.setText("...".equals(label.getName()) ? label.getName() : label.getName().substring(0, 1).toUpperCase(Locale.getDefault()));
            imageView.setImageDrawable(null);
        }
        this.textStyler.applyFont(textView);
    }

    /**
     * Children of labelParent are a fixed pool of label views, and only the first min(labels,
     * children) are used. With 5 labels and 3 children, children 0 and 1 show labels 0 and 1, and
     * child 2 becomes the "..." overflow marker. Spare children are GONE. END alignment sets the
     * left or start margin, START sets the right or end margin, and any other gravity leaves
     * margins untouched.
     */
    public final void layoutLabels(ViewGroup labelParent, List<Label> labels, int alignment)
    {
        int defaultMargin = application.getResources().getDimensionPixelSize(R.dimen.padding_s);
        int childCount = labelParent.getChildCount();
        boolean exceedsMaxChildCount = labels.size() > childCount;
        for (int i = 0; i < childCount; i++)
        {
            if (labels.size() > i)
            {
                View childAt = labelParent.getChildAt(i);
                childAt.setVisibility(View.VISIBLE);
                if (exceedsMaxChildCount && i == childCount - 1)
                {
                    showLabel(childAt, "...", LabelColor.FAVORITE);
                }
                else
                {
                    bindLabel(childAt, labels.get(i));
                }
                if (alignment == Gravity.END)
                {
                    ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).leftMargin = defaultMargin;
                    if (PermissionUtils.isJellyBeanMr1OrLater())
                    {
                        ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).setMarginStart(defaultMargin);
                    }
                } else
                {
                    if (alignment == Gravity.START)
                    {
                        ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).rightMargin = defaultMargin;
                        if (PermissionUtils.isJellyBeanMr1OrLater())
                        {
                            ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).setMarginEnd(defaultMargin);
                        }
                    }
                }
            }
            else
            {
                labelParent.getChildAt(i).setVisibility(View.GONE);
            }
        }
        // The first child becomes INVISIBLE rather than GONE, so an empty row keeps its height.
        // This runs after the loop has set it GONE.
        if (labels.isEmpty())
        {
            labelParent.getChildAt(0).setVisibility(View.INVISIBLE);
        }
    }

    public final void linkTextToButtons(EditText editText, final View inView, final View outView)
    {
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // count is the number of characters inserted. Deleting text gives 0 here, so only
                // afterTextChanged can undo the enabled state.
                if (count > 0)
                {
                    if (inView != null)
                    {
                        inView.setEnabled(true);
                    }
                    if (outView != null)
                    {
                        outView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public final void afterTextChanged(Editable s)
            {
                // Reverts only once the field is fully empty: the button is disabled and the
                // out-view returns.
                if (s == null || s.length() <= 0)
                {
                    if (inView != null)
                    {
                        inView.setEnabled(false);
                    }
                    if (outView != null)
                    {
                        outView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public static void showErrorDialog(String message, BaseActivity activity)
    {
        if (!activity.isFinishing())
        {
            // The empty purpose string marks this as a plain informational dialog, unlike the
            // purpose tags in the dialogs below.
            ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(R.string.app_name, "");
            confirmationDialog.setMessageText(message);
            confirmationDialog.setPositiveResId(R.string.generic_button_title_ok);
            confirmationDialog.showOnce(activity);
        }
    }

    public final Snackbar createSnackbar(String message, Activity activity)
    {
        // Prefers the app's root layout and falls back to the window's content view. The keyboard
        // is hidden first, using that view's window token, so it does not cover the snackbar.
        View content = activity.findViewById(R.id.layout_root);
        if (content == null && activity.getWindow().getDecorView() != null)
        {
            content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        hideKeyboard(content);
        Snackbar snackbar = Snackbar.make(content, message, Snackbar.LENGTH_LONG);
        textStyler.applyFontTree(snackbar.getView(), FontHelper.FontStyle.B7_BOLD, android.R.color.white);
        snackbar.getView().setBackgroundResource(android.R.color.black);
        return snackbar;
    }

    public final void share(Activity activity, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title lets the system use its default.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public final void showSoftInput(View view)
    {
        inputMethods.showSoftInput(view, 0);
    }

    public final void showGenericError(BaseActivity activity)
    {
        showErrorMessage(null, activity);
    }

    /**
     * Each entry in labelNames is passed to findLabelById, and the resulting labels keep the
     * list's order.
     */
    public final void layoutLabelNames(ViewGroup labelParent, List<String> labelNames, SafeModel dataSource, int alignment)
    {
        List<Label> labels = new ArrayList<>(labelNames.size());
        for (String labelName : labelNames)
        {
            labels.add(dataSource.findLabelById(labelName));
        }
        layoutLabels(labelParent, labels, alignment);
    }

    /**
     * Not cancelable, so the user must press the button. The purpose tag lets the dialog's handler
     * tell this dialog apart.
     */
    public static void showNoConnectionDialog(BaseActivity activity)
    {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.app_name, "PURPOSE_NO_CONNECTION");
        dialog.setCancelable(false);
        dialog.setMessageResId(R.string.error_dialog_title_no_connection);
        dialog.setPositiveResId(R.string.generic_button_title_ok);
        dialog.showOnce(activity);
    }

    /**
     * Not cancelable; its positive button uses the update text, and its purpose tag differs from
     * the no-connection dialog.
     */
    public static void showOutdatedDialog(BaseActivity activity)
    {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.app_name, "PURPOSE_OUTDATED");
        dialog.setCancelable(false);
        dialog.setMessageResId(R.string.error_dialog_message_appversion_not_supported);
        dialog.setPositiveResId(R.string.error_dialog_button_update);
        dialog.showOnce(activity);
    }
}
