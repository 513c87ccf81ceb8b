/*
 * Shows recipients for DocumentForwardActivity as single-choice rows, each reading an owned-by
 * line with business name and town, plus a smaller grey status for recipients who must still
 * accept or have rejected, whose rows are disabled. A row tap, or its radio button through the
 * row, sets selectedRecipient, has the activity refresh its send button and redraws every row so
 * only the equal recipient is checked. setRecipients sorts a fresh list with RecipientComparator
 * and re-inserts remembered additions, and addRecipient adds and, when the recipient has a safe id
 * alias key, selects. Recipient equality decides duplicates and which radio is checked.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvovex.docsafe.ui.activities.documents.DocumentForwardActivity;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;
import com.dorvovex.docsafe.ui.helper.ColorUtils;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice recipient list. Recipients added by hand stay at the top when the list is
 * reloaded, unless the reloaded list holds them.
 */
public final class RecipientAdapter extends BaseDocumentAdapter {
    private Recipient selectedRecipient;
    private List<Recipient> recipients = new ArrayList<>();
    private List<Recipient> addedRecipients = new ArrayList<>();

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            // Replaces any earlier choice; the full redraw unchecks the previously selected row.
            selectedRecipient = recipients.get(position);
            forwardActivity.refreshSendButton();
            notifyDataSetChanged();
        }
    };

    // Forwards radio button changes to the item row so both paths share the click handling
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Assumes the radio button sits directly in the row root that carries
            // itemClickListener.
            View layout = (View) buttonView.getParent();
            layout.performClick();
        }
    };

    private DocumentForwardActivity forwardActivity;
    private final String pendingLabel;
    private final String rejectedLabel;
    private final String ownedByFormat;
    private final int greyColor;
    private final int textSize;

    public RecipientAdapter(DocumentForwardActivity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
        forwardActivity = activity;

        // Status texts start with a space so they can be appended straight after the info text.
        pendingLabel = String.format(" %s", activity.getString(R.string.document_forward_status_pending));
        rejectedLabel = String.format(" %s", activity.getString(R.string.document_forward_status_rejected));
        // Filled with the info text as its only argument in onBindViewHolder.
        ownedByFormat = activity.getString(R.string.generic_safe_owned_by);
        greyColor = ColorUtils.getColorCompat(activity, R.color.grey_secondary_text);
        textSize = activity.getResources().getDimensionPixelSize(R.dimen.text_size_small);
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Recipient's own hashCode.
        return recipients.get(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipient, parent, false);
        RecipientHolder holder = new RecipientHolder(itemView);
        holder.radioButton = (RadioButton) itemView.findViewById(R.id.recipient_radiobutton);
        holder.infoView = (TextView) itemView.findViewById(R.id.recipient_info);
        itemView.setOnClickListener(itemClickListener);
        styler.applyFont(holder.infoView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecipientHolder recipientHolder = (RecipientHolder) holder;
        Recipient recipient = recipients.get(position);
        String info = "";
        // Joins business name and town with a comma when both exist, otherwise uses whichever
        // exists; with neither, info stays empty.
        if (!TextUtils.isEmpty(recipient.getBuName()) && !TextUtils.isEmpty(recipient.getBuTown())) {
            info = recipient.getBuName() + ", " + recipient.getBuTown();
        } else if (!TextUtils.isEmpty(recipient.getBuName())) {
            info = recipient.getBuName();
        } else if (!TextUtils.isEmpty(recipient.getBuTown())) {
            info = recipient.getBuTown();
        }
        String label = null;
        // Pending is checked first, so a recipient both pending and rejected shows as pending.
        if (recipient.isMustAccept()) {
            info += pendingLabel;
            label = pendingLabel;
            // Enabled state is set in every branch because recycled rows may carry another
            // recipient's state.
            recipientHolder.itemView.setEnabled(false);
            recipientHolder.radioButton.setEnabled(false);
        } else if (recipient.isRejected()) {
            info += rejectedLabel;
            label = rejectedLabel;
            recipientHolder.itemView.setEnabled(false);
            recipientHolder.radioButton.setEnabled(false);
        } else {
            recipientHolder.itemView.setEnabled(true);
            recipientHolder.radioButton.setEnabled(true);
        }
        // The status stays inside info, so it lands wherever the format puts the argument.
        final String infoString = String.format(ownedByFormat, info);
        SpannableString spannableString = new SpannableString(infoString);
        if (!TextUtils.isEmpty(label)) {
            // indexOf finds the first occurrence, so the grey, smaller span covers the status
            // unless the same text comes earlier in the line.
            int index = infoString.indexOf(label);
            int end = index + label.length();
            spannableString.setSpan(new ForegroundColorSpan(greyColor), index,
                    end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(textSize), index, end,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        recipientHolder.infoView.setText(spannableString);
        // Detached so setting the checked state on a recycled row does not click it and change the
        // selection.
        recipientHolder.radioButton.setOnCheckedChangeListener(null);
        // With nothing selected, all rows are unchecked.
        recipientHolder.radioButton.setChecked(recipient.equals(selectedRecipient));
        recipientHolder.radioButton.setOnCheckedChangeListener(checkChangeListener);
    }

    public void setRecipients(List<Recipient> recipients) {
        // The adapter's own list is emptied and refilled, so the caller's list is not held.
        this.recipients.clear();
        CollectionHelper.addAllIfNotEmpty(this.recipients, recipients);
        RecipientComparator.sortDescending(this.recipients);
        // Each added recipient not already in the list is put at index 0, so they end up in
        // reverse order of adding, above the sorted list.
        for (Recipient recipient : addedRecipients) {
            if (!this.recipients.contains(recipient)) {
                this.recipients.add(0, recipient);
            }
        }
        notifyDataSetChanged();
    }

    public void addRecipient(Recipient recipient) {
        // A new recipient goes to the top at once; addedRecipients remembers it so later reloads
        // put it back.
        if (!recipients.contains(recipient)) {
            recipients.add(0, recipient);
        }
        if (!addedRecipients.contains(recipient)) {
            addedRecipients.add(recipient);
        }
        // Without a safe id alias key the recipient is listed but not selected, and any earlier
        // selection remains.
        if (recipient.getSafeIdAliasKey() != null) {
            selectedRecipient = recipient;
            forwardActivity.refreshSendButton();
        }
        notifyDataSetChanged();
    }

    /**
     * Null until a row is tapped or a recipient with an alias key is added.
     */
    public Recipient getSelectedRecipient() {
        return selectedRecipient;
    }

    public static final class RecipientHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        TextView infoView;

        public RecipientHolder(View itemView) {
            super(itemView);
        }
    }
}
