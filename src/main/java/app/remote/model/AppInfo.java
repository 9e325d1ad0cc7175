/*
 * Serializable holder for the app details the server returns. The constructor sets all ten fields
 * once and there are no setters, so an instance never changes after creation. Values are kept as
 * server text, the version included.
 */
package app.remote.model;

import java.io.Serializable;

/** The app details the server reports. */
public class AppInfo implements Serializable {

    private String name;
    private String logo;
    private String description;
    private String version;
    private String author;
    private String contact;
    private String email;
    private String website;
    private String privacyPolicy;
    private String developedBy;

    /**
     * Ten Strings taken by position: callers must pass them in exactly this order, because a swap
     * still compiles and silently moves values between fields.
     */
    public AppInfo(String name, String logo, String description, String version, String author, String contact, String email, String website, String privacyPolicy, String developedBy) {
        this.name = name;
        this.logo = logo;
        this.description = description;
        this.version = version;
        this.author = author;
        this.contact = contact;
        this.email = email;
        this.website = website;
        this.privacyPolicy = privacyPolicy;
        this.developedBy = developedBy;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getContact() {
        return contact;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getDevelopedBy() {
        return developedBy;
    }
}
