/*
 * Wraps one value of any type, possibly null, for data listeners.
 */
package com.obrolio.android.service.base;

public class Payload {
    Object value;
    public Payload(Object value){
        this.value = value;
    }

    public Object getValue(){
        return value;
    }
}
