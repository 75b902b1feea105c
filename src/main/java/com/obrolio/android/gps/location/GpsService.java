/*
 * Wraps LocationManager for one GPS client. start() and stop() route every GPS fix through the
 * internal LocationListener to the listener set by setListener. setStatusListener registers the
 * satellite-status and NMEA callbacks, and removeStatusListener undoes them. On API 30 and above,
 * adapter objects store the last status and forward to the given listener; below that, the
 * listener itself is registered. readStatus, toList and countSatellites then turn a status into a
 * satellite list and a count of the satellites used in the fix.
 */
package com.obrolio.android.gps.location;

import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import com.obrolio.android.gps.core.listeners.LocationUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS fixes, satellite status and NMEA sentences from the device's GPS provider, handed to one
 * location listener and one status listener. From Android 11 on the satellite status comes from
 * GnssStatus and the NMEA from OnNmeaMessageListener, passed on in the GpsStatus form.
 */
public class GpsService {

    private final LocationManager locationManager;
    /**
     * Read on every fix, so it can be replaced at any time; while it is null, fixes are dropped.
     */
    private LocationUpdateListener listener;
    private GpsStatus.Listener statusListener;
    private GpsStatus.NmeaListener nmeaListener;
    /**
     * Filled only by the API 30+ callback, and null until the first satellite status arrives.
     */
    private GpsStatus lastStatus;
    private GnssStatus.Callback gnssCallback;
    private OnNmeaMessageListener nmeaMessageListener;

    /**
     * A single fixed instance, so stop() removes exactly what start() registered.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public GpsService(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Registers the listener for satellite status changes and NMEA sentences.
     */
    public <T extends GpsStatus.Listener & GpsStatus.NmeaListener> void setStatusListener(final T listener) {
        // The fields keep the listener for the adapters below and for removeStatusListener.
        statusListener = listener;
        nmeaListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // The status is stored before the listener is told, so readStatus called
                    // inside onGpsStatusChanged already returns it.
                    lastStatus = GpsStatus.create(status, 0);
                    statusListener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            };
            nmeaMessageListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    // The arguments are swapped into NmeaListener's order: timestamp first, then
                    // the sentence.
                    nmeaListener.onNmeaReceived(timestamp, message);
                }
            };
            locationManager.registerGnssStatusCallback(gnssCallback);
            locationManager.addNmeaListener(nmeaMessageListener);
        } else {
            locationManager.addGpsStatusListener(listener);
            locationManager.addNmeaListener(listener);
        }
    }

    public <T extends GpsStatus.Listener & GpsStatus.NmeaListener> void removeStatusListener(T listener) {
        // A non-null gnssCallback means the API 30+ branch registered the callbacks. Otherwise the
        // given listener itself is removed, so it must be the object passed to setStatusListener.
        if (gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            locationManager.removeNmeaListener(nmeaMessageListener);
            gnssCallback = null;
            nmeaMessageListener = null;
        } else if (statusListener != null) {
            locationManager.removeGpsStatusListener(listener);
            locationManager.removeNmeaListener(listener);
        }
        // Cleared in both branches, which leaves the service ready for another setStatusListener
        // call.
        statusListener = null;
        nmeaListener = null;
    }

    /**
     * Requests every GPS fix; needs the fine location permission.
     */
    public void start() {
        // A minimum time of 0 ms and a minimum distance of 0 m request every fix the provider
        // produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The latest satellite status, filled into the given status object where the platform allows.
     */
    public GpsStatus readStatus(GpsStatus status) {
        // On API 30+ the argument is ignored and the stored status is returned, which is null
        // before the first callback. Below that, the platform fills in the given object.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? lastStatus : locationManager.getGpsStatus(status);
    }

    /**
     * A null status gives an empty list, so countSatellites can always take the result.
     */
    public List<GpsSatellite> toList(GpsStatus status) {
        List<GpsSatellite> satellites = new ArrayList<GpsSatellite>();
        if (status != null) {
            for (GpsSatellite satellite : status.getSatellites()) {
                satellites.add(satellite);
            }
        }
        return satellites;
    }

    /**
     * The number of satellites used in the current fix.
     */
    public int countSatellites(List<GpsSatellite> satellites) {
        // For example, three satellites of which two report usedInFix give 2.
        int count = 0;
        for (GpsSatellite satellite : satellites) {
            if (satellite.usedInFix()) {
                count++;
            }
        }
        return count;
    }
}
