/*
 * Maps the hour in the account's time zone to a greeting period: hours 0–11 are morning, 12–17
 * afternoon, and 18 onward evening.
 */
package com.cyrotor.secretary.ui.secretary;

import com.cyrotor.secretary.session.AccountZones;

import java.time.Clock;
import java.time.ZoneId;
import java.util.Objects;

/**
 * 主页问候语用的时段，按账户时区下的小时划分。
 */
final class SecretaryGreeting {

    private SecretaryGreeting() {
    }

    /** 把 {@code clock} 钉到 {@code zone}，再判定时段。 */
    static Period at(Clock clock, ZoneId zone) {
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(zone, "zone");
        // For example, 17:59 local time gives hour 17, which is AFTERNOON, and 18:00 gives
        // EVENING.
        int hour = AccountZones.localTime(clock, zone).getHour();
        if (hour < 12) { return Period.MORNING; }
        if (hour < 18) { return Period.AFTERNOON; }
        return Period.EVENING;
    }

    enum Period { MORNING, AFTERNOON, EVENING }
}
