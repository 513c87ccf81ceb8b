/*
 * Runs the account operations (update, create, fetch detail value and delete) as one-shot
 * background tasks that call the API client with the current session from the session provider.
 * Each method builds an anonymous AsyncServiceTask. Its runTask makes the network call off the
 * main thread, and its onPostExecute reports on the main thread through the caller's callback. The
 * callback gets onSuccess or onDetail when no ServiceException was caught, and onError otherwise.
 * The tasks share no state beyond the injected fields of the base class.
 */
package unnamed;

public final class AccountTasks extends ServiceTaskBase {

    public final void updateAccount(final String passwordId, final String password, final String purpose, final String username, final String url, final String note, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Password>>() {
            @Override
            protected final ResponseWrapper<Password> runTask() throws ServiceException {
                // The session is read when the task runs in the background, not when updateAccount
                // is called.
                return apiClient.updatePassword(sessionProvider.getSession(), passwordId, password, purpose, username, url, note);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Password> result) {
                // The base AsyncTask hook runs first; success depends only on whether runTask
                // threw a ServiceException, not on what the returned wrapper holds.
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void createAccount(final String password, final String purpose, final String username, final String url, final String note, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Password>>() {
            @Override
            protected final ResponseWrapper<Password> runTask() throws ServiceException {
                // Unlike updateAccount, no id is sent; the created entry in the response is not
                // handed to the callback.
                return apiClient.createPassword(sessionProvider.getSession(), password, purpose, username, url, note);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Password> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void fetchAccountDetail(final String passwordId, final DetailCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<StringValue>>() {
            @Override
            protected final ResponseWrapper<StringValue> runTask() throws ServiceException {
                return apiClient.fetchPasswordValue(sessionProvider.getSession(), passwordId);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<StringValue> response) {
                super.onPostExecute(response);
                if (isSuccessful()) {
                    // response is the wrapper runTask returned, and its value is the detail passed
                    // on to the caller.
                    callback.onDetail(response.getValue());
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void deleteAccount(final String passwordId, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                return apiClient.deletePassword(sessionProvider.getSession(), passwordId);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    /**
     * Callback for fetchAccountDetail: onDetail on success, or the inherited onError on failure.
     */
    public interface DetailCallback extends ErrorCallback {
        void onDetail(StringValue detail);
    }
}
