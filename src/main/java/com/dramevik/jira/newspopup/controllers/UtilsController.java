/*
 * Serves the REST resource at /utils, reporting license state as bare JSON booleans. It has no
 * login, permission or license guard of its own. A client can therefore learn whether the add-on
 * is licensed or on an evaluation license before calling the guarded endpoints. Errors are mapped
 * by RestExceptionHandler without being logged, unlike the other controllers.
 */
package com.dramevik.jira.newspopup.controllers;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.dramevik.jira.newspopup.exceptions.RestExceptionHandler;
import com.dramevik.jira.newspopup.services.LicenseService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/utils")
@JiraComponent
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UtilsController {

    private final LicenseService licenseService;

    public UtilsController(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @GET
    @Path("/evaluation")
    public Response isEvaluationLicense() {
        try {
            // The boolean becomes the whole response body, true or false.
            boolean isEvaluation = licenseService.isEvaluationLicense();
            return Response.status(Response.Status.OK).entity(isEvaluation).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }

    @GET
    @Path("/licensed")
    public Response isAddonLicensed() {
        try {
            // Calls the same check that the guards in the other controllers use, so this result
            // predicts whether their license check will pass.
            boolean isLicensed = licenseService.isAddonLicensed();
            return Response.status(Response.Status.OK).entity(isLicensed).build();
        } catch (Exception e) {
            return RestExceptionHandler.buildException(e);
        }
    }
    
}
