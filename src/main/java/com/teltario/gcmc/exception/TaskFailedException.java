package com.teltario.gcmc.exception;

/**
 * Checked exception for a push task that could not be carried out; keeps the failure as its
 * cause.
 */
public class TaskFailedException extends Exception {

	private static final long serialVersionUID = 3517416420547361842L;

	public TaskFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
