/*
 * Shows two day units of 24 hour slots each and lets the user fill them with named, colored time
 * entries. Each unit's list is loaded from preferences on create, drawn into consecutive slots,
 * and saved after every change. currentSchedule is the shared state: focus, long press and clicks
 * on empty slots rebuild it from the touched slot. The up and down buttons, the edit dialog and
 * delete all act on its list and selection. Each slot keeps its entry in the view tag, which is
 * how a touch is traced back to data.
 */
package jp.gr.java_conf.koji_x.timevisualization.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.koji_x.timevisualization.AdLoader;
import jp.gr.java_conf.koji_x.timevisualization.R;
import jp.gr.java_conf.koji_x.timevisualization.TimeEntry;
import jp.gr.java_conf.koji_x.timevisualization.TimeList;
import jp.gr.java_conf.koji_x.timevisualization.TimeSchedule;
import jp.gr.java_conf.koji_x.timevisualization.TimeStorage;

public class MainActivity extends Activity {
    /**
     * These slot ids are shared by both day-unit layouts. Their count of 24 caps how many hours
     * are drawn and matches the 24 used as the dialog's hour limit.
     */
    private static final int[] TIME_VIEW_IDS = {
            R.id.text_view_time1,
            R.id.text_view_time2,
            R.id.text_view_time3,
            R.id.text_view_time4,
            R.id.text_view_time5,
            R.id.text_view_time6,
            R.id.text_view_time7,
            R.id.text_view_time8,
            R.id.text_view_time9,
            R.id.text_view_time10,
            R.id.text_view_time11,
            R.id.text_view_time12,
            R.id.text_view_time13,
            R.id.text_view_time14,
            R.id.text_view_time15,
            R.id.text_view_time16,
            R.id.text_view_time17,
            R.id.text_view_time18,
            R.id.text_view_time19,
            R.id.text_view_time20,
            R.id.text_view_time21,
            R.id.text_view_time22,
            R.id.text_view_time23,
            R.id.text_view_time24,
    };

    /**
     * Containers of the two units; each one also serves as TimeSchedule.view for its unit.
     */
    private LinearLayout dayUnitLayout1;
    private LinearLayout dayUnitLayout2;

    /**
     * Lists loaded for the two units. TimeSchedule.data points at one of these same objects, so
     * edits made through a schedule change them directly.
     */
    private TimeList unit1Data;
    private TimeList unit2Data;

    /**
     * Holds the unit and selection that the buttons, dialog and delete act on. It stays null until
     * the first focus, long press or empty-slot click.
     */
    private TimeSchedule currentSchedule;

    /**
     * Last slot passed to highlightView; the empty-slot click uses it to tell whether a slot may
     * still hold focus.
     */
    TextView selectedView;
    /**
     * True until a slot first gains focus; that first focus goes to the up button instead of
     * selecting an entry.
     */
    private boolean firstFocus = true;

    private Button upButton;
    private Button downButton;

    private AdView adView;

    /**
     * Builds the dialog body: a title field, an hour picker capped so the unit's total stays
     * within 24, and a spinner of titles from both units that fills in the title field.
     */
    private View createTimeDialogView(String currentTitle, int duration) {
        final View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.input_dialog, findViewById(R.id.input_dialog));
        final EditText editText = dialogView.findViewById(R.id.edit_text_title);
        final NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker_dialog_time);

        // 時間ピッカー設定
        editText.setText(currentTitle);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = editText.getText().toString();
                numberPicker.setMinValue(1);
                // The cap follows what OK would do with the typed name. Hours of the selected
                // entry are freed. So are the hours of another entry with that name, which OK
                // would remove. Example: total 20, selected entry 3 hours, typed name of another
                // entry with 5 hours gives 24 - 20 + 3 + 5 = 12.
                int max = 24 - currentSchedule.getTotalDuration();
                TimeEntry selected = currentSchedule.getSelectedEntry();
                if (selected != null) {
                    max += selected.duration;
                    TimeEntry matchByName = currentSchedule.findByName(name);
                    if (matchByName != null && !selected.title.equals(name)) {
                        max += matchByName.duration;
                    }
                } else {
                    // With no selection, a matching name means OK updates that entry, so its hours
                    // are freed as well.
                    TimeEntry matchByName = currentSchedule.findByName(name);
                    if (matchByName != null) {
                        max += matchByName.duration;
                    }
                }
                numberPicker.setMaxValue(max);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The starting cap frees the hours of the entry being edited; a new entry, with an empty
        // title, frees nothing. Example: total 20 gives 24 - 17 = 7 when editing a 3-hour entry,
        // and 4 when adding a new one.
        int usedDuration = currentTitle.isEmpty() ? 0 : duration;
        numberPicker.setMinValue(1);
        int max = 24 - (currentSchedule.getTotalDuration() - usedDuration);
        numberPicker.setMaxValue(max);
        numberPicker.setValue(duration);

        // spinner生成
        Spinner spinner = dialogView.findViewById(R.id.spinner_title);
        if (currentSchedule.data.entries != null) {
            List<TimeEntry> choices = buildChoices();
            ArrayAdapter<TimeEntry> timeDataAdapter =
                    new ArrayAdapter<>(getApplicationContext(), R.layout.list_item_time_data, choices);
            spinner.setAdapter(timeDataAdapter);
            TimeEntry current = new TimeEntry();
            current.title = currentTitle;
            // indexOf calls current.equals, which compares titles, so this finds the choice whose
            // title is in the dialog, or -1 if there is none.
            int idx = choices.indexOf(current);
            spinner.setSelection(idx);
        }
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Spinner spinner = (Spinner) parent;
                        // The focusable flag records whether the first callback has passed. That
                        // callback comes from the initial display, not from the user, and only
                        // sets the flag, so the starting title is kept.
                        if (spinner.isFocusable()) {
                            // 選択操作を反映
                            TimeEntry selected = (TimeEntry) spinner.getSelectedItem();
                            // Choosing the placeholder leaves the typed title unchanged.
                            if (!selected.title.equals(getString(R.string.unselected))) {
                                editText.setText(selected.title);
                            }
                        } else {
                            // 初回表示操作を抑制
                            spinner.setFocusable(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );
        return dialogView;
    }

    /**
     * Returns the first slot in the current unit tagged with this title. Since an entry's slots
     * are consecutive, that is the slot showing the title. Returns null if none matches.
     */
    private TextView findTextViewByTitle(String title) {
        for (int viewId : TIME_VIEW_IDS) {
            TextView textView = currentSchedule.view.findViewById(viewId);
            TimeEntry entry = (TimeEntry) textView.getTag();
            if (entry != null && entry.title.equals(title)) {
                return textView;
            }
        }
        return null;
    }

    /**
     * Both units reuse the same slot ids, so the view is compared by identity with each unit's
     * slot of that id to find its unit. The selection is the slot's tag, which is null for an
     * empty slot. A view in neither unit leaves data, view and prefKey null. The prefKey values
     * are the same keys loadData reads.
     */
    private TimeSchedule buildSchedule(TextView tv) {
        TimeSchedule schedule = new TimeSchedule();
        schedule.selected = (TimeEntry) tv.getTag();
        TextView unit1 = findViewById(R.id.day_unit1).findViewById(tv.getId());
        TextView unit2 = findViewById(R.id.day_unit2).findViewById(tv.getId());
        if (tv == unit1) {
            schedule.data = unit1Data;
            schedule.view = dayUnitLayout1;
            schedule.prefKey = "1000";
        } else if (tv == unit2) {
            schedule.data = unit2Data;
            schedule.view = dayUnitLayout2;
            schedule.prefKey = "2000";
        }
        return schedule;
    }

    /**
     * Must run before refreshViews, which reads both lists.
     */
    private void loadData() {
        // SharedPreferencesからの読み込み
        unit1Data = TimeStorage.load(getApplicationContext(), "1000");
        unit2Data = TimeStorage.load(getApplicationContext(), "2000");
    }

    /**
     * -1 means no selection and disables both buttons. Otherwise up needs an entry above and down
     * needs one below. Example: with 3 entries, index 2 turns up on and down off.
     */
    private void updateButtons(int selectedIndex) {
        if (selectedIndex == -1) {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        } else {
            upButton.setEnabled(selectedIndex > 0);
            if (currentSchedule != null) {
                downButton.setEnabled(selectedIndex < currentSchedule.data.entries.size() - 1);
            }
        }
    }

    /**
     * An entry fills several slots, so every slot in the current unit with the same title is
     * restyled. Setting the frame resource replaces the background, so the entry color is set
     * again on the new drawable. selectedView is recorded whether highlighting is turned on or
     * off.
     */
    private void highlightView(TextView textView, boolean on) {
        selectedView = textView;
        TimeEntry entry = (TimeEntry) textView.getTag();
        if (entry != null) {
            String title = entry.title;
            for (int viewId : TIME_VIEW_IDS) {
                TextView timeView = currentSchedule.view.findViewById(viewId);
                TimeEntry te = (TimeEntry) timeView.getTag();
                if (te != null && te.title.equals(title)) {
                    timeView.setBackgroundResource(
                            on ? R.drawable.time_frame_selected : R.drawable.time_frame_normal);
                    GradientDrawable background =
                            (GradientDrawable) timeView.getBackground().getCurrent();
                    background.setColor(te.color);
                }
            }
        }
    }

    /**
     * Gives each entry, in list order, as many consecutive slots as its duration, stopping after
     * 24. Only an entry's first slot shows its title. Example: A for 2 hours and B for 3 fill
     * slots 1-2 and 3-5 and leave 6-24 empty; hours beyond slot 24 are not drawn.
     */
    private void renderTimeViews(List<TimeEntry> data, View dayview) {
        int count = 0;
        for (TimeEntry entry : data) {
            boolean first = true;
            for (int i = 0; i < entry.duration && count < TIME_VIEW_IDS.length; i++) {
                int viewId = TIME_VIEW_IDS[count++];
                TextView textView = dayview.findViewById(viewId);
                if (first) {
                    textView.setText(entry.title);
                    first = false;
                } else {
                    textView.setText("");
                }
                // The tag is how focus, long press and findTextViewByTitle map a slot back to its
                // entry.
                textView.setTag(entry);
                registerForContextMenu(textView);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.setOnFocusChangeListener(focusListener);
                // Clears any empty-slot click listener left over from an earlier render.
                textView.setOnClickListener(null);
                // 再描画時に選択済の要素のフォーカスを失うのを防ぐ
                int bgId;
                // Slots of the selected entry in the current unit are drawn as selected and take
                // focus again.
                if (currentSchedule != null && currentSchedule.selected != null &&
                        dayview == currentSchedule.view && entry.title.equals(currentSchedule.selected.title)) {
                    bgId = R.drawable.time_frame_selected;
                    textView.requestFocus();
                } else {
                    bgId = R.drawable.time_frame_normal;
                }
                textView.setBackgroundResource(bgId);
                GradientDrawable gd = (GradientDrawable) textView.getBackground().getCurrent();
                gd.setColor(entry.color);
            }
        }

        // 空文字を挿入
        int bgCol = ContextCompat.getColor(getApplicationContext(), R.color.time_bg);
        // Slots after the last entry get the empty look and lose their tag. They are also removed
        // from focus and the context menu, and clicking one opens the new-entry dialog.
        for (int i = count; i < TIME_VIEW_IDS.length; i++) {
            TextView textView = dayview.findViewById(TIME_VIEW_IDS[i]);
            textView.setText("");
            textView.setBackgroundResource(R.drawable.time_frame_normal);
            GradientDrawable gd = (GradientDrawable) textView.getBackground().getCurrent();
            gd.setColor(bgCol);
            textView.setTag(null);
            unregisterForContextMenu(textView);
            textView.setFocusable(false);
            textView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked slot has no tag, so the schedule has no selection and
                            // the dialog creates a new entry. Redrawing with it first drops the
                            // old highlight and disables the buttons, so the focus move below
                            // cannot leave a focused button to be disabled: that would hand focus
                            // to the first slot, whose focus listener makes its entry the one
                            // being edited.
                            currentSchedule = buildSchedule((TextView) v);
                            refreshViews();
                            if (selectedView != null) {
                                upButton.requestFocusFromTouch();
                            }
                            showEditDialog();
                        }
                    }
            );
        }
    }

    /**
     * Redraws both units, then sets the buttons from the current selection, or disables them when
     * there is none.
     */
    private void refreshViews() {
        renderTimeViews(unit1Data.entries, dayUnitLayout1);
        renderTimeViews(unit2Data.entries, dayUnitLayout2);
        updateButtons(currentSchedule != null ? currentSchedule.getSelectedIndex() : -1);
    }

    /**
     * Every focus change, gained or lost, rebuilds currentSchedule from that slot. Gaining focus
     * highlights the slot's entry and updates the buttons; losing it removes the highlight.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            currentSchedule = buildSchedule((TextView) v);
            if (hasFocus) {
                // The first focus any slot receives is handed to the up button without selecting
                // anything; after that, focus selects.
                if (firstFocus) {
                    firstFocus = false;
                    upButton.requestFocusFromTouch();
                } else {
                    TextView tv = (TextView) v;
                    highlightView(tv, true);
                    int selectedIndex = currentSchedule != null ? currentSchedule.getSelectedIndex() : -1;
                    updateButtons(selectedIndex);
                }
            } else {
                TextView tv = (TextView) v;
                highlightView(tv, false);
            }
        }
    };

    /**
     * Moves the selected entry one place up or down within its unit, saves, redraws that unit and
     * refocuses the moved entry. The entry is read before the swap so it can be found by title
     * afterwards.
     */
    private View.OnClickListener moveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentSchedule != null) {
                int selectedIndex = currentSchedule.getSelectedIndex();
                if (selectedIndex != -1) {
                    int pos = selectedIndex;
                    TimeEntry selected = currentSchedule.getEntry(pos);
                    switch (v.getId()) {
                        case R.id.button_up:
                            if (pos > 0) {
                                // swapEntries(pos, --pos) swaps pos with pos - 1 and leaves pos at
                                // the entry's new index. From index 2 it swaps 2 and 1, and the
                                // buttons are set for 1.
                                currentSchedule.swapEntries(pos, --pos);
                                TimeStorage.save(getApplicationContext(), currentSchedule.data, currentSchedule.prefKey);
                                renderTimeViews(currentSchedule.data.entries, currentSchedule.view);
                                updateButtons(pos);
                                // Focusing the slot runs focusListener, which highlights the entry
                                // again at its new slots.
                                findTextViewByTitle(selected.title).requestFocus();
                            }
                            break;

                        case R.id.button_down:
                            if (pos < currentSchedule.data.entries.size() - 1) {
                                currentSchedule.swapEntries(pos, ++pos);
                                TimeStorage.save(getApplicationContext(), currentSchedule.data, currentSchedule.prefKey);
                                renderTimeViews(currentSchedule.data.entries, currentSchedule.view);
                                updateButtons(pos);
                                // Same as the up case, with pos moving to the next index.
                                findTextViewByTitle(selected.title).requestFocus();
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * The placeholder comes first, then every entry of unit 1, then the entries of unit 2 whose
     * title is not already listed. indexOf matches by title through TimeEntry.equals. The spinner
     * listener uses the placeholder's title to ignore that choice.
     */
    private List<TimeEntry> buildChoices() {
        List<TimeEntry> choices = new ArrayList<>();
        TimeEntry unselected = new TimeEntry();
        unselected.title = getString(R.string.unselected);
        choices.add(unselected);
        for (TimeEntry entry : unit1Data.entries) {
            choices.add(entry);
        }
        for (TimeEntry entry : unit2Data.entries) {
            int idx = choices.indexOf(entry);
            if (idx == -1) {
                choices.add(entry);
            }
        }
        return choices;
    }

    /**
     * Removes the entry whose title matches the selection, saves, redraws the unit and disables
     * the buttons. A selection is expected here; the context menu is registered only on slots that
     * carry an entry.
     */
    private void deleteSelected() {
        for (TimeEntry entry : currentSchedule.data.entries) {
            if (entry.title.equals(currentSchedule.selected.title)) {
                currentSchedule.data.entries.remove(entry);
                TimeStorage.save(getApplicationContext(), currentSchedule.data, currentSchedule.prefKey);
                renderTimeViews(currentSchedule.data.entries, currentSchedule.view);
                updateButtons(-1);
                // Leaving right after the removal keeps the for-each loop from stepping over the
                // changed list.
                break;
            }
        }
    }

    /**
     * Opens the dialog for the selected entry, or for a new one-hour entry when nothing is
     * selected.
     */
    private void showEditDialog() {
        String currentTitle = "";
        int duration = 1;
        if (currentSchedule.selected != null) {
            currentTitle = currentSchedule.selected.title;
            duration = currentSchedule.selected.duration;
        }
        final View dialogView = createTimeDialogView(currentTitle, duration);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(dialogView);

        adView.setVisibility(View.INVISIBLE);   // ダイアログ表示中は広告を隠す
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                adView.setVisibility(View.VISIBLE);
            }
        });

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = ((EditText) dialogView.findViewById(R.id.edit_text_title)).getText().toString();
                        // An empty title closes the dialog with no change.
                        if (!title.isEmpty()) {
                            NumberPicker np = dialogView.findViewById(R.id.number_picker_dialog_time);
                            int timeValue = np.getValue();
                            // 既存の項目名が入力されたらその項目を使う（選択中の項目があれば既存項目を削除して選択中の項目を改名）
                            TimeEntry entry = currentSchedule.findByName(title);
                            if (entry == null) {
                                // 未使用の項目名
                                if (currentSchedule.selected != null) {
                                    entry = currentSchedule.selected;   // change name
                                } else {
                                    entry = new TimeEntry();    // new element
                                    // A new entry gets the first palette color not yet used in
                                    // this unit and is added at the end of the list.
                                    entry.color = currentSchedule.nextUnusedColor();
                                    currentSchedule.addEntry(entry);
                                }
                            } else {
                                // use existing
                                if (currentSchedule.selected != null && !currentSchedule.selected.title.equals(title)) {
                                    // change name: remove existing element and rename selected element
                                    currentSchedule.removeEntry(entry);
                                    // The selected entry takes over the removed entry's name and
                                    // keeps its own place and color. Example: with A(2), B(3) and
                                    // A selected, OK with "B" and 4 hours removes B and turns A
                                    // into B for 4 hours.
                                    entry = currentSchedule.selected;
                                }
                            }
                            // Every path ends here. When an existing entry was found by name with
                            // no other entry selected, or it is the selected one, only its hours
                            // really change.
                            entry.title = title;
                            entry.duration = timeValue;
                            // The saved entry becomes the selection, so the redraw highlights it
                            // and gives it focus.
                            currentSchedule.selected = entry;
                            TimeStorage.save(getApplicationContext(), currentSchedule.data, currentSchedule.prefKey);
                            renderTimeViews(currentSchedule.data.entries, currentSchedule.view);
                            updateButtons(currentSchedule.getSelectedIndex());
                        }
                    }
                }
        );
        builder.show();
    }

    /**
     * Views and button listeners are set up before the lists are loaded and drawn, because
     * refreshViews needs the layouts, the buttons and both lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adView = findViewById(R.id.adView);
        AdLoader.loadBannerAd(getApplicationContext(), getResources().getString(R.string.banner_ad_apli_id), adView);

        dayUnitLayout1 = findViewById(R.id.day_unit1);
        dayUnitLayout2 = findViewById(R.id.day_unit2);

        upButton = findViewById(R.id.button_up);
        downButton = findViewById(R.id.button_down);
        upButton.setOnClickListener(moveClickListener);
        downButton.setOnClickListener(moveClickListener);

        loadData();
        refreshViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // 長押した項目を保持
        TextView tv = (TextView) v;
        getMenuInflater().inflate(R.menu.listview_context, menu);
        currentSchedule = buildSchedule(tv);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setActionView(v);
        }

        tv.requestFocus();
        refreshViews();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 長押しされたビューを取得する
        TextView tv = (TextView) item.getActionView();

        boolean ret;
        switch (item.getItemId()) {
            case R.id.list_view_edit:
                // 編集
                showEditDialog();
                ret = true;
                break;

            case R.id.list_view_delete:
                // リストから項目削除
                deleteSelected();
                ret = true;
                break;

            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }


    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
