package com.norrelio.console;

/**
 * Lets a DAO reach the service it works for, chosen by code. 3: UserAccess's holders of
 * UserManagerService (password sync after a user update, admin auth shown in the user's JSON).
 */
public final class ActiveEventsOp {
    public final int code;
    public final Object service;

    public ActiveEventsOp(final int code, final Object service) {
        this.code = code;
        this.service = service;
    }
}
