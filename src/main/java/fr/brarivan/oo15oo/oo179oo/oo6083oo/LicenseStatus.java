/*
 * Accumulates counters, error messages and ready-made HTML table rows while a token pool is read,
 * then renders them as one HTML fragment. Callers bump the totals with addToken and addFreeToken
 * and add one row per token in use. The free count is not derived from the rows.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Report of the token pool: number of tokens, free tokens, tokens in use and errors met while
 * reading it.
 */
public class LicenseStatus {

	/**
	 * Formats the Since column of every row and is shared by all instances.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Fixed when the report is created, not when it is rendered.
	 */
	private final Date timestamp = new Date();
	private final List<String> errors = new ArrayList<String>();
	private final List<String> tokenRows = new ArrayList<String>();
	private int nbTokens = 0;
	private int nbFree = 0;

	public void addToken() {
		nbTokens++;
	}

	public void addFreeToken() {
		nbFree++;
	}

	/**
	 * timeStamp is milliseconds since the epoch, as Date(long) expects.
	 */
	public void addTokenInfo(String tokenUrl, Long timeStamp, String ip, String tokenId) {
		tokenRows.add("<tr> <td>" + tokenId + "</td><td>" + tokenUrl + "</td><td>"
				+ sdf.format(new Date(timeStamp)) + "</td><td>" + ip + "</td></tr>");
	}

	public void addError(String error) {
		errors.add(error);
	}

	public int getNbFree() {
		return nbFree;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Dump the status in HTML format.
	 * 
	 * @return the HTML report
	 */
	public String toHTMLReport() {
		StringBuffer report = new StringBuffer();
		// Errors come first, in red, ahead of the counts and the table.
		for (String error : errors) {
			report.append("\n<p style=\"color:red\">" + error + "</p>");
		}
		report.append("\n<p>Tokens: " + nbTokens + ", free tokens: " + nbFree + "</p>");
		report.append("<table><thead><tr><th>ID</th><th>MAC</th><th>Since</th><th>IP</th></tr></thead><tbody>\n");
		report.append(String.join("\n", tokenRows));
		report.append("\n </tbody></table>");
		return report.toString();
	}
}
