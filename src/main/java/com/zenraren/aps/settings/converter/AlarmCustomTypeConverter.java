/*
 * Room type converters that store an AlarmCustomType as its integer code and turn a stored integer
 * back into the enum through AlarmCustomType.getAlarmCustomType.
 */
package com.zenraren.aps.settings.converter;

import android.arch.persistence.room.TypeConverter;

import com.zenraren.aps.settings.model.AlarmCustomType;

public class AlarmCustomTypeConverter {

    @TypeConverter
    public static AlarmCustomType toAlarmCustomType(int value)
    {
        return AlarmCustomType.getAlarmCustomType(value);
    }

    @TypeConverter
    public static int toInt(AlarmCustomType value)
    {
        return value.getCode();
    }
}
