/*
 * Drives ManageActivity, opened from the home screen's folders or labels button, through create,
 * rename, drag-reorder and swipe-delete with undo. Each check covers both the list the screen
 * shows and the SafeModel session. open stores the provider's session in the session field, so
 * folder and label work only after open has run. The tests simulate gestures by calling the
 * screen's ItemTouchHelper callback directly, found by reflection, and they pass the undo time by
 * idling the main looper five seconds. List updates come later, so every check is wrapped in await
 * around names.
 */
package com.dorvovex.docsafe.ui.activities.manage;

import static com.dorvovex.docsafe.services.provider.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvovex.docsafe.services.preferences.UserPreferences;
import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.services.provider.StandIn;
import com.dorvovex.docsafe.ui.activities.home.HomeActivity;
import com.dorvovex.ent.docsafe.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.LabelColor;
import unnamed.SafeModel;

/**
 * Managing folders and labels: create, rename, reorder by drag, delete by swipe with undo.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * Set by open. It is null until then.
     */
    private SafeModel session;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Marks the offline opt-in as shown in UserPreferences before any screen is opened.
        StandIn.get(UserPreferences.class).setOfflineOptInShown();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void foldersAreCreatedRenamedReorderedAndDeletedAfterTheUndoTime() throws Exception {
        ManageActivity screen = open(R.id.home_folders);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.manage_item_list);
        // names returns an empty list while rows are unbound, so this also waits for the list to
        // render.
        await(() -> names(list).contains("Insurance"));

        screen.findViewById(R.id.fab).performClick();
        // Folders have no colour, so 0 tells edit to skip the colour tap.
        edit(screen, "Car", 0);
        // The list and the session update separately, so both are awaited.
        await(() -> names(list).contains("Car") && folder("Car"));
        // Tapping an existing row opens the edit dialog for a rename. The check by id fld-bills
        // proves the folder kept its identity.
        StandIn.tapText(list, "Bills");
        edit(screen, "Bills 2025", 0);
        await(() -> names(list).contains("Bills 2025") && "Bills 2025".equals(session.findFolderById("fld-bills").getName()));

        // Expected order after dragging row 0 onto row 1: remove(1) then add(0, …) swaps the first
        // two names, e.g. [A, B, C] becomes [B, A, C].
        List<String> reordered = names(list);
        reordered.add(0, reordered.remove(1));
        touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        await(() -> names(list).equals(reordered));

        // swipe already idles past the undo time, so the folder must be gone from both the list
        // and the session.
        swipe(list, "Health");
        await(() -> !names(list).contains("Health") && session.findFolderById("fld-health") == null);
    }

    @Test
    public void labelsAreCreatedWithAColourRecolouredAndDeletedBySwipe() throws Exception {
        ManageActivity screen = open(R.id.home_labels);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.manage_item_list);
        await(() -> names(list).contains("Tax 2024"));

        screen.findViewById(R.id.fab).performClick();
        // The test expects the R.id.dialog_color_3 button to give LabelColor.LIGHTGREEN, which is
        // stored as its ordinal.
        edit(screen, "Travel", R.id.dialog_color_3);
        await(() -> names(list).contains("Travel"));
        assertEquals(Integer.valueOf(LabelColor.LIGHTGREEN.ordinal()), label("Travel"));
        StandIn.tapText(list, "Tax 2024");
        edit(screen, "Tax 2025", R.id.dialog_color_5);
        await(() -> names(list).contains("Tax 2025"));
        // Checked by id lbl-tax, so the rename and the recolour kept the label's identity.
        assertEquals(Integer.valueOf(LabelColor.GOLD.ordinal()), session.findLabelById("lbl-tax").getColor());

        swipe(list, "Travel");
        // label returns null when no label has the name, so this waits for the deletion in the
        // model too.
        await(() -> !names(list).contains("Travel") && label("Travel") == null);
    }

    @Test
    public void undoWithinTheUndoTimeKeepsTheItem() throws Exception {
        ManageActivity screen = open(R.id.home_folders);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.manage_item_list);
        await(() -> names(list).contains("Health"));
        // Position and count are taken before the swipe, so the undo can be shown to restore the
        // row to its old place.
        int position = names(list).indexOf("Health");
        int count = names(list).size();

        // The looper is not idled here, unlike in swipe, so the undo button is still on screen.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.RIGHT);
        await(() -> names(list).size() == count - 1 && !names(list).contains("Health"));
        // The undo action is found by the text of the generic cancel string.
        String undo = screen.getString(R.string.generic_button_title_cancel);
        await(() -> StandIn.shows(screen.getWindow().getDecorView(), undo));
        StandIn.tapText(screen.getWindow().getDecorView(), undo);
        await(() -> names(list).indexOf("Health") == position);

        // Idling past the undo time after the undo must not delete the folder afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        await(() -> names(list).contains("Health"));
        assertNotNull(session.findFolderById("fld-health"));
        // A later reload of the session shows it as well: nothing was deleted on the server.
        StandIn.Outcome reloaded = new StandIn.Outcome();
        // A fresh reload through SessionManager. await polls the done flag of the StandIn.Outcome
        // listener, then the provider's session is read again.
        StandIn.get(unnamed.SessionManager.class).addListenerAndReload(reloaded);
        await(() -> reloaded.done);
        assertNotNull(StandIn.get(SessionProvider.class).getSession().findFolderById("fld-health"));
    }

    /**
     * Clicks the given home button and follows the started intent to the ManageActivity. It also
     * refreshes the session field.
     */
    private ManageActivity open(int button) throws Exception {
        HomeActivity home = StandIn.home().get();
        session = StandIn.get(SessionProvider.class).getSession();
        home.findViewById(button).performClick();
        return StandIn.follow(shadowOf(home).getNextStartedActivity());
    }

    /** The user swipes the row away and lets the undo time pass. */
    private static void swipe(RecyclerView list, String name) throws Exception {
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(names(list).indexOf(name)), ItemTouchHelper.RIGHT);
        // Five seconds of main looper time lets the pending delete run before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    /** Types the name (and taps the colour) in the edit dialog and confirms it. */
    private static void edit(ManageActivity screen, String name, int colour) throws InterruptedException {
        // The edit dialog is found by its tag ManageEditDialog.
        View dialog = StandIn.dialog(screen, "ManageEditDialog");
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(name);
        // 0 means no colour to tap, as for folders.
        if (colour != 0) {
            dialog.findViewById(colour).performClick();
        }
        dialog.findViewById(R.id.dialog_button_positive).performClick();
    }

    /** The names the list shows, top to bottom. */
    private static List<String> names(RecyclerView list) {
        // Measuring and laying out at 480 by 2000 pixels lets the list bind its rows before the
        // view holders are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        // With no adapter the loop never runs and the list is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                return new ArrayList<>(); // an insert still animating: the caller looks again
            }
            View row = holder.itemView;
            // Label rows and folder rows use different text view ids. The label id is tried first.
            TextView name = (TextView) row.findViewById(row.findViewById(R.id.label_name) != null ? R.id.label_name : R.id.folder_name);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The callback the screen gave its ItemTouchHelper, which the user's drag and swipe gestures drive. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws ReflectiveOperationException {
        // Reads RecyclerView's private mItemDecorations list, because ItemTouchHelper attaches
        // itself as an item decoration and exposes no getter for its callback. Both private field
        // names must match the support library in use.
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        for (Object decoration : (List<?>) decorations.get(list)) {
            if (decoration instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(decoration);
            }
        }
        // The test fails if the screen attached no ItemTouchHelper.
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    /**
     * True if any folder in the session has exactly this name.
     */
    private boolean folder(String name) {
        for (unnamed.Folder folder : session.getFolders()) {
            if (name.equals(folder.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the colour of the first label with this name, or null if there is none, so null also
     * means "not found".
     */
    private Integer label(String name) {
        for (unnamed.Label label : session.getLabels()) {
            if (name.equals(label.getName())) {
                return label.getColor();
            }
        }
        return null;
    }
}
