// Stand-in for SAL's NotAuthenticatedException: nobody is signed in.
package com.atlassian.sal.api.permission;

public class NotAuthenticatedException extends AuthorisationException {

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
