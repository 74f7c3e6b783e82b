/*
 * Binder that returns the PanicService passed to its constructor to clients that bind to it,
 * through GetPanicService.
 */
package com.zenraren.aps.panic.service;

import android.os.Binder;

/*
* Class used to bind Panic Service
*/
public class PanicServiceBinder extends Binder{

    PanicService service;
    public PanicServiceBinder(PanicService service)
    {
        this.service = service;
    }

    public PanicService GetPanicService()
    {
        return service;
    }
}
