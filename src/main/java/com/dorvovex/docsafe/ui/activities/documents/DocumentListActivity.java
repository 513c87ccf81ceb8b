/*
 * Shows the session's documents filtered by folder or group, by a set of labels and by a text
 * query, with folder, label and upload choosers opened through an injected ChooserNavigator. The
 * filter state is kept in four fields that survive recreation. Every folder, group or label change
 * goes through reloadDocuments, which refilters from the session, sets the title and label chips
 * and reapplies the text query. While the folder or label chooser is shown, the floating button
 * slides off screen; it returns when the chooser hides. Finished uploads come back through
 * onActivityResult, which may move the view to the upload's folder and labels.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.fragments.FolderChooserFragment;
import com.dorvovex.docsafe.ui.fragments.LabelChooserFragment;
import com.dorvovex.docsafe.ui.helper.ChooserNavigator;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.DocsafeError;
import unnamed.DocumentListAdapter;
import unnamed.Tag;
import unnamed.LabelColor;
import unnamed.NewItemType;

/**
 * This Activity displays a List of Documents and allows the User to do a Folder Navigation
 */
public final class DocumentListActivity extends SessionBaseActivity implements FolderChooserFragment.FolderSelectListener,
    LabelChooserFragment.LabelSelectListener {

    /**
     * Starts at the "ALL_DOCUMENTS" value; while that value is selected, handleIntent leaves the
     * folder unchanged after an upload.
     */
    private String selectedFolderId = "ALL_DOCUMENTS";
    /**
     * Used for the title when selectedFolderId is empty; handleIntent sets it to null when it
     * changes the folder.
     */
    private String selectedGroupId;
    /**
     * Applied on top of the folder and label filter; it is kept so reloads and recreation apply it
     * again.
     */
    private String searchQuery;
    private float screenWidth;
    /**
     * The fab's x before its first slide-out; 0 means no position has been recorded yet.
     */
    private float fabRestX;
    private TextView noContentMessage;
    private DocumentListAdapter documentAdapter;
    private RecyclerView documentList;
    private ViewGroup labelContainer;
    private ArrayList<String> selectedLabelIds = new ArrayList<>();
    private ImageView titleArrow;
    private View fab;
    private SearchView searchView;

    @Inject
    private ChooserNavigator filterNavigator;

    /**
     * Restores the filter state before the navigator is configured; documents are loaded later, in
     * onSessionInit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_document_list);
        setAppBarTitle(getString(R.string.folders_all_documents_title));

        DisplayMetrics metrics = UiHelper.getDisplayMetrics(this);
        screenWidth = metrics.widthPixels;
        noContentMessage = (TextView) findViewById(R.id.no_content_message);
        fab = findViewById(R.id.fab);
        labelContainer = (ViewGroup) findViewById(R.id.appbar_label_container);
        titleArrow = (ImageView) findViewById(R.id.appbar_title_arrow);

        documentList = (RecyclerView) findViewById(R.id.document_list);
        documentList.addItemDecoration(new SpacingDecoration(this));
        documentList.setLayoutManager(new LinearLayoutManager(this));
        documentAdapter = new DocumentListAdapter(this, documentList);
        documentList.setAdapter(documentAdapter);

        if (savedInstanceState != null) {
            CollectionHelper.addAllIfNotEmpty(selectedLabelIds, savedInstanceState.getStringArrayList("SELECTED_LABEL_IDS"));
            selectedFolderId = savedInstanceState.getString("SELECTED_FOLDER_ID");
            selectedGroupId = savedInstanceState.getString("SELECTED_GROUP_ID");
            searchQuery = savedInstanceState.getString("SEARCH_ARGUMENT");
        }

        boolean inboxVisible = sessionProvider.getSession().hasInbox();
        // Both listeners move the fab; only the folder one, created with true, flips the title
        // arrow.
        filterNavigator.setFolderChooserListener(new ArrowToggleListener(true));
        filterNavigator.setLabelChooserListener(new ArrowToggleListener(false));
        filterNavigator.enableAllDocuments();
        filterNavigator.setInboxVisible(inboxVisible);
        filterNavigator.enableUnreadCounts();
        siteCatalystHelper.trackPage("documents");
    }

    @Override
    protected void onSessionInit() {

        fab.setVisibility(sessionProvider.getSession().hasWriteAccess() ? View.VISIBLE : View.GONE);
        if (!sessionProvider.getSession().getLabels().isEmpty()) {
            labelContainer.setVisibility(View.VISIBLE);
        }

        // The folder chooser is reachable only when there is an inbox or more than one group;
        // otherwise the title gets no click listener.
        if (filterNavigator.isInboxVisible() || sessionProvider.getSession().getGroups().size() > 1) {
            View arrow = findViewById(R.id.appbar_title_arrow);
            arrow.setVisibility(View.VISIBLE);

            findViewById(R.id.appbar_title_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    filterNavigator.showFolderChooser(selectedFolderId, selectedGroupId);
                    siteCatalystHelper.trackProcessStarted("filterByFolder");
                }
            });
        }

        labelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                siteCatalystHelper.trackProcessStarted("filterByLabel");
                filterNavigator.showLabelChooser(selectedLabelIds);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current folder, group and labels to the upload chooser.
                filterNavigator.showUploadChooser(true, selectedFolderId, selectedGroupId, selectedLabelIds);
            }
        });

        // Loads the documents before the progress indicator is hidden.
        reloadDocuments();
        hideProgress();
    }

    @Override
    public void onSessionRefresh() {
        super.onSessionRefresh();
        reloadDocuments();
    }

    /**
     * Resets the title arrow and the fab position in case back closes an open chooser.
     */
    @Override
    public void onBackPressed() {
        titleArrow.setImageResource(R.drawable.dropdown_arrow_down);
        restoreFabPosition();
        super.onBackPressed();
    }

    @Override
    public void onError(DocsafeError error) {
        super.onError(error);
        hideProgress();
    }

    /**
     * Hides the upload chooser for every result. Only request code 76 with RESULT_OK shows a done
     * message, which is chosen by upload type (notes get their own), and then applies the folder
     * and labels returned in the intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        filterNavigator.hideUploadChooser();

        if (requestCode == 76 && resultCode == RESULT_OK) {
            NewItemType uploadType = (NewItemType) data.getSerializableExtra("EXTRA_UPLOAD_TYPE");
            switch (uploadType) {
                case NOTE:
                    uiHelper.showStringError(R.string.note_upload_done, this);
                    handleIntent(data);
                    break;
                default:
                    uiHelper.showStringError(R.string.new_document_hud_upload_done, this);
                    handleIntent(data);
                    break;
            }
        }
    }

    /**
     * In single-folder mode, moves to the returned folder, or to the group's root folder when the
     * group id resolves and no group was selected, then clears selectedGroupId. Labels are
     * replaced by the returned list only if some labels were already selected.
     */
    private void handleIntent(Intent fromIntent) {
        // get the data origin that initiated this activity
        String folderId = fromIntent.getStringExtra("EXTRA_FOLDER_ID");
        String groupId = fromIntent.getStringExtra("EXTRA_GROUP_ID");
        ArrayList<String> labelIds = fromIntent.getStringArrayListExtra("EXTRA_LABEL_IDS");

        Tag groupRootFolder = sessionProvider.getSession().findTagById(groupId);

        if (!"ALL_DOCUMENTS".equals(selectedFolderId)) {
            // only change the viewed folder if we show a single folder at the moment
            selectedFolderId = (groupRootFolder != null && selectedGroupId == null) ? groupRootFolder.getFolderId() : folderId;
            selectedGroupId = null;
        }

        if (selectedLabelIds.size() > 0) {
            selectedLabelIds = labelIds;
        }

        reloadDocuments();
    }

    /**
     * Applies the session's folder, group and label filter first, then the text query, so the
     * search narrows the freshly filtered set. With no labels selected, the container's first
     * child becomes an empty placeholder chip.
     */
    private void reloadDocuments() {

        documentAdapter.setDocuments(sessionProvider.getSession().filterDocuments(selectedFolderId, selectedGroupId, selectedLabelIds));
        // With no folder id, the title is looked up by the group id instead.
        String folderOrGroupName = TextUtils.isEmpty(selectedFolderId) ? selectedGroupId : selectedFolderId;
        setAppBarTitle(sessionProvider.getSession().findListItem(folderOrGroupName).getName());

        if (!selectedLabelIds.isEmpty()) {
            uiHelper.layoutLabelNames(labelContainer, selectedLabelIds, sessionProvider.getSession(), 0);

        } else {
            View emptyLabel = labelContainer.getChildAt(0);
            uiHelper.showLabel(emptyLabel, "  ", LabelColor.EMPTY);
        }

        documentAdapter.filterDocuments(searchQuery);
        updateEmptyState();
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space in the layout while the message shows.
     */
    private void updateEmptyState() {

        if (documentAdapter.getItemCount() > 0) {
            noContentMessage.setVisibility(View.GONE);
            documentList.setVisibility(View.VISIBLE);
        } else {
            noContentMessage.setText(R.string.message_no_documents_found);
            noContentMessage.setVisibility(View.VISIBLE);
            documentList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Typing filters live through the adapter without reloading from the session; submitting only
     * hides the keyboard. Opening the search hides all three choosers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setQueryHint(getString(R.string.generic_button_search));
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    searchQuery = query;
                    documentAdapter.filterDocuments(query);
                    updateEmptyState();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    uiHelper.hideKeyboard(searchView);
                    return true;
                }
            });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterNavigator.hideFolderChooser();
                filterNavigator.hideLabelChooser();
                filterNavigator.hideUploadChooser();
            }
        });
        fontHelper.applyFont(searchView);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SELECTED_FOLDER_ID", selectedFolderId);
        outState.putString("SELECTED_GROUP_ID", selectedGroupId);
        outState.putString("SEARCH_ARGUMENT", searchQuery);
        outState.putStringArrayList("SELECTED_LABEL_IDS", selectedLabelIds);
    }

    /**
     * An empty folder id from the chooser makes reloadDocuments title the list by the group id.
     */
    @Override
    public void onFolderSelected(String folderId, String groupId) {

        filterNavigator.hideFolderChooser();
        selectedFolderId = folderId;
        selectedGroupId = groupId;
        reloadDocuments();

        siteCatalystHelper.trackProcessConfirmed("filterByFolder");
    }

    @Override
    public void onLabelsSelected(List<String> labelIds) {

        filterNavigator.hideLabelChooser();
        // A new list is made, so later changes to the chooser's list don't change
        // selectedLabelIds.
        selectedLabelIds = new ArrayList<>(labelIds);
        reloadDocuments();

        siteCatalystHelper.trackProcessConfirmed("filterByLabel");
    }

    /**
     * Shared show/hide reaction for the folder and label choosers; togglesArrow is true only for
     * the folder chooser, whose title arrow points up while it is open.
     */
    private class ArrowToggleListener implements ChooserNavigator.ChooserListener {

        private boolean togglesArrow;

        public ArrowToggleListener(boolean togglesArrow) {
            this.togglesArrow = togglesArrow;
        }

        @Override
        public void onShown() {

            if (togglesArrow) {
                titleArrow.setImageResource(R.drawable.dropdown_arrow_up);
            }

            // remember the resting position before moving the fab off screen
            if (fabRestX == 0.0f) {
                fabRestX = fab.getX();
            }
            // Slides the fab to x = screenWidth, just past the right edge, in 200 ms.
            fab.animate()
                .x(screenWidth)
                .setDuration(200)
                .start();
        }

        @Override
        public void onHidden() {

            if (togglesArrow) {
                titleArrow.setImageResource(R.drawable.dropdown_arrow_down);
            }
            restoreFabPosition();
        }
    }

    /**
     * Animates back only when a rest position was recorded and the fab is not already there, so
     * repeated hides or back presses don't restart the animation.
     */
    private void restoreFabPosition() {

        if (fabRestX != 0.0f && fab.getX() != fabRestX) {
            fab.animate()
                .x(fabRestX)
                .setDuration(200)
                .start();
        }
    }
}
