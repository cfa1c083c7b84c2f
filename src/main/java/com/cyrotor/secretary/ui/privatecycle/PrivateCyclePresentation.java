/*
 * Formats a predicted date range as localized text, dropping the year from the end date when the
 * range stays within one year.
 */
package com.cyrotor.secretary.ui.privatecycle;

import android.content.Context;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.PrivateCycleDto;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class PrivateCyclePresentation {

    private PrivateCyclePresentation() {
    }

    public static String prediction(Context context, PrivateCycleDto.Prediction prediction) {
        // A missing prediction or missing start date gives an empty string.
        if (prediction == null || prediction.from() == null) return "";
        DateTimeFormatter fullDate = DateTimeFormatter
                .ofPattern(context.getString(R.string.date_ymd), Locale.getDefault());
        // For example, a range inside one year shows the end as month and day only, while a range
        // that crosses into the next year shows the full date at both ends.
        DateTimeFormatter endDate = prediction.from().getYear() == prediction.to().getYear()
                ? DateTimeFormatter.ofPattern(context.getString(R.string.date_md), Locale.getDefault())
                : fullDate;
        return context.getString(R.string.private_cycle_estimated, context.getString(R.string.private_cycle_range,
                prediction.from().format(fullDate), prediction.to().format(endDate)));
    }
}
