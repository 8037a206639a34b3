// Stand-in for the QQ Connect SDK's Callback: the answer of an API request.
package com.tencent.tauth.http;

public interface Callback {
	public void onSuccess(Object obj);

	public void onFail(int ret, String msg);
}
