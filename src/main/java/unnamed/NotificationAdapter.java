/*
 * Shows notifications page by page, each as a sentence with names in bold, its creation time and
 * an icon by kind. Pages come from LoginTasks: reload asks with position 0, and binding a row
 * within three of the end asks for the next page, while the atomic loading flag allows one request
 * at a time until the callback answers. Each answer appends its items, becomes currentPage so the
 * next request continues from it, and switches between the list and the empty view. A tap on a row
 * opens document detail only when the session still holds the notification's document.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvovex.docsafe.services.provider.SessionProvider;
import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.activities.documents.DocumentDetailActivity;
import com.dorvovex.docsafe.ui.helper.CollectionHelper;
import com.dorvovex.ent.docsafe.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.util.Ln;

public final class NotificationAdapter extends BaseDocumentAdapter<RecyclerView.ViewHolder> {
    private NotificationPage currentPage;
    private List<Notification> notifications = new ArrayList<>();
    /**
     * Set by compareAndSet in maybeLoadMore and cleared by both callbacks, so overlapping binds
     * start only one request.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    private final LoginTasks.NotificationPageCallback pageCallback = new LoginTasks.NotificationPageCallback() {
        @Override
        public void onPageReceived(NotificationPage page) {
            // Cleared before anything else so binding triggered by the refresh below can request
            // the next page.
            loading.set(false);
            activity.hideProgress();
            // Stored even when it carries no notifications, so its next-page link still decides
            // whether more are fetched.
            NotificationAdapter.this.currentPage = page;
            if (page.getNotifications() != null) {
                Ln.i("Loaded notifications #%d", page.getNotifications().size());
                CollectionHelper.addAllIfNotEmpty(notifications, page.getNotifications());
            }
            // INVISIBLE keeps the list's layout space while the empty view shows; the list is
            // refreshed only in the non-empty branch.
            if (notifications.isEmpty()) {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                notifyDataSetChanged();
            }
        }

        @Override
        public void onError(DocsafeError error) {
            loading.set(false);
            activity.hideProgress();
            // currentPage is left as it was, so the next request asks from the same page again.
            activity.onError(error);
        }
    };

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            Notification notification = notifications.get(position);
            // When the session cannot find the document, the tap does nothing.
            if (sessionProvider.getSession().findDocumentById(notification.getDocId()) != null) {
                Intent intent = new Intent(activity, DocumentDetailActivity.class);
                intent.putExtra("EXTRA_DOCUMENT_ID", notification.getDocId());
                activity.startActivity(intent);
            }
        }
    };

    private View emptyView;
    private LoginTasks notificationService;
    private SessionProvider sessionProvider;

    public NotificationAdapter(BaseActivity activity, RecyclerView recyclerView, View emptyView) {
        super(activity, recyclerView);
        this.emptyView = emptyView;
        notificationService = getInjected(LoginTasks.class);
        sessionProvider = getInjected(SessionProvider.class);
    }

    /**
     * Loads only when at most three items are loaded: with none, 0 >= -3 passes; with ten, 0 >= 7
     * fails. Loaded items and currentPage are kept.
     */
    public void reload() {
        maybeLoadMore(0);
    }

    // Requests the next page once binding gets close to the end of the loaded items
    private void maybeLoadMore(final int position) {
        // Before the first page, currentPage is null and a request is allowed; afterwards only a
        // page with a next page allows one.
        boolean hasMorePages = currentPage == null || currentPage.getNextPage() != null;
        // With 20 items loaded, binding position 17 or higher asks for more, provided no request
        // is running.
        if (position >= notifications.size() - 3 && loading.compareAndSet(false, true) && hasMorePages) {
            activity.showProgress();
            // currentPage is passed as received, null on the first call.
            notificationService.loadNotificationPage(currentPage, pageCallback);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the creation timestamp's hash, so two notifications created at the same
        // moment share an id.
        return notifications.get(position).getCreationTimeStamp().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        itemView.setOnClickListener(itemClickListener);
        NotificationHolder holder = new NotificationHolder(itemView);
        holder.textView = (TextView) itemView.findViewById(R.id.notification_item_text);
        holder.dateView = (TextView) itemView.findViewById(R.id.notification_item_date);
        holder.iconView = (ImageView) itemView.findViewById(R.id.notification_item_image);
        styler.applyFont(holder.textView);
        styler.applyFont(holder.dateView);
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationHolder notificationHolder = (NotificationHolder) holder;
        // Checked before the row is filled so scrolling toward the end prefetches the next page.
        maybeLoadMore(position);
        Notification notification = notifications.get(position);
        SpannableString spannableString = null;
        // Missing fields become empty strings so formatting and highlightBoldTerms get non-null
        // text; roleName falls back to the role type, then to an empty string.
        String title = TextUtils.isEmpty(notification.getTitle()) ? "" : notification.getTitle();
        String senderName = TextUtils.isEmpty(notification.getSenderName()) ? "" : notification.getSenderName();
        String actorName = TextUtils.isEmpty(notification.getActorName()) ? "" : notification.getActorName();
        String assignersBuFullName = TextUtils.isEmpty(notification.getAssignersBuName()) ? "" : notification.getAssignersBuName();
        String roleName = TextUtils.isEmpty(notification.getRoleName()) ? notification.getRoleType() : notification.getRoleName();
        roleName = TextUtils.isEmpty(roleName) ? "" : roleName;

        // The first matching kind wins; when none matches, spannableString stays null and the text
        // view shows no text.
        if (notification.isNewDocument()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_document_received, title, senderName), title, senderName);
        } else if (notification.isDocumentOpened()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_document_opend, actorName, title), actorName, title);
        } else if (notification.isNewFolderAccessRight()) {
            // Bold terms are passed in the same order as the format arguments, matching the
            // forward search in highlightBoldTerms; document rights put the assigner first, folder
            // and label rights the role name.
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_access_folder_granted,
                    roleName, assignersBuFullName), roleName, assignersBuFullName);
        } else if (notification.isNewLabelAccessRight()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_access_label_granted,
                    roleName, assignersBuFullName), roleName, assignersBuFullName);
        } else if (notification.isNewDocumentAccessRight()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_new_role_granted,
                    assignersBuFullName, roleName), assignersBuFullName, roleName);
        } else if (notification.isRevokedFolderAccessRight()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_access_folder_revoked,
                    roleName, assignersBuFullName), roleName, assignersBuFullName);
        } else if (notification.isRevokedLabelAccessRight()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_access_label_revoked,
                    roleName, assignersBuFullName), roleName, assignersBuFullName);
        } else if (notification.isRevokedDocumentAccessRight()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_new_role_revoked,
                    assignersBuFullName, roleName), assignersBuFullName, roleName);
        } else if (notification.isDocumentExpiryReminder()) {
            // The expiry date fills a third format argument and is not bolded.
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_reminder, title, senderName,
                    dateHelper.toLocalDate(notification.getExpiryDate())), title, senderName);
        } else if (notification.isDocumentExpiry()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_expired, title, senderName,
                    dateHelper.toLocalDate(notification.getExpiryDate())), title, senderName);
        } else if (notification.isSupersededDocument()) {
            spannableString = highlightBoldTerms(activity.getString(R.string.notifications_document_superseded,
                    title, senderName), title, senderName);
        }
        notificationHolder.textView.setText(spannableString);
        notificationHolder.dateView.setText(dateHelper.toLocalDateTime(notification.getCreationTimeStamp()));
        // Reminder and expiry get their own icons; every other kind shares the info icon.
        if (notification.isDocumentExpiryReminder()) {
            notificationHolder.iconView.setImageResource(R.drawable.info_reminder);
        } else if (notification.isDocumentExpiry()) {
            notificationHolder.iconView.setImageResource(R.drawable.info_warning);
        } else {
            notificationHolder.iconView.setImageResource(R.drawable.info_info);
        }

        // Unread notifications mark the icon activated, letting its drawable show a different
        // state.
        if (!notification.isRead()) {
            notificationHolder.iconView.setActivated(true);
        } else {
            notificationHolder.iconView.setActivated(false);
        }
    }

    /**
     * Bolds each term, searching from where the previous term started, so terms must occur in that
     * order; in "Doc from Ann" with terms "Doc" and "Ann", Doc covers 0 to 3 and Ann, searched
     * from 0, covers 9 to 12.
     */
    private static SpannableString highlightBoldTerms(String str, String... terms) {
        SpannableString spanText = new SpannableString(str);
        int lastIndex = 0;
        for (String term : terms) {
            lastIndex = str.indexOf(term, lastIndex);
            int end = lastIndex + term.length();
            spanText.setSpan(new StyleSpan(Typeface.BOLD), lastIndex, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spanText;
    }

    /**
     * Its private views are assigned by the outer adapter in onCreateViewHolder, which Java allows
     * for nested classes.
     */
    public static final class NotificationHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView dateView;
        private ImageView iconView;

        public NotificationHolder(View itemView) {
            super(itemView);
        }
    }
}
