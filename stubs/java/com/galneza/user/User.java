package com.galneza.user;

/**
 * Stand-in for the account SDK's user, which a host game may carry beside this library.
 */
public class User {
    private final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
