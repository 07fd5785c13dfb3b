/*
 * Serves the REST resource at /permissions. One setup endpoint serves any logged-in user. The rest
 * are admin-only: read the permissions of a given type, search active users and groups, and add or
 * delete permissions. Admin endpoints check admin status before the license, the reverse of the
 * announcements controller. Each endpoint catches every exception, logs it and maps it with
 * RestExceptionHandler.buildException.
 */
package com.dramevik.jira.newspopup.controllers;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.permission.AuthorisationException;
import com.dramevik.jira.newspopup.dto.NewsDTO;
import com.dramevik.jira.newspopup.dto.PaginationInfoDTO;
import com.dramevik.jira.newspopup.dto.PermissionItemsDTO;
import com.dramevik.jira.newspopup.dto.PermissionType;
import com.dramevik.jira.newspopup.dto.UserSetupDTO;
import com.dramevik.jira.newspopup.exceptions.ForbiddenException;
import com.dramevik.jira.newspopup.exceptions.RestExceptionHandler;
import com.dramevik.jira.newspopup.services.AnnouncementsService;
import com.dramevik.jira.newspopup.services.LicenseService;
import com.dramevik.jira.newspopup.services.PermissionService;
import com.dramevik.jira.newspopup.utils.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/permissions")
@JiraComponent
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PermissionController {

    private final PermissionService permissionService;
    private final AnnouncementsService announcementsService;
    private final LicenseService licenseService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final I18nHelper i18nHelper;

    private static final Logger log = LoggerFactory.getLogger(PermissionController.class);

    @Autowired
    public PermissionController(PermissionService permissionService, AnnouncementsService announcementsService, LicenseService licenseService, @ComponentImport JiraAuthenticationContext jiraAuthenticationContext, @ComponentImport I18nHelper i18nHelper) {
        this.permissionService = permissionService;
        this.announcementsService = announcementsService;
        this.licenseService = licenseService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.i18nHelper = i18nHelper;
    }

    @GET
    @Path("/setup")
    public Response checkUserAnnouncementsPermissions() {
        try {
            if (!permissionService.isUserLoggedIn()) {
                throw new ForbiddenException("com.dramevik.jira.newspopup.exception.not-logged-in");
            }
            validateLicense();
            Map<String, String> filters = new HashMap<>();
            // Asks the service for announcements that are both unread and active, capped at the
            // default limit and starting from page 1 at offset 0.
            filters.put("isUnread", "true");
            filters.put("isActive", "true");
            PaginationInfoDTO paginationInfoDTO = PaginationInfoDTO
                    .builder()
                    .filters(filters)
                    .limit(Constants.DEFAULT_LIMIT_FOR_ANNOUNCEMENTS)
                    .pageNumber(1)
                    .offset(0)
                    .build();
            // The permission data is fetched first and then enriched with the unread list. A
            // failure in either call fails the whole response.
            UserSetupDTO userSetupDTO = permissionService.getUserAnnouncementsPermissions();
            List<NewsDTO> newsDTOList = announcementsService.getAnnouncements(paginationInfoDTO).getPageElements();
            userSetupDTO.setUnreadAnnouncements(newsDTOList);
            return Response.status(Response.Status.OK).entity(userSetupDTO).build();
        } catch (Exception ex) {
            log.error("Error checking user permissions. Error: ", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    @GET
    @Path("/{type}")
    public Response getPermissionDataForType(@PathParam("type") String type) {
        try {
            checkIfUserIsAdmin();
            validateLicense();
            // PermissionType.valueOf needs an exact, case-sensitive constant name. Any other path
            // value throws IllegalArgumentException, which the catch block maps like any other
            // error.
            return Response.status(Response.Status.OK).entity(permissionService.getPermissions(PermissionType.valueOf(type))).build();
        } catch (Exception ex) {
            log.error("Error obtaining permissions. Error:", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    @GET
    @Path("/users/active")
    public Response getActiveUsers(@QueryParam("name") String username) {
        try {
            checkIfUserIsAdmin();
            validateLicense();
            return Response.status(Response.Status.OK).entity(permissionService.getActiveUsers(username)).build();
        } catch (Exception ex) {
            log.error("Error obtaining users. Error:", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    @GET
    @Path("/groups")
    public Response getGroups(@QueryParam("groupName") String groupName) {
        try {
            checkIfUserIsAdmin();
            validateLicense();
            // groupName may likewise be null when the query parameter is left out.
            List<String> groups = permissionService.getGroups(groupName);
            return Response.status(Response.Status.OK).entity(groups).build();
        } catch (Exception ex) {
            log.error("Error obtaining groups. Error: ", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    @PUT
    public Response addPermissionToUsersOrGroups(PermissionItemsDTO permissionItemsDTO) {
        try {
            checkIfUserIsAdmin();
            validateLicense();
            permissionService.addPermissions(permissionItemsDTO);
            // Answers 201 CREATED, unlike the 202 used for deletes.
            return Response.status(Response.Status.CREATED).build();
        } catch (Exception ex) {
            log.error("Error adding permissions. Error: ", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    @DELETE
    public Response deletePermission(@QueryParam("type") String typePermission, @QueryParam("name") String permissionName) {
        try {
            checkIfUserIsAdmin();
            validateLicense();
            permissionService.deletePermission(typePermission, permissionName);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception ex) {
            log.error("Error deleting permissions. Error: ", ex);
            return RestExceptionHandler.buildException(ex);
        }
    }

    private void checkIfUserIsAdmin() throws AuthorisationException {
        // Returns null for an anonymous request. That null is passed to userIsAdmin as is, because
        // these endpoints have no separate login check.
        ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();
        if (!permissionService.userIsAdmin(applicationUser)) {
            throw new AuthorisationException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.no-permission"));
        }
    }

    private void validateLicense() throws ForbiddenException {
        // Same license guard as the announcements controller, throwing with the raw message key.
        if (!licenseService.isAddonLicensed()) {
            throw new ForbiddenException("com.dramevik.jira.newspopup.invalid-license");
        }
    }

}
