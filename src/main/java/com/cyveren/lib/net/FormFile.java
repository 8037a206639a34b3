/*
 * Holds the file name, bytes, form field name and content type of one multipart part, exactly as
 * the constructor receives them.
 */
package com.cyveren.lib.net;

/**
 * One file part of a multipart upload.
 */
public class FormFile {

	private String filname;
	private byte[] data;
	private String formname;
	private String contentType;

	public FormFile(String filname, byte[] data, String formname, String contentType) {
		this.filname = filname;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFormname() {
		return formname;
	}

	public String getFilname() {
		return filname;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}
}
