/*
 * Converts FriendModel.ContactType to and from an int for Room storage, with 0 standing for a null
 * type in both directions, so toContactType reverses toInt.
 */
package com.zenraren.aps.friends.converter;

import android.arch.persistence.room.TypeConverter;

import com.zenraren.aps.friends.model.FriendModel;

public class ContactTypeConverter {

    @TypeConverter
    public static FriendModel.ContactType toContactType(int num){
        if (num == 0){
            return null;
        }
        if (num == FriendModel.ContactType.EMAIL.getCode()){
            return FriendModel.ContactType.EMAIL;
        }
        if (num == FriendModel.ContactType.SMS.getCode()){
            return FriendModel.ContactType.SMS;
        }

        // Any nonzero code that matches neither the EMAIL code nor the SMS code fails here rather
        // than mapping to null.
        throw new IllegalArgumentException("Could not recognize Type");
    }

    @TypeConverter
    public static int toInt(FriendModel.ContactType type){
        if (type == null){
            return(0);
        }
        return(type.getCode());
    }
}
