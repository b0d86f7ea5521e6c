/*
 * Mutable holder for the token and display name that YouTubeAuthManager fills after sign-in; the
 * token can be read only through toString, which prints null fields as empty.
 */
package com.zenlavik.fnmulticam.stream.model;

public class AccessToken2 {
    private String accessToken = null;
    private String userName = null;

    public String getUserName() {
        return userName;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "AccessToken : "+(accessToken != null ? accessToken : "")+
                "\nUserName : "+(userName != null ? userName : "");
    }
}
