/*
 * Runs label, folder and safe-detail operations as background tasks against the API client, each
 * using the current session and reporting to a callback when it finishes. The save methods create
 * when the id is null and update otherwise. The delete methods take the role id from a RoleItem. A
 * caught ServiceException leads to onError, and any other outcome counts as success.
 */
package unnamed;

public final class SafeTasks extends ServiceTaskBase {

    public final void saveLabel(final String labelId, final String labelName, final int color, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Label>>() {
            @Override
            protected final ResponseWrapper<Label> runTask() throws ServiceException {
                // A null labelId selects createLabel and any other value selects updateLabel. The
                // name is trimmed in both cases, so "  Tax " is sent as "Tax". The session is
                // fetched when the task runs, not when saveLabel is called.
                return (labelId == null) ? apiClient.createLabel(sessionProvider.getSession(), labelName.trim(), color) : apiClient.updateLabel(sessionProvider.getSession(), labelId, labelName.trim(), color);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Label> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void saveFolder(final String folderId, final String folderName, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Folder>>() {
            @Override
            protected final ResponseWrapper<Folder> runTask() throws ServiceException {
                // Same create-or-update choice as saveLabel, keyed on folderId and sending the
                // trimmed folder name.
                return (folderId == null) ? apiClient.createFolder(sessionProvider.getSession(), folderName.trim()) : apiClient.updateFolder(sessionProvider.getSession(), folderId, folderName.trim());
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Folder> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void loadSafeDetails(final String safeId, final RecordCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<SafeResponse>>() {
            @Override
            protected final ResponseWrapper<SafeResponse> runTask() throws ServiceException {
                // safeId is passed straight to the search; no local lookup is tried first.
                return apiClient.searchSafe(sessionProvider.getSession(), safeId);
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<SafeResponse> response) {
                super.onPostExecute(response);
                if (isSuccessful()) {
                    // The search may answer with a list or a single value: the first list element
                    // wins, and the single value is used only when the list is null or empty.
                    SafeResponse result = (response.getList() != null && !response.getList().isEmpty()) ? response.getList().get(0) : response.getValue();
                    callback.onRecord(result);
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void deleteFolder(final RoleItem item, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                // Folders and labels are deleted by role id, so the item is used only for
                // getRoleId.
                return apiClient.deleteFolder(sessionProvider.getSession(), item.getRoleId());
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

    public final void deleteLabel(final RoleItem item, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                return apiClient.deleteLabel(sessionProvider.getSession(), item.getRoleId());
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
     * Callback for loadSafeDetails, receiving one SafeResponse on success.
     */
    public interface RecordCallback extends ErrorCallback {
        void onRecord(SafeResponse safeResponse);
    }
}
