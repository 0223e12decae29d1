/*
 * Wraps one day unit's ordered entries for Gson; a new instance starts with an empty list.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TimeList {
    @SerializedName("a")
    public List<TimeEntry> entries;

    public TimeList() {
        this.entries = new ArrayList<>();
    }
}
