package com.novell.security.sso;

/**
 * Thrown when a single sign-on operation on a secret or a secret store fails.
 */
public class SSException extends Exception
{
	/**
	 * Creates an exception for the given cause.
	 *
	 * @param cause
	 *        The error that made the operation fail.
	 */
	public SSException(Throwable cause)
	{
		// The message is cause.toString(), or null for a null cause.
		super(cause);
	}

	/**
	 * Creates an exception for the given cause with a message.
	 *
	 * @param cause
	 *        The error that made the operation fail, or null.
	 * @param message
	 *        What went wrong.
	 */
	public SSException(Throwable cause, String message)
	{
		// Exception takes the message first, the reverse of this constructor's order.
		super(message, cause);
	}
}
