/*
 * Read-only holder; data has no setter here and comes back exactly as stored.
 */
package app.model;

/**
 * A subcenter_profile row; data holds the profile update as JSON.
 */
public class HealthWorkerRecord {
    private String data;

    public String getData() { return data; }
}
