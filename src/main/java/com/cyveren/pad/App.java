/*
 * Application object that keeps the main TagItemList in memory; getTagItemList returns null until
 * setMainTags is called.
 */
package com.cyveren.pad;

import android.app.Application;

import com.cyveren.pad.bean.TagItemList;

public class App extends Application {
	
	private TagItemList tags;
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public void setMainTags(TagItemList tags) {
		this.tags = tags;
	}
	
	public TagItemList getTagItemList() {
		return tags;
	}
	
}
