// Stand-in for Jira's I18nHelper: texts of the add-on's i18n resource.
package com.atlassian.jira.util;

import java.util.ResourceBundle;

public class I18nHelper {

    private final ResourceBundle bundle;

    public I18nHelper(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The key itself when the resource has no text for it. */
    public String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
