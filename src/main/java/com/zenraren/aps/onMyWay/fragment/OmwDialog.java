/*
 * Reads a "dialogName" extra from the launching intent and, for three known names, hands this
 * activity to the matching setter on the shared PanicService instance. Any other or missing name
 * registers the activity nowhere.
 */
package com.zenraren.aps.onMyWay.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenraren.aps.panic.service.PanicService;

public class OmwDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // With no extras, dialogName stays null. getString returns the empty string when the key
        // is absent. Both cases skip the switch below.
        String dialogName = null;
        if (extras != null) {
            dialogName = extras.getString("dialogName", "");
        }

        if(dialogName != null && !dialogName.equals("")) {
            switch (dialogName) {
                case "checkInDialog":
                    PanicService.instance.setCheckInDialog(this);
                    break;
                case "failedToCreateOMWDialog":
                    PanicService.instance.setFailedToCreateOMWDialog(this);
                    break;
                case "failedToCancelOMWDialog":
                    PanicService.instance.setFailedToCancelOMWDialog(this);
                    break;
            }
        }
    }

}
