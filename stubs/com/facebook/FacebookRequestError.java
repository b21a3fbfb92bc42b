// Stand-in for the Facebook SDK: the error of a failed Graph request, a message and a code.
package com.facebook;

public class FacebookRequestError {
	private final String errorMessage;
	private final int errorCode;

	FacebookRequestError(String errorMessage, int errorCode) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
