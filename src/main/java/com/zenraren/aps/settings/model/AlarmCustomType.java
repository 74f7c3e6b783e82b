/*
 * Maps three alarm categories to an integer code, a localized label, a tint colour and a drawable
 * resource id. getAlarmCustomType reverses the code mapping, so getCode and getAlarmCustomType
 * must stay in step whenever a constant is added or renumbered.
 */
package com.zenraren.aps.settings.model;

import android.content.Context;
import android.content.res.ColorStateList;

import com.zenraren.aps.R;

public enum AlarmCustomType {

    /**
     * Each code must match a case in getAlarmCustomType, or that constant would be read back from
     * its code as ROADSIDE.
     */
    ROADSIDE(1), MEDICAL(2), FIRE(3);

    private int code;

    AlarmCustomType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The default branch here and in the two methods below is never reached, because each of the
     * three constants has its own case.
     */
    public String getName(Context context) {
        switch (this) {
            case ROADSIDE:
                return context.getString(R.string.roadside);
            case MEDICAL:
                return context.getString(R.string.medical);
            case FIRE:
                return context.getString(R.string.fire);
            default:
                return context.getString(R.string.roadside);
        }
    }

    /**
     * Wraps one resolved colour in a single-state ColorStateList, so the same tint applies in
     * every view state.
     */
    public ColorStateList getColorStateList(Context context) {
        switch (this) {
            case ROADSIDE:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.roadside));
            case MEDICAL:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.medical));
            case FIRE:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.fire));
            default:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.roadside));
        }
    }

    public int getIconId() {
        switch (this) {
            case ROADSIDE:
                return R.drawable.iconfinder_accident;
            case MEDICAL:
                return R.drawable.iconfinder_medicine_chest;
            case FIRE:
                return R.drawable.iconfinder_fire;
            default:
                return R.drawable.iconfinder_accident;
        }
    }

    /**
     * Any code outside 1 to 3, such as 0 or 4, falls to the default branch and yields ROADSIDE, so
     * an unknown value is silently mapped rather than reported as an error.
     */
    public static AlarmCustomType getAlarmCustomType(int code) {
        switch (code) {
            case 1:
                return ROADSIDE;
            case 2:
                return MEDICAL;
            case 3:
                return FIRE;
            default:
                return ROADSIDE;
        }
    }
}
