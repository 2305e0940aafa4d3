/*
 * Holds one user's name as an immutable value.
 */
package com.norrelio.console;

public class UserSummary {

    public final String name;

    public UserSummary(String name) {
        this.name = name;
    }
}
