/*
 * Turns a recipe-list response into Recipe beans and defines the nested beans a recipe is built
 * from: tags, major/minor ingredient rows, ingredients and cooking steps. RecipeList.onParseJson
 * walks result.recipes and passes each element to Recipe.onParseJson. That method fills plain
 * fields through ReflectionFactory, then parses each nested array (major, minor, cookstep, tags,
 * comments) in its own try block, so a missing array only leaves its list empty. Recipe can also
 * build a local draft with a time-based id and serialize its major, minor and step lists back into
 * JSON strings.
 */
package com.cyveren.pad.bean;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeList extends Bean {
    private static final long serialVersionUID = 5415635098002551584L;

    public ArrayList<Recipe> recipes = new ArrayList<RecipeList.Recipe>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        // Both keys are required: org.json getJSONObject/getJSONArray throw on a missing key, and
        // that exception leaves this method. Recipe.onParseJson first looks for result.recipe,
        // finds no "result" key in a list element, and falls back to the element itself.
        JSONArray jsonArray = result.getJSONObject("result").getJSONArray("recipes");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Recipe recipe = new Recipe();
            recipe.onParseJson(jsonObj);
            // Appends without clearing, so parsing twice into the same bean leaves every recipe in
            // the list twice.
            recipes.add(recipe);
        }
    }

    /**
     * Keeps a tag's text and tagged value; toString prints text and the deprecated count, e.g.
     * "soup : 0".
     */
    public static class Tag extends Bean {
        private static final long serialVersionUID = 5354447334320988050L;
        public String text;
        public int tagged;

        @Deprecated
        public int count;

        @Override
        public String toString() {
            return new StringBuilder().append(text).append(" : ").append(count).toString();
        }

        public Tag(String text) {
            this.text = text;
        }

        public Tag() {}
    }

    /**
     * One ingredient row with a title and note; Recipe keeps both its major and minor lists as
     * this type. checked starts at 0 and type at -1.
     */
    public static class Major extends Bean {

        private static final long serialVersionUID = -4799730942451565704L;

        public int checked = 0;

        public int type = -1;

        public String title;

        public String note;

        public Ingredient ingredient;

        @Override
        public String toString() {
            return title + " " + note;
        }
    }

    /**
     * Ingredients can nest through children. The String constructor sets id to -1, while the
     * no-argument one leaves it at 0.
     */
    public static class Ingredient extends Bean {
        private static final long serialVersionUID = 4417147950826947579L;

        public int id;

        public String name;

        public ArrayList<Ingredient> children = new ArrayList<RecipeList.Ingredient>();

        public Ingredient() {}

        public Ingredient(String text) {
            this.id = -1;
            this.name = text;
        }
    }

    /**
     * Orders steps by ascending position, so sorting a step list puts the lowest position first.
     */
    public static class RecipeStep extends Bean implements Comparable<RecipeStep> {

        private static final long serialVersionUID = -2627996271393856592L;

        /**
         * 本地ID
         */
        public long local_id;

        public long recipe_local_id;

        public int upload_state;

        public long last_modify_image_time;

        /**
         * Uses the current millisecond, so two steps built within the same millisecond get equal
         * ids and getStepByLocalId returns the first of them.
         */
        public static long buildLocalId() {

            return System.currentTimeMillis();
        }

        public int position;

        public String content;

        public String image;

        public String thumb;

        public String local_path;

        /**
         * position, content and image are required, and getInt/getString throw if they are
         * missing. thumb is optional: when it can't be read, it is derived from image below.
         */
        @Override
        protected void onParseJson(JSONObject result) throws Exception {
            position = result.getInt("position");
            content = result.getString("content");
            image = result.getString("image");
            try {
                thumb = result.getString("thumb");
            } catch (Exception e) {
                e.printStackTrace();
                if (Tools.isEmptyString(image)) {
                    // Returns with thumb still null, which also skips the replace below that would
                    // fail on null.
                    return;
                }

                // Inserts 120_ after the last slash, e.g. "a/b/x.jpg" becomes "a/b/120_x.jpg",
                // and before a name without one.
                int end = image.lastIndexOf("/") + 1;
                String header = image.substring(0, end);
                thumb = header + "120_" + image.substring(end);
            }
            // Runs on a server thumb as well as a derived one and replaces every "120_", e.g.
            // "a/b/120_x.jpg" becomes "a/b/140_x.jpg".
            thumb = thumb.replace("120_", "140_");
        }

        @Override
        public int compareTo(RecipeStep another) {
            if (another.position < position) {
                return 1;
            } else if (another.position > position) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * One recipe with its author, image paths, counters, ingredient lists, steps, tags and
     * comments. major and minor hold Major rows, recents and olds hold parsed comments, and
     * local_id and upload_state belong to the local draft workflow.
     */
    public static class Recipe extends Bean {

        private static final long serialVersionUID = -5874179862173446589L;

        /**
         * 本地ID
         */
        public long local_id;

        public String modify_time;
        public String create_time;

        public int upload_state;

        public String title;

        public int cook_id;

        public String photo_path;
        public String thumb_path;
        public String local_image_path;

        public String time;

        public String cook_difficulty;

        public ArrayList<Major> major = new ArrayList<RecipeList.Major>();

        public ArrayList<Major> minor = new ArrayList<RecipeList.Major>();

        public String majorText = "";

        public String minorText = "";

        public String cookstory;

        public String cook_time;

        public String tips;

        public int favo_counts = -1;

        public int collect_status = -1;

        public int thumb_height;

        public int comments_count = -1;

        public String author;

        public String image;

        public String author_id;

        public String author_photo;

        public int author_verified;

        public int clicks;

        public ArrayList<Tag> tags = new ArrayList<RecipeList.Tag>();

        public ArrayList<RecipeStep> steps = new ArrayList<RecipeList.RecipeStep>();

        public ArrayList<CommentList.Comment> recents = new ArrayList<CommentList.Comment>();

        public ArrayList<CommentList.Comment> olds = new ArrayList<CommentList.Comment>();

        /**
         * Same millisecond-based scheme as RecipeStep.buildLocalId, and buildDraft assigns the
         * same kind of value directly.
         */
        public static long buildLocalId() {
            return System.currentTimeMillis();
        }

        /**
         * Linear scan that returns the first step with a matching local_id, or null when none
         * matches or steps is empty.
         */
        public RecipeStep getStepByLocalId(long localId) {
            for (RecipeStep step : steps) {
                if (step.local_id == localId) {
                    return step;
                }
            }
            return null;
        }

        /**
         * New draft with empty lists, local_id set to the current millis and modify_time formatted
         * as "yyyy-MM-dd HH:mm:ss" in the default time zone. All other fields keep their declared
         * defaults.
         */
        public static Recipe buildDraft() {
            Recipe r = new Recipe();
            r.local_id = System.currentTimeMillis();
            java.util.Date date = new java.util.Date();
            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            r.modify_time = dateFormat.format(date);
            return r;
        }

        /**
         * 获取最后一个有图片的步骤的网络图片
         */
        public String getStepNetImage() {

            // Walks from the last step backward, e.g. images ["a", "b", ""] give "b". Returns null
            // when no step has an image.
            for (int i = steps.size() - 1; i >= 0; i--) {
                RecipeStep step = steps.get(i);
                if (!Tools.isEmptyString(step.image)) {
                    return step.image;
                }
            }
            return null;
        }

        public String getStepLocalImage() {

            // Same backward scan as getStepNetImage, but over local_path instead of the network
            // image.
            for (int i = steps.size() - 1; i >= 0; i--) {
                RecipeStep step = steps.get(i);
                if (!Tools.isEmptyString(step.local_path)) {
                    return step.local_path;
                }
            }
            return null;
        }

        public void setLocalImagePath(String path) {
            this.local_image_path = path;
        }

        /**
         * Serializes each minor row as {title, note}. A JSONException drops only that row, and an
         * empty list gives "[]".
         */
        public String getMinorJsonString() {
            JSONArray minorArray = new JSONArray();
            for (int i = 0; i < this.minor.size(); i++) {
                JSONObject minorObj = new JSONObject();
                try {
                    minorObj.put("title", minor.get(i).title);
                    minorObj.put("note", minor.get(i).note);
                    minorArray.put(minorObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return minorArray.toString();
        }

        /**
         * Same {title, note} serialization as getMinorJsonString, applied to major.
         */
        public String getMajorJsonString() {
            JSONArray majorArray = new JSONArray();
            for (int i = 0; i < this.major.size(); i++) {
                JSONObject majorObj = new JSONObject();
                try {
                    majorObj.put("title", major.get(i).title);
                    majorObj.put("note", major.get(i).note);
                    majorArray.put(majorObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return majorArray.toString();
        }

        /**
         * position is written as a string, e.g. 3 becomes "3". Each field is put in its own try,
         * so a failing field still leaves the other fields and the step object in the array.
         */
        public String getStepJsonString() {
            JSONArray array = new JSONArray();
            for (int i = 0; i < steps.size(); i++) {
                Logger.e(steps.toString());
                JSONObject stepObj = new JSONObject();
                try {
                    stepObj.put("position", "" + steps.get(i).position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    stepObj.put("content", steps.get(i).content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    stepObj.put("image", steps.get(i).image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                array.put(stepObj);
            }
            return array.toString();
        }

        /**
         * Joins tag texts, each followed by a space, e.g. "soup", "quick" give "soup quick " with
         * a trailing space.
         */
        public String getTags() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i).text;

                sb.append(tag);
                sb.append(" ");
            }
            return sb.toString();
        }

        /**
         * Joins the trimmed non-empty titles, e.g. " egg ", "", "salt" give "egg salt ". Unlike
         * getMinorToString, the emptiness check runs before trimming.
         */
        public String getMajorToString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < major.size(); i++) {
                if (!Tools.isEmptyString(major.get(i).title)) {
                    sb.append(major.get(i).title.trim());
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        public String getMinorToString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < minor.size(); i++) {
                // Trims before the emptiness check, so a title of only spaces is skipped.
                if (minor.get(i).title != null && !Tools.isEmptyString(minor.get(i).title.trim())) {
                    sb.append(minor.get(i).title.trim());
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        @Override
        protected void onParseJson(JSONObject jsonObj) throws Exception {
            try {
                JSONObject recipeObj = jsonObj.getJSONObject("result");
                recipeObj = recipeObj.getJSONObject("recipe");
                if (recipeObj != null)
                    jsonObj = recipeObj;
            } catch (Exception e) {}

            ReflectionFactory.fillProperty(jsonObj, this);
            // Turns a literal "null" string from the server into an empty story.
            if (cookstory != null && cookstory.equals("null")) {
                cookstory = "";
            }
            // If either path is missing, both are rebuilt from image: thumb_path takes image as
            // is, and photo_path drops every "170_", e.g. "p/170_a.jpg" gives photo "p/a.jpg".
            if (Tools.isEmptyString(photo_path) || Tools.isEmptyString(thumb_path)) {
                if (image != null) {
                    thumb_path = image;
                    photo_path = image.replace("170_", "");
                }
            }
            if (!Tools.isEmptyString(thumb_path)) {
                Logger.e("-------------thumb_path--------" + thumb_path);
                // Example: "p/125_a.jpg" becomes "p/170_a.jpg". Paths without "125_" stay
                // unchanged.
                thumb_path = thumb_path.replace("125_", "170_");
            }

            try {
                // A failure partway through keeps the rows already added and silently stops, and
                // this holds for each array block below.
                JSONArray major = jsonObj.getJSONArray("major");
                for (int j = 0; j < major.length(); j++) {
                    JSONObject obj = major.getJSONObject(j);
                    Major m = new Major();
                    ReflectionFactory.fillProperty(obj, m);
                    this.major.add(m);
                }
            } catch (Exception e) {}

            try {
                JSONArray minor = jsonObj.getJSONArray("minor");
                for (int j = 0; j < minor.length(); j++) {

                    JSONObject obj = minor.getJSONObject(j);

                    Major m = new Major();
                    ReflectionFactory.fillProperty(obj, m);

                    this.minor.add(m);
                }
            } catch (Exception e) {}

            try {
                JSONArray childrenArray = jsonObj.getJSONArray("cookstep");
                for (int j = 0; j < childrenArray.length(); j++) {
                    JSONObject childObj = childrenArray.getJSONObject(j);
                    RecipeStep step = new RecipeStep();
                    // RecipeStep.onParseJson throws when position, content or image is missing.
                    // That ends the loop, so neither that step nor any later one is added.
                    step.onParseJson(childObj);
                    // Steps with neither an image nor content are dropped.
                    if (!Tools.isEmptyString(step.image) || !Tools.isEmptyString(step.content))
                        steps.add(step);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                JSONArray childrenArray = jsonObj.getJSONArray("tags");
                for (int j = 0; j < childrenArray.length(); j++) {
                    JSONObject childObj = childrenArray.getJSONObject(j);
                    // Tags are built with ReflectionFactory.create rather than filled into a new
                    // instance, and the result is cast to Tag.
                    Tag tag = (Tag) ReflectionFactory.create(childObj, Tag.class);
                    tags.add(tag);
                }
            } catch (Exception e) {}

            try {
                // recent_comments and old_comments are parsed the same way into separate lists,
                // and each stays empty if its key is absent.
                JSONArray recentArray = jsonObj.getJSONArray("recent_comments");
                for (int i = 0; i < recentArray.length(); i++) {
                    CommentList.Comment comment = new CommentList.Comment();
                    JSONObject recentObj = recentArray.getJSONObject(i);
                    ReflectionFactory.fillProperty(recentObj, comment);
                    recents.add(comment);
                }
            } catch (Exception e) {}
            try {
                JSONArray oldArray = jsonObj.getJSONArray("old_comments");
                for (int i = 0; i < oldArray.length(); i++) {
                    CommentList.Comment comment = new CommentList.Comment();
                    JSONObject oldObj = oldArray.getJSONObject(i);
                    ReflectionFactory.fillProperty(oldObj, comment);
                    olds.add(comment);
                }
            } catch (Exception e) {}

        }

    }

}
