/*
 * Loads or builds one AlarmRule in onCreate and copies its fields into the views: the seven day
 * buttons, two 24-hour time pickers, the mode and sound spinners, three checkboxes and the repeat
 * count. While the screen is open, only the day buttons change state, through the working copy
 * weekBit. On OK, onClick copies every view back into that same rule object, and passes it to
 * Device_safety_setting.addAlarmRule only when it is new. Any other click just finishes without a
 * result.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.R;

/**
 * Edits one alarm rule: the rule at index "device_position" of Device_safety_setting's list, or
 * a new rule that is added there when the index is -1. OK writes the values into the rule and
 * finishes with RESULT_OK; cancel leaves the rule unchanged.
 */
public class AlarmRuleSetDlg extends Activity implements View.OnClickListener {
    /**
     * Button i stands for bit 1 << i of week_bit and shows label i of getWeekLst, so this order,
     * the bits and the labels must stay aligned.
     */
    private static final int[] WEEK_IDS = {R.id.alarm_rule_week1, R.id.alarm_rule_week2, R.id.alarm_rule_week3,
            R.id.alarm_rule_week4, R.id.alarm_rule_week5, R.id.alarm_rule_week6, R.id.alarm_rule_week7};
    private int index;
    private AlarmRule rule;
    /**
     * A working copy of week_bit, written back only on OK, so cancelling leaves the rule's days
     * untouched.
     */
    private int weekBit;
    private SYWImageButton[] weekBtns = new SYWImageButton[7];
    private TimePicker startPicker, endPicker;
    private Spinner modeSpinner, soundSpinner;
    private CheckBox enableCb, pushCb, soundCb;
    private EditText repeatEt;
    /**
     * Backs the sound spinner; a spinner position is an index into this list, which OK relies on.
     */
    private ArrayList<String> sounds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_rule_set);
        index = getIntent().getIntExtra("device_position", -1);
        if (index >= 0) {
            rule = Device_safety_setting.getAlarmRule(index);
        } else {
            // Defaults of a new rule: every day, the whole day, all enables on, one repeat.
            rule = new AlarmRule(this);
            // 0x7F sets bits 0..6, one per day button; 24 * 3600 - 1 = 86399 seconds is 23:59:59.
            rule.week_bit = 0x7F;
            rule.time_end = 24 * 3600 - 1;
            rule.alarm_mode = AlarmRule.ALARM_MODE_IVS;
            rule.funmask = AlarmRule.RULE_ENABLE | AlarmRule.RULE_PUSH_ENABLE | AlarmRule.RULE_SOUND_ENABLE;
            rule.replay_cnt = 1;
            rule.soundName = "";
        }
        findViewById(R.id.alarm_rule_ok).setOnClickListener(this);
        findViewById(R.id.alarm_rule_cancel).setOnClickListener(this);

        weekBit = rule.week_bit;
        for (int i = 0; i < 7; i++) {
            weekBtns[i] = (SYWImageButton) findViewById(WEEK_IDS[i]);
            weekBtns[i].setText(AlarmRule.getWeekLst(this).get(i));
            weekBtns[i].setOnClickListener(this);
        }
        showWeek();

        startPicker = (TimePicker) findViewById(R.id.alarm_rule_start);
        endPicker = (TimePicker) findViewById(R.id.alarm_rule_end);
        setTime(startPicker, rule.time_start);
        setTime(endPicker, rule.time_end);

        modeSpinner = (Spinner) findViewById(R.id.alarm_rule_mode);
        modeSpinner.setAdapter(spinnerAdapter(AlarmRule.getAlarmType(this)));
        // getAlarmTypeIndex turns a mode into a spinner position and OK turns it back through
        // typeIndex[position], so the two must stay inverse.
        modeSpinner.setSelection(AlarmRule.getAlarmTypeIndex(rule.alarm_mode));

        enableCb = (CheckBox) findViewById(R.id.alarm_rule_enable);
        pushCb = (CheckBox) findViewById(R.id.alarm_rule_push);
        soundCb = (CheckBox) findViewById(R.id.alarm_rule_sound_enable);
        enableCb.setChecked((rule.funmask & AlarmRule.RULE_ENABLE) != 0);
        pushCb.setChecked((rule.funmask & AlarmRule.RULE_PUSH_ENABLE) != 0);
        soundCb.setChecked((rule.funmask & AlarmRule.RULE_SOUND_ENABLE) != 0);

        // The sound files shipped in soundPath; a rule's current name stays choosable.
        String[] names = new File(FilePathManager.soundPath).list();
        // list() returns null when the folder is missing or unreadable, which leaves the list
        // empty. Otherwise the names are alphabetical.
        if (names != null) {
            Arrays.sort(names);
            sounds.addAll(Arrays.asList(names));
        }
        // A saved name with no file on disk is put first, so it can still be selected and OK
        // writes it back instead of replacing it.
        if (rule.soundName != null && rule.soundName.length() > 0 && !sounds.contains(rule.soundName)) {
            sounds.add(0, rule.soundName);
        }
        soundSpinner = (Spinner) findViewById(R.id.alarm_rule_sound);
        soundSpinner.setAdapter(spinnerAdapter(sounds));
        // A new rule's empty name is not in the list, so the spinner keeps its default position;
        // with any files present that is 0, and OK would save the first name.
        if (rule.soundName != null && sounds.contains(rule.soundName)) {
            soundSpinner.setSelection(sounds.indexOf(rule.soundName));
        }

        repeatEt = (EditText) findViewById(R.id.alarm_rule_repeat);
        repeatEt.setText(String.valueOf(rule.replay_cnt));
    }

    private ArrayAdapter<String> spinnerAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void setTime(TimePicker picker, int seconds) {
        picker.setIs24HourView(true);
        // 86399 gives hour 86399 / 3600 = 23 and minute 3599 / 60 = 59. The % 24 keeps the hour in
        // 0..23 even for values of a day or more.
        picker.setCurrentHour(seconds / 3600 % 24);
        picker.setCurrentMinute(seconds % 3600 / 60);
    }

    /** Seconds of the day; the seconds part of the old value is kept. */
    private int getTime(TimePicker picker, int old) {
        // E.g. a picker at 8:30 with old 86399 gives 28800 + 1800 + 59 = 30659.
        return picker.getCurrentHour() * 3600 + picker.getCurrentMinute() * 60 + old % 60;
    }

    private void showWeek() {
        for (int i = 0; i < 7; i++) {
            // A set bit shows the "on" image and blue text, and a clear bit shows "off" and gray
            // text.
            boolean on = (weekBit & (1 << i)) != 0;
            weekBtns[i].setImageResource(on ? R.drawable.week_on : R.drawable.week_off);
            weekBtns[i].setColor(on ? Color.BLUE : Color.GRAY);
            weekBtns[i].setTextSizePercent(0.35f);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Day buttons return early, so toggling a day never reaches finish().
        for (int i = 0; i < 7; i++) {
            if (id == WEEK_IDS[i]) {
                // XOR toggles one day; e.g. 0x7F with button 0 tapped becomes 0x7E.
                weekBit ^= 1 << i;
                showWeek();
                return;
            }
        }
        if (id == R.id.alarm_rule_ok) {
            rule.week_bit = weekBit;
            rule.time_start = getTime(startPicker, rule.time_start);
            rule.time_end = getTime(endPicker, rule.time_end);
            rule.alarm_mode = AlarmRule.typeIndex[modeSpinner.getSelectedItemPosition()];
            // Clears only the three checkbox bits, so any other funmask bits pass through
            // unchanged.
            int mask = rule.funmask & ~(AlarmRule.RULE_ENABLE | AlarmRule.RULE_PUSH_ENABLE | AlarmRule.RULE_SOUND_ENABLE);
            if (enableCb.isChecked()) mask |= AlarmRule.RULE_ENABLE;
            if (pushCb.isChecked()) mask |= AlarmRule.RULE_PUSH_ENABLE;
            if (soundCb.isChecked()) mask |= AlarmRule.RULE_SOUND_ENABLE;
            rule.funmask = mask;
            try {
                // Empty or non-numeric text stores 0.
                rule.replay_cnt = Integer.parseInt(repeatEt.getText().toString());
            } catch (NumberFormatException e) {
                rule.replay_cnt = 0;
            }
            int sound = soundSpinner.getSelectedItemPosition();
            // A position outside the list, such as -1 when no sound exists, stores "".
            rule.soundName = sound >= 0 && sound < sounds.size() ? sounds.get(sound) : "";
            if (index < 0) {
                Device_safety_setting.addAlarmRule(rule);
            }
            // Only OK sets RESULT_OK; cancel falls straight through to finish().
            setResult(RESULT_OK);
        }
        finish();
    }
}
