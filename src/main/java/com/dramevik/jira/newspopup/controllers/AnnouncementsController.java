/*
 * Serves the REST resource at /announcements, which exchanges JSON and delegates the work to
 * AnnouncementsService. Every endpoint first runs the private guard helpers, which throw instead
 * of returning a status. The endpoint's catch block logs the exception and turns it into a
 * Response through RestExceptionHandler.buildException. Reading endpoints for ordinary users check
 * login and license. The full list and the create, update and delete endpoints also require admin
 * or granted permissions. List requests are packed into a PaginationInfoDTO whose filters are a
 * plain string map that the service interprets.
 */
package com.dramevik.jira.newspopup.controllers;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.permission.AuthorisationException;
import com.atlassian.sal.api.permission.NotAuthenticatedException;
import com.dramevik.jira.newspopup.dto.NewsDTO;
import com.dramevik.jira.newspopup.dto.PaginationInfoDTO;
import com.dramevik.jira.newspopup.exceptions.ForbiddenException;
import com.dramevik.jira.newspopup.exceptions.RestExceptionHandler;
import com.dramevik.jira.newspopup.services.AnnouncementsService;
import com.dramevik.jira.newspopup.services.LicenseService;
import com.dramevik.jira.newspopup.services.PermissionService;
import com.dramevik.jira.newspopup.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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

@Path("/announcements")
@JiraComponent
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AnnouncementsController {

    private final AnnouncementsService announcementsService;
    private final PermissionService permissionService;
    private final LicenseService licenseService;
    private final I18nHelper i18nHelper;

    private static final Logger log = LoggerFactory.getLogger(AnnouncementsController.class);

    @Autowired
    public AnnouncementsController(AnnouncementsService announcementsService, PermissionService permissionService, LicenseService licenseService, @ComponentImport I18nHelper i18nHelper) {
        this.announcementsService = announcementsService;
        this.permissionService = permissionService;
        this.licenseService = licenseService;
        this.i18nHelper = i18nHelper;
    }

    @GET
    public Response getAnnouncements(@QueryParam("active") String active, @QueryParam("sortBy") @DefaultValue("EDITION_DATE") String sortField, @QueryParam("order") @DefaultValue("DESC") String order, @QueryParam("limit") @DefaultValue("1000") Integer limit, @QueryParam("offset") @DefaultValue("0") Integer offset, @QueryParam("pageNumber") @DefaultValue("1") Integer pageNumber) {
        try {
            checkIfUserIsLoggedIn();
            validateLicense();
            checkIfUserIsAdminOrHasPermissions();
            Map<String, String> filters = new HashMap<>();
            filters.put("sortByField", sortField);
            filters.put("isActive", active);
            filters.put("order", order);
            PaginationInfoDTO paginationInfoDTO = createPaginationInfoDTO(filters, limit, offset, pageNumber);
            return Response.status(Response.Status.OK).entity(announcementsService.getAnnouncements(paginationInfoDTO)).build();
        } catch (Exception e) {
            log.error("Could not obtain announcements. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @GET
    @Path("/popup")
    public Response getAnnouncementsForPopup() {
        try {
            checkIfUserIsLoggedIn();
            validateLicense();
            Map<String, String> filters = new HashMap<>();
            filters.put("isActive", "true");
            PaginationInfoDTO paginationInfoDTO = createPaginationInfoDTO(filters, Constants.DEFAULT_LIMIT_FOR_ANNOUNCEMENTS, 0, 0);
            return Response.status(Response.Status.OK).entity(announcementsService.getAnnouncements(paginationInfoDTO)).build();
        } catch (Exception e) {
            log.error("Could not obtain announcements for popup. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @GET
    @Path("/{id}")
    public Response getAnnouncementById(@PathParam("id") int announcementId) {
        try {
            checkIfUserIsLoggedIn();
            validateLicense();
            NewsDTO newsDTO = announcementsService.getAnnouncementById(announcementId);
            return Response.status(Response.Status.OK).entity(newsDTO).build();
        } catch (Exception e) {
            log.error("Could not obtain announcements by ID. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @PUT
    @Path("/markAsRead")
    public Response markNewsAsRead() {
        try {
            checkIfUserIsLoggedIn();
            validateLicense();
            announcementsService.markNewsAsReadForCurrentUser();
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            log.error("Error marking announcements as seen. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @PUT
    public Response updateNews(NewsDTO newsDTO) {
        try {
            validateLicense();
            checkIfUserIsAdminOrHasPermissions();
            // Rebuilds the DTO from just the id, title, description and active flag. Any other
            // fields in the request body, such as creator or dates, never reach the service.
            NewsDTO newsDTOToUpdate = NewsDTO.builder()
                    .newsId(newsDTO.getNewsId())
                    .title(newsDTO.getTitle())
                    .description(newsDTO.getDescription())
                    .active(newsDTO.isActive())
                    .build();
            announcementsService.updateNewsById(newsDTOToUpdate);
            // Successful writes answer 202 ACCEPTED rather than 200.
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            log.error("Could not update announcement. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @DELETE
    @Path("/{id}")
    public Response deleteNews(@PathParam("id") int newsId) {
        try {
            validateLicense();
            checkIfUserIsAdminOrHasPermissions();
            // The id comes from the path as an int. Whatever happens to an unknown id is up to the
            // service.
            announcementsService.deleteNewsById(newsId);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            log.error("Could not delete announcement. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    @POST
    public Response saveNews(NewsDTO newsDTO) {
        try {
            validateLicense();
            checkIfUserIsAdminOrHasPermissions();
            // Unlike update, the request DTO is passed to the service as received, with every
            // field the client sent.
            announcementsService.createNews(newsDTO);
            return Response.status(Response.Status.ACCEPTED).build();
        } catch (Exception e) {
            log.error("Could not save announcement. Error: ", e);
            return RestExceptionHandler.buildException(e);
        }
    }

    private void checkIfUserIsAdminOrHasPermissions() throws AuthorisationException {
        if (!permissionService.isAdminOrHasPermissions()) {
            // The exception message is the translated text for the current locale.
            throw new AuthorisationException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.no-permission"));
        }
    }

    /**
     * Throws when nobody is logged in.
     */
    private void checkIfUserIsLoggedIn() throws NotAuthenticatedException {
        // Uses the same i18n lookup as the permission guard, so the message is already translated
        // when it reaches the handler.
        if (!permissionService.isUserLoggedIn()) {
            throw new NotAuthenticatedException(i18nHelper.getText("com.dramevik.jira.newspopup.exception.not-logged-in"));
        }
    }

    private void validateLicense() throws ForbiddenException {
        if (!licenseService.isAddonLicensed()) {
            // Passes the message key itself rather than translated text, unlike the other two
            // guards.
            throw new ForbiddenException("com.dramevik.jira.newspopup.invalid-license");
        }
    }

    /**
     * Takes int parameters, so the boxed Integer query values are unboxed when this is called.
     */
    private PaginationInfoDTO createPaginationInfoDTO(Map<String, String> filters, int limit, int offset, int pageNumber) {
        return PaginationInfoDTO.builder()
                .filters(filters)
                .limit(limit)
                .offset(offset)
                .pageNumber(pageNumber)
                .build();

    }

}
