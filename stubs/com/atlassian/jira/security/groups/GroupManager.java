// Stand-in for Jira's GroupManager, over the stand-in user directory.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GroupManager {

    private final UserManager userManager;

    public GroupManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /** The user's groups; none for a user the directory lacks. */
    public Collection<Group> getGroupsForUser(String userName) {
        ApplicationUser user = userManager.getUserByName(userName);
        return user == null ? List.of() : user.getGroupNames().stream().sorted().map(Group::new).collect(Collectors.toList());
    }
}
