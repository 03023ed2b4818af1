/*
 * Phone-book stand-in (JSR-75 PIM, which MicroEmulator lacks): the exception
 * of the PIM calls. See PIM.java.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
