/*
 * Drives MainActivity the way a user would: days are seeded through TimeStorage or raw
 * preferences, slots are tapped or long-pressed, and dialogs are filled and confirmed. Results are
 * checked both in the saved lists and in each hour slot's text, fill colour, frame drawable and
 * tag. Day view 1 shows the list saved under "1000" and day view 2 the one under "2000". After
 * every UI action the main looper is idled, so posted work and dialog callbacks have run before
 * anything is asserted.
 */
package jp.gr.java_conf.koji_x.timevisualization.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.gr.java_conf.koji_x.timevisualization.ColorPalette;
import jp.gr.java_conf.koji_x.timevisualization.R;
import jp.gr.java_conf.koji_x.timevisualization.TimeEntry;
import jp.gr.java_conf.koji_x.timevisualization.TimeList;
import jp.gr.java_conf.koji_x.timevisualization.TimeStorage;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private static TimeEntry entry(String title, int hours, int color) {
        TimeEntry entry = new TimeEntry();
        entry.title = title;
        entry.duration = hours;
        entry.color = color;
        return entry;
    }

    /**
     * Saves one day's list under the key before start(), so the activity loads it as if from an
     * earlier run.
     */
    private static void store(String key, TimeEntry... entries) {
        TimeList list = new TimeList();
        for (TimeEntry entry : entries) {
            list.entries.add(entry);
        }
        TimeStorage.save(RuntimeEnvironment.getApplication(), list, key);
    }

    private static TimeList stored(String key) {
        return TimeStorage.load(RuntimeEnvironment.getApplication(), key);
    }

    /**
     * Runs the tasks queued on the main looper. Without it, clicks, dialog callbacks and spinner
     * selections would not yet show when the next assertion reads the UI.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Both day layouts use the same id names, text_view_time1 to text_view_time24. The id is
     * therefore resolved by name and searched only inside the chosen day view.
     */
    private TextView slot(int day, int hour) {
        View dayView = activity.findViewById(day == 1 ? R.id.day_unit1 : R.id.day_unit2);
        int id = activity.getResources().getIdentifier("text_view_time" + hour, "id", activity.getPackageName());
        return dayView.findViewById(id);
    }

    /**
     * Sends a down touch and then an up touch, so the tap goes through the view's touch dispatch
     * instead of calling its click listener directly.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText titleField() {
        return dialog().findViewById(R.id.edit_text_title);
    }

    private static NumberPicker picker() {
        return dialog().findViewById(R.id.number_picker_dialog_time);
    }

    private static void ok(String title, int hours) {
        titleField().setText(title);
        picker().setValue(hours);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A long press opens a list dialog. The tests use position 0 for edit and position 1 for
     * delete.
     */
    private void longPressMenu(TextView slot, int position) {
        slot.performLongClick();
        idle();
        ListView items = dialog().getListView();
        shadowOf(items).performItemClick(position);
        idle();
    }

    /**
     * Reads the colour last set on the drawable that the slot's background currently shows. This
     * holds either the entry's colour or the empty time_bg colour.
     */
    private static int fill(TextView slot) {
        return shadowOf((android.graphics.drawable.GradientDrawable) slot.getBackground().getCurrent())
                .getLastSetColor();
    }

    private static int frame(TextView slot) {
        return shadowOf(slot.getBackground()).getCreatedFromResId();
    }

    /**
     * Flattens a list to title:hours pairs in order, for example "Sleep:8 Work:9", so one
     * assertion checks both order and durations.
     */
    private static String titles(TimeList list) {
        StringBuilder sb = new StringBuilder();
        for (TimeEntry entry : list.entries) {
            sb.append(entry.title).append(':').append(entry.duration).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void startDrawsBothSavedDaysWithButtonsDisabled() {
        // Raw JSON is written straight into the preferences file under both day keys, so start()
        // must parse what is stored there.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefTimeVisual", Context.MODE_PRIVATE).edit()
                .putString("1000", "{\"a\":[{\"a\":\"Sleep\",\"b\":2,\"c\":" + Color.BLUE + "}]}")
                .putString("2000", "{\"a\":[{\"a\":\"Work\",\"b\":1,\"c\":" + Color.RED + "}]}")
                .commit();
        start();

        assertEquals("Sleep", slot(1, 1).getText().toString());
        // Sleep spans hours 1 and 2, but only its first slot shows the title. Slot 2 has blank
        // text with Sleep's blue fill, and hour 3, past every entry, keeps the time_bg colour.
        assertEquals("", slot(1, 2).getText().toString());
        assertEquals(Color.BLUE, fill(slot(1, 2)));
        assertEquals("Work", slot(2, 1).getText().toString());
        assertEquals(Color.RED, fill(slot(2, 1)));
        assertEquals(activity.getColor(R.color.time_bg), fill(slot(1, 3)));
        // A slot outside any entry has no tag, and with nothing selected both move buttons start
        // disabled.
        assertNull(slot(2, 2).getTag());
        assertFalse(activity.findViewById(R.id.button_up).isEnabled());
        assertFalse(activity.findViewById(R.id.button_down).isEnabled());
    }

    @Test
    public void tappingEmptySlotsAddsEntriesWithFreeHoursAndUnusedColours() {
        start();
        tap(slot(1, 1));
        assertEquals(24, picker().getMaxValue());
        ok("", 3);
        assertTrue(stored("1000").entries.isEmpty());

        tap(slot(1, 1));
        ok("Sleep", 8);
        // Sleep is selected now; adding another entry must not touch it.
        tap(slot(1, 9));
        assertEquals("", titleField().getText().toString());
        // Sleep takes 8 of the 24 hours, so at most 16 are offered. The title field is empty
        // because tapping a free slot adds an entry rather than editing the selection.
        assertEquals(16, picker().getMaxValue());
        ok("Work", 9);
        // Work is selected and can move up; adding a third must still add a new entry.
        tap(slot(1, 18));
        assertEquals("", titleField().getText().toString());
        // Sleep 8 plus Work 9 end at hour 17, so hour 18 is the first free slot. The picker
        // defaults to 1, and no slot from 1 to 17 shows the selected frame.
        assertEquals(1, picker().getValue());
        for (int hour = 1; hour <= 17; hour++) {
            assertEquals(R.drawable.time_frame_normal, frame(slot(1, hour)));
        }
        ok("Meal", 2);

        assertEquals("Sleep:8 Work:9 Meal:2", titles(stored("1000")));
        // Each new entry takes the next unused palette colour: Work got COLORS[1], seen in slot
        // 17, and Meal got COLORS[2].
        assertEquals(ColorPalette.COLORS[2], stored("1000").entries.get(2).color);
        assertEquals("Meal", slot(1, 18).getText().toString());
        assertEquals(ColorPalette.COLORS[1], fill(slot(1, 17)));
    }

    @Test
    public void spinnerListsEachTitleOnceAndPicksIntoTheField() {
        store("1000", entry("Sleep", 8, Color.BLUE), entry("Work", 9, Color.RED));
        store("2000", entry("Work", 9, Color.RED), entry("Meal", 1, Color.GREEN));
        start();
        tap(slot(2, 24));
        Spinner spinner = dialog().findViewById(R.id.spinner_title);

        // The placeholder plus Sleep, Work and Meal make 4 items, even though Work is on both
        // days. Meal, found only on day 2, comes last.
        assertEquals(4, spinner.getCount());
        assertEquals(activity.getString(R.string.unselected), spinner.getItemAtPosition(0).toString());
        assertEquals("Meal", spinner.getItemAtPosition(3).toString());
        assertEquals("", titleField().getText().toString());
        spinner.setSelection(3);
        idle();
        assertEquals("Meal", titleField().getText().toString());
        // Going back to the placeholder leaves the typed title alone.
        spinner.setSelection(0);
        idle();
        assertEquals("Meal", titleField().getText().toString());
    }

    @Test
    public void tappingAnEntrySelectsAllItsSlotsAndEnablesTheRightButtons() {
        store("1000", entry("Sleep", 2, Color.BLUE), entry("Work", 2, Color.RED), entry("Meal", 1, Color.GREEN));
        start();
        View up = activity.findViewById(R.id.button_up);
        View down = activity.findViewById(R.id.button_down);

        // Entries fill the hours in order: Sleep 1–2, Work 3–4, Meal 5. Tapping hour 4 frames both
        // Work slots as selected while their fill stays red, and a middle entry can move either
        // way.
        tap(slot(1, 4));
        assertEquals(R.drawable.time_frame_selected, frame(slot(1, 3)));
        assertEquals(R.drawable.time_frame_selected, frame(slot(1, 4)));
        assertEquals(Color.RED, fill(slot(1, 3)));
        assertEquals(R.drawable.time_frame_normal, frame(slot(1, 1)));
        assertTrue(up.isEnabled());
        assertTrue(down.isEnabled());

        tap(slot(1, 1));
        assertEquals(R.drawable.time_frame_normal, frame(slot(1, 3)));
        // Sleep is first, so only down is enabled. Meal, at hour 5, is last, so only up is
        // enabled.
        assertFalse(up.isEnabled());
        assertTrue(down.isEnabled());

        tap(slot(1, 5));
        assertTrue(up.isEnabled());
        assertFalse(down.isEnabled());
    }

    @Test
    public void upAndDownSwapTheSelectedEntryAndKeepItSelected() {
        store("2000", entry("Sleep", 2, Color.BLUE), entry("Work", 1, Color.RED));
        start();
        // Hour 3 is Work. Moving it up puts Work at hour 1 with the selected frame, and as the
        // first entry it can then only move down.
        tap(slot(2, 3));
        activity.findViewById(R.id.button_up).performClick();
        idle();

        assertEquals("Work:1 Sleep:2", titles(stored("2000")));
        assertEquals("Work", slot(2, 1).getText().toString());
        assertEquals(R.drawable.time_frame_selected, frame(slot(2, 1)));
        assertFalse(activity.findViewById(R.id.button_up).isEnabled());
        assertTrue(activity.findViewById(R.id.button_down).isEnabled());

        activity.findViewById(R.id.button_down).performClick();
        idle();
        assertEquals("Sleep:2 Work:1", titles(stored("2000")));
        assertEquals(R.drawable.time_frame_selected, frame(slot(2, 3)));
    }

    @Test
    public void editFromTheMenuChangesTitleAndHours() {
        store("1000", entry("Sleep", 8, Color.BLUE), entry("Work", 9, Color.RED));
        start();
        // Hour 10 lies in Work (hours 9–17). Item 0 pre-fills Work's title and its 9 hours. The
        // maximum is 16, that is 24 minus Sleep's 8, because Work's own hours count as free.
        longPressMenu(slot(1, 10), 0);

        assertEquals("Work", titleField().getText().toString());
        assertEquals(9, picker().getValue());
        assertEquals(16, picker().getMaxValue());
        ok("Study", 4);
        assertEquals("Sleep:8 Study:4", titles(stored("1000")));
        assertEquals("Study", slot(1, 9).getText().toString());
        assertNull(slot(1, 13).getTag());
    }

    @Test
    public void renamingToAnotherEntryOfTheDayMergesIntoIt() {
        store("1000", entry("Sleep", 8, Color.BLUE), entry("Work", 9, Color.RED), entry("Meal", 1, Color.GREEN));
        store("2000", entry("Meal", 2, Color.GREEN));
        start();
        // Hour 18 is Meal. Renaming it to Sleep removes the day's existing Sleep, while the edited
        // entry keeps its green colour and its place after Work. Day 2 is left untouched.
        longPressMenu(slot(1, 18), 0);
        ok("Sleep", 5);

        assertEquals("Work:9 Sleep:5", titles(stored("1000")));
        assertEquals(Color.GREEN, stored("1000").entries.get(1).color);
        assertEquals("Meal:2", titles(stored("2000")));
    }

    @Test
    public void deleteFromTheMenuRemovesTheEntry() {
        store("1000", entry("Sleep", 8, Color.BLUE), entry("Work", 9, Color.RED));
        start();
        // Hour 2 is in Sleep, and item 1 deletes it. Work moves up to fill hours 1–9, slot 10 is
        // left empty, and with no selection up stays disabled.
        longPressMenu(slot(1, 2), 1);

        assertEquals("Work:9", titles(stored("1000")));
        assertEquals("Work", slot(1, 1).getText().toString());
        assertNull(slot(1, 10).getTag());
        assertFalse(activity.findViewById(R.id.button_up).isEnabled());
    }

    @Test
    public void bothDaysSurviveARestart() {
        start();
        tap(slot(1, 1));
        ok("Sleep", 7);
        tap(slot(2, 1));
        ok("Work", 3);
        // This second start() builds a new activity that must read both days back from storage.
        // Sleep's 7 hours reach slot 7, and Work's 3 stop before slot 4.
        start();

        assertEquals("Sleep", slot(1, 1).getText().toString());
        assertEquals("Sleep", ((TimeEntry) slot(1, 7).getTag()).title);
        assertEquals("Work", slot(2, 1).getText().toString());
        assertNull(slot(2, 4).getTag());
    }

    @Test
    public void bannerIsLoadedHiddenUnderTheDialogAndFollowsTheActivity() {
        // The controller is kept so the test can drive pause, resume and destroy and then check
        // the banner's fields.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AdView adView = activity.findViewById(R.id.adView);
        assertTrue(adView.loadedRequest != null);

        tap(slot(1, 1));
        assertEquals(View.INVISIBLE, adView.getVisibility());
        dialog().dismiss();
        idle();
        assertEquals(View.VISIBLE, adView.getVisibility());

        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertFalse(adView.paused);
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
    }

    @Test
    public void pickerMaximumCountsHoursFreedByTheEditAndByATypedTitle() {
        store("1000", entry("Sleep", 3, Color.BLUE), entry("Work", 5, Color.RED), entry("Rest", 12, Color.GREEN));
        start();
        // Day 1 uses 3+5+12 = 20 hours, leaving 4. Editing Sleep adds back its own 3, for 7.
        // Typing Work's title also frees Work's 5, for 12, since the edit would merge into Work.
        longPressMenu(slot(1, 1), 0);
        assertEquals(7, picker().getMaxValue());
        titleField().setText("Work");
        assertEquals(12, picker().getMaxValue());
        titleField().setText("Sleep");
        assertEquals(7, picker().getMaxValue());
        dialog().dismiss();

        tap(slot(1, 24));
        // A new entry starts from the 4 free hours, and typing Rest frees its 12, giving 16.
        assertEquals(4, picker().getMaxValue());
        titleField().setText("Rest");
        assertEquals(16, picker().getMaxValue());
    }

    @Test
    public void entriesPastTheLastHourAreCutOff() {
        // Work's 20 hours leave 4, so Sleep shows in hours 21–24 and is cut at the last slot. Meal
        // has no slot left.
        store("1000", entry("Work", 20, Color.RED), entry("Sleep", 6, Color.BLUE), entry("Meal", 1, Color.GREEN));
        start();

        assertEquals("Sleep", slot(1, 21).getText().toString());
        assertEquals("Sleep", ((TimeEntry) slot(1, 24).getTag()).title);
        assertEquals(Color.BLUE, fill(slot(1, 24)));
    }
}
