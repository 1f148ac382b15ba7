/*
 * Gson model of one subcenter profile update that reads only the "POP" string. Both getters return
 * that one value, so a missing POP makes both null.
 */
package app.response;

import com.google.gson.annotations.SerializedName;

/**
 * A subcenter profile update (subcenter_profile type 2 or 3): the village's population ("POP"),
 * read both as the target the container sums and as the total population.
 */
public class IncentiveResponse {
    @SerializedName("POP")
    private String population;

    public String getValue() { return population; }
    public String getTotalPopulation() { return population; }
}
