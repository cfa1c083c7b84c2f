package com.cyrotor.secretary.shared;

/**
 * Step of an occasion's arrangement that a schedule stands for: preparation ahead of the date, the
 * eve, and the day itself. The names are the wire values.
 */
public enum OccasionStage {
    PREPARATION,
    DAY_BEFORE,
    DAY_OF
}
