/*
 * Mutable list entry; toString shows displayName, or name when displayName is null or empty.
 */
package sk.raltelin.woods_converter;

import android.text.TextUtils;

public class ListItem {
    public String name;
    public String displayName;
    public String note;
    public Float score;
    public int woodId;
    public int groupId;
    public boolean favorite = false;

    @Override
    public String toString() {
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }
}
