// Stand-in for Jira's GlobalPermissionManager: ADMINISTER is held by the members of jira-administrators.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public class GlobalPermissionManager {

    private static final String ADMINISTRATORS_GROUP = "jira-administrators";

    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        return permissionKey == GlobalPermissionKey.ADMINISTER && user != null && user.getGroupNames().contains(ADMINISTRATORS_GROUP);
    }
}
