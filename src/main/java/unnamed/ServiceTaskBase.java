/*
 * Supplies the injected configuration, API client, session provider and database helper shared by
 * the task classes. It also defines the callback interfaces they report through and
 * AsyncServiceTask, which runs runTask in the background and stores any ServiceException instead
 * of letting it escape.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.provider.BackendUris;
import com.dorvovex.docsafe.services.provider.DocsafeApiService;
import com.dorvovex.docsafe.services.provider.RobotDatabaseHelper;
import com.dorvovex.docsafe.services.provider.SessionProvider;

public abstract class ServiceTaskBase {

    @Inject
    protected BackendUris appConfig;

    @Inject
    protected DocsafeApiService apiClient;

    @Inject
    protected SessionProvider sessionProvider;

    @Inject
    protected RobotDatabaseHelper databaseHelper;

    public interface CompletionCallback extends ErrorCallback {
        void onCompletion();
    }

    public interface SuccessCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface ErrorCallback {
        void onError(DocsafeError error);
    }

    /**
     * As an inner class, each task reaches the injected fields of the instance that created it.
     */
    public abstract class AsyncServiceTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        protected Result result;
        protected ServiceException exception;

        protected final boolean isSuccessful() {
            return exception == null;
        }

        protected final DocsafeError getError() {
            return exception != null ? exception.getErrorInfo() : null;
        }

        /**
         * Runs on the AsyncTask worker thread. On a ServiceException, result stays unset and the
         * exception is kept, so in onPostExecute isSuccessful is false and getError returns its
         * error info.
         */
        @Override
        protected Result doInBackground(Params[] params) {
            try {
                result = runTask();
            } catch (ServiceException e) {
                exception = e;
            }
            return result;
        }

        protected abstract Result runTask() throws ServiceException;
    }
}
