/*
 * Gathers shared constants for schedules, reminders, notices, invitations, trials, memberships and
 * file conversion. It also has one helper that turns a subscription length in months into days.
 * All values are static finals read by other code. Some limits use java.time types, while others
 * are raw counts of days, seconds, bytes or pixels, so units must be checked before changing one.
 */
package com.cyrotor.secretary.shared;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

public final class ProductDefaults {
    public static final String DEFAULT_TIME_ZONE_ID = "Asia/Shanghai";

    public static final int SCHEDULE_QUERY_FUTURE_DAYS = 31;
    public static final int SCHEDULE_FUTURE_GENERATION_DAYS = 62;
    public static final int SCHEDULE_SYNC_MIN_HORIZON_DAYS = 7;
    public static final Duration MATTER_STEP_OVERDUE_GRACE = Duration.ofMinutes(30);
    public static final int FOLLOW_UP_DELIVERY_POLL_SECONDS = 20;
    public static final int FOLLOW_UP_DELIVERY_WINDOW_SECONDS = 300;
    public static final int NOTE_FOLDER_NAME_MAX_LENGTH = 40;
    public static final Duration ESSAY_RECORD_RETENTION = Duration.ofDays(3);
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; the long literal keeps the product in long arithmetic.
     */
    public static final long CONVERSION_MAX_INPUT_BYTES = 10L * 1024 * 1024;
    public static final int CONVERSION_MAX_PAGES = 100;
    public static final Duration CONVERSION_RETENTION = Duration.ofHours(5);
    public static final int NOTICE_MAX_BODY = 1600;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    public static final long NOTICE_MAX_IMAGE_BYTES = 5L * 1024 * 1024;
    /**
     * A total pixel count, so a 3000 × 2000 image is exactly at the limit.
     */
    public static final int NOTICE_MAX_IMAGE_PIXELS = 6_000_000;
    public static final int NOTICE_MAX_ACTIVE = 5;
    public static final Duration NOTICE_RETENTION = Duration.ofDays(7);
    public static final Duration NOTICE_LOGIN_WINDOW = Duration.ofMinutes(3);
    public static final Duration NOTICE_DISPLAY_WINDOW = Duration.ofMinutes(10);
    public static final Duration NOTICE_REVIEW_LEASE = Duration.ofMinutes(10);

    public static final int INVITATION_REWARD_DAYS = 14;
    public static final long INVITATION_REWARD_UNITS = 50_000L;
    public static final int INVITATION_REDEEM_WINDOW_DAYS = 30;

    public static final int TRIAL_PERIOD_DAYS = 30;
    public static final long TRIAL_QUOTA_UNITS = 200_000L;

    public static final int MEMBERSHIP_QUOTA_PERIOD_DAYS = 30;
    /**
     * The zone ID is a compile-time constant, so it is set before this field is initialized.
     */
    public static final ZoneId DEFAULT_TIME_ZONE = ZoneId.of(DEFAULT_TIME_ZONE_ID);
    public static final LocalTime DEFAULT_REMINDER_TIME = LocalTime.of(9, 0);
    public static final LocalTime END_OF_DAY_DEADLINE = LocalTime.of(23, 59);
    public static final LocalTime DEFAULT_MORNING_TIME = LocalTime.of(9, 0);
    public static final LocalTime DEFAULT_QUIET_START = LocalTime.of(22, 0);
    /**
     * The quiet end comes before the quiet start, so QuietHoursWindow reads the default window as
     * crossing midnight, from 22:00 to 08:00.
     */
    public static final LocalTime DEFAULT_QUIET_END = LocalTime.of(8, 0);
    public static final List<LocalTime> CLARIFICATION_QUICK_TIMES = List.of(
            LocalTime.of(9, 0), LocalTime.of(12, 0), LocalTime.of(18, 0));
    public static final List<Integer> FOLLOW_UP_QUICK_DELAY_MINUTES = List.of(10, 30, 60);
    public static final int SCHEDULE_DEFAULT_PRIORITY = 3;
    public static final int OCCASION_DEFAULT_PREPARATION_DAYS = 7;
    public static final Duration DEFAULT_ADMIN_GRANT_DURATION = Duration.ofDays(30);
    public static final Duration PURCHASE_RECOVERY_RETENTION = Duration.ofHours(24);
    public static final Duration ACCOUNT_DELETION_GRACE = Duration.ofDays(7);
    public static final int EXPIRY_DEFAULT_LEAD_DAYS = 30;
    public static final Duration SCHEDULE_PAST_TOLERANCE = Duration.ofMinutes(5);

    /**
     * Whole years count 365 days and leftover months 30 days. For example, 14 months gives 1×365 +
     * 2×30 = 425, 12 months gives 365 and 36 months gives 1095. Any value outside 1 to 36 throws.
     */
    public static int subscriptionPeriodDays(int months) {
        if (months < 1 || months > 36) {
            throw new IllegalArgumentException("会员周期无效");
        }
        return months / 12 * 365 + months % 12 * 30;
    }

    private ProductDefaults() {
    }
}
