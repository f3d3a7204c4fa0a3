/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the stand-in keeps no session,
 * so logging out has nothing to drop.
 */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
