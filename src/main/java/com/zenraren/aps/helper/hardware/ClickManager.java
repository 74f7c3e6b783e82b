package com.zenraren.aps.helper.hardware;

import android.os.SystemClock;

public class ClickManager {
    // Rejects clicks that follow the last accepted click within 200 ms
    public static boolean cantClick(){
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 200){
            return true;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return false;
    }
    private static long lastClickTime = 0;
}
