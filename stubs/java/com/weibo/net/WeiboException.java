// Stand-in for the Sina Weibo SDK's WeiboException: an error answered by the Weibo API.
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
