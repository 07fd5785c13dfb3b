// Stand-in for Jira's base of web actions: the stand-in host calls doDefault() and renders the view
// that the descriptor maps to the result name it returns.
package com.atlassian.jira.web.action;

public abstract class JiraWebActionSupport {

    public abstract String doDefault() throws Exception;
}
