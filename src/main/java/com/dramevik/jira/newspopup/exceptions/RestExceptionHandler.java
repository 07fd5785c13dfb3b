package com.dramevik.jira.newspopup.exceptions;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.sal.api.permission.AuthorisationException;
import com.atlassian.sal.api.permission.NotAuthenticatedException;

import javax.ws.rs.core.Response;

/**
 * Maps the exceptions the controllers catch to error responses whose body is the exception's
 * message.
 */
public class RestExceptionHandler {

    private RestExceptionHandler() {}

    public static Response buildException(Exception e) {
        Response.Status status;
        // NotAuthenticatedException is an AuthorisationException, so it is tested first.
        if (e instanceof NotAuthenticatedException) {
            status = Response.Status.UNAUTHORIZED;
        } else if (e instanceof AuthorisationException || e instanceof ForbiddenException) {
            status = Response.Status.FORBIDDEN;
        } else if (e instanceof NotFoundException) {
            status = Response.Status.NOT_FOUND;
        } else {
            status = Response.Status.INTERNAL_SERVER_ERROR;
        }
        return Response.status(status).entity(e.getMessage()).build();
    }
}
