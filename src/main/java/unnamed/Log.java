/*
 * Writes messages to standard error; logError adds the cause, its message and the stack trace.
 */
package unnamed;

/**
 * Cheesy logging utility.
 */
public final class Log
{
	public static void print(String message)
	{
		System.err.print(message);
	}


	public static void println(String message)
	{
		System.err.println(message);
	}


	public static void logError(String message, Throwable cause)
	{
 		System.err.println(message + "; " + cause + "; " + cause.getMessage());
 		cause.printStackTrace();
	}
}
