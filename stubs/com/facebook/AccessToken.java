// Stand-in for the Facebook Login SDK's access token (see com.facebook.login.LoginManager): it
// holds the token the answer gave.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
