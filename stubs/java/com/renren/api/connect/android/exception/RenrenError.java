// Stand-in for the Renren Connect SDK's RenrenError: an error answered by the Renren API.
package com.renren.api.connect.android.exception;

public class RenrenError extends RuntimeException {
}
