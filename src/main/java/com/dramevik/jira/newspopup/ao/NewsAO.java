/*
 * Active Objects entity for the NEWS table, with one row per announcement. It holds the title and
 * body text, creator and last editor names, an active flag, and created, edited and expiry dates
 * kept as long values.
 */
package com.dramevik.jira.newspopup.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("NEWS")
public interface NewsAO extends Entity {

    String getTitle();

    void setTitle(String title);

    /**
     * Lifts the default string column length, so a long description is not rejected or cut short
     * by the schema.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();

    void setDescription(String description);

    String getCreator();

    void setCreator(String creator);

    String getEditedBy();

    void setEditedBy(String editedBy);

    long getEditionDate();

    void setEditionDate(long editionDate);

    long getCreatedDate();

    void setCreatedDate(long createdDate);

    boolean isActive();

    void setActive(boolean active);

    long getExpireDate();

    void setExpireDate(long expireDate);

}
