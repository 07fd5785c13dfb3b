/*
 * Wraps one page of results of any element type together with page counters and totals. Jackson
 * can build it through the no-args constructor and setters.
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
@ToString
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class PaginationResponseDTO<T> {

    /**
     * T is erased at runtime, so reading this from JSON needs the element type supplied
     * separately.
     */
    @JsonProperty
    private List<T> pageElements;

    @JsonProperty
    private Integer currentPage;

    @JsonProperty
    private Integer pageNumber;

    @JsonProperty
    private Integer totalPages;

    @JsonProperty
    private Integer totalElements;
}
