package com.brasalio.c_otaxi2;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** The phone's SMS service splitting a long text, which Robolectric has no service for. */
@Implements(SmsManager.class)
public class PhoneSmsShadow extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        // The text is cut into 153-character parts, e.g. 320 characters give parts of 153, 153 and
        // 14. Empty text gives no parts.
        for (int i = 0; i < text.length(); i += 153) parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        return parts;
    }
}
