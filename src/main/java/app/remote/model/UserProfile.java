/*
 * Serializable holder of a user's id, name, email and phone as server text, with no setters; only
 * name, email and phone can be read back.
 */
package app.remote.model;

import java.io.Serializable;

/** The logged-in user's profile as the server reports it. */
public class UserProfile implements Serializable {

    private String userId;
    private String name;
    private String email;
    private String phone;

    public UserProfile(String userId, String name, String email, String phone) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
