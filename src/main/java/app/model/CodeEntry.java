/*
 * Read-only holder with no setters; count is boxed, so it is null when never filled.
 */
package app.model;

/**
 * Number of users of one role in a subcenter (a row of IncentiveQueries.getUserRoleCounts).
 */
public class CodeEntry {
    private Integer count;
    private String userRole;

    public Integer getCount() { return count; }
    public String getUserRole() { return userRole; }
}
