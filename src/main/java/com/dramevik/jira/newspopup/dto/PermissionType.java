/*
 * Distinguishes the two kinds of permission holder: groups and users.
 */
package com.dramevik.jira.newspopup.dto;

public enum PermissionType {
    GROUP,
    USER
}
