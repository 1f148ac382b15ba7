/*
 * Checks two rules under Robolectric. FormattedHtml colours a history reading with a foreground
 * span only when the number lies outside its inclusive range. A DiabetesTreatmentModel serialises
 * with Jackson under its wire keys, with dates in India local time as day-month-year and unset
 * fields left out.
 */
package org.daldanex.ncd.choaddtreatment.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import app.helpers.FormattedHtml;

/** Rules the treatment records and the vitals history rest on. */
@RunWith(RobolectricTestRunner.class)
public class TreatmentRulesTest {

    /**
     * Counts ForegroundColorSpan objects over the whole text; the cast relies on getFormattedHTML
     * returning a Spanned.
     */
    private static int redSpans(CharSequence text) {
        Spanned spanned = (Spanned) text;
        return spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class).length;
    }

    @Test
    public void historyReadingsOutsideTheirRangeAreRed() {
        // 150 is above the upper limit of 140, so it gets one span while its text stays "150"; 80,
        // below 90, also gets one.
        CharSequence high = FormattedHtml.getFormattedHTML("150", 90, 140);
        assertEquals("150", high.toString());
        assertEquals(1, redSpans(high));
        assertEquals(1, redSpans(FormattedHtml.getFormattedHTML("80", 90, 140)));
        // 140 equals the upper limit and is not coloured, so both ends of the range count as
        // inside it.
        assertEquals(0, redSpans(FormattedHtml.getFormattedHTML("140", 90, 140)));
        // The slash between two BP readings is not a number and stays as it is.
        assertEquals(0, redSpans(FormattedHtml.getFormattedHTML("/", 0, 0)));
    }

    @Test
    public void treatmentRecordUsesTheWireKeysIndianDatesAndLeavesOutNulls() throws Exception {
        DiabetesTreatmentModel model = new DiabetesTreatmentModel();
        model.setEncounterId("e1");
        Calendar evening = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        evening.set(2024, Calendar.MARCH, 4, 20, 0, 0);
        model.getDiabetesTreatment().getDiabetesTreatmentItem().setTreatDate(evening.getTime());
        TreatmentFiles.TeleconFile file = new TreatmentFiles.TeleconFile();
        file.setUploadId("u1");
        file.setFileName("rx.pdf");
        model.getTreatmentFiles().setTeleconFiles(Collections.singletonList(file));

        // Writing to a string and reading it back as a tree lets the test check both which keys
        // are present and which are absent.
        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(model));
        // 20:00 UTC is already the next day in India.
        assertEquals("05-03-2024", json.at("/treat/reviewIn/treatDate").asText());
        assertEquals("e1", json.get("encounterId").asText());
        assertEquals("u1", json.at("/treatmentFiles/teleconFiles/0/uploadId").asText());
        // fileType is never set, so its absence shows that null fields are left out; the same goes
        // for declaration in treatmentAttestation.
        assertFalse(json.at("/treatmentFiles/teleconFiles/0").has("fileType"));
        assertFalse(json.get("treatmentAttestation").has("declaration"));
    }
}
