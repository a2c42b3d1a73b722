/*
 * Forwards every console message from the billing page to the debug log, as its level and text,
 * and then applies the default handling.
 */
package ru.pelraro.mrgservice.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + String.format("%s - %s",
                consoleMessage.messageLevel(),
                consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);
    }
}
