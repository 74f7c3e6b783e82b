/*
 * Collects the names of friends in three groups, plus the kind of position involved, and renders
 * them as notification content. The no-argument constructor creates the three lists empty, and the
 * add methods append to them. The full constructor uses the lists and position state it is given.
 * Background and message are computed from list sizes at call time, so names added after
 * construction change what is shown. The message has a section for each non-empty list, each
 * headed by its count out of the total of all three lists.
 */
package com.zenraren.aps.logs.model;

import android.content.Context;

import com.zenraren.aps.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This extends LogModel class and is used to model/display friend logs in notification/notification screen.
 */
public class LogModelFriend extends LogModel {

    /**
     * Offset added to the base id, for example id 7 gives 500000007, keeping friend notifications
     * apart from the 250_000_000 expiration range.
     */
    private final static int STARTING_NOTIFICATION_ID = 500_000_000;

    /**
     * Each list feeds its own message section and the shared total. The add methods append without
     * checking for duplicates, so a repeated name is listed and counted twice.
     */
    private ArrayList<String> friendSuccessName;

    private ArrayList<String> friendSuccessSMSName;

    private ArrayList<String> friendFailName;

    /**
     * Stays null after the no-argument constructor until setPositionState is called; while null,
     * the message has no position paragraph.
     */
    private PositionState positionState;

    public LogModelFriend() {
        super();
        this.friendSuccessName = new ArrayList<String>();
        this.friendSuccessSMSName = new ArrayList<String>();
        this.friendFailName = new ArrayList<String>();
    }

    public LogModelFriend(int id, Calendar calendar, ArrayList<String> friendSuccessName, ArrayList<String> friendSuccessSMSName, ArrayList<String> friendFailName, PositionState positionState) {
        super(id, calendar);
        // The lists are kept as passed, and the add methods and getters work on those same
        // objects. A null list here makes later size checks throw.
        this.friendSuccessName = friendSuccessName;
        this.friendSuccessSMSName = friendSuccessSMSName;
        this.friendFailName = friendFailName;
        this.positionState = positionState;
    }

    public void addSuccessName(String successName){
        friendSuccessName.add(successName);
    }

    public void addSuccessSMSName(String successSMSName){
        friendSuccessSMSName.add(successSMSName);
    }

    public void addFailName(String failName){
        this.friendFailName.add(failName);
    }

    public void setPositionState(PositionState positionState) {
        this.positionState = positionState;
    }

    public ArrayList<String> getFriendSuccessName() {
        return friendSuccessName;
    }

    public ArrayList<String> getFriendSuccessSMSName() {
        return friendSuccessSMSName;
    }

    public ArrayList<String> getFriendFailName() {
        return friendFailName;
    }

    public PositionState getPositionState() {
        return positionState;
    }

    /**
     * getCode exposes the numbers 1 to 3, but the message uses name() instead, to look up a string
     * resource.
     */
    public enum PositionState{
        CURRENT_POSITION(1),
        LAST_POSITION(2),
        NO_POSITION(3);

        private int code;

        PositionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    @Override
    public int getNotificationId(){
        return super.getId() + STARTING_NOTIFICATION_ID;
    }

    @Override
    public int getSmallIconResource(Context context) {
        return context.getResources().getIdentifier( "ic_group_black_24dp", "drawable", context.getPackageName());
    }

    @Override
    public int getBackgroundResource(Context context) {
        // Success border when there is at least one success of either kind and no failures; failed
        // border when there are only failures; retrying for a mix. When all three lists are empty,
        // neither of the first two tests holds, so an empty log also gets the retrying border.
        if ((friendSuccessName.size() > 0 || friendSuccessSMSName.size() > 0) && friendFailName.size() == 0)
            return context.getResources().getIdentifier( "smalliconbordersuccess", "drawable", context.getPackageName());
        else  if (friendFailName.size() > 0 && friendSuccessName.size() == 0 && friendSuccessSMSName.size() == 0)
            return context.getResources().getIdentifier( "smalliconborderfailed", "drawable", context.getPackageName());
        else
            return context.getResources().getIdentifier( "smalliconborderretrying", "drawable", context.getPackageName());
    }

    @Override
    public int getLargeIconResource(Context context) {
        return context.getResources().getIdentifier( "ic_group_black_24dp", "drawable", context.getPackageName());
    }

    @Override
    public CharSequence getTitleCharSequence(Context context) {
        return context.getString(R.string.FRIEND_DEFAULT_title);
    }

    @Override
    public CharSequence getMessageCharSequence(Context context) {
        String message = "";

        if (positionState != null) {
            // Builds a resource name such as LAST_POSITION_detail and looks that string up by
            // name, so every enum constant needs a matching string resource or getString receives
            // 0 and the lookup fails.
            String state = positionState.name() + "_detail";

            message += context.getString(context.getResources().getIdentifier(state, "string", context.getPackageName()));
            message += "\n \n";
        }

        // Header count is this list's size over the total of all three lists; for example, 2
        // successes, 1 SMS success and 1 failure give (2/4).
        if (friendSuccessName.size() != 0) {
            message += context.getString(R.string.success)
                    + "\t \t \t \t \t" +
                    "(" + friendSuccessName.size() + "/"
                    + (friendSuccessName.size() + friendSuccessSMSName.size() + friendFailName.size()) +")\n";
            for (int i = 0; i < friendSuccessName.size(); i++)
                message += "- " + friendSuccessName.get(i) + ( (i != (friendSuccessName.size() -1))? "\n" : "");
            if (friendSuccessSMSName.size() != 0 || friendFailName.size() != 0)
                message += "\n \n";
        }

        if (friendSuccessSMSName.size() != 0){
            message += context.getString(R.string.success_SMS)+
                    " (" + friendSuccessSMSName.size() + "/"
                    + (friendSuccessName.size() + friendSuccessSMSName.size() + friendFailName.size()) +")\n";
            for (int i = 0; i < friendSuccessSMSName.size(); i++)
                message += "- " + friendSuccessSMSName.get(i) + ((i != (friendSuccessSMSName.size() -1))? "\n" : "");
            if (friendFailName.size() != 0)
                message += "\n \n";
        }

        if (friendFailName.size() != 0) {
            message += context.getString(R.string.failed)
                    + "\t \t \t \t \t \t \t \t \t \t("
                    + friendFailName.size() + "/"
                    + (friendSuccessName.size() + friendSuccessSMSName.size() + friendFailName.size()) +")\n";
            // Unlike the other sections, every failed name ends with a newline. The section is
            // followed by a fixed English sentence instead of a string resource.
            for (int i = 0; i < friendFailName.size(); i++)
                message += "- " + friendFailName.get(i) + "\n";
            message += "\nPlease verify device's settings and try again later.";
        }

        // With all lists empty, any position paragraph built above is dropped and only the default
        // message is returned.
        if (friendSuccessName.size() == 0 && friendFailName.size() == 0 && friendSuccessSMSName.size() == 0)
            return context.getString(R.string.FRIEND_DEFAULT_MESSAGE);
        else
            return message;
    }
}
