// Stand-in for Jira's JiraAuthenticationContext: the user of the current request, per thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext {

    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

    /** Null when the request is anonymous. */
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public boolean isLoggedInUser() {
        return getLoggedInUser() != null;
    }

    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }
}
