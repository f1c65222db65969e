/*
 * Routes a TimePickerDialog result to one of two static AdultActivity handlers. It passes the hour
 * and minute it was built with, the activity, the callback and the picked values. Which handler
 * runs is fixed at construction by the constructor's parameter order.
 */
package app.policy;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.dorrabex.dpc.AdultActivity;

public final class TimeSetHandler implements TimePickerDialog.OnTimeSetListener {

    /** Selects which AdultActivity callback handles the picked time. */
    public final int kind;

    public final AdultActivity activity;

    public final kotlin.jvm.functions.Function2 callback;

    public final int hour;

    public final int minute;

    /**
     * Activity-first argument order sets kind 1, which routes to onEndTimeSet.
     */
    public TimeSetHandler(AdultActivity adultActivity, int hour, int minute, kotlin.jvm.functions.Function2 callback) {
        this.kind = 1;
        this.activity = adultActivity;
        this.hour = hour;
        this.minute = minute;
        this.callback = callback;
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
        // Only 0 and 1 are ever set, so default handles kind 1.
        switch (this.kind) {
            case 0:
                AdultActivity.onStartTimeSet(this.hour, this.minute, this.activity, this.callback, view, selectedHour, selectedMinute);
                break;
            default:
                AdultActivity.onEndTimeSet(this.hour, this.minute, this.activity, this.callback, view, selectedHour, selectedMinute);
                break;
        }
    }

    /**
     * Hour-first argument order sets kind 0, which routes to onStartTimeSet; swapping which
     * constructor is called changes the handler.
     */
    public TimeSetHandler(int hour, int minute, AdultActivity adultActivity, kotlin.jvm.functions.Function2 callback) {
        this.kind = 0;
        this.hour = hour;
        this.minute = minute;
        this.activity = adultActivity;
        this.callback = callback;
    }
}
