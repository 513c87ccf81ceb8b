/*
 * Shows a list of session items that can be dragged to reorder and swiped right to delete, and
 * lets the user create and edit them; subclasses supply the items and the dialogs. onCreate sets
 * up the paints and views and installs the ItemTouchHelper, and onSessionInit later creates the
 * adapter, so the list only fills once the session is ready. Saves and deletes go through
 * safeTasks and report back through the shared callback, which rebuilds the list from getItems().
 * A swipe removes the row at once but only marks the item in pendingDeletions, and the delete
 * request is sent only if the mark still stands four seconds later.
 */
package com.dorvovex.docsafe.ui.activities.manage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.google.inject.Inject;
import com.dorvovex.docsafe.ui.activities.base.SessionBaseActivity;
import com.dorvovex.docsafe.ui.helper.ColorUtils;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.views.SpacingDecoration;
import com.dorvovex.ent.docsafe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DocsafeError;
import unnamed.ManageAdapter;
import unnamed.RoleItem;
import unnamed.SafeTasks;
import unnamed.ServiceTaskBase;

public abstract class ManageActivity extends SessionBaseActivity {
    protected RecyclerView recyclerView;
    ManageAdapter adapter;
    protected View addButton;

    /**
     * Item being edited or saved; onSaveInstanceState keeps its role id and onCreate looks it up
     * in the session again after recreation.
     */
    protected RoleItem selectedItem;
    @Inject
    protected SafeTasks safeTasks;
    /**
     * Reused on every swipe frame to measure the delete label without allocating a new Rect each
     * time.
     */
    Rect textBounds = new Rect();
    Paint redPaint;
    Paint textPaint;
    String deleteText;
    int horizontalPadding;
    Handler handler = new Handler();
    /**
     * Items swiped away but not yet deleted; cancelling removes the entry, and the delayed task
     * deletes only while the value is TRUE.
     */
    Map<RoleItem, Boolean> pendingDeletions = new HashMap<>();

    /**
     * Reloads the adapter from current session items together with the pending map, so it needs
     * the adapter that onSessionInit creates.
     */
    private void refreshAdapter() {
        adapter.setFilteredItems(pendingDeletions, getItems());
    }

    /**
     * Shared by every save and delete; success reloads the list so it matches the session, errors
     * go to the activity's own onError, and both paths hide the progress shown before the request.
     */
    protected ServiceTaskBase.SuccessCallback callback = new ServiceTaskBase.SuccessCallback() {
        @Override
        public final void onSuccess() {
            refreshAdapter();
            hideProgress();
        }

        @Override
        public final void onError(DocsafeError error) {
            ManageActivity.super.onError(error);
            hideProgress();
        }
    };

    @Override
    public final void onConfirmed(String purpose) {
        super.onConfirmed(purpose);
    }

    abstract protected List<RoleItem> getItems();

    abstract protected void showCreateDialog();

    abstract public void showEditDialog(RoleItem item);

    /**
     * A null role id marks a new item, so one save call serves both create and edit and only the
     * tracked event name differs. The label branch reads getColor().ordinal(), so label items must
     * carry a non-null color.
     */
    public final void saveItem(RoleItem item) {
        this.selectedItem = item;
        showProgress();
        if (selectedItem.getRoleItemType().equals(RoleItem.RoleItemType.FOLDER)) {
            safeTasks.saveFolder(selectedItem.getRoleId(), selectedItem.getName(), callback);
            if (item.getRoleId() == null) {
                siteCatalystHelper.trackProcessConfirmed("createFolder");
            } else {
                siteCatalystHelper.trackProcessConfirmed("editFolder");
            }
        } else {
            safeTasks.saveLabel(selectedItem.getRoleId(), selectedItem.getName(), selectedItem.getColor().ordinal(),
                    callback);
            if (item.getRoleId() == null) {
                siteCatalystHelper.trackProcessConfirmed("createLabel");
            } else {
                siteCatalystHelper.trackProcessConfirmed("editLabel");
            }
        }
    }

    /**
     * The adapter is built here, not in onCreate, and uses the recyclerView and addButton that
     * onCreate already assigned.
     */
    @Override
    protected final void onSessionInit() {
        adapter = new ManageAdapter(this, recyclerView);
        adapter.setFilteredItems(pendingDeletions, getItems());
        recyclerView.setAdapter(adapter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                showCreateDialog();
            }
        });

    }

    /**
     * After the base refresh, the list is reloaded so that session changes show up.
     */
    @Override
    protected final void onSessionRefresh() {
        super.onSessionRefresh();
        refreshAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage);
        // Upper-cased once here because the label is drawn on every swipe frame.
        deleteText = getString(R.string.manage_dialog_delete).toUpperCase();
        horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.padding_screen);
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        redPaint.setColor(ColorUtils.getColorCompat(this, R.color.red));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));
        textPaint.setTypeface(fontHelper.getTypeface(FontHelper.FontStyle.B5_PLAIN));

        addButton = findViewById(R.id.fab);
        recyclerView = (RecyclerView) findViewById(R.id.manage_item_list);

        recyclerView.addItemDecoration(new SpacingDecoration(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // On recreation, the stored role id is resolved back to the session's item; a missing key
        // yields null.
        if (savedInstanceState != null) {
            selectedItem = sessionProvider.getSession().findListItem(savedInstanceState.getString("SELECTED_ROLE_ID", null));
        }

        // Dragging up or down reorders rows, and only a right swipe deletes.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT) {
            @Override
            public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                          final float dX, final float dY, final int actionState,
                          final boolean isCurrentlyActive) {
                // 1 is the swipe action state: draw the red delete background and label
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    View itemView = viewHolder.itemView;
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX,
                            itemView.getBottom(), redPaint);
                    textPaint.getTextBounds(deleteText, 0, deleteText.length(), textBounds);
                    // Centers the label vertically in the row; for a row 100 px high at top 300
                    // with text 20 px high, (80 >> 1) + 300 + 30 gives a baseline of 370.
                    float textY = (float) (((itemView.getHeight() - textBounds.height()) >> 1) + itemView.getTop() + (textBounds.height() * 1.5));
                    float textX = horizontalPadding;
                    c.drawText(deleteText, textX, textY, textPaint);
                    // The row fades as it slides; on a 400 px wide row, dX 100 gives alpha 0.75.
                    final float alpha = 1f - Math.abs(dX) / viewHolder.itemView.getWidth();
                    viewHolder.itemView.setAlpha(alpha);
                    // The swipe branch skips super, so the row has to be moved here by hand.
                    viewHolder.itemView.setTranslationX(dX);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read before removal, since removing the row changes adapter
                // positions.
                final int position = viewHolder.getAdapterPosition();
                final RoleItem item = adapter.removeItem(position);
                final int textRes;
                if (item.getRoleItemType().equals(RoleItem.RoleItemType.FOLDER)) {
                    textRes = R.string.manage_dialog_delete_folder;
                    siteCatalystHelper.trackProcessStarted("deleteFolder");
                } else {
                    textRes = R.string.manage_dialog_delete_label;
                    siteCatalystHelper.trackProcessStarted("deleteLabel");
                }

                final Snackbar snackbar = uiHelper.createSnackbar(getString(textRes, item.getName()), ManageActivity.this);
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                pendingDeletions.put(item, true);
                snackbar.setActionTextColor(ColorUtils.getColorCompat(ManageActivity.this, R.color.blue_normal));
                snackbar.setAction(R.string.generic_button_title_cancel, new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        pendingDeletions.remove(item);
                        snackbar.dismiss();
                        // The item is reinserted at its index in a fresh session list, so it
                        // returns to its session order rather than its swiped position.
                        List<RoleItem> items = getItems();
                        adapter.addItem(items.indexOf(item), item);
                    }
                });
                snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(final View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(final View view) {
                        // Puts the add button back in place once the snackbar leaves the window.
                        addButton.setTranslationY(0);
                    }
                });
                snackbar.show();
                // The deletion is only sent once the undo period has passed without undo
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        snackbar.dismiss();
                        // Boolean.TRUE.equals also covers the null that get returns after a cancel
                        // removed the entry.
                        if (Boolean.TRUE.equals(pendingDeletions.get(item))) {
                            showProgress();
                            if (item.getRoleItemType().equals(RoleItem.RoleItemType.FOLDER)) {
                                // Folders and labels go to different safeTasks calls; both report
                                // back through the shared callback.
                                safeTasks.deleteFolder(item, callback);
                                siteCatalystHelper.trackProcessConfirmed("deleteFolder");
                            } else {
                                safeTasks.deleteLabel(item, callback);
                                siteCatalystHelper.trackProcessConfirmed("deleteLabel");
                            }
                        }
                    }
                }, 4000);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Only the adapter order changes here, and returning true accepts each move.
                adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a selected item is saved; if none is selected, the key is absent and the restore in
        // onCreate yields null.
        if (selectedItem != null) {
            outState.putString("SELECTED_ROLE_ID", selectedItem.getRoleId());
        }
    }
}
