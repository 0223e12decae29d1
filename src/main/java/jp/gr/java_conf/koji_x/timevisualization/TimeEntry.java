/*
 * Holds one named block of hours and its color, stored by Gson under short keys. Both equals and
 * toString go by title, so list lookups match entries by name.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import com.google.gson.annotations.SerializedName;

public class TimeEntry {
    @SerializedName("a")
    public String title;
    @SerializedName("b")
    public int duration;
    @SerializedName("c")
    public int color;

    @Override
    public boolean equals(Object obj) {
        return title.equals(obj.toString());
    }

    @Override
    public String toString() {
        return title;
    }
}
