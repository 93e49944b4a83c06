// Stand-in for the Facebook Login SDK's failure (see com.facebook.login.LoginManager).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
