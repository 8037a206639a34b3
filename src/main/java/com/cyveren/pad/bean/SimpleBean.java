/*
 * Reads the top-level "result" value as a string; a missing key makes getString throw from
 * onParseJson.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class SimpleBean extends Bean {
    private static final long serialVersionUID = 1025676576844521124L;
    public String result;

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        this.result = result.getString("result");
    }

}
