package com.drarivan.motiondetector.db;

import G0.t_2;

/**
 * Declares the single DAO; the generated implementation creates it lazily.
 */
abstract class AppDatabase extends t_2 {
    public abstract MotionDao getMotionDao();
}
