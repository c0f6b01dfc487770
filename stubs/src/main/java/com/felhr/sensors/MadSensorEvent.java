/*
 * Plain stand-in for a sensor sample of the glasses' platform device, which no registry serves:
 * written from its callers.
 */
package com.felhr.sensors;

public class MadSensorEvent {

    /** x, y, z */
    public final float[] values;

    public MadSensorEvent(float... values) {
        this.values = values;
    }
}
