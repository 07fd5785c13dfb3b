/*
 * Active Objects entity for the USER_CHECKED_DATE table, pairing a user string with a checked date
 * kept as a long.
 */
package com.dramevik.jira.newspopup.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("USER_CHECKED_DATE")
public interface UserCheckedDateAO extends Entity {
    String getUser();

    void setUser(String user);

    long getCheckedDate();

    void setCheckedDate(long checkedDate);
}
