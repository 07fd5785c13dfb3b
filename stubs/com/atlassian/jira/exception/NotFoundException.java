// Stand-in for Jira's NotFoundException.
package com.atlassian.jira.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
