/*
 * Keeps one process-wide LoggingExceptionHandler, created in onCreate, and offers static helpers.
 * sendError passes the current thread and an exception to that handler's email sender. The flavor
 * checks choose the app name and title shown elsewhere.
 */
package com.zenraren.aps;

import android.app.Application;
import android.content.Context;

import com.zenraren.aps.helper.LoggingExceptionHandler;

public class ApsApplication extends Application {


    private static LoggingExceptionHandler loggingExceptionHandler;
    @Override
    public void onCreate() {
        super.onCreate();
        loggingExceptionHandler = new LoggingExceptionHandler();
    }

    /**
     * Wraps the text in a new Exception so that its stack trace points at this call. Like the
     * other overload, it needs onCreate to have run first, because the static handler is null
     * until then.
     */
    public static void sendError(String message){
       loggingExceptionHandler.getEmailSender().addEmailToSendCrash(Thread.currentThread(),new Exception(message));
    }

    public static void sendError(Exception e){
        loggingExceptionHandler.getEmailSender().addEmailToSendCrash(Thread.currentThread(),e);
    }

    public static boolean hasSMSActive(){
        return isFlavorEqual("mcdiapsplusphilippine") || isFlavorEqual("mcdiapsplussms") || isFlavorEqual("homedefencesms");
    }

    public static String getAppName(Context context){
        if(isHomeDefence())
            return "Beacon SOS";
        return context.getString(R.string.appname);

    }
    public static String getTitle(Context context){
        if(isHomeDefence())
            return "Beacon Help Service";
        return context.getString(R.string.appname);
    }

    public static boolean isHomeDefence() {
        if(isFlavorEqual("homedefence") || isFlavorEqual("homedefencesms"))
            return true;
        return false;
    }

    /**
     * Returns true only for the literal "mcdiapsplus"; hasSMSActive and isHomeDefence are both
     * built on this check.
     */
    public static boolean isFlavorEqual(String flavor){
        if("mcdiapsplus".equals(flavor))
            return true;
        return false;
    }
}
