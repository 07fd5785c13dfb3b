// Stand-in for SAL's AuthorisationException: the caller may not do this.
package com.atlassian.sal.api.permission;

public class AuthorisationException extends RuntimeException {

    public AuthorisationException(String message) {
        super(message);
    }
}
