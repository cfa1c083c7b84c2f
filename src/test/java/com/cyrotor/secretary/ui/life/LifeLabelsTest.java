/*
 * Checks how LifeLabels turns kind, status and date tokens into display labels under the test's
 * resources, including the empty-string fallback for unknown or malformed input.
 */
package com.cyrotor.secretary.ui.life;

import static org.junit.Assert.*;

import android.content.Context;

import com.cyrotor.secretary.network.dto.LedgerEntryDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;

/** Fallbacks and kind-dependent choices in life labels. */
@RunWith(RobolectricTestRunner.class)
public class LifeLabelsTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void kindFallsBackToTypeLabelsThenEmpty() {
        assertEquals("规则", LifeLabels.kind(c, "RULE"));
        // An unknown kind yields an empty label rather than the token itself.
        assertEquals("", LifeLabels.kind(c, "BOGUS"));
        // An expiry kind without a label of its own still gets the general expiry-item label.
        assertEquals("到期项", LifeLabels.expiryKind(c, "VISA"));
    }

    @Test
    public void reviewLabelFallsBackToLedgerStatus() {
        // A review decision takes precedence over the status: REVIEW with VOID yields the review
        // label.
        assertEquals("待审核", LifeLabels.reviewLabel(c, LedgerEntryDto.ReviewDecision.REVIEW, LedgerEntryDto.Status.VOID));
        // With no decision, the ledger status decides the label. No decision and no status yield
        // empty.
        assertEquals("待入账", LifeLabels.reviewLabel(c, null, LedgerEntryDto.Status.PENDING));
        assertEquals("已入账", LifeLabels.reviewLabel(c, null, LedgerEntryDto.Status.AMENDED));
        assertEquals("", LifeLabels.reviewLabel(c, null, null));
    }

    @Test
    public void statusLabelDependsOnKindAndExactToken() {
        assertEquals("进行中", LifeLabels.matterStatus(c, "ACTIVE"));
        // Tokens match exactly and case-sensitively, so lowercase "active" gets no label.
        assertEquals("", LifeLabels.matterStatus(c, "active"));
        assertEquals("待确认", LifeLabels.eventStatus(c, "PENDING"));
        // The same PENDING token gets one label as an event status and another as a ledger status.
        assertEquals("待入账", LifeLabels.ledgerStatus(c, "PENDING"));
        assertEquals("", LifeLabels.ledgerStatus(c, "PAUSED"));
    }

    @Test
    public void daysAreBucketedOverdueTodayTomorrowLater() {
        // A negative offset counts as overdue and shows its absolute value, so -3 gives 3 days.
        assertEquals("已过期 3 天", LifeLabels.relativeDays(c, -3));
        assertEquals("明天", LifeLabels.relativeDays(c, 1));
        ZoneId z = ZoneId.of("Asia/Shanghai");
        LocalDate today = LocalDate.of(2026, 7, 12);
        // A due date two days before today yields the month-day prefix and an overdue count of 2.
        assertEquals("7月10日 · 已过期 2 天", LifeLabels.dueOn(c, z, today, "2026-07-10"));
        // A due value that does not parse as a date yields an empty label.
        assertEquals("", LifeLabels.dueOn(c, z, today, "soon"));
    }

    @Test
    public void joinSkipsBlanksAndTrimmedRepeats() {
        // " A " trims to a repeat of "A" and is dropped, null and " " are dropped as blank, and
        // the rest are joined with " · ".
        assertEquals("A · B", LifeLabels.join(c, "A", " A ", null, " ", "B"));
    }
}
