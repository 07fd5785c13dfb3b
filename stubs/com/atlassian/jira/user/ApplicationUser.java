// Stand-in for Jira's user: an entry of the stand-in host's in-memory user directory.
package com.atlassian.jira.user;

import java.util.Set;

/**
 * A class here, not an interface as in Jira; getGroupNames has no Jira counterpart.
 */
public class ApplicationUser {

    private final String name;
    private final boolean active;
    private final Set<String> groupNames;

    public ApplicationUser(String name, boolean active, Set<String> groupNames) {
        this.name = name;
        this.active = active;
        this.groupNames = groupNames;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }
}
