package com.galneza.user;

/**
 * Stand-in for the account SDK's user manager, which a host game may carry beside this library.
 */
public class UserManager {
    private static final UserManager instance = new UserManager();
    private User user;

    public static UserManager getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public boolean isUserExit(User user) {
        return user != null && user == this.user;
    }

    /**
     * 登录（null 即退出）
     */
    public void setUser(User user) {
        this.user = user;
    }
}
