package com.zenraren.aps.helper;

import com.zenraren.aps.friends.helper.EmailSender;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.model.EmailSettingsModel;

/**
 * Installed as the default handler of uncaught exceptions: mails the crash, then hands it on to
 * the handler that was installed before.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public LoggingExceptionHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * The service's sender when it exists; otherwise one without settings, whose sends fail
     * quietly.
     */
    public EmailSender getEmailSender() {
        if (PanicService.emailSender != null) {
            return PanicService.emailSender;
        }
        return new EmailSender(new EmailSettingsModel());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            getEmailSender().addEmailToSendCrash(thread, throwable);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
