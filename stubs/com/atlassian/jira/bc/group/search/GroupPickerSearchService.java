// Stand-in for Jira's group picker search, over the groups of the stand-in user directory.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.util.UserManager;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GroupPickerSearchService {

    private final UserManager userManager;

    public GroupPickerSearchService(UserManager userManager) {
        this.userManager = userManager;
    }

    /** Groups whose name contains the query, case ignored; a null or empty query gives all; sorted. */
    public List<Group> findGroups(String query) {
        String part = query == null ? "" : query.toLowerCase(Locale.ROOT);
        return userManager.getAllUsers().stream()
                .flatMap(user -> user.getGroupNames().stream())
                .distinct()
                .filter(name -> name.toLowerCase(Locale.ROOT).contains(part))
                .sorted()
                .map(Group::new)
                .collect(Collectors.toList());
    }
}
