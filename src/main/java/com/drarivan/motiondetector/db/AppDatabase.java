/*
 * Declares the events database and its single accessor for motion events.
 */
package com.drarivan.motiondetector.db;

import androidx.room.RoomDatabase;

abstract class AppDatabase extends RoomDatabase {
    public abstract MotionDao getMotionDao();
}
