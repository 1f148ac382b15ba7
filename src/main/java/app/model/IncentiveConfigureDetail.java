/*
 * Gson maps the snake_case keys onto these fields through @SerializedName. Every value stays a
 * String, so callers parse the numbers themselves, and a missing key leaves null.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A row of incentive_configure_details: the most people and the most money per role, and the
 * day of the month (value) up to which the previous month can still be edited.
 */
public class IncentiveConfigureDetail {
    /**
     * Each limit is kept as text, so a non-numeric value passes through unchanged.
     */
    @SerializedName("mlhp_max_no_of_people")
    private String mlhpMaxPeople;
    @SerializedName("mlhp_max_amount")
    private String mlhpMaxAmount;
    @SerializedName("anm_max_no_of_people")
    private String anmMpwMaxPeople;
    @SerializedName("anm_max_amount")
    private String anmMpwMaxAmount;
    @SerializedName("asha_max_no_of_people")
    private String ashaMaxPeople;
    @SerializedName("asha_max_amount")
    private String ashaMaxAmount;
    /**
     * The cut-off day is stored in value and read through getValue; the field name does not
     * mention the day.
     */
    @SerializedName("calc_cutt_off_day")
    private String value;

    public String getMlhpMaxPeople() { return mlhpMaxPeople; }
    public String getMlhpMaxAmount() { return mlhpMaxAmount; }
    public String getAnmMpwMaxPeople() { return anmMpwMaxPeople; }
    public String getAnmMpwMaxAmount() { return anmMpwMaxAmount; }
    public String getAshaMaxPeople() { return ashaMaxPeople; }
    public String getAshaMaxAmount() { return ashaMaxAmount; }
    public String getValue() { return value; }
}
