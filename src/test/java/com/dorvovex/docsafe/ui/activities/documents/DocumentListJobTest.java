/*
 * A single Robolectric test walks the document list as a user reaches it from Home. It opens the
 * list, then narrows it by folder, group, inbox, all documents and a label through the title and
 * label choosers. It searches by text, opens a row's details and starts a new scan. Each step
 * waits on the adapter's item count, since the list updates after background work; the counts
 * assume the six documents the StandIn serves. The StandIn is started once for the class.
 */
package com.dorvovex.docsafe.ui.activities.documents;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static com.dorvovex.docsafe.services.provider.StandIn.tapText;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.choose;
import static com.dorvovex.docsafe.ui.activities.documents.DocumentDetailJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.NewItemType;

/** Job 1: the document list from Home: all, a folder, a group, labels, a text search, the details, the new-document button. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListJobTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        StandIn.stop();
    }

    @Test
    public void listFiltersSearchesOpensAndOffersNewDocuments() throws Exception {
        // Set before Home is built, so Home starts with the offline opt-in already recorded as
        // shown.
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
        StandIn.appLogin();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The documents tile gets its listener only after Home has loaded; a click before that
        // would do nothing.
        await(() -> home.findViewById(R.id.home_documents).hasOnClickListeners());
        home.findViewById(R.id.home_documents).performClick();
        DocumentListActivity list = StandIn.follow(shadowOf(home).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.document_list);
        // Six documents in all; every later count is a subset of these.
        await(() -> rows.getAdapter().getItemCount() == 6);

        // The title chooser offers folders and groups alike: Health is a folder holding two
        // statements, and Car a group holding one document.
        choose(list, R.id.appbar_title_container, "Health");
        await(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Health", text(list, R.id.appbar_title));
        choose(list, R.id.appbar_title_container, "Car");
        await(() -> rows.getAdapter().getItemCount() == 1);
        choose(list, R.id.appbar_title_container, list.getString(R.string.folders_inbox_documents_title));
        await(() -> rows.getAdapter().getItemCount() == 2);
        choose(list, R.id.appbar_title_container, list.getString(R.string.folders_all_documents_title));
        await(() -> rows.getAdapter().getItemCount() == 6);
        choose(list, R.id.appbar_label_container, "Tax 2024");
        // The label narrows all six to two; the chooser must also be closed before the search view
        // is used.
        await(() -> rows.getAdapter().getItemCount() == 2 && list.findViewById(R.id.fragment_chooser_listview) == null);

        ((SearchView) list.findViewById(R.id.menu_search)).setQuery("statement", false);
        // Waits until the adapter and the laid-out rows agree on one, so tapText can find the row
        // view.
        await(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        tapText(rows, "Health insurance statement 2024");
        // The tapped row starts details for its document through EXTRA_DOCUMENT_ID.
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName() + " doc-statement-2024",
                details.getComponent().getClassName() + " " + details.getStringExtra("EXTRA_DOCUMENT_ID"));

        list.findViewById(R.id.fab).performClick();
        await(() -> list.findViewById(R.id.new_scan) != null);
        list.findViewById(R.id.new_scan).performClick();
        // The new-document screen is started for a result, so it is taken from the for-result
        // queue.
        Intent upload = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(NewDocumentActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(NewItemType.SCAN, upload.getSerializableExtra("EXTRA_UPLOAD_TYPE"));
        // The folder extra carries the list's current folder, which after the last folder choice
        // is all documents.
        assertEquals("ALL_DOCUMENTS", upload.getStringExtra("EXTRA_FOLDER_ID"));
    }
}
