/*
 * Plain record for one motion event row: an id, a time in epoch milliseconds, a percentage and an
 * optional uri string.
 */
package com.drarivan.motiondetector.db;

public class Motion {

    public int eventId;

    public long dateTime;

    public float percent;

    public String uri;

    public Motion(long dateTime, float percent) {
        this.dateTime = dateTime;
        this.percent = percent;
    }

    public float getPercent() {
        return percent;
    }

    public long getDateTime() {
        return dateTime;
    }
}
