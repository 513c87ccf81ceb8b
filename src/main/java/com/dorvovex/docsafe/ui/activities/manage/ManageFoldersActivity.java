/*
 * Manages the session's folders: it turns each folder into a RoleItem for the shared list and
 * opens create and edit dialogs. The folder dialogs feed back into saveItem in the parent
 * activity.
 */
package com.dorvovex.docsafe.ui.activities.manage;

import android.os.Bundle;

import com.dorvovex.docsafe.ui.dialogs.ManageEditDialog;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Folder;
import unnamed.RoleItem;

public final class ManageFoldersActivity extends ManageActivity {
    @Override
    public final void showEditDialog(final RoleItem item) {
        // Set before the dialog opens so that a rotation while it is showing keeps the edited
        // item.
        selectedItem = item;
        ManageEditDialog dialog = ManageEditDialog.newInstance(item, true);
        dialog.setHintResId(R.string.manage_dialog_folder_create_hint);
        dialog.setTitleResId(R.string.manage_dialog_edit_title_folder);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveResId(R.string.manage_dialog_save);
        dialog.showOnce(this);
        siteCatalystHelper.trackProcessStarted("editFolder");
    }

    @Override
    protected final List<RoleItem> getItems() {
        // Every session folder becomes a list item, with no filtering.
        List<RoleItem> items = new ArrayList<>();
        for (Folder folder : sessionProvider.getSession().getFolders()) {
            items.add(RoleItem.fromFolder(folder));
        }
        return items;
    }

    @Override
    protected final void showCreateDialog() {
        ManageEditDialog dialog = ManageEditDialog.newInstance(
                new RoleItem(null, null, 0, null, RoleItem.RoleItemType.FOLDER)
                , false);
        dialog.setHintResId(R.string.manage_dialog_folder_create_hint);
        dialog.setTitleResId(R.string.manage_dialog_create_title_folder);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveResId(R.string.manage_dialog_create);
        dialog.showOnce(this);
        siteCatalystHelper.trackProcessStarted("createFolder");
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's onCreate, which has already set the content view.
        setAppBarTitle(getString(R.string.menu_manage_title_folder));
        siteCatalystHelper.trackPage("manageFolders");
    }
}
