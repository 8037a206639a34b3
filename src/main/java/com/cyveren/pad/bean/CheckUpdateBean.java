/*
 * Reads url and changelog from the "result" object of an update-check response; if either key is
 * missing, getString throws and parsing fails.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class CheckUpdateBean extends Bean {

    private static final long serialVersionUID = 8116504164989696072L;
    public String url;
    public String changelog;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {

        JSONObject r = result.getJSONObject("result");
        url = r.getString("url");
        changelog = r.getString("changelog");

    }

}
