/*
 * Message keys that an I18nHelper resolves into localized error text, as PermissionService does
 * for failed permission-list reads.
 */
package com.dramevik.jira.newspopup.utils;

public class KeysConstants {

    public static final String NO_PERMISSION = "com.dramevik.jira.newspopup.exception.no-permission";

    public static final String USER_IS_NOT_LOGGED_IN = "com.dramevik.jira.newspopup.exception.not-logged-in";

    public static final String ERROR_OBTAINING_NEWS_TO_UPDATE = "com.dramevik.jira.newspopup.news-update.error-obtaining-news";

    public static final String ERROR_UPDATING_NEWS = "com.dramevik.jira.newspopup.news-update.error-updating";

    public static final String ERROR_DELETING_NEWS = "com.dramevik.jira.newspopup.news-update.error-deleting";

    public static final String ERROR_SAVING_NEWS = "com.dramevik.jira.newspopup.news-save.error-saving";

    public static final String ERROR_CHECKING_NEWS_AS_SEEN = "com.dramevik.jira.newspopup.news-check.error-checking-as-seen";

    /**
     * Used by PermissionService.getPermissionList when a stored permission list cannot be read or
     * cast to a List.
     */
    public static final String ERROR_OBTAINING_PERMISSION_LIST = "com.dramevik.jira.newspopup.exception.permission-list.fail";

    public static final String INVALID_LICENSE = "com.dramevik.jira.newspopup.invalid-license";

    /**
     * The private constructor blocks instantiation, so these keys are referenced only as static
     * fields.
     */
    private KeysConstants() {}
}
