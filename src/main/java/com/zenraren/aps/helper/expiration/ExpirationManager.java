/*
 * Classifies a service expiration date as not expired, expiring tomorrow, expiring in three days,
 * or expired. For the last three states it tries to refresh the date by downloading an encrypted
 * settings file. The file is decrypted, parsed as JSON and applied to four settings view models,
 * and the expiration is then read back from the general settings model. If the refresh fails, an
 * ERROR_ variant of the current state is returned; if it works, the state is computed again
 * against the refreshed date.
 */
package com.zenraren.aps.helper.expiration;

import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.panic.service.PanicService;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;

public class ExpirationManager
{
    public enum ExpirationState
    {
        NOT_EXPIRED(1), EXPIRE_TOMORROW(2), EXPIRE_IN_THREE(3), EXPIRED(4),
        ERROR_EXPIRED(5), ERROR_EXPIRE_TOMORROW(6), ERROR_EXPIRE_IN_THREE(7);

        private int code;

        ExpirationState(int value)
        {
            this.code=value;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * This holds the full expiration instant, including time of day. isExpired clears the time
     * only on its clones.
     */
    private Calendar expirationCalendar = Calendar.getInstance();
    private String downloadId;
    private boolean success=false;

    public ExpirationManager(Date serviceExpiration, String downloadId)
    {
        expirationCalendar.setTime(serviceExpiration);
        this.downloadId=downloadId;
    }

    public ExpirationState getExpirationState()
    {
        switch (isExpired())
        {
            case EXPIRED:
                // The refresh is attempted only for the three states handled here; NOT_EXPIRED
                // returns without any download.
                if(!updateExpirationDateAndSettings())
                    return ExpirationState.ERROR_EXPIRED;
                break;
            case EXPIRE_TOMORROW:
                if(!updateExpirationDateAndSettings())
                    return ExpirationState.ERROR_EXPIRE_TOMORROW;
                break;
            case EXPIRE_IN_THREE:
                if(!updateExpirationDateAndSettings())
                    return ExpirationState.ERROR_EXPIRE_IN_THREE;
                break;
        }

        // The state is recomputed rather than reused, so a refreshed date further ahead can turn
        // EXPIRED into NOT_EXPIRED.
        return isExpired();
    }

    private ExpirationState isExpired()
    {
        Calendar today = Calendar.getInstance();
        // This compares full timestamps, so any moment past the expiration instant counts as
        // expired, even earlier that same day.
        if(today.after(expirationCalendar))
            return ExpirationState.EXPIRED;
        else
        {
            clearTimeInCalendar(today);

            Calendar dayBeforeExpiration = (Calendar) expirationCalendar.clone();
            clearTimeInCalendar(dayBeforeExpiration);
            dayBeforeExpiration.add(Calendar.DAY_OF_MONTH,-1);
            // Example: expiration is on the 10th at 18:00 and today is the 9th at 08:00. Today
            // cleared is the 9th at 00:00, which equals the cleared expiration minus one day, so
            // the result is EXPIRE_TOMORROW. On the 10th at 09:00 neither day matches, so the
            // result is NOT_EXPIRED.
            if(today.compareTo(dayBeforeExpiration)==0)
                return ExpirationState.EXPIRE_TOMORROW;

            Calendar dayBeforeThreeDayExpiration = (Calendar) expirationCalendar.clone();
            clearTimeInCalendar(dayBeforeThreeDayExpiration);
            dayBeforeThreeDayExpiration.add(Calendar.DAY_OF_MONTH,-3);
            // Only the day exactly three before matches, so two days before falls through to
            // NOT_EXPIRED.
            if(today.compareTo(dayBeforeThreeDayExpiration)==0)
                return ExpirationState.EXPIRE_IN_THREE;

            return ExpirationState.NOT_EXPIRED;
        }
    }

    private void clearTimeInCalendar(Calendar cal)
    {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private boolean updateExpirationDateAndSettings()
    {
        boolean success = false;

        try
        {
            // downloadId is split into its first five characters and the lower-cased rest. An id
            // shorter than five characters throws here and the method returns false.
            Scanner apsDownloadedFileReader = new Scanner(new URL("http://www.vendor.example/aps/" + downloadId.substring(0, 5) + "/" + downloadId.substring(5).toLowerCase() + ".aps").openStream(), "UTF-8");
            // The \A delimiter makes the whole stream a single token, so the entire file content
            // is read at once.
            String apsFileContent = apsDownloadedFileReader.useDelimiter("\\A").next();
            apsDownloadedFileReader.close();

            String decodedApsData = Encryption.DecryptString(apsFileContent, "ENCRYPTION_KEY_PLACEHOLDER");
            JSONObject jsonSettings = new JSONObject(decodedApsData);

            PanicService.generalSettingsViewModel.updateJsonSettings(jsonSettings);
            PanicService.panicSettingsViewModel.updateJsonSettings(jsonSettings);
            PanicService.rendezVousSettingsViewModel.addJsonSettings(jsonSettings);
            PanicService.emailSettingsViewModel.addJsonSettings(jsonSettings);

            // The new date is taken from the general settings model after the JSON has been
            // applied, and is treated as epoch milliseconds. It is only stored if every step above
            // succeeded.
            expirationCalendar.setTime(new Date(PanicService.generalSettingsModel.getLongServiceExpiration()));
            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
