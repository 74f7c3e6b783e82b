package com.zenraren.aps.settings.model;

import android.content.Context;
import android.content.res.ColorStateList;

import com.zenraren.aps.R;

/**
 * Alarm category with a numeric code. Every lookup below maps codes 1, 2 and 3 to roadside,
 * medical and fire, and sends anything else to the roadside variant.
 */
public enum AlarmCustomType {

    ROADSIDE(1), MEDICAL(2), FIRE(3);

    private int code;

    AlarmCustomType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The default branch here and in the two methods below is never reached, because code is set
     * only by the three constants.
     */
    public String getName(Context context) {
        switch (code) {
            case 1:
                return context.getString(R.string.roadside);
            case 2:
                return context.getString(R.string.medical);
            case 3:
                return context.getString(R.string.fire);
            default:
                return context.getString(R.string.roadside);
        }
    }

    public ColorStateList getColorId(Context context) {
        switch (code) {
            case 1:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.roadside));
            case 2:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.medical));
            case 3:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.fire));
            default:
                return ColorStateList.valueOf(context.getResources().getColor(R.color.roadside));
        }
    }

    public int getIconId() {
        switch (code) {
            case 1:
                return R.drawable.iconfinder_accident;
            case 2:
                return R.drawable.iconfinder_medicine_chest;
            case 3:
                return R.drawable.iconfinder_fire;
            default:
                return R.drawable.iconfinder_accident;
        }
    }

    /**
     * Turns a stored code back into a constant. Any other code, including 0 or a negative one,
     * yields ROADSIDE instead of throwing.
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
