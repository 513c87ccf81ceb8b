/*
 * Horizontal list of page thumbnails for a new document, backed by a list of content URIs. With
 * the add button on, a fixed sentinel URI stays last and is drawn as an add-page icon. Tapping the
 * sentinel asks the activity for the upload picker, and tapping a real page opens a delete
 * confirmation carrying that page's URI. Each real page is decoded on a background task into a
 * bitmap scaled to a width derived from the thumbnail height. getUris and hasUris report the pages
 * without the sentinel.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvovex.docsafe.ui.activities.documents.NewDocumentActivity;
import com.dorvovex.docsafe.ui.dialogs.ConfirmationDialog;
import com.dorvovex.docsafe.ui.helper.ImageDecoder;
import com.dorvovex.ent.docsafe.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ThumbnailAdapter extends BaseDocumentAdapter {

    private final boolean showAddButton;
    /**
     * Sentinel matched by equals against list entries; it stands for the add button, not a page.
     */
    private final Uri addContentUri = Uri.parse("ADD_CONTENT");
    private final ImageDecoder imageLoader;

    private final NewDocumentActivity newDocumentActivity;

    /**
     * Pixel values set once in the constructor from dimension resources.
     */
    private final int sideMargin;
    private final int thumbSpacing;
    private final int thumbWidth;
    private final int thumbPadding;

    private final ArrayList<Uri> uris = new ArrayList<>();

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            final int position = recyclerView.getChildAdapterPosition(view);
            final Uri uri = uris.get(position);
            if (uri.equals(addContentUri)) {
                newDocumentActivity.launchUploadPicker();
            } else {
                final ConfirmationDialog dialog =
                        ConfirmationDialog.newInstance(R.string.new_document_delete_alert_title, uri.toString());
                dialog.setMessageResId(R.string.new_document_delete_alert_message);
                dialog.setPositiveResId(R.string.new_document_delete_button_yes);
                dialog.setDefaultNegativeButton();
                dialog.showOnce(newDocumentActivity);
            }
        }
    };

    final private class ThumbnailLoadTask extends AsyncTask {

        /**
         * Held weakly so a pending decode does not keep a discarded view alive; a cleared
         * reference skips the update.
         */
        private final WeakReference<ImageView> viewRef;

        public ThumbnailLoadTask(ImageView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            final Uri[] params = (Uri[]) objects;
            // Runs off the main thread and decodes only the first URI passed, scaled to
            // thumbWidth.
            return imageLoader.decodeScaledBitmap(params[0], thumbWidth);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Bitmap bitmap = (Bitmap) result;
            // A null bitmap leaves the view as the bind left it.
            if (viewRef != null && bitmap != null) {
                final ImageView view = viewRef.get();
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public final int getItemCount() {
        return uris.size();
    }

    @Override
    public final long getItemId(final int position) {
        // Ids hash the URI, so a page keeps its id when pages before it are removed.
        return uris.get(position).hashCode();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.document_thumbnail, parent, false);
        rowView.setOnClickListener(itemClickListener);

        final ThumbnailViewHolder holder = new ThumbnailViewHolder(rowView);
        holder.thumbView = (ImageView) rowView.findViewById(R.id.thumb_image);

        // apply custom font to the new view
        styler.applyFont(rowView);
        return holder;
    }

    public void addUri(final Uri uri) {
        // if the add button is shown, insert at the end of list - before add button
        // else clear existing item and replace list contents with the new item
        if (showAddButton) {
            // Inserting at size - 1 keeps the sentinel last; for example, [a, ADD] becomes [a, b,
            // ADD].
            uris.add(uris.size() - 1, uri);
        } else {
            // Without the add button only one page is kept, so a new URI replaces the old one.
            uris.clear();
            uris.add(uri);
        }
        notifyDataSetChanged();
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder inHolder, final int position) {
        final ThumbnailViewHolder holder = (ThumbnailViewHolder) inHolder;
        final Uri uri = uris.get(position);

        // The first item gets the wider side margin and later items the smaller spacing. Both left
        // and start are set so either layout direction picks it up.
        final int leftMargin = position == 0 ? sideMargin : thumbSpacing;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)holder.itemView.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        layoutParams.setMarginStart(leftMargin);

        // A recycled row's earlier decode is cancelled, so its late result cannot replace this one.
        if (holder.loadTask != null) {
            holder.loadTask.cancel(false);
        }

        if (uri.equals(addContentUri)) {
            // The add icon is inset by thumbPadding on three sides and twice that at the bottom.
            holder.thumbView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding * 2);

            // Only the sentinel, which is last, gets an end margin, closing the list with the side
            // margin.
            layoutParams.rightMargin = sideMargin;
            layoutParams.setMarginEnd(sideMargin);

            holder.thumbView.setImageResource(R.drawable.button_add_page);
        } else {
            // Cleared first so a recycled row does not show the previous page until the new decode
            // finishes.
            holder.thumbView.setImageDrawable(null);
            holder.thumbView.setPadding(0, 0, 0, 0);

            layoutParams.rightMargin = 0;
            layoutParams.setMarginEnd(0);
            // A new decode starts on every bind.
            holder.loadTask = new ThumbnailLoadTask(holder.thumbView);
            holder.loadTask.execute(new Uri[]{uri});
        }
    }

    public ArrayList<Uri> getUris() {
        if (showAddButton) {
            // With the add button a copy without the sentinel is returned; otherwise the internal
            // list itself is returned.
            ArrayList<Uri> result = new ArrayList<>(uris);
            result.remove(addContentUri);
            return result;
        }
        return uris;
    }

    public void removeUri(final Uri uri) {
        final int index = uris.indexOf(uri);

        if (index >= 0) {
            uris.remove(index);
            notifyDataSetChanged();
        }
    }

    public boolean hasUris() {
        // if we have the add button, we should not return its Uri - always contains at least one element
        if (showAddButton) {
            // With the add button, a size of 1 means only the sentinel, so pages exist only above
            // 1.
            return uris.size() > 1;
        }
        return !uris.isEmpty();
    }

    public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        /**
         * Last decode started for this holder, kept so the next bind can cancel it.
         */
        private AsyncTask loadTask;

        public ThumbnailViewHolder(final View rowView) {
            super(rowView);
        }
    }

    public ThumbnailAdapter(final NewDocumentActivity activity, final RecyclerView recyclerView,
                            final ImageDecoder imageLoader, final boolean showAddButton) {
        super(activity, recyclerView);

        this.newDocumentActivity = activity;
        this.imageLoader = imageLoader;
        this.showAddButton = showAddButton;

        final int heightPx = activity.getResources().getDimensionPixelSize(R.dimen.scan_thumb_height);

        this.thumbSpacing = activity.getResources().getDimensionPixelSize(R.dimen.padding_s);
        this.sideMargin = activity.getResources().getDimensionPixelSize(R.dimen.padding_screen);
        // Width is 1.5 times the height, truncated; a height of 200 px gives 300 px, the width
        // bitmaps are decoded to.
        this.thumbWidth = (int) (heightPx * 1.5);

        // inner padding should be proportional to image size
        this.thumbPadding = (int) (heightPx / 4.5);

        // a dummy item in the URI list is used to display the "add page" icon at the end of document page list
        if (showAddButton) {
            uris.add(addContentUri);
        }
    }
}
