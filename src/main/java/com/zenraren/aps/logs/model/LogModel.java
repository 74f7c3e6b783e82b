package com.zenraren.aps.logs.model;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The basic abstract model for a log. All models of other log types inherits the properties of this class.
 * Recorded in Room
 */
public abstract class LogModel implements Comparable<LogModel> {
    private int id;
    private Calendar calendar;

    LogModel(int id, Calendar calendar) {
        this.id = id;
        this.calendar = calendar;
    }

    /**
     * The id stays 0 and the timestamp is the moment of creation.
     */
    LogModel() {
        this.calendar = Calendar.getInstance();
    }

    /**
     * Get the log id.
     *
     * @return log id
     */
    public int getId() {
        return id;
    }

    /**
     * Get the calendar of the log, which is the timestamp.
     *
     * @return calendar object of the log model
     */
    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Get the log date and time string in the short format of the default locale.
     *
     * @return formatted log date and time string
     */
    public CharSequence getDateTimeCharSequence() {
        SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Formats in the log's own time zone rather than the device default.
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    public abstract int getNotificationId();

    public abstract int getSmallIconResource(Context context);

    public abstract int getBackgroundResource(Context context);

    public abstract int getLargeIconResource(Context context);

    public abstract CharSequence getTitleCharSequence(Context context);

    public abstract CharSequence getMessageCharSequence(Context context);

    /**
     * Compares the date and times of the two logs.
     *
     * @param anotherLogModel another log to compare with
     * @return 0  -> the two logs have the same time
     *         1  -> this log is later than {@param anotherLogModel}
     *         -1 -> this log is older than {@param anotherLogModel}
     */
    @Override
    public int compareTo(LogModel anotherLogModel){
        // Both logs need a non-null calendar, or this throws. Sorting with reverseOrder on this
        // ordering gives newest first.
        return calendar.compareTo(anotherLogModel.getCalendar());
    }
}
