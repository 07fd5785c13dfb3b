/*
 * Holds one news entry as a mutable bean for JSON exchange; Lombok supplies the builder, both
 * constructors, accessors, toString and equals/hashCode over every field.
 */
package com.dramevik.jira.newspopup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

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
public class NewsDTO {

    /**
     * A primitive int, so JSON lacking this property leaves it at 0 rather than null; active and
     * both long fields behave the same way.
     */
    @JsonProperty
    private int newsId;

    @JsonProperty
    private String title;

    @JsonProperty
    private String description;

    @JsonProperty
    private String creator;

    @JsonProperty
    private String editedBy;

    @JsonProperty
    private boolean active;

    @JsonProperty
    private long editedDateMS;

    @JsonProperty
    private long dateMS;

    @JsonProperty
    private String creatorAvatarURL;

    @JsonProperty
    private String editorAvatarURL;
}
