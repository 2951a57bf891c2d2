package com.drarivan.motiondetector.db;

import java.util.List;

/**
 * Both queries return newest first; getEventsSince excludes rows at exactly the cutoff.
 */
public interface MotionDao {
    List<MotionEvent2> getAll();

    List<MotionEvent2> getEventsSince(long date);

    void insert(MotionEvent2 event);

    void deleteAll();
}
