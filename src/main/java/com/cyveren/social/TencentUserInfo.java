package com.cyveren.social;

/**
 * The "data" of a Tencent Weibo user info answer, filled by ReflectionFactory.
 */
public class TencentUserInfo {
	/**
	 * Field names match the JSON keys, so renaming one stops it being filled.
	 */
	public String nick;
	public String sex;
	public String openid;
	public String head;
	public String name;
}
