/*
 * Shows a list of folders, each followed by its groups, that can be optionally headed by an
 * all-documents entry and an inbox entry, and passes each click to the hosting activity when that
 * activity implements FolderSelectListener. The display options and the selected id come from the
 * arguments on first creation and from saved state after that, and onSaveInstanceState writes them
 * back under the same keys. Content is built once the session is loaded: setUpContent creates the
 * adapter only when none exists, so a recreated view reuses it, and refreshContent rebuilds the
 * items from the current session.
 */
package com.dorvovex.docsafe.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.Folder;
import unnamed.FolderListAdapter;
import unnamed.RoleItem;
import unnamed.Tag;

public final class FolderChooserFragment extends SessionBaseFragment  {
    /**
     * These display flags are assigned only in onCreate, so they stay fixed for the life of the
     * fragment.
     */
    private boolean showAllDocumentsFolder;
    private boolean showInboxFolder;
    private boolean showExtraAuthOnly;
    private boolean showUnreadCounts;
    /**
     * Holds the role id of the last clicked entry, or the initial one from arguments or saved
     * state, and is given to the adapter as its selected key on each setup.
     */
    private String selectedFolderId;
    private RecyclerView recyclerView;
    private FolderListAdapter adapter;

    /**
     * For a group item the first argument is the item's description and the second is its role id;
     * for every other item they are the role id and null.
     */
    public interface FolderSelectListener {
        public void onFolderSelected(String folderId, String groupId);
    }

    // Each folder is followed by its groups
    private List<RoleItem> buildItems() {
        // Fixed entries come first, all-documents before inbox; for example, with both flags set
        // and two folders of one group each, the list has six items: all-documents, inbox, folder
        // A, A's group, folder B, B's group.
        List<RoleItem> result = new ArrayList<>();
        if (showAllDocumentsFolder) {
            result.add(sessionProvider.getSession().getAllDocumentsListItem());
        }
        if (showInboxFolder) {
            result.add(sessionProvider.getSession().getInboxListItem());
        }

        // When showExtraAuthOnly is set, only shared folders are listed; otherwise every folder
        // except the inbox is listed.
        List<Folder> folders = showExtraAuthOnly ?
                sessionProvider.getSession().getSharedFolders() :
                sessionProvider.getSession().getNonInboxFolders();
        for (Folder folder : folders) {
            result.add(RoleItem.fromFolder(folder));
            List<Tag> groups = sessionProvider.getSession().getGroupsInFolder(folder.getId());
            for (Tag group : groups) {
                result.add(RoleItem.fromGroup(group));
            }
        }
        return result;
    }

    /**
     * The id is stored before the listener is called, so it is saved even when the host activity
     * is not a listener and the click has no other effect.
     */
    public final void onFolderItemClicked(RoleItem item) {
        selectedFolderId = item.getRoleId();
        if (getActivity() instanceof FolderSelectListener) {
            if (RoleItem.RoleItemType.GROUP.equals(item.getRoleItemType())) {
                ((FolderSelectListener) getActivity()).onFolderSelected(item.getDescription(), selectedFolderId);
            } else {
                ((FolderSelectListener) getActivity()).onFolderSelected(item.getRoleId(), null);
            }
        }
    }

    @Override
    protected final void setUpContent() {
        // Runs once for each new view, so the decoration and layout manager are added to the
        // freshly inflated list and are not stacked on an old one.
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_chooser_listview);
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // After a view is recreated, the existing adapter keeps its items and its count setting;
        // items are loaded here only when the adapter is first made.
        if (adapter == null) {
            adapter = new FolderListAdapter((BaseActivity) getActivity(), this, recyclerView);
            adapter.setFolders(buildItems());
            adapter.setShowCounts(showUnreadCounts);
        }

        // Setting the selection and adapter on every setup lets a recreated list show the saved
        // selection.
        adapter.setSelectedKey(selectedFolderId);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void refreshContent() {
        super.refreshContent();
        // This runs only after setUpContent has created the adapter, because onCompletion calls
        // refreshContent only after the first completion.
        adapter.setFolders(buildItems());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments; when there is no saved state, the arguments
        // must be present, and any missing boolean key reads as false.
        selectedFolderId = savedInstanceState != null ? savedInstanceState.getString("SELECTED_FOLDER_ID") : getArguments().getString("SELECTED_FOLDER_ID");
        showAllDocumentsFolder = savedInstanceState != null ? savedInstanceState.getBoolean("SHOW_ALL_DOCUMENTS_FOLDER") : getArguments().getBoolean("SHOW_ALL_DOCUMENTS_FOLDER");
        showInboxFolder = savedInstanceState != null ? savedInstanceState.getBoolean("SHOW_INBOX_FOLDER") : getArguments().getBoolean("SHOW_INBOX_FOLDER");
        showExtraAuthOnly = savedInstanceState != null ? savedInstanceState.getBoolean("SHOW_EXTRA_AUTH_ONLY") : getArguments().getBoolean("SHOW_EXTRA_AUTH_ONLY");
        showUnreadCounts = savedInstanceState != null ? savedInstanceState.getBoolean("SHOW_UNREAD_COUNTS") : getArguments().getBoolean("SHOW_UNREAD_COUNTS");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chooser, container, false);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SELECTED_FOLDER_ID", selectedFolderId);
        outState.putBoolean("SHOW_ALL_DOCUMENTS_FOLDER", showAllDocumentsFolder);
        outState.putBoolean("SHOW_INBOX_FOLDER", showInboxFolder);
        outState.putBoolean("SHOW_EXTRA_AUTH_ONLY", showExtraAuthOnly);
        outState.putBoolean("SHOW_UNREAD_COUNTS", showUnreadCounts);
    }

}
