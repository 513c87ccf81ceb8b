package com.dorvovex.docsafe.services.provider;

import android.app.Application;

import com.google.inject.Inject;
import com.dorvovex.ent.docsafe.R;

final public class BackendUris {

    /**
     * Field-injected, so it is null until the injector has filled this instance; every getter
     * reads it, so calling any of them on an instance built with new throws a
     * NullPointerException.
     */
    @Inject
    private Application application;

    private String getBackendRootUrl() {
        return getBaseUrl() + application.getString(R.string.backend_context_path);
    }

    public String getDocumentSummaryUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_summary);
    }

    public String getDocumentUploadUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_upload);
    }

    public String getDocumentContentUpdateUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_content_update);
    }

    public String getDocumentContentUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_content);
    }

    public String getDocumentForwardUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_forward);
    }

    public String getUserDetailsUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_user_details);
    }

    public String get2faRequiredUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_2fa_required);
    }

    public String getUserAcceptAgbUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_user_accept_agb);
    }

    public String getSmsChallengeUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_sms_challenge);
    }

    public String getSmsResetUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_sms_reset);
    }

    public String getPassphraseChallengeUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_passphrase_challenge);
    }

    public String getLoginUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_login);
    }

    public String getLogoutUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_logout);
    }

    public String getMobileNumberUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_mobilenumber);
    }

    public String getAuthorizedUsersUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_authorized_users);
    }

    public String getDocumentDeleteUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_document_delete);
    }

    public String getDocumentAccessorRolesUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_document_accessor_roles);
    }

    public String getDocumentSecureLinkUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_document_securelink);
    }

    public String getAdminRecentActivitiesUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_admin_recent_activities);
    }

    public String getDocumentRecentActivitiesUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_document_recent_activities);
    }

    public String getPasswordsUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_passwords);
    }
    public String getPasswordValueUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_password_value);
    }

    public String getPasswordEditUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_password_edit);
    }

    public String getNotificationCountUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_notification_count);
    }
    public String getNotificationsUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_notifications);
    }

    public String getAuthenticationModeUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_authentication_mode);
    }

    /**
     * Reads the language of the locale in the current resource configuration, so the value follows
     * the device setting at call time rather than at injection; getAuthUrl appends it as the last
     * part of the auth address.
     */
    public String getLanguage() {
        return application.getResources().getConfiguration().locale.getLanguage();
    }

    public String getAccessibleHomeStructureUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_accessible_home_structure);
    }

    /**
     * Unlike its neighbours it reads the idmapping_establish resource rather than a uri_ one, yet
     * it is joined to the same backend root.
     */
    public String getIdMappingUri() {
        return getBackendRootUrl() + application.getString(R.string.idmapping_establish);
    }

    public String getSuggestionsUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_suggestions);
    }

    public String getModelUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_model);
    }

    public String getRobotDeleteUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_robot_delete);
    }

    public String getDocumentFaxUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_document_fax);
    }

    /**
     * The integer getters box the resource int into an Integer, so they never return null; a
     * missing resource fails with Resources.NotFoundException instead.
     */
    public Integer getClientVersion() {
        return application.getResources().getInteger(R.integer.backend_clientVersion);
    }

    public String getAppVersionName(){
        String result = null;
        try {
            // The flag 0 asks the package manager for no optional package details, since only
            // versionName is needed; any failure leaves result at null.
            result = application.getPackageManager().getPackageInfo(application.getPackageName(), 0 ).versionName;
        }
        catch(Exception e){
            // version name unavailable, null is returned
        }
        return result;
    }

    public String getPlatformId() {
        return application.getString(R.string.backend_platformID);
    }

    public String getAppType(){
        return application.getString(R.string.backend_appType);
    }

    /**
     * Timeout values are passed through as stored in the resources, with no unit conversion or
     * range check here, so the consumer decides how to read them.
     */
    public Integer getConnectionTimeout() {
        return application.getResources().getInteger(R.integer.backend_connection_timeout);
    }

    public Integer getSocketTimeout() {
        return application.getResources().getInteger(R.integer.backend_socket_timeout);
    }

    public Integer getAutoRefreshInterval() {
        return application.getResources().getInteger(R.integer.auto_refresh_interval);
    }

    public Integer getRobotRefreshInterval() {
        return application.getResources().getInteger(R.integer.robot_refresh_interval);
    }
    public Integer getGracePeriod() {
        return application.getResources().getInteger(R.integer.grace_period);
    }

    /**
     * Independent of getBaseUrl and the backend context path: it uses auth_domain and auth_url,
     * then getLanguage, all joined with no separator, so auth_url must end with whatever text
     * should come right before the language code.
     */
    public String getAuthUrl() {
        return "https://"
                + application.getString(R.string.auth_domain)
                + application.getString(R.string.auth_url)
                + getLanguage();
    }

    public String getDomain() {
        return application.getString(R.string.backend_domain);
    }

    /**
     * The scheme is fixed here and only the host comes from resources; since all endpoint URLs
     * pass through this method, switching scheme means changing it here.
     */
    public String getBaseUrl() {
        return "https://" + getDomain();
    }

    public String getAccessibleSafesUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_accessible_safes);
    }

    public String getNewsUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_news);
    }

    public String getNewsCountUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_news_count);
    }

    public String getFolderPostUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_folder_post);
    }
    public String getFolderPutUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_folder_put);
    }

    public String getLabelsUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_labels);
    }

    public String getLabelPutUri(){
        return getBackendRootUrl() + application.getString(R.string.uri_label_put);
    }

    public String getRelationflowsSenderUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_relationflows_sender);
    }

    public String getRelationflowsRecipientUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_relationflows_recipient);
    }

    public String getShareUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_share);
    }

    public String getUnshareUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_unshare);
    }

    public String getRobotCreateUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_robot_create);
    }

    public String getSafeSearchUri() {
        return getBackendRootUrl() + application.getString(R.string.uri_safe_search);
    }
}
