// Stand-in for the Renren Connect SDK's RequestListener: the answer of an API request.
package com.renren.api.connect.android;

import com.renren.api.connect.android.exception.RenrenError;

public interface RequestListener {
	public void onComplete(String response);

	public void onRenrenError(RenrenError renrenError);

	public void onFault(Throwable fault);
}
