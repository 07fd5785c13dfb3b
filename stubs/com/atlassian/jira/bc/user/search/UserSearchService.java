// Stand-in for Jira's user search, over the stand-in user directory.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class UserSearchService {

    private final UserManager userManager;

    public UserSearchService(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * As the user picker matches: each word of the query must begin a word of the user name, case
     * ignored, words being split at spaces, '.', '-', '_' and '@'. A query without words matches
     * every user only when the params allow an empty query. Names come sorted.
     */
    public List<String> findUserNames(String query, UserSearchParams params) {
        List<String> queryWords = words(query);
        if (queryWords.isEmpty() && !params.allowEmptyQuery()) {
            return List.of();
        }
        return userManager.getAllUsers().stream()
                .filter(user -> user.isActive() ? params.includeActive() : params.includeInactive())
                .map(ApplicationUser::getName)
                .filter(name -> queryWords.stream().allMatch(word -> words(name).stream().anyMatch(part -> part.startsWith(word))))
                .limit(params.getMaxResults())
                .collect(Collectors.toList());
    }

    private static List<String> words(String text) {
        return Arrays.stream(text == null ? new String[0] : text.toLowerCase(Locale.ROOT).split("[\\s.\\-_@]+"))
                .filter(word -> !word.isEmpty())
                .collect(Collectors.toList());
    }
}
