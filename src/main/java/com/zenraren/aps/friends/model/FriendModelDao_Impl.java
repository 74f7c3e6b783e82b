/*
 * Maps FriendModel objects to rows of the FriendModel table through Room and back. Each write runs
 * in its own transaction. Each read acquires a pooled query, runs it and turns the cursor into
 * objects through readFriends, so every read path shares one column mapping. The insert and delete
 * statements are built once here and reused, while getFriendsLiveData keeps its query for the life
 * of its LiveData and reruns it whenever the table changes.
 */
package com.zenraren.aps.friends.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zenraren.aps.friends.converter.ContactTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room access to the FriendModel table. The id goes through nullif(?, 0), so a friend with id 0
 * gets a new row id and any other id replaces that row.
 */
@SuppressWarnings("unchecked")
public class FriendModelDao_Impl implements FriendModelDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFriendModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFriendById;

  public FriendModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the four values by position, in the order of the INSERT column list, so changing that
    // list means changing these indexes too.
    this.__insertionAdapterOfFriendModel = new EntityInsertionAdapter<FriendModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FriendModel`(`id`,`contactType`,`name`,`contact`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendModel value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, ContactTypeConverter.toInt(value.getContactType()));
        // A null name or contact is bound as SQL NULL, since bindString does not take null;
        // readFriends then reads such a column back as null, not as the empty default of a new
        // FriendModel.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getContact() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getContact());
        }
      }
    };
    // A shared statement is compiled once and handed out by acquire; each use has to give it back
    // with release.
    this.__preparedStmtOfDeleteFriendById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "delete from FriendModel where id = ?";
      }
    };
  }

  @Override
  public void addFriend(FriendModel friendModel) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfFriendModel.insert(friendModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFriendById(int id) {
    // Acquired before the transaction and released only after endTransaction, so the statement
    // goes back on both the success path and the exception path.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFriendById.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFriendById.release(_stmt);
    }
  }

  @Override
  public List<FriendModel> getFriends() {
    // The 0 is the number of bind arguments; the query object comes from a shared pool and goes
    // back there through release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from FriendModel", 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      return readFriends(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<FriendModel>> getFriendsLiveData() {
    // Unlike the other reads, this query is not released after it runs: compute reruns it on every
    // invalidation, so it is released only in finalize, when the LiveData object is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from FriendModel", 0);
    // Recomputes on every write to the FriendModel table.
    return new ComputableLiveData<List<FriendModel>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<FriendModel> compute() {
        // The observer is created on the first compute, not when the LiveData is built. It is
        // added as a weak observer, so the tracker does not keep this LiveData alive; the
        // _observer field holds the strong reference.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("FriendModel") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          return readFriends(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public FriendModel getFriend(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from FriendModel where id = ?", 1);
    _statement.bindLong(1, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<FriendModel> _result = readFriends(_cursor);
      return _result.isEmpty() ? null : _result.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up each column index once by name and throws if a column is missing. The cursor starts
   * before the first row, so the loop visits each row once; getCount only sizes the list.
   */
  private List<FriendModel> readFriends(Cursor _cursor) {
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfContactType = _cursor.getColumnIndexOrThrow("contactType");
    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
    final int _cursorIndexOfContact = _cursor.getColumnIndexOrThrow("contact");
    final List<FriendModel> _result = new ArrayList<FriendModel>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final FriendModel _item = new FriendModel();
      _item.setId(_cursor.getInt(_cursorIndexOfId));
      _item.setContactType(ContactTypeConverter.toContactType(_cursor.getInt(_cursorIndexOfContactType)));
      _item.setName(_cursor.getString(_cursorIndexOfName));
      _item.setContact(_cursor.getString(_cursorIndexOfContact));
      _result.add(_item);
    }
    return _result;
  }
}
