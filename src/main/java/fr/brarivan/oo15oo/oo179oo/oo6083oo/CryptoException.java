package fr.brarivan.oo15oo.oo179oo.oo6083oo;

/**
 * Failure to build a cipher or to decrypt the encrypted token data.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying cipher failure as the cause.
	 */
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
