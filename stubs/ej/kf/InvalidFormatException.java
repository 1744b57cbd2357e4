/* Stand-in for the MicroEJ Kernel's exception: the stream is not in a format the loader takes. */
package ej.kf;

public class InvalidFormatException extends Exception {

	/** @param error the loader's error number, which ends the message. */
	public InvalidFormatException(int error) {
		super("Invalid feature format, error " + error);
	}
}
