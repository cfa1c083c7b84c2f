/*
 * Robolectric tests of WheelDateTimePicker. They check the static compose clamp, DateFields
 * holding an out-of-range start, and the birthday and date-time dialogs. Each dialog is fetched
 * with ShadowDialog.getLatestDialog and driven by clicking its buttons. wheels gathers the
 * NumberPickers in view-tree order, and the tests index them as year, month, day and then hour.
 */
package com.cyrotor.secretary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The bounds the date wheels hold. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelDateTimePickerTest {
    @Test
    public void missingDaysMoveToTheMonthEndAndDatesStayInsideTheBounds() {
        LocalDate min = LocalDate.of(2000, 1, 10);
        LocalDate max = LocalDate.of(2024, 3, 10);
        // Day 31 does not exist in February, so it falls to the month's last day: the 28th in 2023
        // and the 29th in leap year 2020.
        assertEquals(LocalDate.of(2023, 2, 28), WheelDateTimePicker.compose(2023, 2, 31, min, max));
        assertEquals(LocalDate.of(2020, 2, 29), WheelDateTimePicker.compose(2020, 2, 31, min, max));
        // 31 March 2024 lies past max (10 March), so max comes back. Likewise 1 January 2000 lies
        // before min, so min comes back.
        assertEquals(max, WheelDateTimePicker.compose(2024, 3, 31, min, max));
        assertEquals(min, WheelDateTimePicker.compose(2000, 1, 1, min, max));
        // A start in 1850 lies before WheelDateTimePicker.MIN, so the fields hold MIN instead.
        WheelDateTimePicker.DateFields fields = new WheelDateTimePicker.DateFields(activity(), LocalDate.of(1850, 6, 1));
        assertEquals(WheelDateTimePicker.MIN, fields.value());
    }

    @Test
    public void birthdayWheelsEndAtTodayAndOfferNoClearWithoutOne() {
        LocalDate today = LocalDate.of(2024, 3, 10);
        AtomicReference<LocalDate> picked = new AtomicReference<>();
        // today is passed in rather than read from the clock, so the wheel bounds asserted below
        // are fixed.
        WheelDateTimePicker.showBirthday(activity(), null, today, picked::set, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = wheels(dialog.getWindow().getDecorView(), new ArrayList<>());
        // The year wheel runs from 1900 up to today's year.
        assertEquals(1900, wheels.get(0).getMinValue());
        assertEquals(2024, wheels.get(0).getMaxValue());
        // In the current year only the months and days up to today can be picked.
        assertEquals(3, wheels.get(1).getMaxValue());
        assertEquals(10, wheels.get(2).getMaxValue());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handling goes through the main looper, so the looper is idled before
        // picked is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With no wheel moved, confirming gives today.
        assertEquals(today, picked.get());
    }

    @Test
    public void dateTimeConfirmsTheWheelsToTheMinuteAndCancelPicksNothing() {
        AtomicReference<LocalDateTime> picked = new AtomicReference<>();
        WheelDateTimePicker.showDateTime(activity(), LocalDateTime.of(2025, 1, 31, 8, 45, 30), picked::set);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel never calls the callback, so nothing is picked.
        assertNull(picked.get());
        // Cancel closed the first dialog, so a second is opened, and getLatestDialog now returns
        // it.
        WheelDateTimePicker.showDateTime(activity(), LocalDateTime.of(2025, 1, 31, 8, 45, 30), picked::set);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = wheels(dialog.getWindow().getDecorView(), new ArrayList<>());
        // Index 3 is the hour wheel, which moves from 8 to 21.
        wheels.get(3).setValue(21);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start's 30 seconds are dropped, so confirming gives 21:45 exactly.
        assertEquals(LocalDateTime.of(2025, 1, 31, 21, 45), picked.get());
    }

    private static AppCompatActivity activity() {
        var controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the activity and its dialogs are built
        // with it.
        controller.get().setTheme(R.style.Theme_Secretary);
        return controller.setup().get();
    }

    private static List<NumberPicker> wheels(View view, List<NumberPicker> found) {
        // This is a depth-first walk, so pickers are added in layout order, and the tests' indexes
        // depend on that order.
        if (view instanceof NumberPicker wheel) found.add(wheel);
        else if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) wheels(group.getChildAt(index), found);
        }
        return found;
    }
}
