/*
 * Reads, creates, updates and deletes announcement rows through ActiveObjects, and keeps one
 * timestamp per username recording when that user last marked announcements as read. A paged read
 * builds a Query from the request's filter map and limit. It fetches the rows and a count with the
 * same WHERE clause, then turns the rows into NewsDTO objects with avatar URLs, shortening
 * descriptions under an evaluation licence. Each write first asks PermissionService and throws
 * ForbiddenException when refused. Storage failures are rethrown as ActiveObjectsException, or as
 * SQLException for deletes, with a localized message. The unread filter compares creation dates
 * against the stored per-user timestamp.
 */
package com.dramevik.jira.newspopup.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.dramevik.jira.newspopup.ao.NewsAO;
import com.dramevik.jira.newspopup.ao.UserCheckedDateAO;
import com.dramevik.jira.newspopup.dto.NewsDTO;
import com.dramevik.jira.newspopup.dto.PaginationInfoDTO;
import com.dramevik.jira.newspopup.dto.PaginationResponseDTO;
import com.dramevik.jira.newspopup.exceptions.ForbiddenException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ExportAsService
@Service
public class AnnouncementsService {

    /**
     * Where-clause fragments with ? placeholders; every use in this class passes the value as a
     * separate parameter.
     */
    private final static String ID_EQUALS = "ID = ?";
    private final static String USER_EQUALS = "USER = ?";
    /**
     * The leading space is harmless: the fragment is either used alone or appended after " AND ".
     */
    private final static String CREATED_DATE_GT_CHECKED_DATE = " CREATED_DATE > ?";
    /**
     * Read date used for a user who has never marked news as read, so the unread filter becomes
     * CREATED_DATE > 0.
     */
    private final static long NO_CHECKED_DATE = 0;
    /**
     * Under an evaluation licence, descriptions longer than this many characters are cut.
     */
    private final static int LICENSE_DESCRIPTION_LIMIT = 400;
    private final static String ELLIPSIS = "...";
    public static final String ACTIVE_EQUALS = "ACTIVE = ?";
    public static final String SPACE = " ";

    private static final String AND = " AND ";

    private final ActiveObjects activeObjects;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final PermissionService permissionService;

    private final AvatarService avatarService;
    private final I18nHelper i18nHelper;
    private final LicenseService licenseService;
    private final UserManager userManager;

    @Autowired
    public AnnouncementsService(@ComponentImport ActiveObjects activeObjects, @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                PermissionService permissionService, @ComponentImport AvatarService avatarService, @ComponentImport I18nHelper i18nHelper,
                                LicenseService licenseService, @ComponentImport UserManager userManager) {
        this.activeObjects = activeObjects;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionService = permissionService;
        this.avatarService = avatarService;
        this.i18nHelper = i18nHelper;
        this.licenseService = licenseService;
        this.userManager = userManager;
    }

    /**
     * Counts every row matching the WHERE clause regardless of limit and offset, then rounds total
     * pages up. Example: 23 matches with limit 10 gives 23/10 = 2 with remainder 3, so 3 pages; 20
     * matches gives exactly 2; 0 matches gives 0. Without a limit, all rows come back and total
     * pages is 1. A limit of 0 throws ArithmeticException, which is wrapped like any other failure
     * into ActiveObjectsException.
     */
    public PaginationResponseDTO<NewsDTO> getAnnouncements(PaginationInfoDTO paginationInfoDTO) {
        try {
            Query query = buildQuery(paginationInfoDTO);
            NewsAO[] newsAOS = activeObjects.find(NewsAO.class, query);
            // Counts the rows that the query's own filters select.
            int totalElements = activeObjects.count(NewsAO.class, query.getWhereClause(), query.getWhereParams());
            PaginationResponseDTO<NewsDTO> paginationResponseDTO = new PaginationResponseDTO<>();
            paginationResponseDTO.setTotalElements(totalElements);
            paginationResponseDTO.setCurrentPage(paginationInfoDTO.getPageNumber());
            paginationResponseDTO.setPageElements(this.getDTOSWithCutContent(newsAOS));

            if (paginationInfoDTO.getLimit() != null) {
                int pageSize = paginationInfoDTO.getLimit();
                // Integer division drops the partial last page; the remainder check below adds it
                // back.
                int pages = totalElements / pageSize;
                int totalPages;

                if (totalElements % pageSize > 0) {
                    totalPages = pages + 1;
                } else {
                    totalPages = pages;
                }
                paginationResponseDTO.setTotalPages(totalPages);
            } else {
                paginationResponseDTO.setTotalPages(1);
            }
            return paginationResponseDTO;
        } catch (Exception e) {
            throw new ActiveObjectsException("Could not obtain announcements. Error: ", e);
        }
    }

    /**
     * Ordering and WHERE conditions come only from the filters map, so a null map means no ORDER
     * BY and no filtering. Conditions are joined with AND, and each parameter is added straight
     * after its addFilter call, so placeholders and values stay in the same order. Limit and
     * offset are applied independently of the filters.
     */
    private Query buildQuery(PaginationInfoDTO paginationInfoDTO) {
        Query query = Query.select();

        if (paginationInfoDTO.getFilters() != null) {

            String queryOrderClause = generateOrderClause(paginationInfoDTO);
            query.order(queryOrderClause);

            // FILTERING
            List<Object> params = new ArrayList<>();
            StringBuilder filtersToApply = new StringBuilder();

            // isActive filter
            if (activeValueIsValid(paginationInfoDTO)) {
                // Only the exact, case-sensitive string "true" selects active rows; any other
                // non-empty value, such as "TRUE" or "false", selects inactive ones.
                boolean activeValue = paginationInfoDTO.getFilters().get("isActive").equals("true");
                addFilter(filtersToApply, ACTIVE_EQUALS);
                params.add(activeValue);
            }

            // isUnread filter
            if (paginationInfoDTO.getFilters().containsKey("isUnread")) {
                String username = jiraAuthenticationContext.getLoggedInUser().getUsername();
                addFilter(filtersToApply, CREATED_DATE_GT_CHECKED_DATE);
                // The user's stored read date, or 0 if there is none, so only announcements
                // created after the last markNewsAsReadForCurrentUser call match.
                params.add(getCheckedDateForUser(username));
            }

            // When no condition was added, the WHERE clause stays unset and every row matches.
            if (filtersToApply.length() > 0) {
                query.setWhereClause(filtersToApply.toString());
                query.setWhereParams(params.toArray());
            }
        }

        // An offset is applied only together with a limit; an offset sent without a limit is
        // ignored, and a missing offset means 0.
        if (paginationInfoDTO.getLimit() != null) {
            query.limit(paginationInfoDTO.getLimit());
            int offset = paginationInfoDTO.getOffset() == null ? 0 : paginationInfoDTO.getOffset();
            query.offset(offset);
        }

        return query;
    }

    /**
     * Prefixes " AND " only when a condition is already present; with both filters the clause
     * becomes "ACTIVE = ? AND  CREATED_DATE > ?".
     */
    private StringBuilder addFilter(StringBuilder filtersToApply, String field) {
        return filtersToApply.append(appendAndOrWhere(filtersToApply))
                .append(field);
    }

    private String appendAndOrWhere(StringBuilder filtersToApply) {
        return filtersToApply.length() > 0 ? AND : "";
    }

    /**
     * True only for a present, non-null, non-empty isActive value; an empty string means the
     * active filter is skipped.
     */
    private boolean activeValueIsValid(PaginationInfoDTO paginationInfoDTO) {
        return paginationInfoDTO.getFilters().containsKey("isActive") &&
                paginationInfoDTO.getFilters().get("isActive") != null &&
                !paginationInfoDTO.getFilters().get("isActive").isEmpty();
    }

    /**
     * Defaults to EDITION_DATE DESC. A field containing any character outside letters, digits and
     * underscore falls back to EDITION_DATE. Any direction other than ASC or DESC, in any case,
     * falls back to DESC. Example: "TITLE" with "asc" gives "TITLE asc", while "TITLE;x" with "up"
     * gives "EDITION_DATE DESC".
     */
    private String generateOrderClause(PaginationInfoDTO paginationInfoDTO) {
        String sortByField = paginationInfoDTO.getFilters().get("sortByField") == null ? "EDITION_DATE" : paginationInfoDTO.getFilters().get("sortByField");
        String sortOrder = paginationInfoDTO.getFilters().get("order") == null ? "DESC" : paginationInfoDTO.getFilters().get("order");
        // only plain column names and sort directions may reach the order clause
        if (!sortByField.matches("\\w+")) {
            sortByField = "EDITION_DATE";
        }
        if (!sortOrder.equalsIgnoreCase("ASC") && !sortOrder.equalsIgnoreCase("DESC")) {
            sortOrder = "DESC";
        }
        return sortByField + SPACE + sortOrder;
    }

    /**
     * Sets creator and editor to the current username, overwriting the caller's DTO fields, while
     * both dates and the active flag come from the DTO as given. Save failures become
     * ActiveObjectsException. A refused permission throws ForbiddenException outside the try, so
     * it is not wrapped.
     */
    public void createNews(NewsDTO newsDTO) throws ForbiddenException {
        if (permissionService.isAdminOrHasPermissions()) {
            try {
                ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();
                String username = applicationUser.getUsername();
                newsDTO.setCreator(username);
                newsDTO.setEditedBy(username);
                NewsAO newsAO = activeObjects.create(NewsAO.class);
                newsAO.setTitle(newsDTO.getTitle());
                newsAO.setDescription(newsDTO.getDescription());
                newsAO.setCreator(newsDTO.getCreator());
                newsAO.setEditedBy(newsDTO.getEditedBy());
                newsAO.setEditionDate(newsDTO.getEditedDateMS());
                newsAO.setCreatedDate(newsDTO.getDateMS());
                newsAO.setActive(newsDTO.isActive());
                newsAO.save();
            } catch (Exception e) {
                throw new ActiveObjectsException(i18nHelper.getText("com.dramevik.jira.newspopup.news-save.error-saving"), e);
            }
        } else {
            throw new ForbiddenException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.no-permission"));
        }
    }

    /**
     * Upserts the read-date row for the current username: it updates the first row returned, or
     * creates one if none exists. getCheckedDateForUser also reads the first row, so both agree
     * when duplicates exist.
     */
    public void markNewsAsReadForCurrentUser() {
        try {
            String username = jiraAuthenticationContext.getLoggedInUser().getUsername();
            UserCheckedDateAO[] userCheckedDateAOS = activeObjects.find(UserCheckedDateAO.class, USER_EQUALS, username);
            if (userCheckedDateAOS.length > 0) {
                updateCheckedNewsAO(userCheckedDateAOS[0]);
            } else {
                createCheckedNewsAO(username);
            }
        } catch (Exception e) {
            throw new ActiveObjectsException(i18nHelper.getText("com.dramevik.jira.newspopup.news-check.error-checking-as-seen"), e);
        }
    }

    private void createCheckedNewsAO(String username) {
        // The unread filter compares this value directly against CREATED_DATE, so both must use
        // the same time unit.
        long actualDateMS = new Date().getTime();
        UserCheckedDateAO userCheckedDateAO = activeObjects.create(UserCheckedDateAO.class);
        userCheckedDateAO.setUser(username);
        userCheckedDateAO.setCheckedDate(actualDateMS);
        userCheckedDateAO.save();
    }

    private void updateCheckedNewsAO(UserCheckedDateAO userCheckedDateAO) {
        long actualDateMS = new Date().getTime();
        userCheckedDateAO.setCheckedDate(actualDateMS);
        userCheckedDateAO.save();
    }

    /**
     * Overwrites title, description and active flag from the DTO, and sets the editor to the
     * current user and the edition date to now; creator and creation date stay untouched. An
     * unknown id throws inside the try, so it reaches the caller as the generic update-error
     * ActiveObjectsException wrapping the not-found one. The else belongs to the if, so a refused
     * permission throws an unwrapped ForbiddenException.
     */
    public void updateNewsById(NewsDTO newsDTOForUpdate) throws ForbiddenException {
        if (permissionService.isAdminOrHasPermissions()) try {
            ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();
            NewsAO[] newsAOS = activeObjects.find(NewsAO.class, ID_EQUALS, newsDTOForUpdate.getNewsId());
            if (newsAOS.length == 0) throw new ActiveObjectsException(i18nHelper.getText("com.dramevik.jira.newspopup.news-update.error-obtaining-news"));
            NewsAO newsAO = newsAOS[0];
            String updateUsername = applicationUser.getUsername();
            long editedDate = new Date().getTime();
            newsAO.setTitle(newsDTOForUpdate.getTitle());
            newsAO.setDescription(newsDTOForUpdate.getDescription());
            newsAO.setEditedBy(updateUsername);
            newsAO.setEditionDate(editedDate);
            newsAO.setActive(newsDTOForUpdate.isActive());
            newsAO.save();
        } catch (Exception e) {
            throw new ActiveObjectsException(i18nHelper.getText("com.dramevik.jira.newspopup.news-update.error-updating"), e);
        } else {
            throw new ForbiddenException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.no-permission"));
        }
    }

    /**
     * Deletes by id in SQL without loading the row, and does not check whether any row was
     * removed. Storage failures are rethrown as SQLException, while a refused permission throws
     * ForbiddenException.
     */
    public void deleteNewsById(int newsId) throws ForbiddenException, SQLException {
        if (permissionService.isAdminOrHasPermissions()) {
            try {
                activeObjects.deleteWithSQL(NewsAO.class, ID_EQUALS, newsId);
            } catch (Exception e) {
                throw new SQLException(i18nHelper.getText("com.dramevik.jira.newspopup.news-update.error-deleting"), e);
            }
        } else {
            throw new ForbiddenException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.no-permission"));
        }
    }

    private long getCheckedDateForUser(String username) {
        UserCheckedDateAO[] userCheckedDateAOS = activeObjects.find(UserCheckedDateAO.class, USER_EQUALS, username);
        // Returns 0 when the user has never marked news as read, which makes every announcement
        // with a positive creation date count as unread.
        return userCheckedDateAOS.length > 0 ? userCheckedDateAOS[0].getCheckedDate() : NO_CHECKED_DATE;
    }

    /**
     * Under an evaluation licence, each entity's description is shortened in memory first, without
     * calling save(). Each row is then mapped to a NewsDTO, looking up creator and editor by
     * username to obtain their avatar URLs.
     */
    public List<NewsDTO> getDTOSWithCutContent(NewsAO[] newsAOS) {
        if (licenseService.isEvaluationLicense()) {
            for (NewsAO newsAO : newsAOS) {
                String description = newsAO.getDescription();
                // An announcement saved without a description has nothing to cut.
                if (description != null) {
                    newsAO.setDescription(getEvaluationLicenseDescription(description));
                }
            }
        }
        return Arrays.stream(newsAOS)
                .map(newsAO -> {
                    String creatorName = newsAO.getCreator();
                    ApplicationUser creator = userManager.getUserByName(creatorName);
                    String editorName = newsAO.getEditedBy();
                    ApplicationUser editor = userManager.getUserByName(editorName);

                    return NewsDTO.builder()
                            .title(newsAO.getTitle())
                            .description(newsAO.getDescription())
                            .creator(creatorName)
                            .editedBy(editorName)
                            .editedDateMS(newsAO.getEditionDate())
                            .dateMS(newsAO.getCreatedDate())
                            .active(newsAO.isActive())
                            .newsId(newsAO.getID())
                            .creatorAvatarURL(avatarService.getAvatarURL(creator, creator).toString())
                            .editorAvatarURL(avatarService.getAvatarURL(editor, editor).toString())
                            .build();
                })
                .collect(Collectors.toList());
    }

    /**
     * With 500 characters, it returns the first 400 plus "...". With 400 characters or fewer, the
     * text is unchanged.
     */
    private String getEvaluationLicenseDescription(String description) {

        // Clamping the end index keeps substring within bounds for short descriptions.
        int descriptionLength = Math.min(description.length(), LICENSE_DESCRIPTION_LIMIT);
        String cutDescription = description.substring(0, descriptionLength);

        //if nothing was cut do not add (...)
        return description.length() <= LICENSE_DESCRIPTION_LIMIT ? cutDescription : cutDescription + ELLIPSIS;
    }

    /**
     * Builds the same NewsDTO shape as getDTOSWithCutContent but never shortens the description.
     * An unknown id returns an empty DTO with no fields set, not null and not an exception.
     */
    public NewsDTO getAnnouncementById(int announcementId) {
        NewsAO[] newsAOSArray = activeObjects.find(NewsAO.class, ID_EQUALS, announcementId);

        if (newsAOSArray.length > 0) {
            NewsAO newsAO = newsAOSArray[0];

            String creatorName = newsAO.getCreator();
            ApplicationUser creator = userManager.getUserByName(creatorName);
            String editorName = newsAO.getEditedBy();
            ApplicationUser editor = userManager.getUserByName(editorName);

            return NewsDTO.builder()
                    .title(newsAO.getTitle())
                    .description(newsAO.getDescription())
                    .creator(creatorName)
                    .editedBy(editorName)
                    .editedDateMS(newsAO.getEditionDate())
                    .dateMS(newsAO.getCreatedDate())
                    .active(newsAO.isActive())
                    .newsId(newsAO.getID())
                    .creatorAvatarURL(avatarService.getAvatarURL(creator, creator).toString())
                    .editorAvatarURL(avatarService.getAvatarURL(editor, editor).toString())
                    .build();
        }

        return NewsDTO.builder().build();
    }

}
