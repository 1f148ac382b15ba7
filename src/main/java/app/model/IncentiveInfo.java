/*
 * The single read-only field is kept as text, so compare it with the string "1", not the number 1.
 */
package app.model;

/**
 * The subcenter's incentive profile (subcenter_profile type 6); status "1" means enabled.
 */
public class IncentiveInfo {
    private String status;

    public String getStatus() { return status; }
}
