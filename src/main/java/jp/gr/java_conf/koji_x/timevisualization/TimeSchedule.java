/*
 * Ties one day unit's entry list to its layout view and preferences key, plus the entry selected
 * there. Selection lookups compare titles rather than object identity. Summing durations and
 * picking a free palette color both scan the same list.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import android.graphics.Color;
import android.view.View;

public class TimeSchedule {
    public TimeEntry selected;
    public TimeList data;
    public View view;
    public String prefKey;

    /**
     * Returns the list entry whose title matches the selection, or null when nothing is selected
     * or no title matches.
     */
    public TimeEntry getSelectedEntry() {
        if (selected != null) {
            for (TimeEntry entry : data.entries) {
                if (entry.title.equals(selected.title)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Works like getSelectedEntry but returns the position; -1 means no selection or no match.
     */
    public int getSelectedIndex() {
        if (selected != null) {
            for (int i = 0; i < data.entries.size(); i++) {
                if (data.entries.get(i).title.equals(selected.title)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addEntry(TimeEntry entry) {
        data.entries.add(entry);
    }

    /**
     * Both indexes must be in range; the two entries trade places.
     */
    public void swapEntries(int i, int j) {
        TimeEntry iEntry = data.entries.get(i);
        TimeEntry jEntry = data.entries.get(j);
        data.entries.set(j, iEntry);
        data.entries.set(i, jEntry);
    }

    public TimeEntry getEntry(int i) {
        return data.entries.get(i);
    }

    public void removeEntry(TimeEntry entry) {
        // List.remove calls entry.equals on each element, so this removes the first entry with the
        // same title.
        data.entries.remove(entry);
    }

    /**
     * Returns the first entry with exactly this title, or null.
     */
    public TimeEntry findByName(String name) {
        for (TimeEntry entry : data.entries) {
            if (entry.title.equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The sum is the number of hour slots the unit's entries fill.
     */
    public int getTotalDuration() {
        int total = 0;
        for (TimeEntry entry : data.entries) {
            total += entry.duration;
        }
        return total;
    }

    private boolean isColorUsed(int checkColor) {
        for (TimeEntry entry : data.entries) {
            if (checkColor == entry.color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the palette in order and returns the first color no entry in this unit uses; white
     * once every palette color is taken.
     */
    public int nextUnusedColor() {
        for (int color : ColorPalette.COLORS) {
            if (!isColorUsed(color)) {
                return color;
            }
        }
        return Color.WHITE;
    }
}
