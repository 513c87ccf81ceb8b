/*
 * Base for the RecyclerView adapters. It keeps the hosting activity and list, and takes the font,
 * UI and date helpers from the application-wide RoboGuice injector. It turns on stable ids and a
 * fixed-size list, so subclasses must return ids tied to item identity from getItemId.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import com.dorvovex.docsafe.ui.activities.base.BaseActivity;
import com.dorvovex.docsafe.ui.helper.DateHelper;
import com.dorvovex.docsafe.ui.helper.FontHelper;
import com.dorvovex.docsafe.ui.helper.UiHelper;

import roboguice.RoboGuice;

public abstract class BaseDocumentAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected FontHelper styler;

    protected UiHelper helper;

    protected DateHelper dateHelper;

    protected BaseActivity activity;

    protected RecyclerView recyclerView;

    protected BaseDocumentAdapter(final BaseActivity activity, final RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;

        styler = getInjected(FontHelper.class);
        helper = getInjected(UiHelper.class);
        dateHelper = getInjected(DateHelper.class);

        // With stable ids, RecyclerView matches rows across notifyDataSetChanged calls by
        // getItemId, so an id must follow its item and not its position.
        setHasStableIds(true);

        recyclerView.setHasFixedSize(true);
    }

    /**
     * Usable from subclass field initializers and constructors, because those run after this
     * constructor has assigned activity.
     */
    protected final <T> T getInjected(Class<T> tClass) {
        return RoboGuice.getOrCreateBaseApplicationInjector(activity.getApplication()).getInstance(tClass);
    }
}
