package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class maintains statistics for the application usage.
 * <ul>
 * <li>It collects the nubmer of hits sent and refused every day</li>
 * <li>Allows to export statistics in various formats: HTML, json, ....</li>
 * </ul>
 */
public class UsageStatistics {

	/**
	 * Keyed by day string in DATE_FORMAT form, so each calendar day gets exactly one line; entries
	 * are never removed.
	 */
	private Map<String, UsageDataLine> dailyUsage = Maps.newHashMap();

	/**
	 * SimpleDateFormat is not thread-safe, so concurrent calls to aggregate sharing this instance
	 * can garble the day key.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	private Date lastUpdate = null;

	/**
	 * Aggregates the information for the daily usage.
	 * 
	 * @param lastStatus
	 *            latest token status
	 * @param deny
	 *            whether the request was denied
	 * @param given
	 *            whether a token was given
	 */
	public void aggregate(LicenseStatus lastStatus, boolean deny,
			boolean given) {
		String today = DATE_FORMAT.format(new Date());
		UsageDataLine dataLine = dailyUsage.get(today);
		if (dataLine == null) {
			dataLine = new UsageDataLine();
			dailyUsage.put(today, dataLine);
		}
		dataLine.nbHits++;
		if (deny) {
			dataLine.nbRefusal++;
		}

		// The max counts the token just handed out as still free, since getNbFree is read after it
		// was given; the min uses the raw count.
		int availableTokens = lastStatus.getNbFree();
		if (given) {
			availableTokens++;
		}
		if (availableTokens > dataLine.maxAvailableTokens) {
			dataLine.maxAvailableTokens = availableTokens;
		}
		// Starts at Integer.MAX_VALUE, so the first aggregate of a day always sets it.
		if (lastStatus.getNbFree() < dataLine.minAvailableTokens) {
			dataLine.minAvailableTokens = lastStatus.getNbFree();
		}
		// Records the status timestamp, not the wall-clock time used for the day key.
		this.lastUpdate = lastStatus.getTimestamp();
	}

	/**
	 * Dump the current statistics in JSON format.
	 * 
	 * @return the JSON report
	 */
	public String toJsonReport() {
		StringBuffer report = new StringBuffer();
		report.append("[\n");
		List<String> lines = Lists.newArrayListWithCapacity(dailyUsage
				.entrySet().size());
		for (Map.Entry<String, UsageDataLine> entry : dailyUsage.entrySet()) {
			lines.add("     {\"date\":\""
					+ entry.getKey()
					+ "\" , \"hits\":\""
					+ entry.getValue().nbHits
					+ "\" , \"maxAvailableTokens\":\""
					+ entry.getValue().maxAvailableTokens
					+ "\" , \"minAvailableTokens\":\""
					+ entry.getValue().minAvailableTokens
					+ "\" , \"deny\":\""
					+ entry.getValue().nbRefusal
					+ "\"}");
		}
		// Each line starts with the same prefix then the date, so a reverse string sort lists the
		// newest day first.
		Collections.sort(lines, Collections.reverseOrder());
		report.append(Joiner.on(",\n").join(lines));
		report.append("\n         ]");
		return report.toString();
	}

	/**
	 * Dump the current statistics in HTML format.
	 * 
	 * @return the HTML report
	 */
	public String toHTMLReport() {
		StringBuffer report = new StringBuffer();
		if (lastUpdate != null) {
			report.append("\n<p>Last updated at: " + LicenseStatus.sdf.format(lastUpdate) + "</p>");
		}
		report.append("<table><thead><tr><th>Date</th><th>Hits to the server</th><th>Maximum tokens available</th><th>Minimum tokens available</th><th>Denied requests</th></tr></thead><tbody>\n");
		List<String> lines = Lists.newArrayListWithCapacity(dailyUsage
				.entrySet().size());
		for (Map.Entry<String, UsageDataLine> entry : dailyUsage.entrySet()) {
			// A day with no refusals shows an empty cell instead of 0.
			String deniedText = "";
			if (entry.getValue().nbRefusal > 0) {
				deniedText = Integer.valueOf(entry.getValue().nbRefusal)
						.toString();
			}
			lines.add("<tr> <td>"
					+ entry.getKey()
					+ "</td><td>"
					+ entry.getValue().nbHits
					+ "</td><td>"
					+ entry.getValue().maxAvailableTokens
					+ "</td><td>"
					+ entry.getValue().minAvailableTokens + "</td"
					+ "><td style=\"color:red\">" + deniedText + "</td></tr>");
		}
		// Rows share the "<tr> <td>" prefix, so reverse string order puts the newest date on top.
		Collections.sort(lines, Collections.reverseOrder());
		report.append(Joiner.on("\n").join(lines));
		report.append("\n </tbody></table>");
		return report.toString();
	}

	class UsageDataLine {
		int nbHits = 0;

		int nbRefusal = 0;

		/**
		 * Defaults of MAX_VALUE and -1 are replaced on the first aggregate of the day.
		 */
		int minAvailableTokens = Integer.MAX_VALUE;

		int maxAvailableTokens = -1;
	}

}
