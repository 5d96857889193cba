package de.daltato.ulb.tudata.license;

/**
 * One entry of the license list: its id, its title and the URL of its text.
 */
public class LicenseObject {
    private String id;
    private String name;
    private String url;

    public LicenseObject(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
