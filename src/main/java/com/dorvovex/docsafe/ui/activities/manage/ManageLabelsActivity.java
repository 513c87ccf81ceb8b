/*
 * Manages the session's labels in the shared list, leaving out hidden ones, and opens create and
 * edit dialogs that save through the parent activity. Labels differ from folders in carrying a
 * color, which saveItem sends with every label save.
 */
package com.dorvovex.docsafe.ui.activities.manage;

import android.os.Bundle;

import com.dorvovex.docsafe.ui.dialogs.ManageEditDialog;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Label;
import unnamed.LabelColor;
import unnamed.RoleItem;

public final class ManageLabelsActivity extends ManageActivity {
    @Override
    public final void showEditDialog(final RoleItem item) {
        // Set before the dialog opens so that a rotation while it is showing keeps the edited
        // item.
        selectedItem = item;
        ManageEditDialog dialog = ManageEditDialog.newInstance(item, true);
        dialog.setHintResId(R.string.manage_dialog_label_create_hint);
        dialog.setTitleResId(R.string.manage_dialog_edit_title_label);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveResId(R.string.manage_dialog_save);
        dialog.showOnce(this);
        siteCatalystHelper.trackProcessStarted("editLabel");
    }

    @Override
    protected final List<RoleItem> getItems() {
        // The capacity counts all labels, hidden ones included, so it can be larger than the
        // returned list.
        List<RoleItem> items = new ArrayList<>(sessionProvider.getSession().getLabels().size());
        for (Label label : sessionProvider.getSession().getLabels()) {
            // Hidden labels are left out of the list, so they can be neither swiped nor edited
            // from this screen.
            if (!label.isHidden()) {
                items.add(RoleItem.fromLabel(label));
            }
        }
        return items;
    }

    @Override
    protected final void showCreateDialog() {
       ManageEditDialog dialog = ManageEditDialog.newInstance(
               new RoleItem(null, null, 0, LabelColor.DEFAULT, RoleItem.RoleItemType.LABEL)
               , false);
        dialog.setHintResId(R.string.manage_dialog_label_create_hint);
        dialog.setTitleResId(R.string.manage_dialog_create_title_label);
        dialog.setDefaultNegativeButton();
        dialog.setPositiveResId(R.string.manage_dialog_create);
        dialog.showOnce(this);
        siteCatalystHelper.trackProcessStarted("createLabel");
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent's onCreate, which has already set the content view.
        setAppBarTitle(getString(R.string.menu_manage_title_label));
        siteCatalystHelper.trackPage("manageLabels");
    }
}
