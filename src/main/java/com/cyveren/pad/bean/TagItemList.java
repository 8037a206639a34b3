/*
 * Parses result.tags into TagItem beans, each built by ReflectionFactory.create from one array
 * element and appended in array order. A missing result or tags key throws out of onParseJson.
 * toString reports only the count, e.g. "Tags Count : 3 " followed by a newline.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagItemList extends Bean {

    private static final long serialVersionUID = -2354985153191643119L;
    public ArrayList<TagItem> tags = new ArrayList<TagItem>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        JSONArray jsonArray = result.getJSONObject("result").getJSONArray("tags");
        for (int i = 0; i < jsonArray.length(); i++) {
            TagItem bean = (TagItem) ReflectionFactory.create(jsonArray.getJSONObject(i), TagItem.class);
            tags.add(bean);
        }
    }

    @Override
    public String toString() {
        StringBuilder tagsB = new StringBuilder();
        tagsB.append("Tags Count : ").append(tags.size()).append(" \n");
        return tagsB.toString();
    }

}
