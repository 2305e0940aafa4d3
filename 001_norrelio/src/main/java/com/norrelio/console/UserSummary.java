package com.norrelio.console;

/**
 * Class registered for the UserSummary view; it carries only a user name.
 */
public class UserSummary {

    public final String userName;

    public UserSummary(String userName) {
        this.userName = userName;
    }
}
