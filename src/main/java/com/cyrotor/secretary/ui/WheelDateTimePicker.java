package com.cyrotor.secretary.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.function.Consumer;

/**
 * Wheel pickers for a date, a date and time, a time of day and a birthday, each shown in a
 * centred dialog. Dates stay between MIN and MAX (a birthday also never passes today); a day that
 * does not exist in the chosen month moves to that month's last day.
 */
public final class WheelDateTimePicker {
    public static final LocalDate MIN = LocalDate.of(1900, 1, 1);
    public static final LocalDate MAX = LocalDate.of(2100, 12, 31);

    public enum Precision { YEAR, MONTH, DAY }

    private WheelDateTimePicker() {
    }

    public static void showDate(Context context, LocalDate initial, Consumer<LocalDate> picked) {
        showDate(context, initial, picked, null, null);
    }

    /** extraLabel and extra add a neutral button, such as a jump to today. */
    public static void showDate(Context context, LocalDate initial, Consumer<LocalDate> picked,
                                String extraLabel, Runnable extra) {
        DateFields fields = new DateFields(context, initial, MIN, MAX);
        show(context, context.getString(R.string.pick_date), fields.view(),
                () -> picked.accept(fields.value()), extraLabel, extra);
    }

    public static void showDateTime(Context context, LocalDateTime initial, Consumer<LocalDateTime> picked) {
        showDateTime(context, context.getString(R.string.pick_date_time), initial, picked);
    }

    public static void showDateTime(Context context, String title, LocalDateTime initial,
                                    Consumer<LocalDateTime> picked) {
        LocalDateTime seed = initial == null ? LocalDateTime.now() : initial;
        DateFields fields = new DateFields(context, seed.toLocalDate(), MIN, MAX);
        NumberPicker hour = wheel(context, 0, 23, seed.getHour(), "时");
        NumberPicker minute = wheel(context, 0, 59, seed.getMinute(), "分");
        LinearLayout row = fields.row;
        row.addView(hour, weighted());
        row.addView(minute, weighted());
        show(context, title, row, () -> picked.accept(
                fields.value().atTime(hour.getValue(), minute.getValue())), null, null);
    }

    public static void showTime(Context context, LocalTime initial, Consumer<LocalTime> picked) {
        showTime(context, "选择时间", initial, picked);
    }

    public static void showTime(Context context, String title, LocalTime initial, Consumer<LocalTime> picked) {
        LocalTime seed = initial == null ? LocalTime.now() : initial;
        LinearLayout row = row(context);
        NumberPicker hour = wheel(context, 0, 23, seed.getHour(), "时");
        NumberPicker minute = wheel(context, 0, 59, seed.getMinute(), "分");
        row.addView(hour, weighted());
        row.addView(minute, weighted());
        show(context, title, row, () -> picked.accept(LocalTime.of(hour.getValue(), minute.getValue())),
                null, null);
    }

    /**
     * A birthday lies between MIN and today. With no existing date the wheels start at today;
     * clear, when given, adds a button that removes the birthday.
     */
    public static void showBirthday(Context context, LocalDate existing, LocalDate today,
                                    Consumer<LocalDate> picked, Runnable clear) {
        LocalDate max = today == null ? MAX : today;
        DateFields fields = new DateFields(context, existing == null ? max : existing, MIN, max);
        show(context, context.getString(R.string.birthday), fields.view(),
                () -> picked.accept(fields.value()), clear == null ? null : "清除", clear);
    }

    /**
     * The date from the wheels: the day moves back to the month's last day when the month is
     * shorter, then the date is held inside min..max. For example 2023-02-31 gives 2023-02-28.
     */
    static LocalDate compose(int year, int month, int day, LocalDate min, LocalDate max) {
        YearMonth yearMonth = YearMonth.of(year, month);
        LocalDate date = yearMonth.atDay(Math.max(1, Math.min(day, yearMonth.lengthOfMonth())));
        return date.isBefore(min) ? min : date.isAfter(max) ? max : date;
    }

    /** Year, month and day wheels held between min and max, embeddable in any layout. */
    public static final class DateFields {
        private final LinearLayout row;
        private final NumberPicker year;
        private final NumberPicker month;
        private final NumberPicker day;
        private final LocalDate min;
        private final LocalDate max;

        public DateFields(Context context, LocalDate initial) {
            this(context, initial, MIN, MAX);
        }

        DateFields(Context context, LocalDate initial, LocalDate min, LocalDate max) {
            this.min = min;
            this.max = max;
            row = row(context);
            LocalDate seed = initial == null ? LocalDate.now() : initial;
            year = wheel(context, min.getYear(), max.getYear(), seed.getYear(), "年");
            month = wheel(context, 1, 12, seed.getMonthValue(), "月");
            day = wheel(context, 1, 31, seed.getDayOfMonth(), "日");
            row.addView(year, weighted());
            row.addView(month, weighted());
            row.addView(day, weighted());
            NumberPicker.OnValueChangeListener changed = (picker, before, after) -> sync(
                    compose(year.getValue(), month.getValue(), day.getValue(), min, max));
            year.setOnValueChangedListener(changed);
            month.setOnValueChangedListener(changed);
            day.setOnValueChangedListener(changed);
            sync(compose(seed.getYear(), seed.getMonthValue(), seed.getDayOfMonth(), min, max));
        }

        public View view() {
            return row;
        }

        public LocalDate value() {
            return compose(year.getValue(), month.getValue(), day.getValue(), min, max);
        }

        /** YEAR shows the year wheel only, MONTH adds the month, DAY shows all three. */
        public void precision(Precision precision) {
            month.setVisibility(precision == Precision.YEAR ? View.GONE : View.VISIBLE);
            day.setVisibility(precision == Precision.DAY ? View.VISIBLE : View.GONE);
        }

        /** Narrows the month and day wheels to what min, max and the month length allow. */
        private void sync(LocalDate date) {
            int firstMonth = date.getYear() == min.getYear() ? min.getMonthValue() : 1;
            int lastMonth = date.getYear() == max.getYear() ? max.getMonthValue() : 12;
            boolean lowMonth = date.getYear() == min.getYear() && date.getMonthValue() == min.getMonthValue();
            boolean highMonth = date.getYear() == max.getYear() && date.getMonthValue() == max.getMonthValue();
            range(year, min.getYear(), max.getYear(), date.getYear(), "年");
            range(month, firstMonth, lastMonth, date.getMonthValue(), "月");
            range(day, lowMonth ? min.getDayOfMonth() : 1,
                    highMonth ? max.getDayOfMonth() : date.lengthOfMonth(), date.getDayOfMonth(), "日");
        }
    }

    private static void show(Context context, String title, View body, Runnable confirm,
                             String extraLabel, Runnable extra) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(body)
                .setNegativeButton(R.string.cancel_sheet, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> confirm.run());
        if (extraLabel != null && extra != null) {
            builder.setNeutralButton(extraLabel, (dialog, which) -> extra.run());
        }
        CenteredDialog.show(builder.create());
    }

    private static LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, 0);
        return row;
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    private static NumberPicker wheel(Context context, int min, int max, int value, String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        range(picker, min, max, value, unit);
        return picker;
    }

    /** Labels go in as displayed values, which (unlike a formatter) show before the first scroll. */
    private static void range(NumberPicker picker, int min, int max, int value, String unit) {
        if (picker.getMinValue() == min && picker.getMaxValue() == max && picker.getDisplayedValues() != null) {
            picker.setValue(value);
            return;
        }
        String[] labels = new String[max - min + 1];
        for (int index = 0; index < labels.length; index++) {
            int number = min + index;
            labels[index] = (unit.equals("时") || unit.equals("分") ? String.format("%02d", number) : number) + unit;
        }
        picker.setDisplayedValues(null);
        // The bound that moves away from the old range goes first, so min never passes max.
        if (min > picker.getMaxValue()) {
            picker.setMaxValue(max);
            picker.setMinValue(min);
        } else {
            picker.setMinValue(min);
            picker.setMaxValue(max);
        }
        picker.setDisplayedValues(labels);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
    }
}
