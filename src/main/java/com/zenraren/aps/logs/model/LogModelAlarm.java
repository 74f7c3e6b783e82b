package com.zenraren.aps.logs.model;

import android.content.Context;
import android.content.res.Resources;

import com.zenraren.aps.settings.model.AlarmCustomType;

import java.util.Calendar;

/**
 * In depth details of a log pertaining to an Alarm. Main updating theme of logs, for when an alarm
 * is created and its goes through different states.
 * Recorded in Room
 */
public class LogModelAlarm extends LogModel {
    /**
     * Keeps alarm notification ids apart from bluetooth ids, which use offset 0. For example, row
     * id 12 gives 750000012. Row ids above 1397483647 overflow to negative ids.
     */
    private static final int STARTING_NOTIFICATION_ID = 750000000;
    private AlarmType alarmType;
    private Subtype subtype;
    private SendState sendState;
    private Detail detail;

    public LogModelAlarm(int id, Calendar calendar, AlarmType alarmType, Subtype subtype,
                         SendState sendState, Detail detail) {
        super(id, calendar);
        this.alarmType = alarmType;
        this.subtype = subtype;
        this.sendState = sendState;
        this.detail = detail;
    }

    /**
     * Detail stays null, so the message has no detail text appended.
     */
    public LogModelAlarm() {
        this.alarmType = AlarmType.PANIC;
        this.subtype = Subtype.DEFAULT;
        this.sendState = SendState.SENDING;
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }

    public Subtype getSubtype() {
        return subtype;
    }

    public Detail getDetail() {
        return detail;
    }

    public SendState getSendState() {
        return sendState;
    }

    public void setAlarmType(AlarmType alarmType) {
        this.alarmType = alarmType;
    }

    /**
     * Set the subtype of the log model. PANIC_SMS set on a stopped panic becomes
     * PANIC_SMS_STOP, and DEFAULT set on PANIC_SMS_STOP becomes PANIC_STOP, so these
     * combined subtypes are only made here.
     *
     * @param subtype The specific subtype that tells more of the story of the log.
     */
    public void setSubtype(Subtype subtype) {
        // The result depends on the current subtype. PANIC_STOP followed by PANIC_SMS stores
        // PANIC_SMS_STOP, and a later DEFAULT stores PANIC_STOP. All other values are stored as
        // given.
        if (subtype == Subtype.PANIC_SMS && this.subtype == Subtype.PANIC_STOP)
            subtype = Subtype.PANIC_SMS_STOP;
        else if (subtype == Subtype.DEFAULT && this.subtype == Subtype.PANIC_SMS_STOP)
            subtype = Subtype.PANIC_STOP;
        this.subtype = subtype;
    }

    public void setSendState(SendState sendState) {
        this.sendState = sendState;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    /**
     * Get the notification id. Every log model has unique notification id, so that
     * different Android notifications don't override.
     *
     * @return notification id
     */
    @Override
    public int getNotificationId() {
        return super.getId() + STARTING_NOTIFICATION_ID;
    }

    /**
     * Get the resource id for the small icon
     **/
    @Override
    public int getSmallIconResource(Context context) {
        Resources resources = context.getResources();
        // A null sendState throws a NullPointerException here. 0 is returned when no drawable of
        // that name exists, and LogNotifier then skips the small icon.
        switch (sendState) {
            case SENDING:
            case RETRYING:
                return resources.getIdentifier("ic_hourglass_empty_black_24dp",
                        "drawable", context.getPackageName());
            case FAILED:
            case CANCEL:
                return resources.getIdentifier("ic_highlight_off_black_24dp",
                        "drawable", context.getPackageName());
            case SUCCEED:
                return resources.getIdentifier("ic_done_black_24dp", "drawable",
                        context.getPackageName());
        }
        return 0;
    }

    /**
     * Get the resource id for the background color for the small icon
     **/
    @Override
    public int getBackgroundResource(Context context) {
        Resources resources = context.getResources();
        switch (sendState) {
            case SENDING:
                return resources.getIdentifier("smalliconbordersending", "drawable",
                        context.getPackageName());
            // RETRYING shares the SENDING small icon but gets its own border.
            case RETRYING:
                return resources.getIdentifier("smalliconborderretrying", "drawable",
                        context.getPackageName());
            case FAILED:
            case CANCEL:
                return resources.getIdentifier("smalliconborderfailed", "drawable",
                        context.getPackageName());
            case SUCCEED:
                return resources.getIdentifier("smalliconbordersuccess", "drawable",
                        context.getPackageName());
        }
        return 0;
    }

    /**
     * Get the resource id for the large icon
     **/
    @Override
    public int getLargeIconResource(Context context) {
        Resources resources = context.getResources();
        switch (alarmType) {
            case PANIC:
                return resources.getIdentifier("panic_button_idle_state", "drawable",
                        context.getPackageName());
            case RENDEZVOUS:
                return resources.getIdentifier("ic_omw", "drawable",
                        context.getPackageName());
            case MANUAL_TEST:
                return resources.getIdentifier("test_aps", "drawable",
                        context.getPackageName());
            case PERIODIC_TEST:
                return resources.getIdentifier("ic_omwtime", "drawable",
                        context.getPackageName());
            // These three types take their icon from AlarmCustomType instead of a name lookup.
            case ROADSIDE:
                return AlarmCustomType.ROADSIDE.getIconId();
            case MEDICAL:
                return AlarmCustomType.MEDICAL.getIconId();
            case FIRE:
                return AlarmCustomType.FIRE.getIconId();
        }
        return 0;
    }

    /**
     * Get the title based on the alarm type and subtype of the log.
     *
     * Each subtype has a unique subtitle.
     **/
    @Override
    public CharSequence getTitleCharSequence(Context context) {
        // The resource name is built from enum names. For example, PANIC with PANIC_STOP gives
        // "PANIC_PANIC_STOP_title". A missing string makes getIdentifier return 0, and getString
        // then throws Resources.NotFoundException.
        String string = alarmType.name() + "_" + subtype.name() + "_title";
        return context.getString(context.getResources().getIdentifier(string,
                "string", context.getPackageName()));
    }

    /**
     * Get the message based on the alarm type, subtype and send state of the log,
     * followed by the detail text if a detail is set.
     *
     * Each subtype of every send state has a unique message.
     **/
    @Override
    public CharSequence getMessageCharSequence(Context context) {
        // For example, "PANIC_DEFAULT_SENDING_message". Every combination of type, subtype and
        // state that is used needs a string.
        String string = alarmType.name() + "_" + subtype.name() + "_" + sendState.name() + "_message";
        CharSequence message = context.getString(context.getResources().getIdentifier(string,
                "string", context.getPackageName()));
        if (detail != null) {
            // For example, "NO_DESTINATION_detail", appended after one space.
            string = detail.name() + "_detail";
            int id = context.getResources().getIdentifier(string, "string", context.getPackageName());
            message = message + " " + context.getString(id);
        }
        return message;
    }

    /**
     * The state of the Log
     */
    public enum SendState {
        /** Sending is the main state, which is regularly updated based on progress. **/
        SENDING(1),
        /** Failed is status when state is failure **/
        FAILED(2),
        /** Retrying is special status which it is waiting for the next retry**/
        RETRYING(3),
        /** Success is were the alarm has been successfully sent**/
        SUCCEED(4),
        /** Cancelled is the state which an alarm was cancelled**/
        CANCEL(5);

        private int code;

        SendState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Alarm types of alarm logs, including some Log specific extra alarms
     */
    public enum AlarmType {
        /**
         * Constant names are part of string resource names, so renaming a constant requires
         * renaming its strings.
         */
        PANIC(1),
        RENDEZVOUS(2),
        MANUAL_TEST(3),
        PERIODIC_TEST(4),
        ROADSIDE(5),
        MEDICAL(6),
        FIRE(7);

        private int code;

        AlarmType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }


    /**
     * Details of the alarm. Can remain NULL for just Failed or Success
     */
    public enum Detail {
        /**
         * No destination has been set
         */
        NO_DESTINATION(1),
        /**
         * Detail of alarm may be sending to primary IP
         */
        SENDING_PRIMARY_IP(2),
        /**
         * Detail of alarm may be sending to secondary IP
         */
        SENDING_SECONDARY_IP(3);

        private int code;

        Detail(int code) {
            this.code = code;
        }

        public int getCode() { return this.code; }
    }

    /**
     * The main Subtype of an alarm, determines the title and message strings
     */
    public enum Subtype {
        /**
         * Constant names are part of the title and message resource names.
         */
        DEFAULT(1),
        /** Stop is the stop command of any alarm**/
        PANIC_STOP(2),
        CREATION(3),
        CANCELLATION(4),
        AUTOMATIC_TRACKING(5),
        PERIODIC_TEST(6),
        /** The regular Panic state, but text message is sent**/
        PANIC_SMS(7),
        /** Panic Stop after the text message was sent. It is only set by setSubtype **/
        PANIC_SMS_STOP(8);

        private int code;

        Subtype(int code) {
            this.code = code;
        }

        public int getCode() { return this.code; }
    }
}
