// Stand-in for Jira's global permission keys.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
    ADMINISTER
}
