/*
 * Tests the notification list, which loads more items as the user scrolls, and the news page,
 * which is built into one HTML string and loaded with a base URL. Both run after StandIn.start and
 * appLogin. Loading happens later, so each check waits with await before it reads views.
 */
package com.dorvovex.docsafe.ui.activities.notifications;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.documents.DocumentDetailActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The notification list (paged) and the news page.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.appLogin();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void notificationsLoadPageByPageMarkUnreadAndOpenTheirDocument() throws Exception {
        NotificationActivity screen = StandIn.launch(NotificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.notifications_listview);
        // The first page must bring at least ten items, and row 0 must be bound before its views
        // are read.
        await(() -> list.getAdapter().getItemCount() >= 10 && list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("New document Electricity invoice March from Stadtwerke Musterstadt",
                ((TextView) first.findViewById(R.id.notification_item_text)).getText().toString());
        // An activated icon marks an unread notification: the first is unread, the one at position
        // 3 is not.
        assertTrue(first.findViewById(R.id.notification_item_image).isActivated());

        // The user scrolls towards the end: the rest comes as the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling to the last row must load more until the total is 13.
        await(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(3);
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertFalse(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.notification_item_image).isActivated());

        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        // Clicking a row opens DocumentDetailActivity with the notification's document id as
        // EXTRA_DOCUMENT_ID.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent document = shadowOf(screen).getNextStartedActivity();
        assertEquals(DocumentDetailActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("doc-invoice", document.getStringExtra("EXTRA_DOCUMENT_ID"));
    }

    @Test
    public void newsPageIsBuiltFromTheTemplates() throws Exception {
        NewsActivity screen = StandIn.launch(NewsActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
        WebView page = (WebView) screen.findViewById(R.id.news_webview);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The base URL is the news asset folder, so relative paths in the page resolve there.
        assertEquals("file:///android_asset/news/", loaded.baseUrl);
        String html = loaded.data;
        // The page must start with the doctype and have the $NEWS_ITEMS$ placeholder replaced.
        assertTrue(html.startsWith("<!DOCTYPE html>") && !html.contains("$NEWS_ITEMS$"));
        // Splitting on the item class gives one piece more than there are occurrences, so length
        // minus 1 counts the items, here 3.
        assertEquals(3, html.split("class=\"news-item\"").length - 1);
        int newest = html.indexOf("New: notes in your safe");
        int oldest = html.indexOf("The service is unavailable"); // an item without a title
        // Order check: the newest item first, then Offline access, then the item without a title
        // last.
        assertTrue(newest > 0 && html.indexOf("Offline access") > newest && oldest > html.indexOf("Offline access"));
        assertEquals(2, html.split("icon-news-active.png").length - 1);
        assertEquals(View.VISIBLE, page.getVisibility());
        // With items present, the page is shown and the no-news view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.news_no_news).getVisibility());
    }
}
