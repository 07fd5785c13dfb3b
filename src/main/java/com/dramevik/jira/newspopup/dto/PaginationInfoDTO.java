/*
 * Describes a page request: optional string filters plus offset, limit and page number. Jackson
 * fills it through the no-args constructor and setters.
 */
package com.dramevik.jira.newspopup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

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
public class PaginationInfoDTO {

    @JsonProperty
    private Map<String, String> filters;

    /**
     * These are boxed Integers, so fields omitted from the request stay null instead of defaulting
     * to 0.
     */
    @JsonProperty
    private Integer offset;

    @JsonProperty
    private Integer limit;

    @JsonProperty
    private Integer pageNumber;
}
