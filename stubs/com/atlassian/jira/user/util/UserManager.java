// Stand-in for Jira's UserManager, and the in-memory user directory that the user and group
// stand-ins share and the stand-in host fills.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class UserManager {

    private final Map<String, ApplicationUser> users = new TreeMap<>();

    public void addUser(ApplicationUser user) {
        users.put(user.getName(), user);
    }

    /** Null when the directory has no such user. */
    public ApplicationUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    /** Every user, sorted by name. */
    public Collection<ApplicationUser> getAllUsers() {
        return users.values();
    }
}
