// Stand-in for Jira's RequestMethod: the HTTP methods an action declares it supports.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST
}
