/*
 * Builds the app's form-encoded requests on top of Protocol: parameters are signed with
 * ProtocolHelper, each value is URL-encoded, and the body is sent as UTF-8 bytes.
 */
package com.cyveren.pad.webapi;

import android.content.Context;

import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CyverenProtocol extends Protocol {

	public CyverenProtocol(Context context, String url, Param param,
			Param headerParam, boolean isCache, int cacheLevel) {
		super(context, url, param, headerParam, isCache, cacheLevel);
	}

	@Override
	public String getCacheKey() {
		// The key is the MD5 of the URL plus the remaining parameters as toAscString renders them,
		// so two calls that differ only in sign_ran or code share one cache entry.
		Param params = new Param();
		params.append(this.getParam());
		params.remove("sign_ran");
		params.remove("code");
		return Tools.MD5encode(this.getUrl()+params.toAscString());
	}

	@Override
	protected byte[] getCallbackPostParam() {
		// Stays null when signing or encoding throws; the failure is then passed to
		// onCallbackException.
		byte[] postParam=null;
		try {
			Param protocolParam = getParam();
			ProtocolHelper.signParam(getUrl(), protocolParam);
			Param param = new Param();
			
			ArrayList<NameValuePair> paramList = protocolParam.toList();
			for(int i =0; i<paramList.size();i++){
				String value = paramList.get(i).getValue();
				String key = paramList.get(i).getName();
				param.append(key,URLEncoder.encode(value));
			}
			
			postParam = param.toString().getBytes("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
			this.onCallbackException(new IllegalArgumentException("Get post param error !"));
		}
		return postParam;
	}

}
