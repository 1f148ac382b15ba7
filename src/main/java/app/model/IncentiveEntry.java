/*
 * A mutable bean of String fields; nothing is parsed or checked here. Numbers, the percentage and
 * the date hold whatever text the tab or the server supplied, and a new instance has every field
 * null.
 */
package app.model;

/**
 * One incentive indicator: what the worker entered (numerator, denominator, SHO number, date) and
 * what was worked out or approved for it (percentage, colour code "G"/"O"/"A", amounts per role).
 * The tabs hand entries to the container, which stores them in the program metrics.
 */
public class IncentiveEntry {
    /**
     * Numerator and denominator are text, while calculatePercentage takes ints, so both must be
     * parsed to Int before they can be passed to it.
     */
    private String numerator;
    private String denominator;
    private String shoNumber;
    private String entryDate;
    /**
     * Holds the percentage as text. For example, calculatePercentage(3, 4) gives 300 / 4 = 75,
     * stored as "75"; 2 of 3 gives 66 because the fraction is dropped.
     */
    private String percentage;
    private String indicator;
    /**
     * Each role keeps its own amount text, and nothing here adds the amounts together.
     */
    private String anmAmount;
    private String ashaAmount;
    private String mlhpAmount;
    /**
     * The approved value and label are kept apart from the worked-out fields and are not derived
     * from them here.
     */
    private String approvedValue;
    private String approvedLabel;

    public String getNumerator() { return numerator; }
    public void setNumerator(String numerator) { this.numerator = numerator; }
    public String getDenominator() { return denominator; }
    public void setDenominator(String denominator) { this.denominator = denominator; }
    public String getShoNumber() { return shoNumber; }
    public void setShoNumber(String shoNumber) { this.shoNumber = shoNumber; }
    public String getEntryDate() { return entryDate; }
    public void setEntryDate(String entryDate) { this.entryDate = entryDate; }
    public String getPercentage() { return percentage; }
    public void setPercentage(String percentage) { this.percentage = percentage; }
    public String getIndicator() { return indicator; }
    public void setIndicator(String indicator) { this.indicator = indicator; }
    public String getAnmAmount() { return anmAmount; }
    public void setAnmAmount(String anmAmount) { this.anmAmount = anmAmount; }
    public String getAshaAmount() { return ashaAmount; }
    public void setAshaAmount(String ashaAmount) { this.ashaAmount = ashaAmount; }
    public String getMlhpAmount() { return mlhpAmount; }
    public void setMlhpAmount(String mlhpAmount) { this.mlhpAmount = mlhpAmount; }
    public String getApprovedValue() { return approvedValue; }
    public void setApprovedValue(String approvedValue) { this.approvedValue = approvedValue; }
    public String getApprovedLabel() { return approvedLabel; }
    public void setApprovedLabel(String approvedLabel) { this.approvedLabel = approvedLabel; }
}
