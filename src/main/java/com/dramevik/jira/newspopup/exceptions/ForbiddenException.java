/*
 * Checked exception carrying only a message, thrown when a caller lacks permission.
 */
package com.dramevik.jira.newspopup.exceptions;

public class ForbiddenException extends Exception {

    public ForbiddenException(String errorMessage) {
        super(errorMessage);
    }
}
