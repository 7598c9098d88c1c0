package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import com.google.common.base.Charsets;
import com.google.common.io.CharSink;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Each license entry is spread over the four files: row i of every file holds one encrypted
 * quarter of entry i, so the four files must always keep the same number of non-empty lines. Only
 * rows whose index is a prime of at least 3 (3, 5, 7, 11, ...) hold tokens. Every other row is
 * decrypted and re-encrypted but its content is carried over. A token entry is clientId,
 * timestamp, assigned flag and license ID joined by SEPARATOR.
 */
public final class LicenseStore {
	
	private static final int TIMEOUT_MILLIS = 60 * 1000;

	private static final byte[] BASE64_LINE_SEPARATOR = ",".getBytes();
	private static final String LINE_SEPARATOR = "\r\n";
	private static final String AES_ALGORITHM = "AES";
	private static final String LICENSE_FILE_0 = "encrypted_data_0.ols";
	private static final String LICENSE_FILE_1 = "encrypted_data_1.ols";
	private static final String LICENSE_FILE_2 = "encrypted_data_2.ols";
	private static final String LICENSE_FILE_3 = "encrypted_data_3.ols";
	private static final String UTF_8 = "UTF-8";
	private static final String SALT = "SALT_PLACEHOLDER";
	private static final String SEPARATOR = "---separator---";
	/**
	 * 10 * 60 * 1000 = 600,000 ms. An assigned token older than this without a confirmation is
	 * freed.
	 */
	private static final long REVOKE_DELAY_MS = 10 * 60 * 1000;
	
	private LicenseStatus lastStatus;
	private UsageStatistics usageData = new UsageStatistics();

	private final File folder;
	private final LicenseLogger logger;
	/**
	 * This is a plain HashMap. Every access happens inside synchronized (folder), and new uses
	 * must stay there.
	 */
	private final Map<String, String> inetAdressHelper = new HashMap<String, String>();

	public LicenseStore(File folder, LicenseLogger logger) {
		this.folder = folder;
		this.logger = logger;
		logger.info("Using folder :" + folder + " for encrypted data.");
	}

	/**
	 * Get the status of the last operation.
	 * 
	 * @return the {@link LicenseStatus}
	 */
	public final LicenseStatus getLastStatus() {
		return lastStatus;
	}

	/**
	 * Get the usage statistics.
	 * 
	 * @return The {@link UsageStatistics}
	 */
	public final UsageStatistics getUsageData() {
		return usageData;
	}

	/**
	 * Give a token if available and return the ID of a token.
	 * 
	 * @param keyForServer The key provided to the server at startup.
	 * @param clientId The client ID.
	 * @param intAddr The asking INET address.
	 * @return The granted token ID or an empty String if no keys are available.
	 */
	public final String requestLicense(String keyForServer, String clientId,
			String intAddr) {
		// This stays empty unless a free token with a license ID is found.
		String result = "";
		boolean granted = false;
		boolean exhausted = false;
		LicenseStatus status = new LicenseStatus();
		// take the lock to be sure we are the only one who acts here
		synchronized (folder) {
			try {
				List<String> list0 = readFile(new File(folder, LICENSE_FILE_0));
				List<String> list1 = readFile(new File(folder, LICENSE_FILE_1));
				List<String> list2 = readFile(new File(folder, LICENSE_FILE_2));
				List<String> list3 = readFile(new File(folder, LICENSE_FILE_3));
				// One timestamp is used for every row and segment written in this call.
				String timeStamp = Long.valueOf(System.currentTimeMillis())
						.toString();
				// Check files
				if (list0.size() == list1.size()	
						&& list1.size() == list2.size() && list2.size() == list3.size() ) {
					// step 1, find if a token is available
					int tokenAvailable = 0;
					int tokenCount = 0;
					try {
						Cipher dCipher = initCipher(keyForServer, Cipher.DECRYPT_MODE);
						Cipher eCipher = initCipher(keyForServer, Cipher.ENCRYPT_MODE);
						for (int i = 0; i < list0.size(); i++) {
							String l0 = list0.get(i);
							String l1 = list1.get(i);
							String l2 = list2.get(i);
							String l3 = list3.get(i);
							String s = getString(dCipher, l0, l1, l2, l3);
							// calculate only for prime numbers
							if (i >= 3 && isPrime(i) ) {								
								String[] split = s.split(SEPARATOR);
								// Expiry runs before the free check, so a token that timed out can
								// be granted in the same call.
								s = checkExpiry(timeStamp, i , s, split);
								tokenCount++;
								if (isUnusedLicense(s) ){
									tokenAvailable++;
									// give one token to the requester
									if ("".equals(result) && split.length > 3) {
										result = split[3];
										s = clientId + SEPARATOR + timeStamp + SEPARATOR + Boolean.TRUE
												+ SEPARATOR + result;
									}
								} 
								// The status is taken after the grant, so the granted token shows
								// as used.
								addToStatus(status, s);
							}
							// Every row, token or not, is re-encrypted with this call's timestamp,
							// so all four files change on each request.
							String[] ss = getStrings(eCipher, s, timeStamp);
							list0.set(i, ss[0]);
							list1.set(i, ss[1]);
							list2.set(i, ss[2]);
							list3.set(i, ss[3]);
						}
						// The files are written only after every row decrypted and re-encrypted. A
						// CryptoException, such as one from a wrong key, skips all four writes and
						// leaves the files as they were.
						writeFile(new File(folder, LICENSE_FILE_0), list0);
						writeFile(new File(folder, LICENSE_FILE_1), list1);
						writeFile(new File(folder, LICENSE_FILE_2), list2);
						writeFile(new File(folder, LICENSE_FILE_3), list3);
					} catch (CryptoException e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
					String desc = describeClient(clientId, intAddr);
					if (result.length() > 0) {
						logger.debug("Giving 1 token to " + desc + " out of "
								+ tokenAvailable + " free tokens, total is :"
								+ tokenCount);
						granted = true;
						if (null != clientId && null != intAddr) {
							inetAdressHelper.put(clientId, intAddr);
						}
					} else {
						exhausted = true;
						logger.debug("No token is available for " + desc
								+ " out of  " + tokenCount + " tokens");
					}
				} else {
					logger.error("Encrypted keys are corrupted.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			updateUsage(status, exhausted, granted);
		}
		return result;
	}

	private void updateUsage(LicenseStatus status, boolean exhausted,
			boolean granted) {
		// Any failure while aggregating statistics is swallowed, so it never escapes the locked
		// section or changes the returned result. lastStatus is set first.
		try {
			lastStatus = status;
			usageData.aggregate(lastStatus, exhausted, granted);
		} catch (Throwable t) {
		}
	}

	/**
	 * Revoke the license, the client ID must match with the one embedded in
	 * the license.
	 * 
	 * @param keyForServer The key provided to the server at startup.
	 * @param clientId The client ID.
	 * @param licenseId The ID of th licence to be revoked
	 * @param inetAddress The originating INET address.
	 * @return "Well done" if a license was revoked, an empty String otherwise.
	 */
	public final String revokeLicense(String keyForServer, String clientId,
			String licenseId, String inetAddress) {
		String result = "";
		LicenseStatus status = new LicenseStatus();
		// take the lock to be sure we are the only one who acts here
		synchronized (folder) {
			try {
				List<String> list0 = readFile(new File(folder, LICENSE_FILE_0));
				List<String> list1 = readFile(new File(folder, LICENSE_FILE_1));
				List<String> list2 = readFile(new File(folder, LICENSE_FILE_2));
				List<String> list3 = readFile(new File(folder, LICENSE_FILE_3));
				String timeStamp = Long.valueOf(System.currentTimeMillis())
						.toString();
				// Check files
				if (list0.size() == list1.size() && list1.size() == list2.size() && list2.size() == list3.size() ) {
					int tokenCount = 0;
					int cleared = 0;
					try {
						Cipher dCipher = initCipher(keyForServer, Cipher.DECRYPT_MODE);
						Cipher eCipher = initCipher(keyForServer, Cipher.ENCRYPT_MODE);
						for (int i = 0; i < list0.size(); i++) {
							String l0 = list0.get(i);
							String l1 = list1.get(i);
							String l2 = list2.get(i);
							String l3 = list3.get(i);
							String s = getString(dCipher, l0, l1, l2, l3);
							String[] split = s.split(SEPARATOR);
							s = checkExpiry(timeStamp, i , s, split);
							// for prime numbers only
							if (i >= 3 && isPrime(i) && split.length > 3 ) {
								tokenCount++;
								String first = split[0];
								String licenseID = split[3];
								// check if currently assigned 
								if ( first.equals(clientId) && licenseID.equals(licenseId)) {
									s = null + SEPARATOR + timeStamp + SEPARATOR	+ Boolean.FALSE + SEPARATOR + licenseID;
									result = "Well done";
									cleared++;
								} 
								addToStatus(status, s);
							}
							String[] ss = getStrings(eCipher, s, timeStamp);
							list0.set(i, ss[0]);
							list1.set(i, ss[1]);
							list2.set(i, ss[2]);
							list3.set(i, ss[3]);
						}
						writeFile(new File(folder, LICENSE_FILE_0), list0);
						writeFile(new File(folder, LICENSE_FILE_1), list1);
						writeFile(new File(folder, LICENSE_FILE_2), list2);
						writeFile(new File(folder, LICENSE_FILE_3), list3);
						logger.debug("Revoking " + cleared + " for " + describeClient(clientId, inetAddress) + " out of " + tokenCount );
						if (null != clientId) {
							// The address entry is removed even when nothing was cleared.
							inetAdressHelper.remove(clientId);
						}
					} catch (CryptoException e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				} else {
					logger.error("Encrypted keys are corrupted.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			updateUsage(status, false, false);
		}
		return result;
	}	

	/**
	 * Confirm the provided licence ID.
	 * 
	 * @param keyForServer The key provided to the server at startup.
	 * @param clientId The client ID.
	 * @param licenseId The ID of the licence to be confirmed.
	 * @param intAddr The originating INET address.
	 * @return "invalid_license" if the license is confirmed, an empty String otherwise.
	 */
	public final String confirmLicense(String keyForServer, String clientId,
			String licenseId, String intAddr) {
		String result = "";
		boolean granted = false;
		boolean exhausted = false;
		LicenseStatus status = new LicenseStatus();
		// take the lock to be sure we are the only one who acts here
		synchronized (folder) {
			try {
				List<String> list0 = readFile(new File(folder, LICENSE_FILE_0));
				List<String> list1 = readFile(new File(folder, LICENSE_FILE_1));
				List<String> list2 = readFile(new File(folder, LICENSE_FILE_2));
				List<String> list3 = readFile(new File(folder, LICENSE_FILE_3));
				String timeStamp = Long.valueOf(System.currentTimeMillis())
						.toString();
				if (list0.size() == list1.size() && list1.size() == list2.size()&& list2.size() == list3.size()) {
					boolean confirmed = false;
					try {
						Cipher dCipher = initCipher(keyForServer,
								Cipher.DECRYPT_MODE);
						Cipher eCipher = initCipher(keyForServer,
								Cipher.ENCRYPT_MODE);
						for (int i = 0; i < list0.size(); i++) {
							String l0 = list0.get(i);
							String l1 = list1.get(i);
							String l2 = list2.get(i);
							String l3 = list3.get(i);
							String s = getString(dCipher, l0, l1, l2, l3);
							// split is taken before checkExpiry. An entry freed for timeout in
							// this same pass still matches its old client below and is reassigned
							// with the fresh timestamp.
							String[] split = s.split(SEPARATOR);
							s = checkExpiry(timeStamp, i, s, split);

							// find the matching confirmation 
							if (i >= 3 && isPrime(i) && split.length > 3) {
								String clientIdInternal = split[0];
								String timeStampLicense = split[1];
								String assigned = split[2];
								String licenseIdInternal = split[3];
								// Every entry matching both IDs is refreshed, not only the first.
								// A null clientId never matches.
								if (clientIdInternal.equals(clientId) && licenseIdInternal.equals(licenseId)) {
									confirmed = true;
									s = clientIdInternal + SEPARATOR + timeStamp
											+ SEPARATOR + Boolean.TRUE + SEPARATOR + licenseIdInternal;
									result = "invalid_license";
								}
								addToStatus(status, s);
							}
							String[] ss = getStrings(eCipher, s, timeStamp);
							list0.set(i, ss[0]);
							list1.set(i, ss[1]);
							list2.set(i, ss[2]);
							list3.set(i, ss[3]);
						}
						writeFile(new File(folder, LICENSE_FILE_0), list0);
						writeFile(new File(folder, LICENSE_FILE_1), list1);
						writeFile(new File(folder, LICENSE_FILE_2), list2);
						writeFile(new File(folder, LICENSE_FILE_3), list3);
						String desc = describeClient(clientId, intAddr);
						if (!confirmed) {
							exhausted = true;
							logger.debug("License is not confirmed for " + desc);
						} else {
							granted = true;
							if (null != clientId && null != intAddr) {
								inetAdressHelper.put(clientId, intAddr);
							}
							logger.debug("License is confirmed for " + desc);
						}
					} catch (CryptoException e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				} else {
					logger.error("Encrypted keys are corrupted.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			updateUsage(status, exhausted, granted);
		}
		return result;
	}

	/**
	 * Return the {@link LicenseStatus} for this key.
	 * 
	 * @param keyForServer The key provided to the server at startup, note that this is not kept.
	 * @return The {@link LicenseStatus} report for this key.
	 */
	public final LicenseStatus status(String keyForServer) {
		LicenseStatus result = new LicenseStatus();
		Cipher dCipher;
		try {
			// Any failure to build the cipher is reported in the returned status instead of being
			// thrown.
			dCipher = initCipher(keyForServer, Cipher.DECRYPT_MODE);
			result = status(dCipher);
		} catch (CryptoException e) {
			result.addError(e.getMessage());
		}
		return result;
	}

	/**
	 * Return the STATUS for this {@link Cipher}.
	 * 
	 * @param dcipher
	 *            The decryption {@link Cipher}.
	 * @return an instance of {@link LicenseStatus} which is composed from the
	 *         decrypted data.
	 */
	public final LicenseStatus status(Cipher dcipher) {
		LicenseStatus result = new LicenseStatus();
		synchronized (folder) {
			try {
				List<String> list0 = readFile(new File(folder, LICENSE_FILE_0));
				List<String> list1 = readFile(new File(folder, LICENSE_FILE_1));
				List<String> list2 = readFile(new File(folder, LICENSE_FILE_2));
				List<String> list3 = readFile(new File(folder, LICENSE_FILE_3));
				// Check files
				if (list0.size() == list1.size() && list1.size() == list2.size() && list2.size() == list3.size()) {
					try {
						for (int i = 0; i < list0.size(); i++) {
							String l0 = list0.get(i);
							String l1 = list1.get(i);
							String l2 = list2.get(i);
							String l3 = list3.get(i);
							String s = getString(dcipher, l0, l1, l2, l3);
							if (i >= 3 && isPrime(i) ) {							
								addToStatus(result, s);
							}
						}
					} catch (CryptoException e) {
						result.addError(e.getMessage());
					}
				} else {
					result.addError("Encrypted keys are corrupted.");
					logger.error("Encrypted keys are corrupted.");
				}
			} catch (IOException e) {
				result.addError(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Add a decrypted token entry to the status.
	 * 
	 * @param ls The {@link LicenseStatus} to fill.
	 * @param data The decrypted token entry.
	 */
	private void addToStatus(LicenseStatus ls, String data) {
		String[] info = data.split(SEPARATOR);
		if ( info.length > 3) {
			ls.addToken();
			if (isUnusedLicense(data)) {
				ls.addFreeToken();
			} else {
				// The second field must be a decimal number, or Long.valueOf throws
				// NumberFormatException.
				Long timeStamp = Long.valueOf(info[1]);
				String clientId = info[0];
				String ip = "";
				if (null != clientId && null != inetAdressHelper.get(clientId)) {
					ip = inetAdressHelper.get(clientId);
				}
				String tokenUrl = clientId;
				String tokenId = "Unknown";
				// extract enhanced token ID
				String[] tokenESplit = clientId.split("\\|");
				if (tokenESplit.length == 2) {
					if (!tokenESplit[0].isEmpty()) {
						tokenId = tokenESplit[0];
					}
					tokenUrl = tokenESplit[1];
				}
				ls.addTokenInfo(tokenUrl, timeStamp, ip, tokenId);
			}
		}
	}

	/**
	 * Revoke all licenses assigned to this clientID, overdue licenses are
	 * revoked as well.
	 * 
	 * @param keyForServer The key provided to the server at startup.
	 * @param clientId The client ID.
	 * @param inetAdress The originating INET address.
	 */
	public final void revokeAllLicenses(String keyForServer, String clientId, String inetAdress) {
		synchronized (folder) {
			try {
				List<String> list0 = readFile(new File(folder, LICENSE_FILE_0));
				List<String> list1 = readFile(new File(folder, LICENSE_FILE_1));
				List<String> list2 = readFile(new File(folder, LICENSE_FILE_2));
				List<String> list3 = readFile(new File(folder, LICENSE_FILE_3));

				String timeStamp = Long.valueOf(System.currentTimeMillis())
						.toString();
				// Check files
				if (list0.size() == list1.size() && list1.size() == list2.size() && list2.size() == list3.size()) {
					int cleared = 0;
					try {
						Cipher dCipher = initCipher(keyForServer, Cipher.DECRYPT_MODE);
						Cipher eCipher = initCipher(keyForServer, Cipher.ENCRYPT_MODE);
						for (int i = 0; i < list0.size(); i++) {
							String l0 = list0.get(i);
							String l1 = list1.get(i);
							String l2 = list2.get(i);
							String l3 = list3.get(i);
							String s = getString(dCipher, l0, l1, l2, l3);
							String[] split = s.split(SEPARATOR);
							s = checkExpiry(timeStamp, i, s, split);
							// calculate only for prime numbers
							if (i >= 3 && isPrime(i) && split.length > 3) {
								String first = split[0];
								String licenseId = split[3];
								// Every token held by this client is released, and overdue tokens
								// of other clients were already freed by checkExpiry.
								if (first.equals(clientId)) {
									// Release
									s = null + SEPARATOR + timeStamp + SEPARATOR + Boolean.FALSE + SEPARATOR + licenseId;
									cleared++;
								}
							}
							String[] ss = getStrings(eCipher, s, timeStamp);
							list0.set(i, ss[0]);
							list1.set(i, ss[1]);
							list2.set(i, ss[2]);
							list3.set(i, ss[3]);
						}
						writeFile(new File(folder, LICENSE_FILE_0), list0);
						writeFile(new File(folder, LICENSE_FILE_1), list1);
						writeFile(new File(folder, LICENSE_FILE_2), list2);
						writeFile(new File(folder, LICENSE_FILE_3), list3);

						logger.debug("Revoked " + cleared + " which were bound to " + describeClient(clientId, inetAdress));
					} catch (CryptoException e) {
						e.printStackTrace();
						logger.error(e.getMessage());
					}
				} else {
					logger.error("Encrypted keys are corrupted.");
				}
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			} finally {
				// This runs even on errors and empties the address map for all clients, not just
				// this one. Later status reports show an empty IP until clients request or confirm
				// again.
				inetAdressHelper.clear();
			}
		}
	}
	
	/**
	 * Build a readable description of a client for the logs.
	 * 
	 * @param clientId The client ID, may be {@code null}.
	 * @param inetAdress The INET address, may be {@code null}.
	 * @return The description.
	 */
	private String describeClient(String clientId, String inetAdress) {
		StringBuffer sb = new StringBuffer();
		
		if (null != inetAdress) {
			sb.append("IP:");
			sb.append(inetAdress);
		}
		if (null != clientId) {
			String tokenUrl = clientId;
			String tokenId = "Unknown";
			// extract enhanced token ID
			String[] tokenESplit = clientId.split("\\|");
			if (tokenESplit.length == 2) {
				if (!tokenESplit[0].isEmpty()) {
					tokenId = tokenESplit[0];
				}
				tokenUrl = tokenESplit[1];
			}
			sb.append(" ID:");
			sb.append(tokenId);
			sb.append(" MAC:");
			sb.append(tokenUrl);
		}
		return sb.toString();
	}

	/**
	 * Compare the (postponed) current timestamp to revoke it if needed
	 * @param timeStamp The timestamp written into a revoked entry.
	 * @param i The index of the entry.
	 * @param s The decrypted entry.
	 * @param split The entry split on the separator.
	 * @return The checked string.
	 */
	private String checkExpiry(String timeStamp, int i, String s, String[] split) {
		if (i >= 3 && isPrime(i) && split.length > 3 ) {
			String timeStampLicense = split[1];
			String licenseId = split[3];
			//  revocation on timeout if not confirmed
			if (! isUnusedLicense(s)) {
				long diff = System.currentTimeMillis() - Long.valueOf(timeStampLicense);
				// The comparison is strict. A token stamped at 1,000,000 is kept at 1,600,000
				// (diff 600,000) and freed at 1,600,001.
				if( diff > REVOKE_DELAY_MS ) {
					// Concatenating null yields the text "null", which is exactly what
					// isUnusedLicense looks for in the client field. The license ID is kept so the
					// token can be granted again.
					s = null + SEPARATOR + timeStamp + SEPARATOR	+ Boolean.FALSE + SEPARATOR + licenseId;
					
					logger.debug("Revoking token assigned to " + describeClient(split[0], null) + " : no response since " + diff + " ms");
				}
			} 
		}
		return s;
	}

	private boolean isUnusedLicense(String s) {
		String[] split = s.split(SEPARATOR);
		if ( split.length > 3 && "null".equals(split[0])  && "false".equals(split[2])) {
			return true;
		}
		return false;
	}

	/**
	 * Read the non-empty lines of a file.
	 * 
	 * @param path
	 *            The {@link File} to read.
	 * @return The strings of the file.
	 * @throws IOException
	 */
	private List<String> readFile(File path) throws IOException {
		List<String> result = new ArrayList<String>();
		try {
			// The file must be both readable and writable, because every operation rewrites it.
			// Otherwise an IOException is thrown before anything is read.
			if (path.canRead()) {
				if (path.canWrite()) {
					List<String> lines = Files.readLines(path, Charsets.UTF_8);
					for (String l : lines) {
						if (l != null && l.length() > 0) {
							result.add(l);
						}
					}
				} else {
					logger.logError("The file " + path + " is not writtable, the server will not pursue.");
					throw new IOException("The file" + path + " is not writtable");
				}
			} else {
				logger.logError("The file " + path+ " is not found, did you specified the correct -keys path ?");
				throw new IOException("The file" + path + " is not found, did you specified the correct -keys path ?");
			}
		} catch (SecurityException e) {
			logger.logError("SecurityException to get write access on file :" + path);
		}
		return result;
	}

	/**
	 * Write the license files.
	 * 
	 * @param path
	 *            The {@link File} to write.
	 * @param content
	 *            The lines to write.
	 * @throws IOException
	 */
	private void writeFile(File path, List<String> content) throws IOException {
		CharSink sink = Files.asCharSink(path, Charsets.UTF_8);
		// Lines are written with CRLF, and readLines accepts that on the way back.
		sink.writeLines(content, LINE_SEPARATOR);
	}

	/**
	 * Decrypt the four segments, drop their timestamp prefix and join them.
	 * 
	 * @param eCipher The decryption {@link Cipher}.
	 * @param l0 The first encrypted segment.
	 * @param l1 The second encrypted segment.
	 * @param l2 The third encrypted segment.
	 * @param l3 The fourth encrypted segment.
	 * @return The decrypted entry.
	 * @throws CryptoException
	 */
	private String getString(Cipher eCipher, String l0, String l1, String l2,
			String l3) throws CryptoException {
		String part1 = decode(eCipher, l0);
		String part2 = decode(eCipher, l1);
		String part3 = decode(eCipher, l2);
		String part4 = decode(eCipher, l3);

		if (part1.length() > 0) {
			// Each decrypted segment starts with its write timestamp and SEPARATOR. Everything up
			// to the first SEPARATOR is dropped, so the separators inside the entry survive. An
			// empty segment is left as it is.
			String value = part1.substring(part1.indexOf(SEPARATOR) + SEPARATOR.length());
			part1 = value;
		}
		if (part2.length() > 0) {
			String value = part2.substring(part2.indexOf(SEPARATOR)	+ SEPARATOR.length());
			part2 = value;
		}
		if (part3.length() > 0) {
			String value = part3.substring(part3.indexOf(SEPARATOR)	+ SEPARATOR.length());
			part3 = value;
		}
		if (part4.length() > 0) {
			String value = part4.substring(part4.indexOf(SEPARATOR) + SEPARATOR.length());
			part4 = value;
		}
		return part1 + part2 + part3 + part4;
	}

	/**
	 * Split the String in four segments, prefix each of them with the
	 * timeStamp and encode them.
	 * 
	 * @param eCipher The encryption {@link Cipher}.
	 * @param s The entry to encode.
	 * @param timeStamp The timestamp prefix.
	 * @return The encoded segments.
	 */
	private String[] getStrings(Cipher eCipher, String s, String timeStamp) {
		// Quarters are one = length / 4 characters long, and the last one takes the remainder. For
		// a length of 10, one is 2, so the pieces are [0,2), [2,4), [4,6) and [6,10). Below 4
		// characters the first three pieces are empty and the fourth holds everything.
		int one = s.length() / 4;

		String s1 = s.substring(0, one);
		String s2 = s.substring(one, 2 * one);
		String s3 = s.substring(2 * one, 3 * one);
		String s4 = s.substring(3 * one, 4 * one
				+ (s.length() % 4));

		s1 = encode(eCipher, timeStamp + SEPARATOR + s1);
		s2 = encode(eCipher, timeStamp + SEPARATOR + s2);
		s3 = encode(eCipher, timeStamp + SEPARATOR + s3);
		s4 = encode(eCipher, timeStamp + SEPARATOR + s4);
		String[] ss = new String[] { s1, s2, s3, s4 };
		return ss;
	}

	/**
	 * Primality by trial division.
	 * 
	 * @param n
	 *            Number to check for primality
	 * @return {@code true} if {@code n} is a prime number.
	 */
	private boolean isPrime(int n) {
		boolean result = true;
		// 0 and 1 are not prime. 2 goes through the n <= 2 branch with an empty loop and stays
		// prime. Odd n is tried against odd divisors up to its square root, for example 9 is
		// rejected at 3.
		if (n == 0 || n == 1) {
			result = false;
		} else {
			if (n <= 2 || n % 2 != 0) {
				for (int i = 3; i * i <= n; i += 2) {
					if (n % i == 0) {
						result = false; // found a divisor
						break;
					}
				}
			} else {
				result = false; // even numbers above 2
			}
		}
		return result;
	}

	final String encode(String strKey, String message) {
		try {
			Cipher cipher = initCipher(strKey, Cipher.ENCRYPT_MODE);
			return encode(cipher, message);
		} catch (CryptoException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * On a cipher failure this returns an empty string instead of throwing.
	 */
	final String encode(Cipher cipher, String message) {
		try {
			// The text is encoded here and decoded in decode with the platform default charset, so
			// both sides must run with the same default.
			byte[] encrypted = cipher.doFinal(message.getBytes());
			// A line length of Integer.MAX_VALUE means no line breaks are inserted, so each
			// encrypted segment stays on the single file line the row layout requires.
			String result = new Base64(Integer.MAX_VALUE, BASE64_LINE_SEPARATOR)
					.encodeAsString(encrypted);
			return result;
		} catch (BadPaddingException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		}
		return "";
	}

	final String decode(Cipher cipher, String message)
			throws CryptoException {
		try {
			byte[] decoded = new Base64(Integer.MAX_VALUE, BASE64_LINE_SEPARATOR)
					.decode(message.getBytes());
			byte[] encrypted = cipher.doFinal(decoded);
			String result = new String(encrypted);
			return result;
		} catch (BadPaddingException e) {
			throw new CryptoException(e);
		} catch (IllegalBlockSizeException e) {
			throw new CryptoException(e);
		}
	}

	final String decode(String strKey, String message)
			throws CryptoException {
		try {
			Cipher cipher = initCipher(strKey, Cipher.DECRYPT_MODE);
			return decode(cipher, message);
		} catch (CryptoException e) {
			throw e;
		}
	}

	final Cipher initCipher(String strKey, int mode)
			throws CryptoException {
		try {
			SecretKeySpec key = deriveKey(strKey);
			// "AES" alone uses the provider's default mode and padding, and the stored files
			// depend on that default.
			Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
			cipher.init(mode, key);
			return cipher;
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException(e);
		} catch (CryptoException e) {
			throw new CryptoException(e);
		}
	}

	private SecretKeySpec deriveKey(String keyString)
			throws CryptoException {
		try {
			// The salt is prefixed before hashing, so changing SALT, the charset or the digest
			// makes the existing files unreadable.
			byte[] keyBytes = (SALT + keyString).getBytes(UTF_8);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			keyBytes = md.digest(keyBytes);
			// SHA-1 gives 20 bytes, and the first 16 form an AES-128 key.
			keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128 bit
			SecretKeySpec key = new SecretKeySpec(keyBytes, AES_ALGORITHM);
			return key;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}
	
	
}
