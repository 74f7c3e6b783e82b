/*
 * Models an expiration log entry and turns its expiration state, expiration date and remember flag
 * into notification content. The constructor without an id leaves the id to the base class's
 * no-argument constructor, while the other constructor takes an id and calendar and passes them to
 * it. The notification id, icons, background and message are each computed on demand from these
 * fields. The message follows one of two paths: a reminder carrying the formatted expiration date
 * when remember is set, otherwise sentences chosen by the state.
 */
package com.zenraren.aps.logs.model;

import android.content.Context;

import com.zenraren.aps.R;
import com.zenraren.aps.helper.expiration.ExpirationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogModelExpiration extends LogModel{
    /**
     * Offset added to the base id so expiration notifications get their own id range, separate
     * from the 500_000_000 offset used for friend logs; for example, log id 7 gives notification
     * id 250000007.
     */
    private final static int STARTING_NOTIFICATION_ID = 250_000_000;

    private ExpirationManager.ExpirationState expirationState;

    private Calendar expirationCalendar;

    /**
     * When true, the message reports the expiration date and skips the state-specific sentences
     * entirely.
     */
    public boolean remember;

    public LogModelExpiration(ExpirationManager.ExpirationState expirationState, Calendar expirationCalendar, boolean remember) {
        super();
        this.expirationState = expirationState;
        this.expirationCalendar = expirationCalendar;
        this.remember = remember;
    }

    public LogModelExpiration(int id, Calendar calendar, ExpirationManager.ExpirationState expirationState, Calendar expirationCalendar, boolean remember) {
        super(id, calendar);
        this.expirationState = expirationState;
        this.expirationCalendar = expirationCalendar;
        this.remember = remember;
    }

    public ExpirationManager.ExpirationState getExpirationState() {
        return expirationState;
    }

    public Calendar getExpirationCalendar() {
        return expirationCalendar;
    }

    public boolean isRemember() {
        return remember;
    }

    @Override
    public int getNotificationId() {
        return STARTING_NOTIFICATION_ID + super.getId();
    }

    @Override
    public int getSmallIconResource(Context context) {
        // getIdentifier resolves the drawable by name at runtime and returns 0 if this package has
        // no drawable with that name.
        return context.getResources().getIdentifier( "baseline_warning_black_24", "drawable", context.getPackageName());
    }

    @Override
    public int getBackgroundResource(Context context) {
        // Maps the state to a colored border: NOT_EXPIRED to success, expiring tomorrow or in
        // three days (plain or ERROR_) to retrying, and expired (plain or ERROR_) to failed. Any
        // other state returns 0, the same value getIdentifier gives for a missing resource. A null
        // expirationState throws here, because equals is called on it.
        if (expirationState.equals(ExpirationManager.ExpirationState.NOT_EXPIRED))
            return context.getResources().getIdentifier( "smalliconbordersuccess", "drawable", context.getPackageName());
        else if (expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_TOMORROW) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW)
                || expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_IN_THREE) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE))
            return context.getResources().getIdentifier( "smalliconborderretrying", "drawable", context.getPackageName());
        else if (expirationState.equals(ExpirationManager.ExpirationState.EXPIRED) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED))
            return context.getResources().getIdentifier( "smalliconborderfailed", "drawable", context.getPackageName());
        else return 0;
    }

    @Override
    public int getLargeIconResource(Context context) {
        return context.getResources().getIdentifier( "baseline_warning_black_24", "drawable", context.getPackageName());
    }

    @Override
    public CharSequence getTitleCharSequence(Context context) {
        return context.getString(R.string.expiration_title);
    }

    @Override
    public CharSequence getMessageCharSequence(Context context) {

        String message = context.getString(R.string.expiration_message_part1);
        if (remember){
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
            // The formatter takes its zone from expirationCalendar, so the printed time is in the
            // calendar's zone rather than the device default.
            format.setTimeZone(expirationCalendar.getTimeZone());
            // Result reads part1, the remember text, the short date and time, then a space and a
            // period; part4 is not added on this path.
            message += " " + context.getString(R.string.expiration_message_remember)+ " " + format.format(expirationCalendar.getTime()) + " .";
        }
        else{

            // These are separate ifs, but no state satisfies more than one of them, so at most one
            // part2 sentence is appended; NOT_EXPIRED appends none.
            if (expirationState.equals(ExpirationManager.ExpirationState.EXPIRED) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED))
                message += " " + context.getString(R.string.expiration_message_part2_expired);
            if (expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_TOMORROW) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW))
                message += " " + context.getString(R.string.expiration_message_part2_expire_tomorrow);
            if (expirationState.equals(ExpirationManager.ExpirationState.EXPIRE_IN_THREE) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE))
                message += " " + context.getString(R.string.expiration_message_part2_expire_in_three);

            // The ERROR_ variants add part3 after the matching part2 sentence.
            if (expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRED) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW) || expirationState.equals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE))
                message += " " + context.getString(R.string.expiration_message_part3);
            // part4 is appended without a leading space, unlike the earlier parts, and is added
            // for every state that reaches this branch.
            message += context.getString(R.string.expiration_message_part4);
        }
        return message;
    }
}
