package com.zenraren.aps.friends.model;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface FriendModelDao {
    /**
     * Replaces the row with the same id; id 0 makes a new row.
     */
    void addFriend(FriendModel friendModel);

    void deleteFriendById(int id);

    List<FriendModel> getFriends();

    LiveData<List<FriendModel>> getFriendsLiveData();

    /**
     * A fresh object on each call, or null when no row has this id.
     */
    FriendModel getFriend(int id);
}
