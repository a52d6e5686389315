package com.brisalio.live.vehicletrack;

/**
 * The signed-in account. Gson fills it from the login and user replies, whose keys are the field
 * names; password holds the password token the server hands back at login. apiResult and
 * apiMessage carry the outcome of a ServerRequests call (apiResult true means an error message).
 */
public class User {
    int id;
    String email;
    String password;
    String name;
    String mobile;
    String brandName;
    String description;
    String brandWebsite;
    int isAdmin;
    int isSuperAdmin;
    String managerId;
    int isLogout;
    boolean apiResult;
    String apiMessage;

    public User() {
    }

    public User(String email, String password, boolean apiResult, String apiMessage) {
        this.email = email;
        this.password = password;
        this.apiResult = apiResult;
        this.apiMessage = apiMessage;
    }

    public User(String email, String password, int isLogout) {
        this.email = email;
        this.password = password;
        this.isLogout = isLogout;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getDescription() {
        return description;
    }

    public String getBrandWebsite() {
        return brandWebsite;
    }

    public String getManagerId() {
        return managerId;
    }

    public int getIsLogout() {
        return isLogout;
    }

    public boolean isApiResult() {
        return apiResult;
    }

    public String getApiMessage() {
        return apiMessage;
    }

    public void setApiMessage(String apiMessage) {
        this.apiMessage = apiMessage;
    }
}
