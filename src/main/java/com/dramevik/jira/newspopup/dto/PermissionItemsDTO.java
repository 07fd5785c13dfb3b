/*
 * Groups user names and group names into two string lists for permission data, serialised with
 * Jackson. Lombok generates accessors, builder and equality.
 */
package com.dramevik.jira.newspopup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Setter
@EqualsAndHashCode
public class PermissionItemsDTO {

    /**
     * The lists may be null when absent from JSON.
     */
    @JsonProperty
    private List<String>  users;

    @JsonProperty
    private List<String>  groups;

}
