/*
 * Feeds one LicenseStatus, with one token that is also counted free, to UsageStatistics twice with
 * different flag pairs, and checks the rendered HTML and JSON after each call.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsageStatisticsTest {

    @Test
    public void reportsGrantedAndRefusedHits() {
        LicenseStatus status = new LicenseStatus();
        status.addToken();
        status.addFreeToken();
        UsageStatistics statistics = new UsageStatistics();

        statistics.aggregate(status, false, true);
        String html = statistics.toHTMLReport();
        assertTrue(html, html.contains("<td>1</td><td>2</td><td>1</td><td style=\"color:red\"></td>"));

        statistics.aggregate(status, true, false);
        String json = statistics.toJsonReport();
        // After the second call the JSON shows two hits, a maximum of 2 and a minimum of 1
        // available tokens, and one deny.
        assertTrue(json, json.contains("\"hits\":\"2\" , \"maxAvailableTokens\":\"2\" , \"minAvailableTokens\":\"1\" , \"deny\":\"1\""));
        assertTrue(statistics.toHTMLReport().contains("<td>2</td><td>2</td><td>1</td><td style=\"color:red\">1</td>"));
    }
}
