/*
 * Checks three things: how TimeSchedule finds the selected entry, how it picks the next palette
 * colour, and what TimeStorage returns for a key with nothing saved. It runs under Robolectric so
 * that Color constants and the application context are there.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeScheduleTest {

    private static TimeEntry entry(String title, int color) {
        TimeEntry entry = new TimeEntry();
        entry.title = title;
        entry.duration = 1;
        entry.color = color;
        return entry;
    }

    /**
     * Gives the schedule a fresh empty TimeList first, so it holds only the entries passed in.
     */
    private static TimeSchedule schedule(TimeEntry... entries) {
        TimeSchedule schedule = new TimeSchedule();
        schedule.data = new TimeList();
        for (TimeEntry entry : entries) {
            schedule.addEntry(entry);
        }
        return schedule;
    }

    @Test
    public void selectionIsFoundByTitleAndLostWhenTheTitleIsGone() {
        TimeEntry work = entry("Work", Color.RED);
        TimeSchedule schedule = schedule(entry("Sleep", Color.BLUE), work);
        // This is a different object that shares only the title with work. The lookup still
        // returns the stored work at index 1, so selection matches by title, not by identity or
        // colour.
        schedule.selected = entry("Work", Color.GREEN);
        assertSame(work, schedule.getSelectedEntry());
        assertEquals(1, schedule.getSelectedIndex());

        schedule.removeEntry(work);
        assertNull(schedule.getSelectedEntry());
        assertEquals(-1, schedule.getSelectedIndex());
    }

    @Test
    public void nextColourIsTheFirstUnusedOneAndWhiteOnceAllAreUsed() {
        // Colours 0 and 2 are taken, so the first free one is COLORS[1]. After one entry per
        // palette colour is added, none is left and WHITE comes back.
        TimeSchedule schedule = schedule(entry("a", ColorPalette.COLORS[0]), entry("c", ColorPalette.COLORS[2]));
        assertEquals(ColorPalette.COLORS[1], schedule.nextUnusedColor());

        for (int i = 0; i < ColorPalette.COLORS.length; i++) {
            schedule.addEntry(entry("x" + i, ColorPalette.COLORS[i]));
        }
        assertEquals(Color.WHITE, schedule.nextUnusedColor());
    }

    @Test
    public void aMissingKeyLoadsAsAnEmptyDay() {
        // Nothing is saved under this key, yet the load gives a list whose entries can be read,
        // and that list is empty.
        assertTrue(TimeStorage.load(RuntimeEnvironment.getApplication(), "1000").entries.isEmpty());
    }
}
