/*
 * Gson maps these fields from the incentive_indicators keys. The two limits stay strings that
 * getIndicatorKey parses, and a limit that is not a whole number is treated as never reached.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A row of incentive_indicators: the indicator's program and code, its yearly screening target
 * (percent of the target population) and the percentages that earn full and 75% payment.
 */
public class IncentiveIndicator {
    @SerializedName("indicator_application_name")
    private String programCode;
    @SerializedName("indicator_id")
    private String indicatorCode;
    /**
     * A primitive int, so a missing key leaves 0.
     */
    @SerializedName("year_target_screen")
    private int targetPercentage;
    @SerializedName("incentive_payment_100_percent")
    private String upperLimit;
    @SerializedName("incentive_payment_75_percent")
    private String lowerLimit;

    public String getProgramCode() { return programCode; }
    public String getIndicatorCode() { return indicatorCode; }
    public int getTargetPercentage() { return targetPercentage; }
    public String getUpperLimit() { return upperLimit; }
    public String getLowerLimit() { return lowerLimit; }
}
