// Stand-in for the old java-unrar package: a RAR read error, handing on to the served junrar.
package de.innosystec.unrar.exception;

public class RarException extends Exception {

	private static final long serialVersionUID = 1L;

	public RarException(Throwable cause) {
		super(cause);
	}
}
