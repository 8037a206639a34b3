package com.cyveren.social.sinaweibo;

/**
 * The avatar fields of a Sina Weibo users/show answer, filled by ReflectionFactory.
 */
public class UserMessage {
	/**
	 * Names follow the JSON keys exactly, underscores included, so ReflectionFactory can fill
	 * them.
	 */
	public String avatar_large;
	public String profile_image_url;
}
