/*
 * Checks how birthdays become display text, using a Robolectric application Context to reach
 * string resources. validDate accepts only real calendar dates written as yyyy-MM-dd. stored
 * writes a solar date as year, month and day, and writes a lunar one with the 农历 prefix and
 * Chinese month and day names. occasion shows a lunar day only for lunar occasions.
 * RelationshipLabels is checked alongside: free text is trimmed, inner whitespace is collapsed and
 * the result is capped, and known codes become Chinese labels.
 */
package com.cyrotor.secretary.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cyrotor.secretary.network.dto.OccasionDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

/** Birthday text for solar and lunar dates, and the people labels beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BirthdayDisplayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyRealIsoDatesAreValid() {
        // 2024 is a leap year, so 29 February exists; 2023 is not, so the same day is rejected.
        // Slashes, a time part, a blank string and null are all rejected.
        assertTrue(BirthdayDisplay.validDate("2024-02-29"));
        assertFalse(BirthdayDisplay.validDate("2023-02-29"));
        assertFalse(BirthdayDisplay.validDate("1990/05/14"));
        assertFalse(BirthdayDisplay.validDate("1990-05-14T08:00"));
        assertFalse(BirthdayDisplay.validDate(" "));
        assertFalse(BirthdayDisplay.validDate(null));
        // An empty stored value gives empty text even with the lunar flag set.
        assertEquals("", BirthdayDisplay.stored(context, "", true));
    }

    @Test
    public void solarBirthdaysShowTheDateAndLunarOnesTheLunarMonthAndDay() {
        assertEquals("1990年5月14日", BirthdayDisplay.stored(context, "1990-05-14", false));
        // The flag alone decides the reading: the same digits, month 5 and day 14, become 五月十四 as
        // a lunar date.
        assertEquals("农历1990年五月十四", BirthdayDisplay.stored(context, "1990-05-14", true));
        // Month 1 is named 正月, month 11 冬月 and month 12 腊月. Days up to 10 take 初, day 21 is
        // written 廿一, and days 20 and 30 are written 二十 and 三十.
        assertEquals("农历2000年正月初一", BirthdayDisplay.stored(context, "2000-01-01", true));
        assertEquals("农历2000年三月初十", BirthdayDisplay.stored(context, "2000-03-10", true));
        assertEquals("农历1988年腊月二十", BirthdayDisplay.stored(context, "1988-12-20", true));
        assertEquals("农历1988年冬月廿一", BirthdayDisplay.stored(context, "1988-11-21", true));
        assertEquals("农历1988年八月三十", BirthdayDisplay.stored(context, "1988-08-30", true));
    }

    @Test
    public void onlyLunarOccasionsGetALunarDay() {
        // The last argument is the lunar date. The lunar occasion shows it as month and day only,
        // with no year. The solar occasion has a null lunar date and gets empty text.
        OccasionDto lunar = new OccasionDto("o1", "生日", "p1", "小王", "朋友", LocalDate.of(2025, 9, 6), 30,
                "PERSON", OccasionDto.CalendarType.LUNAR, LocalDate.of(2025, 7, 15));
        OccasionDto solar = new OccasionDto("o2", "纪念日", "p1", "小王", "朋友", LocalDate.of(2025, 9, 6), 30,
                "PERSON", OccasionDto.CalendarType.SOLAR, null);
        assertEquals("农历七月十五", BirthdayDisplay.occasion(context, lunar));
        assertEquals("", BirthdayDisplay.occasion(context, solar));
    }

    @Test
    public void relationshipsAreTrimmedCappedTextAndCodesReadInChinese() {
        assertEquals("", RelationshipLabels.normalize(null));
        assertEquals("大学 室友", RelationshipLabels.normalize("  大学 \n 室友 "));
        // A 60-character label is cut to 40 characters.
        assertEquals(40, RelationshipLabels.normalize("朋".repeat(60)).length());
        // Codes match after trimming and regardless of case. Text that is not a code comes back as
        // is, and null gives empty text.
        assertEquals("朋友", RelationshipLabels.label(context, "FRIEND"));
        assertEquals("同事", RelationshipLabels.label(context, " colleague "));
        assertEquals("大学室友", RelationshipLabels.label(context, "大学室友"));
        assertEquals("", RelationshipLabels.label(context, null));
    }
}
