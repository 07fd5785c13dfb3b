// Stand-in for Jira's AvatarService: avatar addresses on the stand-in host's base URL.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AvatarService {

    private final String baseUrl;

    public AvatarService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The avatar of avatarUser, or the default avatar when that user is null. */
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        String query = avatarUser == null ? "avatarId=default" : "ownerId=" + URLEncoder.encode(avatarUser.getName(), StandardCharsets.UTF_8);
        return URI.create(baseUrl + "/secure/useravatar?" + query);
    }
}
