/*
 * Wraps one logged-in user object given at construction and returns that same reference from its
 * getter.
 */
package com.zenredor.eventbus.newlogin;

import at.intros.api.models.UserLogged;

public class CurrentUserReturned {
    private UserLogged userLogged;

    public CurrentUserReturned(UserLogged userLogged) {
        this.userLogged = userLogged;
    }

    public UserLogged getUserLogged() {
        return userLogged;
    }
}
