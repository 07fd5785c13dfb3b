// Stand-in for crowd's group: a group name of the stand-in host's user directory.
package com.atlassian.crowd.embedded.api;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
