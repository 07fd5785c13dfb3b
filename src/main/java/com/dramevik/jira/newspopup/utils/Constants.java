/*
 * Shared string and number constants for request parameters, sorting and limits.
 */
package com.dramevik.jira.newspopup.utils;

public class Constants {

    public static final String NO_PAGE_PERMISSION = "no_permission";

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String ORDER = "order";

    public static final String IS_UNREAD = "isUnread";

    public static final String ACTIVE = "isActive";

    public static final String SORT_BY_FIELD = "sortByField";

    public static final int DEFAULT_LIMIT_FOR_ANNOUNCEMENTS = 1000;

    public static final String EDITION_DATE = "EDITION_DATE";

    public static final String DESC = "DESC";

    public static final String LIMIT_BY_LICENSE = "limitByLicense";

    /**
     * The private constructor blocks instantiation, so the members are used only statically.
     */
    private Constants() {}
}
