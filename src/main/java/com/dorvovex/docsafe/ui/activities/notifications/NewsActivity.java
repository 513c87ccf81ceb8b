/*
 * Shows news items from the backend as one HTML page in a WebView. onCreate reads an item template
 * and a page template from the assets. onSessionInit starts loadNews, and its callback sorts the
 * items newest first, fills one copy of the item template per item and puts the joined result into
 * the page template. When there are no items, or on error, the WebView is hidden and an empty view
 * is shown instead. The progress indicator is hidden on both paths.
 */
package com.dorvovex.docsafe.ui.activities.notifications;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.DateHelper;
import com.dorvovex.docsafe.ui.helper.FileUtils;
import com.dorvovex.ent.docsafe.R;

import java.util.List;

import unnamed.DocsafeError;
import unnamed.LoginTasks;
import unnamed.Title;
import unnamed.TitleDescComparator;

public final class NewsActivity extends SessionBaseActivity {
    @Inject
    private LoginTasks newsLoader;
    @Inject
    private FileUtils templateHelper;
    @Inject
    private DateHelper dateHelper;
    private String itemTemplate;
    private WebView newsWebView;
    private String pageTemplate;
    private View emptyView;

    @Override
    protected final void onSessionInit() {
        showProgress();
        this.newsLoader.loadNews(new LoginTasks.ItemListCallback() {
            @Override
            public final void onItemsReceived(List<Title> items) {
                // Puts the newest items first, so the page lists the latest news at the top.
                TitleDescComparator.sortByDateDesc(items);
                if (items == null || items.isEmpty()) {
                    NewsActivity.this.newsWebView.setVisibility(View.GONE);
                    NewsActivity.this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    NewsActivity.this.newsWebView.setVisibility(View.VISIBLE);
                    NewsActivity.this.emptyView.setVisibility(View.GONE);
                    StringBuilder allItems = new StringBuilder();
                    for (Title news : items) {
                        // Titles are HTML-escaped before they are substituted, and a null title
                        // becomes empty.
                        String title = news.getTitle() != null ? TextUtils.htmlEncode(news.getTitle()) : "";
                        // Read items get the plain icon and unread items the active icon. The date
                        // is shown in local form through DateHelper.
                        allItems.append(NewsActivity.this.itemTemplate.replace("$TITLE$", title).replace("$ICON_SRC$", news.isRead() ? "../images/icon-news.png" : "../images/icon-news-active.png").replace("$CONTENT$", news.getContent()).replace("$DATE$", NewsActivity.this.dateHelper.toLocalDate(news.getDate())));
                    }
                    // The page template's $NEWS_ITEMS$ marker is replaced by the markup of all
                    // items. The base URL lets the ../images icon paths resolve from the news
                    // asset folder.
                    NewsActivity.this.newsWebView.loadDataWithBaseURL("file:///android_asset/news/", NewsActivity.this.pageTemplate.replace("$NEWS_ITEMS$", allItems.toString()), null, null, null);
                }
                NewsActivity.this.hideProgress();
            }

            @Override
            public final void onError(DocsafeError error) {
                NewsActivity.this.onError(error);
                NewsActivity.this.newsWebView.setVisibility(View.GONE);
                NewsActivity.this.emptyView.setVisibility(View.VISIBLE);
                NewsActivity.this.hideProgress();
            }
        });
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setAppBarTitle(getString(R.string.news_title));
        this.emptyView = findViewById(R.id.news_no_news);
        this.newsWebView = (WebView) findViewById(R.id.news_webview);
        // Both templates are read once here and reused each time onSessionInit loads the news.
        this.itemTemplate = this.templateHelper.readAsset("news/news_item_template.html");
        this.pageTemplate = this.templateHelper.readAsset("news/news_page_template.html");
        this.siteCatalystHelper.trackPage("news");
    }
}
