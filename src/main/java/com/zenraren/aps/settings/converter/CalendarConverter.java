/*
 * Room type converters between a Calendar and the epoch milliseconds stored as a nullable Long,
 * with null mapping to null in both directions.
 */
package com.zenraren.aps.settings.converter;

import android.arch.persistence.room.TypeConverter;

import java.util.Calendar;
import java.util.Date;

public class CalendarConverter {

    @TypeConverter
    public static Calendar toCalendar(Long value)
    {
        Date date = null;

        if(value != null)
            date = new Date(value);

        Calendar calendar = null;

        if(date != null) {

            // The restored Calendar comes from Calendar.getInstance, so it uses the default time
            // zone and locale, and only the instant comes from the stored value.
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }

        return calendar;
    }

    @TypeConverter
    public static Long toLong(Calendar value)
    {
        Date date = null;

        if(value != null)
            date = value.getTime();

        return date != null ? date.getTime() : null;
    }
}
