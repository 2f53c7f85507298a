package com.brasalio.c_otaxi2;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's location service for an app that targets SDK 22: it still takes a GpsStatus
 * listener, which Robolectric refuses on every SDK from 30 on.
 */
@Implements(LocationManager.class)
public class PhoneLocationShadow extends ShadowLocationManager {
    /**
     * Kept so that add and remove pair up as on a phone.
     */
    private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
        // Every listener is accepted.
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // A copy, so a caller that loops over the list is not affected by later adds or removes.
        return new ArrayList<>(statusListeners);
    }
}
