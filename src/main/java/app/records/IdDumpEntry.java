/*
 * Reads the JSON data of one id_data_dump row into public string fields, one for each known key.
 * The constructor passes the row's data to parseJson, which copies every key that is present.
 * Absent keys leave their field at its empty-string default, and toString shows the fields from
 * registration number through caste.
 */
package app.records;

import logging.ErrorLogger;
import org.daldanex.ncd.common.ormlite.id_data_dump;
import org.json.JSONException;
import org.json.JSONObject;

public class IdDumpEntry {

    /**
     * Because of the empty-string defaults, a missing key or null data never leaves a field null.
     * Field initializers run before the constructor body, so parseJson starts from these values.
     */
    public String registrationNo = "", wifeName = "", gender = "", dateOfBirth = "",
            beneficiaryAddress = "", religion = "", caste = "", caseNo = "",
            ageAtMarriage = "", husbandName = "", villageName = "", villageId = "",
            mddsVillageId = "", subcentreName = "", subcentreId = "",
            economicStatus = ""
            ;

    public IdDumpEntry(id_data_dump idDataDump) {
        parseJson(idDataDump.getData());
    }

    private void parseJson(String json) {
        // Null data leaves every field empty and logs nothing.
        if (json != null) {
            try {
                // Malformed JSON throws here, before any field is set.
                JSONObject jsonObject = new JSONObject(json);

                if (registrationNo.isEmpty() && jsonObject.has("Registration_no"))
                    registrationNo = jsonObject.getString("Registration_no");

                if (jsonObject.has("Name_wife")) {
                    wifeName = jsonObject.getString("Name_wife");
                }

                if (jsonObject.has("Gender")) {
                    gender = jsonObject.getString("Gender");
                }

                if (jsonObject.has("Date_Of_Birth")) {
                    dateOfBirth = jsonObject.getString("Date_Of_Birth");
                }

                if (jsonObject.has("Beneficiary_Address")) {
                    beneficiaryAddress = jsonObject.getString("Beneficiary_Address");
                }

                if (jsonObject.has("Religion")) {
                    religion = jsonObject.getString("Religion");
                }

                if (jsonObject.has("Caste")) {
                    caste = jsonObject.getString("Caste");
                }

                if (jsonObject.has("Case_no")) {
                    caseNo = jsonObject.getString("Case_no");
                }

                if (jsonObject.has("Age_at_Marriage")) {
                    ageAtMarriage = jsonObject.getString("Age_at_Marriage");
                }

                if (jsonObject.has("Name_husband")) {
                    husbandName = jsonObject.getString("Name_husband");
                }

                if (jsonObject.has("Village_Name")) {
                    villageName = jsonObject.getString("Village_Name");
                }

                if (jsonObject.has("Village_ID")) {
                    villageId = jsonObject.getString("Village_ID");
                }

                if (jsonObject.has("MDDS_VillageID")) {
                    mddsVillageId = jsonObject.getString("MDDS_VillageID");
                }

                if (jsonObject.has("Subcentre_Name")) {
                    subcentreName = jsonObject.getString("Subcentre_Name");
                }

                if (jsonObject.has("Subcentre_ID")) {
                    subcentreId = jsonObject.getString("Subcentre_ID");
                }

                if (jsonObject.has("Economic_Status")) {
                    economicStatus = jsonObject.getString("Economic_Status");
                }

            } catch (JSONException e) {
                // The exception is logged and swallowed, so the object is still built. If a
                // getString call throws, the fields read before it keep their values and the rest
                // stay empty.
                new ErrorLogger("Exception occur", e);
            }
        }
    }


    @Override
    public String toString() {
        // Only the first seven fields are printed; the village, subcentre and other values stay
        // out of the string.
        return "id_data_dump{" +
                ", Registration_no='" + registrationNo + '\'' +
                ", Name_wife='" + wifeName + '\'' +
                ", Gender='" + gender + '\'' +
                ", Date_Of_Birth='" + dateOfBirth + '\'' +
                ", Beneficiary_Address='" + beneficiaryAddress + '\'' +
                ", Religion='" + religion + '\'' +
                ", Caste='" + caste + '\'' +
                '}';
    }
}
