/*
 * Checked exception with constructors for a message, a message plus IOException cause, or neither.
 */
package com.teltario.gcmc.exception;

import java.io.IOException;

public class ChannelClosedException extends Exception {

	private static final long serialVersionUID = -845537443153685341L;

	public ChannelClosedException(String string, IOException e) {
		super(string, e);
	}

	public ChannelClosedException(String message) {
		super(message);
	}

	public ChannelClosedException() {
		super();
	}

}
