// Stand-in for the Renren Connect SDK's RenrenAuthError: a failed sign-in.
package com.renren.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {

	public RenrenAuthError(String error) {
		super(error);
	}

	public String getError() {
		return getMessage();
	}
}
