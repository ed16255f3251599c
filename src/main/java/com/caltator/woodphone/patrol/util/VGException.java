package com.caltator.woodphone.patrol.util;

/**
 * Checked exception that carries only a message text, with no cause.
 */
public class VGException extends Exception {
	private static final long serialVersionUID = -7170546548949589435L;

	public VGException(String text) {
		super(text);
	}

}
