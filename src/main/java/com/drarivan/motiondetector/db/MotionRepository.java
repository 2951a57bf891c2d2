/*
 * Single access point to the events database. One lazily built instance opens the database and
 * forwards each call to the DAO on the caller's thread. Room rejects main-thread queries by
 * default, so callers use a background thread.
 */
package com.drarivan.motiondetector.db;

import androidx.room.Room;

import android.content.Context;

import java.util.Date;
import java.util.List;

public class MotionRepository {
    private static MotionRepository instance;
    private AppDatabase database;

    private MotionRepository(Context context) {
        // Build the database instance
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "events_database")
                .build();
    }

    public static MotionRepository getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's application context is used; later contexts are ignored.
            instance = new MotionRepository(context);
        }
        return instance;
    }

    public void clearEvents() {
        database.getMotionDao().deleteAll();
    }

    public List<Motion> getAllEvents() {
        return database.getMotionDao().getAll();
    }

    public List<Motion> getEventsSince(Date date) {
        // The Date becomes epoch milliseconds, which matches the dateTime values stored in Motion.
        return database.getMotionDao().getEventsSince(date.getTime());
    }

    public void insertEvent(Motion event) {
        database.getMotionDao().insert(event);
    }
}
