// Stand-in for the QQ Connect SDK's OpenId: the answer of the openid request.
package com.tencent.tauth.bean;

public class OpenId {
	private final String openId;

	public OpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}
}
