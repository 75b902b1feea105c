/*
 * Base for services that carry a code and a running flag, and that pass events on to registered
 * listeners. The constructor checks the code. When the context is an Activity, the constructor
 * hands the new service to it through each of four callback interfaces that the activity
 * implements. start2 and stop run the subclass hooks onStart and onStop, flip the flag, and then
 * notify listeners. dispatchData and dispatchIntent forward one value to every data or intent
 * listener, in the order the listeners were added.
 */
package com.obrolio.android.service.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class BaseService implements ServiceControl, ServiceMarker, ServiceTag, Attachable {


    // ACTIVE VARIABLES
    // ---------------------------------------------------------------------
    private ArrayList<StartListener> startListeners;
    private ArrayList<StopListener> stopListeners;
    private ArrayList<DataListener> dataListeners;
    private ArrayList<IntentListener> intentListeners;

    // RESERVED SPACE
    // ---------------------------------------------------------------------
    private ArrayList<Object> reservedA;
    private ArrayList<Object> reservedB;
    private ArrayList<Object> reservedC;

    // GENERIC VARIABLES
    // ---------------------------------------------------------------------
    private boolean running;
    private String customName;
    private String serviceCode;
    private Context context;
    private String language = "";
    private String locale = "en_GB";
    private boolean verbose = false;

    /**
     * A null serviceCode throws NullPointerException at the contains check, and a code with a
     * space, such as "nfc reader", throws InvalidServiceCodeError. The activity callbacks run
     * before a subclass constructor body or its field initializers, so subclass fields still hold
     * defaults at that point.
     */
    public BaseService(Context context, String serviceCode) {
        this.context = context;
        if (serviceCode.contains(" ")) {
            throw new InvalidServiceCodeError(serviceCode);
        }
        this.serviceCode = serviceCode;

        //init listeners
        startListeners = new ArrayList<>();
        stopListeners = new ArrayList<>();
        dataListeners = new ArrayList<>();
        intentListeners = new ArrayList<>();

        //init reserved space
        reservedA = new ArrayList<>();
        reservedB = new ArrayList<>();
        reservedC = new ArrayList<>();

        //attach modifiers
        Activity activity = getActivity();
        // The listener lists already exist here, so an activity may call addDataListener from
        // inside these callbacks.
        if (activity != null) {
            if (activity instanceof ConnectionAware) {
                ((ConnectionAware) activity).attach(getSelf());
            }
            if (activity instanceof FeedbackListener) {
                ((FeedbackListener) activity).onFeedback(getSelf());
            }
            if (activity instanceof LifecycleAware) {
                ((LifecycleAware) activity).attach(getSelf());
            }
            if (activity instanceof ServiceReceiver) {
                ((ServiceReceiver) activity).attach(getSelf());
            }
        }
    }

    /**
     * Does nothing when already running. The flag is set only after onStart returns, so if onStart
     * throws, the service stays stopped and no start listener is told.
     */
    public void start2() {
        if (!isRunning()) {
            onStart();
            running = true;
            notifyStart();
        }
    }

    /**
     * Mirrors start2: nothing happens when stopped, and listeners hear onStopped only after onStop
     * returns without throwing.
     */
    public void stop() {
        if (isRunning()) {
            onStop();
            running = false;
            notifyStop();
        }
    }


    // NOTIFY FUNCTIONS
    // ---------------------------------------------------------------------

    private void notifyStart() {
        for (StartListener listener : startListeners) {
            listener.onStarted();
        }
    }

    private void notifyStop() {
        for (StopListener listener : stopListeners) {
            listener.onStopped();
        }
    }

    public void addDataListener(DataListener dataListener) {
        dataListeners.add(dataListener);
    }

    private void notifyData(Payload payload) {
        for (DataListener listener : dataListeners) {
            listener.onData(payload);
        }
    }

    /**
     * Runs on the caller's thread. Adding a data listener from inside onData makes this loop throw
     * ConcurrentModificationException.
     */
    public void dispatchData(Payload payload) {
        notifyData(payload);
    }

    private void notifyIntent(Intent intent) {
        for (IntentListener listener : intentListeners) {
            listener.onIntent(intent);
        }
    }

    public void dispatchIntent(Intent intent) {
        notifyIntent(intent);
    }


    //getters
    public Context getContext() {
        return context;
    }

    /**
     * Returns null when the context is null or is not an Activity. The constructor uses this to
     * decide whether to attach.
     */
    public Activity getActivity() {
        return context != null && context instanceof Activity ? (Activity) context : null;
    }


    public boolean isRunning() {
        return running;
    }


    public String getServiceCode() {
        // Returns the service code stored at construction.
        return serviceCode;
    }

    public abstract void onStart();

    public abstract void onStop();

    public BaseService getSelf() {
        return this;
    }

    /**
     * Extends Error rather than Exception, so it is unchecked and slips past catch (Exception)
     * blocks.
     */
    private class InvalidServiceCodeError extends Error {
        public InvalidServiceCodeError(String code) {
            super("Invalid service code: " + code + ". Must not contain spaces");
        }
    }
}
