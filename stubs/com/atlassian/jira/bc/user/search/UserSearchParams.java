// Stand-in for Jira's user search parameters.
package com.atlassian.jira.bc.user.search;

/**
 * The builder's build() returns its one shared instance, so later builder calls change params
 * already built, unlike Jira's builder, which makes a new object on each build().
 */
public class UserSearchParams {

    private int maxResults = Integer.MAX_VALUE;
    private boolean includeActive = true;
    private boolean includeInactive;
    private boolean allowEmptyQuery;

    public static Builder builder() {
        return new Builder();
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public static class Builder {

        private final UserSearchParams params = new UserSearchParams();

        public Builder maxResults(int maxResults) {
            params.maxResults = maxResults;
            return this;
        }

        public Builder includeActive(boolean includeActive) {
            params.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            params.includeInactive = includeInactive;
            return this;
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            params.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public UserSearchParams build() {
            return params;
        }
    }
}
