/*
 * Reads result.userid from a registration response into userid; a missing result object or key
 * throws from onParseJson.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserRegistBean extends Bean {

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        userid = result.getJSONObject("result").getString("userid");
    }

    private static final long serialVersionUID = 4447014503282963711L;
    
    public String userid;

}
