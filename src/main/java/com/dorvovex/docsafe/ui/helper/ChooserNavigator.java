/*
 * Shows and hides three chooser overlays (folder, label and upload) through FragmentHelper, each
 * under its own fixed fragment tag. Each show method builds an arguments Bundle, fetches or
 * creates the fragment by tag, and then toggles it: a chooser that is already added is hidden
 * instead. When a chooser is added, the other two are popped first, so at most one is on screen.
 * The flags set before a show call decide what the folder and label choosers are told to display.
 * Listeners get onShown after an add and onHidden only when a pop actually removed something.
 */
package com.dorvovex.docsafe.ui.helper;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.fragments.FolderChooserFragment;
import com.dorvovex.docsafe.ui.fragments.LabelChooserFragment;
import com.dorvovex.docsafe.ui.fragments.UploadChooserFragment;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;

public final class ChooserNavigator {
    /**
     * Callbacks for one chooser becoming visible or being removed.
     */
    public interface ChooserListener {
        public void onShown();

        public void onHidden();
    }

    @Inject
    private FragmentHelper fragmentHelper;

    /**
     * These flags are read only while a Bundle is being built, so a change affects only choosers
     * shown afterwards; the enable methods can only switch their flag on, and only the inbox flag
     * can be set back.
     */
    private boolean showAllDocuments = false;
    private boolean showInbox = true;
    private boolean showUnreadCounts = false;
    private boolean showExtraAuthOnly = false;

    /**
     * One listener per chooser; a null listener means that chooser's changes are not reported.
     */
    private ChooserListener folderChooserListener;
    private ChooserListener labelChooserListener;
    private ChooserListener uploadChooserListener;

    public final void enableAllDocuments() {
        showAllDocuments = true;
    }

    public final void setFolderChooserListener(final ChooserListener folderChooserListener) {
        this.folderChooserListener = folderChooserListener;
    }

    /**
     * Calling this while the folder chooser is added closes it instead, so repeated calls toggle
     * it.
     */
    public final void showFolderChooser(final String groupId, final String selectedFolderId) {
        final Bundle args = new Bundle();
        final String groupIdExtra;

        // A non-empty selected folder wins; otherwise the group id is sent under the same key,
        // e.g. groupId "g1" with selectedFolderId "" puts "g1".
        if (TextUtils.isEmpty(selectedFolderId)) {
            groupIdExtra = groupId;
        } else {
            groupIdExtra = selectedFolderId;
        }

        args.putString("SELECTED_FOLDER_ID", groupIdExtra);
        // Only the folder chooser receives all four display flags.
        args.putBoolean("SHOW_ALL_DOCUMENTS_FOLDER", showAllDocuments);
        args.putBoolean("SHOW_INBOX_FOLDER", showInbox);
        args.putBoolean("SHOW_EXTRA_AUTH_ONLY", showExtraAuthOnly);
        args.putBoolean("SHOW_UNREAD_COUNTS", showUnreadCounts);

        final FolderChooserFragment folderChooser = fragmentHelper
                .getOrCreateFragment(FolderChooserFragment.class,
                                     "folderchooser",
                                     args);
        if (!folderChooser.isAdded()) {
            // A fragment that is still being removed is neither re-added nor popped again, so the
            // call does nothing in that window.
            if (!folderChooser.isRemoving()) {
                // The other choosers are popped before this add, so their onHidden callbacks fire
                // before this chooser's onShown.
                hideLabelChooser();
                hideUploadChooser();
                fragmentHelper.addFragment(folderChooser,
                                           "folderchooser",
                                           R.anim.push_down,
                                           R.anim.pull_up);
                if (this.folderChooserListener != null) {
                    this.folderChooserListener.onShown();
                }
            }
        } else {
            hideFolderChooser();
        }
    }

    public final void showLabelChooser(final ArrayList<String> selectedLabelIds) {
        final Bundle args = new Bundle();
        args.putStringArrayList("SELECTED_LABEL_IDS", selectedLabelIds);
        // The label chooser gets only the extra-auth flag, alongside the caller's selected label
        // list.
        args.putBoolean("SHOW_EXTRA_AUTH_ONLY", showExtraAuthOnly);

        final LabelChooserFragment labelChooser = fragmentHelper
                .getOrCreateFragment(LabelChooserFragment.class,
                                     "labelchooser",
                                     args);
        if (!labelChooser.isAdded()) {
            if (!labelChooser.isRemoving()) {
                hideFolderChooser();
                hideUploadChooser();
                fragmentHelper.addFragment(labelChooser,
                                           "labelchooser",
                                           R.anim.slide_in,
                                           R.anim.slide_out);
                if (this.labelChooserListener != null) {
                    this.labelChooserListener.onShown();
                }
            }
        } else {
            hideLabelChooser();
        }
    }

    public final void setInboxVisible(final boolean isInboxVisible) {
        showInbox = isInboxVisible;
    }

    public final void showUploadChooser(final boolean hidePassword,
                                        final String folderId,
                                        final String groupId,
                                        final ArrayList<String> labelIds) {
        // The upload chooser's arguments come entirely from the parameters; none of the display
        // flags are passed.
        final Bundle args = new Bundle();
        args.putBoolean("HIDE_PASSWORD", hidePassword);
        args.putString("EXTRA_FOLDER_ID", folderId);
        args.putString("EXTRA_GROUP_ID", groupId);
        args.putStringArrayList("EXTRA_LABEL_IDS", labelIds);

        final UploadChooserFragment uploadChooser = fragmentHelper
                .getOrCreateFragment(UploadChooserFragment.class,
                                     "uploadchooser",
                                     args);
        if (!uploadChooser.isAdded()) {
            if (!uploadChooser.isRemoving()) {
                hideFolderChooser();
                hideLabelChooser();
                fragmentHelper.addFragment(uploadChooser,
                                           "uploadchooser",
                                           R.anim.fade_in,
                                           0);
                if (this.uploadChooserListener != null) {
                    this.uploadChooserListener.onShown();
                }
            }
        } else {
            hideUploadChooser();
        }
    }

    public final void setLabelChooserListener(final ChooserListener labelChooserListener) {
        this.labelChooserListener = labelChooserListener;
    }

    public final boolean isInboxVisible() {
        return showInbox;
    }

    public final void enableExtraAuthOnly() {
        showExtraAuthOnly = true;
    }

    public final void enableUnreadCounts() {
        showUnreadCounts = true;
    }

    public final void hideFolderChooser() {
        // popFragment must return true before onHidden fires, so hiding a chooser that is not
        // shown sends no callback; this is why the show methods can call the hide methods
        // unconditionally.
        if (fragmentHelper.popFragment("folderchooser")) {
            if (folderChooserListener != null) {
                folderChooserListener.onHidden();
            }
        }
    }

    public final void hideLabelChooser() {
        if (fragmentHelper.popFragment("labelchooser")) {
            if (labelChooserListener != null) {
                labelChooserListener.onHidden();
            }
        }
    }

    public final void hideUploadChooser() {
        if (fragmentHelper.popFragment("uploadchooser")) {
            if (uploadChooserListener != null) {
                uploadChooserListener.onHidden();
            }
        }
    }
}
