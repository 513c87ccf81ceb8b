/*
 * Lists the passwords held in the current session, with a search filter. The adapter is built in
 * onCreate and filled from the session by reloadPasswords, which reapplies the current search text
 * and then updates the empty state. reloadPasswords runs on session init, on session refresh and
 * after some successful activity results. The query is kept in searchQuery, changed through the
 * SearchView and carried across recreation in the saved state. The add button opens
 * PasswordDetailActivity without an id, which puts that screen in create mode.
 */
package com.dorvovex.docsafe.ui.activities.passwords;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import unnamed.DocsafeError;
import unnamed.PasswordAdapter;

public final class PasswordListActivity extends SessionBaseActivity {
   private View addButton;
   private PasswordAdapter adapter;
   private TextView emptyMessage;
   private String searchQuery;
   private SearchView searchView;
   private RecyclerView passwordList;

   /**
    * Order matters: items must be set before filtering, and the empty check must see the filtered
    * count.
    */
   private void reloadPasswords() {
      this.adapter.setItems(this.sessionProvider.getSession().getPasswords());
      this.adapter.filter(this.searchQuery);
      this.updateEmptyState();
   }

   private void updateEmptyState() {
      // Uses the count after filtering, so a search with no matches also shows the no-passwords
      // message.
      if (this.adapter.getItemCount() <= 0) {
         this.emptyMessage.setText(R.string.message_no_passwords_found);
         this.emptyMessage.setVisibility(View.VISIBLE);
         // INVISIBLE rather than GONE keeps the space of the list in the layout.
         passwordList.setVisibility(View.INVISIBLE);
      } else {
         this.emptyMessage.setVisibility(View.GONE);
         passwordList.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onError(DocsafeError error) {
      super.onError(error);
      this.hideProgress();
   }

   @Override
   protected final void onSessionInit() {
      this.addButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            PasswordListActivity.this.startActivity(new Intent(PasswordListActivity.this, PasswordDetailActivity.class));
         }
      });
      this.reloadPasswords();
      // Hides the progress indicator once the list is filled from the session.
      this.hideProgress();
   }

   @Override
   public final void onSessionRefresh() {
      super.onSessionRefresh();
      reloadPasswords();
   }

   @Override
   protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Reloads only for a RESULT_OK result while the session token is present, and only for
      // request codes 89 and 178; every other result is ignored.
      if (RESULT_OK == resultCode && !this.sessionProvider.isTokenEmpty()) {
         if (requestCode != 89 && requestCode != 178) {
            return;
         }
         this.reloadPasswords();
         return;
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_password_list);
      this.setAppBarTitle(this.getString(R.string.sidebar_passwords_title));
      this.emptyMessage = (TextView)this.findViewById(R.id.no_content_message);
      this.addButton = this.findViewById(R.id.fab);
      this.passwordList = (RecyclerView)this.findViewById(R.id.password_list);
      this.passwordList.addItemDecoration(new SpacingDecoration(this));
      this.passwordList.setLayoutManager(new LinearLayoutManager(this));
      // The adapter's third argument is true only when the user is both safe owner and admin.
      boolean isSafeOwner = this.sessionProvider.getSession().isSafeOwner();
      boolean isAdmin = this.sessionProvider.getSession().isAdmin();
      boolean shouldFloatingActionButtonBeVisible = isSafeOwner && isAdmin;
      this.adapter = new PasswordAdapter(this, this.passwordList, shouldFloatingActionButtonBeVisible);
      this.passwordList.setAdapter(this.adapter);
      // The restored query is kept in searchQuery so that later reloads filter the list with it
      // again.
      if (savedInstanceState != null) {
         this.searchQuery = savedInstanceState.getString("SEARCH_ARGUMENT");
      }
      this.siteCatalystHelper.trackPage("passwords");
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_search, menu);
      this.searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
      this.searchView.setQueryHint(this.getString(R.string.generic_button_search));
      // Submitting only hides the keyboard, because filtering already happens on every text
      // change.
      this.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
      this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public final boolean onQueryTextChange(final String newText) {
            // Stored on every change so that later reloads and the saved state keep the same
            // filter.
            PasswordListActivity.this.searchQuery = newText;
            PasswordListActivity.this.adapter.filter(newText);
            PasswordListActivity.this.updateEmptyState();
            return true;
         }

         @Override
         public final boolean onQueryTextSubmit(final String query) {
            PasswordListActivity.this.uiHelper.hideKeyboard(PasswordListActivity.this.searchView);
            return true;
         }
      });
      fontHelper.applyFont(this.searchView);
      return true;
   }

   @Override
   protected final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString("SEARCH_ARGUMENT", searchQuery);
   }
}
