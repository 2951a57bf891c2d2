/*
 * Database operations on motion events: list, filter by time, insert and clear.
 */
package com.drarivan.motiondetector.db;

import java.util.List;

public interface MotionDao {
    List<Motion> getAll();

    List<Motion> getEventsSince(long date);

    void insert(Motion event);

    void deleteAll();
}
