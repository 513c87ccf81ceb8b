/*
 * Covers the password list, reached from the home screen, and PasswordDetailActivity for a new and
 * an existing password. The list test filters through the toolbar's search view and checks the
 * empty message and the add button. The detail tests keep the SafeModel from StandIn.appLogin in
 * session and check the model after each action. The existing-password test drives the lifecycle
 * through an ActivityController, because its edits are expected to be saved when the screen
 * pauses.
 */
package com.dorvovex.docsafe.ui.activities.passwords;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.Password;
import unnamed.SafeModel;

/**
 * The password list and the password detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {

    /**
     * Set by appLogin in the detail tests. find reads it, so find is not usable in the list test.
     */
    private SafeModel session;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void listIsSearchedAndARowOpensItsPassword() throws Exception {
        HomeActivity home = StandIn.home().get();
        home.findViewById(R.id.home_passwords).performClick();
        PasswordListActivity list = StandIn.follow(shadowOf(home).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.password_list);
        await(() -> rows.getAdapter().getItemCount() == 2 && rows.findViewHolderForAdapterPosition(1) != null);

        SearchView search = (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) list.findViewById(R.id.appbar)).getMenu().findItem(R.id.menu_search));
        // setQuery with submit false filters the list without submitting. The query must leave
        // only the online banking row.
        search.setQuery("PIN letter", false);
        await(() -> rows.getAdapter().getItemCount() == 1 && rows.findViewHolderForAdapterPosition(0) != null);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Online banking", ((TextView) row.findViewById(R.id.password_item_title)).getText().toString());
        row.performClick();
        // The row opens the detail screen with its id as PASSWORD_ID.
        assertEquals("pw-bank", shadowOf(list).getNextStartedActivity().getStringExtra("PASSWORD_ID"));

        search.setQuery("nothing like this", false);
        // The empty message is checked at once, without await.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_content_message).getVisibility());
        list.findViewById(R.id.fab).performClick();
        Intent create = shadowOf(list).getNextStartedActivity();
        assertEquals(PasswordDetailActivity.class.getName(), create.getComponent().getClassName());
        // A new password is opened without a PASSWORD_ID extra.
        assertNull(create.getStringExtra("PASSWORD_ID"));
    }

    @Test
    public void createNeedsAPurposeThenSavesThePassword() throws Exception {
        session = StandIn.appLogin();
        PasswordDetailActivity detail = StandIn.launch(PasswordDetailActivity.class, intent(PasswordDetailActivity.class));
        // The toolbar click acts as save, so the test waits until a listener is set.
        await(() -> detail.findViewById(R.id.toolbar).hasOnClickListeners());
        type(detail, R.id.pwd_pwd, "Tulip-2025");
        // Without a purpose, save shows the purpose error and the screen stays open.
        detail.findViewById(R.id.toolbar).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pwd_error_message_purpose).getVisibility());
        assertTrue(!detail.isFinishing());

        type(detail, R.id.pwd_purpose, "Library");
        type(detail, R.id.pwd_user, "anna-reads");
        detail.findViewById(R.id.toolbar).performClick();
        await(detail::isFinishing);
        // Three passwords means one more than the two the list test shows.
        assertEquals(3, session.getPasswords().size());
        assertEquals("anna-reads", find("Library").getAssociatedIdentity());
    }

    @Test
    public void detailShowsCopiesOpensSavesWhenLeftAndDeletesAfterConfirmation() throws Exception {
        session = StandIn.appLogin();
        ActivityController<PasswordDetailActivity> controller = Robolectric.buildActivity(PasswordDetailActivity.class,
                intent(PasswordDetailActivity.class).putExtra("PASSWORD_ID", "pw-mail")).setup();
        PasswordDetailActivity detail = controller.get();
        EditText value = (EditText) detail.findViewById(R.id.pwd_pwd);
        // Waits for the stored password to fill the form.
        await(() -> "E-mail".equals(text(detail, R.id.pwd_purpose)));

        // The view button must reveal the value as clear text, which is awaited.
        detail.findViewById(R.id.pwd_pwd_view).performClick();
        await(() -> "Sunflower-77".equals(value.getText().toString()));
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        detail.findViewById(R.id.pwd_user_copy).performClick();
        // The user name copy is asserted at once, while the password copy below is awaited.
        assertEquals("anna.berger@example.org", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.pwd_pwd_copy).performClick();
        await(() -> "Sunflower-77".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        detail.findViewById(R.id.pwd_url_open).performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The open button starts ACTION_VIEW with the stored URL.
        assertEquals("https://mail.example.org", browser.getDataString());

        type(detail, R.id.pwd_notes, "two-factor on");
        type(detail, R.id.pwd_purpose, "");   // a cleared purpose keeps the stored one
        // The pause must save the note to the model, which find then sees. The resume brings the
        // screen back for the delete.
        controller.pause();
        await(() -> "two-factor on".equals(find("E-mail").getNote()));
        controller.resume();

        detail.findViewById(R.id.pwd_delete_btn).performClick();
        // Answers the delete confirmation with yes.
        StandIn.confirm(detail, true);
        await(detail::isFinishing);
        assertNull(session.findPasswordById("pw-mail"));
        // Only the deleted password is gone: pw-bank remains.
        assertNotNull(session.findPasswordById("pw-bank"));
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(PasswordDetailActivity detail, int field, String text) {
        ((EditText) detail.findViewById(field)).setText(text);
    }

    private static String text(PasswordDetailActivity detail, int field) {
        return ((EditText) detail.findViewById(field)).getText().toString();
    }

    /** Looked up again when the app's save task sorts or replaces the list while it is read. */
    private Password find(String purpose) {
        try {
            for (Password password : session.getPasswords()) {
                if (purpose.equals(password.getPurpose())) {
                    return password;
                }
            }
        } catch (java.util.ConcurrentModificationException e) {
            // Starts the search over with the list read afresh. There is no limit on retries.
            return find(purpose);
        }
        return null;
    }
}
