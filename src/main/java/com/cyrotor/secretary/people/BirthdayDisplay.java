package com.cyrotor.secretary.people;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.OccasionDto;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Display text for stored birthdays and dated occasions. A lunar date is stored as an ISO date
 * whose month and day are the lunar month and day, so 1990-05-14 lunar reads 农历1990年五月十四.
 */
public final class BirthdayDisplay {
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    private BirthdayDisplay() {}

    /** True only for an ISO yyyy-MM-dd date that exists. */
    public static boolean validDate(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            LocalDate.parse(value);
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /** The stored birthday for display; an invalid date gives "". */
    public static String stored(Context context, String date, boolean lunar) {
        if (!validDate(date)) return "";
        LocalDate value = LocalDate.parse(date);
        if (!lunar) return value.format(DateTimeFormatter.ofPattern(context.getString(R.string.date_ymd)));
        return context.getString(R.string.lunar) + value.getYear() + "年" + lunarMonthDay(value);
    }

    /** The lunar day of a lunar occasion, e.g. 农历八月十五; solar occasions give "". */
    public static String occasion(Context context, OccasionDto item) {
        if (item == null || item.calendarType() != OccasionDto.CalendarType.LUNAR || item.calendarDate() == null) {
            return "";
        }
        return context.getString(R.string.lunar) + lunarMonthDay(item.calendarDate());
    }

    /** 1 → 初一, 10 → 初十, 15 → 十五, 20 → 二十, 21 → 廿一, 30 → 三十. */
    private static String lunarMonthDay(LocalDate date) {
        int day = date.getDayOfMonth();
        String dayName = day <= 10 ? "初" + DIGITS[day]
                : day < 20 ? "十" + DIGITS[day - 10]
                : day == 20 ? "二十"
                : day < 30 ? "廿" + DIGITS[day - 20]
                : "三十" + DIGITS[day - 30];
        return MONTHS[date.getMonthValue() - 1] + "月" + dayName;
    }
}
