package app.response;

/**
 * A subcenter profile update (subcenter_profile type 2 or 3): its target and total population.
 */
public class IncentiveResponse {
    private String value;
    private String totalPopulation;

    public String getValue() { return value; }
    public String getTotalPopulation() { return totalPopulation; }
}
