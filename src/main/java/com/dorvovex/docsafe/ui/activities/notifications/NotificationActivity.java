/*
 * Lists notifications in a RecyclerView. onCreate sets up the list with spacing and a vertical
 * linear layout and builds a NotificationAdapter, which is given the list and the empty-state
 * view. onSessionInit asks the adapter to reload once the session is ready.
 */
package com.dorvovex.docsafe.ui.activities.notifications;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import unnamed.NotificationAdapter;

public final class NotificationActivity extends SessionBaseActivity {
	private NotificationAdapter adapter;

	@Override
	protected final void onSessionInit() {
		// Relies on the adapter created in onCreate. What is loaded, and when the empty view
		// shows, is decided inside NotificationAdapter.
		this.adapter.reload();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		setAppBarTitle(getString(R.string.notifications_title));
		View emptyView = findViewById(R.id.no_notifications_message);
		RecyclerView notificationList = (RecyclerView) findViewById(R.id.notifications_listview);
		notificationList.addItemDecoration(new SpacingDecoration(this));
		notificationList.setLayoutManager(new LinearLayoutManager(this));
		this.adapter = new NotificationAdapter(this, notificationList, emptyView);
		notificationList.setAdapter(this.adapter);
		this.siteCatalystHelper.trackPage("notifications");
	}
}
