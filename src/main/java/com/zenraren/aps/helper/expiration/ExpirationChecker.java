/*
 * Runnable base that creates an ExpirationManager only for a non-empty downloadId. Otherwise
 * getExpirationManager returns null, and run is left to subclasses.
 */
package com.zenraren.aps.helper.expiration;

import java.util.Date;

public abstract class ExpirationChecker implements Runnable
{
    private ExpirationManager expirationManager;

    public ExpirationChecker(Date serviceExpiration, String downloadId)
    {
        if(downloadId.equals(""))
            return;
        expirationManager=new ExpirationManager(serviceExpiration, downloadId);
    }

    public ExpirationManager getExpirationManager() {
        return expirationManager;
    }
}
