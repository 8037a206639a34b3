/*
 * Reads result.sign.validate into sign.validate. result is required, but a missing sign object or
 * flag is swallowed and validate keeps its default true.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

import org.json.JSONObject;

public class UserAppBasicBean extends Bean {

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONObject jsonObject = result.getJSONObject("result");
        
        try {
            sign.validate = jsonObject.getJSONObject("sign").getBoolean("validate");
        } catch (Exception e) {
        }
        
    }

    private static final long serialVersionUID = 4447014503282963711L;
    
    public SignValidate sign = new SignValidate();
    
    /**
     * An inner (non-static) class, so each SignValidate instance belongs to an enclosing
     * UserAppBasicBean.
     */
    public class SignValidate {
        public boolean validate = true;
    }

}
