/*
 * A Protocol whose Content-Type is multipart/form-data with a boundary built from the creation
 * time. It keeps the FormFiles together with the CRLF and "--" pieces that a multipart body is
 * written with.
 */
package com.cyveren.lib.net;

import android.content.Context;

import java.util.List;

/**
 * A Protocol whose body is multipart/form-data; subclasses write the parts with BOUNDARY.
 */
public class UploadPicProtocol extends Protocol {

	protected List<FormFile> files;
	/**
	 * The creation time in hex makes boundaries differ between instances created in different
	 * milliseconds.
	 */
	protected String BOUNDARY = "----CyverenFormBoundary" + Long.toHexString(System.currentTimeMillis());
	protected String end = "\r\n";
	protected String twoHyphens = "--";

	public UploadPicProtocol(Context context, String url, Param param, Param headerParam, List<FormFile> files,
			boolean isCache, int cacheLevel) {
		super(context, url, param, headerParam, isCache, cacheLevel);
		this.files = files;
	}

	@Override
	protected String getContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}
}
