/*
 * Builds the About dialog without showing it, in one of two forms chosen by
 * ApsApplication.isHomeDefence. One form is a fixed vendor text whose OK button always opens the
 * vendor page. The other shows the app name, its installed version and the given link, and its OK
 * button opens that link when it is not empty. Callers receive the builder and create or show the
 * dialog themselves.
 */
package com.zenraren.aps.alertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.R;

public class AlertDialogAboutFactory {


    public static AlertDialog.Builder getAlertDialogBuilder(Context context, boolean hasSMSActive, String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Suffix placed right after the version, e.g. "<app> 2.1 (SMS)" when SMS is active and
        // "<app> 2.1" otherwise.
        String sms = "";
        if(hasSMSActive)
            sms =" (SMS)";

        if(ApsApplication.isHomeDefence())
            return getHomeDefenceAlertDialogBuilder(builder, context, sms);

        return getDefaultAlertDialogBuilder(builder, context, sms, link);
    }


    private static AlertDialog.Builder getDefaultAlertDialogBuilder(AlertDialog.Builder builder, final Context context, String sms, final String link) {
        // If the package lookup throws NameNotFoundException, the icon is already set but the
        // message and button are not, and the bare builder is returned.
        try {
            builder.setIcon(android.R.drawable.ic_dialog_info).
                    setMessage(context.getString(R.string.appname) + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + sms+("\n \n") +
                            link + "\n" +
                            " \n" +
                            "info@maker.example").
                    setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With an empty link, the OK button only closes the dialog.
                            if(!link.equals("")) {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(link));
                                context.startActivity(myIntent);
                            }
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {

        }
        return builder;
    }

    private static AlertDialog.Builder getHomeDefenceAlertDialogBuilder(AlertDialog.Builder builder, final Context context, String sms) {
        builder.setIcon(android.R.drawable.ic_dialog_info).
                setMessage("Beacon SOS V1.0" + sms+ (" \n\n") +"http://vendor.example/about-us/ \n\n sales@vendor.example").
                setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                                // Opens the fixed about page, since this branch never receives the
                                // link passed to getAlertDialogBuilder.
                                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://vendor.example/about-us/"));
                                context.startActivity(myIntent);
                    }
                });
        return builder;
    }
}
