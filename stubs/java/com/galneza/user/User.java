package com.galneza.user;

/**
 * Stand-in for the account SDK's user, which a host game may carry beside this library.
 */
public class User {
}
