/*
 * Holds one tag entry: type (with three TYPE_ constants), text, description, id and x/y
 * coordinates. indexX and indexY start at -1, and toString prints only the four coordinate values.
 */
package com.cyveren.pad.bean;

import com.cyveren.webapi.bean.Bean;

public class TagItem extends Bean {

    private static final long serialVersionUID = -5766604963310886752L;

    public static final int TYPE_RECIPE = 0;

    public static final int TYPE_INGREDIENTS = 1;

    public static final int TYPE_CATALOG = 2;

    public int type;

    public String text;

    public int x;

    public int y;

    public String description;

    public String id;
    
    public int indexX = -1;
    
    public int indexY = -1;

    @Override
    public String toString() {
        return "indexX: " + indexX + " indexY: " + indexY + " x: " + x + " y: " + y;
    }
}
