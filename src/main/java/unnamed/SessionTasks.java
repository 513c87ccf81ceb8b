/*
 * Drives the session lifecycle through background tasks on the API client. This covers login,
 * logout, SMS code and passphrase steps, acceptAgb, and a refresh of the two-factor state. All
 * tasks use the shared session object from the session provider, which login and logout
 * invalidate. login and refreshSession both ask whether two-factor authentication is required and
 * store the answer with setChanging. Results reach the caller only through SuccessCallback.
 */
package unnamed;

import com.google.inject.Inject;
import com.dorvovex.docsafe.services.preferences.UserPreferences;

public final class SessionTasks extends ServiceTaskBase {

    @Inject
    UserPreferences userPreferences;

    public final void login(final String identifier, final String passphrase, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<TwoFactorStatus>>() {
            @Override
            protected final ResponseWrapper<TwoFactorStatus> runTask() throws ServiceException {
                // The old session is discarded first. The calls then run in a fixed order: token,
                // user details fetched with that token's auth value, accessible safes, and the
                // two-factor check.
                sessionProvider.invalidate();
                ResponseWrapper<AuthenticationTokenResponse> tokenResponse = apiClient.fetchAuthenticationToken(userPreferences, identifier, passphrase);
                apiClient.fetchUserDetails(sessionProvider.getSession(), tokenResponse.getValue().getAuthToken());
                apiClient.fetchAccessibleSafes(sessionProvider.getSession());
                ResponseWrapper<TwoFactorStatus> twoFaStatus = apiClient.isTwoFaRequired(sessionProvider.getSession());
                // Boolean.TRUE.equals treats a null flag as false, so setChanging gets true only
                // on an explicit true.
                boolean twoFactorRequired = Boolean.TRUE.equals(twoFaStatus.getValue().isTwoFactorAuthenticationRequired());
                sessionProvider.getSession().setChanging(twoFactorRequired);
                return twoFaStatus;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<TwoFactorStatus> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    // On failure the session is invalidated again before onError, discarding
                    // whatever the completed steps of this login stored in it.
                    sessionProvider.invalidate();
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void logout(final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                return apiClient.logout(sessionProvider.getSession());
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<Void> result) {
                super.onPostExecute(result);
                // The local session is invalidated whether or not the server logout succeeded, and
                // before either callback runs.
                sessionProvider.invalidate();
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }

    public final void submitSmsCode(final String code, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                // The code is sent exactly as given, with no local trimming or checks.
                return apiClient.postSmsCode(sessionProvider.getSession(), code);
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

    public final void sendPassphrase(final String passphrase, final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                // Only success or the error is reported; nothing from the response reaches the
                // caller.
                return apiClient.postPassphrase(sessionProvider.getSession(), passphrase);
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

    public final void requestSmsCode(final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                return apiClient.requestSmsCode(sessionProvider.getSession());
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

    public final void acceptAgb(final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<Void>>() {
            @Override
            protected final ResponseWrapper<Void> runTask() throws ServiceException {
                // Like the other simple calls here, this sends only the current session, and the
                // result carries no value for the callback.
                return apiClient.acceptAgb(sessionProvider.getSession());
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
     * Repeats only the final two-factor step of login against the existing session, without
     * invalidating it or fetching a new token.
     */
    public final void refreshSession(final SuccessCallback callback) {
        new AsyncServiceTask<Void, Void, ResponseWrapper<TwoFactorStatus>>() {
            @Override
            protected final ResponseWrapper<TwoFactorStatus> runTask() throws ServiceException {
                ResponseWrapper<TwoFactorStatus> twoFaStatus = apiClient.isTwoFaRequired(sessionProvider.getSession());
                boolean twoFactorRequired = Boolean.TRUE.equals(twoFaStatus.getValue().isTwoFactorAuthenticationRequired());
                sessionProvider.getSession().setChanging(twoFactorRequired);
                return twoFaStatus;
            }

            @Override
            protected final void onPostExecute(ResponseWrapper<TwoFactorStatus> result) {
                super.onPostExecute(result);
                if (isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError(getError());
                }
            }
        }.execute();
    }
}
