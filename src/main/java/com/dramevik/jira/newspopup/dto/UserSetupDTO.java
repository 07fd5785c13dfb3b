/*
 * Holds five boolean flags and a list of NewsDTO entries as a Lombok data object with a builder
 * and both constructors; because the flags start with "is", Lombok's setters drop that prefix,
 * e.g. setLoggedIn.
 */
package com.dramevik.jira.newspopup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserSetupDTO {

    private boolean isLoggedIn;
    private boolean isAdmin;
    private boolean isLicensed;
    private boolean isEvaluation;
    private boolean canManageAnnouncements;
    @JsonProperty private List<NewsDTO> unreadAnnouncements;
}
