/*
 * Builds the privacy policy dialog in the same two forms as the About factory. The home-defence
 * branch shows and opens a fixed policy page. The default branch shows the app name, the policy
 * label and the given link, and opens that link on OK unless it is empty. The builder is returned
 * unshown.
 */
package com.zenraren.aps.alertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.R;

public class AlertDialogPolicyFactory {


    public static AlertDialog.Builder getAlertDialogBuilder(Context context, String privacyLink) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(ApsApplication.isHomeDefence())
            return getHomeDefenceAlertDialogBuilder(builder, context);

        return getDefaultAlertDialogBuilder(builder, context, privacyLink);
    }


    private static AlertDialog.Builder getDefaultAlertDialogBuilder(AlertDialog.Builder builder, final Context context, final String privacyLink) {

        // The message reads "<appname> <policy> : " followed by a blank line and the link, so an
        // empty link leaves only the label.
        builder
                .setIcon(R.drawable.baseline_phonelink_lock_white_24)
                .setMessage(context.getString(R.string.appname) + " " + context.getString(R.string.policy) + " : \n \n" + privacyLink)
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(!privacyLink.equals("")) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(privacyLink));
                            context.startActivity(myIntent);
                        }
                    }
                });

        return builder;
    }

    private static AlertDialog.Builder getHomeDefenceAlertDialogBuilder(AlertDialog.Builder builder, final Context context) {

        // Reached only when isHomeDefence is true, so getAppName here yields "Beacon SOS" rather
        // than the appname resource.
        builder
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(ApsApplication.getAppName(context) + " " + context.getString(R.string.policy) + " : \n \n"+ "http://vendor.example/privacy.html")
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                            // The URL is fixed, so no emptiness check is needed before opening it.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://vendor.example/privacy.html"));
                            context.startActivity(myIntent);

                    }
                });
        return builder;
    }
}
