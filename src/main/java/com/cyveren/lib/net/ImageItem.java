/*
 * A FormFile whose content type is always image/jpeg.
 */
package com.cyveren.lib.net;

public class ImageItem extends FormFile {

	public ImageItem(String fileName, byte[] data, String formName) {
		super(fileName, data, formName, "image/jpeg");
	}
}
