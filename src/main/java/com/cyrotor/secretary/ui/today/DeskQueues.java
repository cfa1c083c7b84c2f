/*
 * Turns a desk response into immutable lists of TodayCard, one per screen section, with static
 * helpers to concatenate queues and drop expired occasion cards. Construction goes through from,
 * which rejects a null desk. The recent-focus list is split by kind, so its cards that are neither
 * occasions nor lists land in no queue.
 */
package com.cyrotor.secretary.ui.today;

import com.cyrotor.secretary.network.dto.DeskDto;
import com.cyrotor.secretary.network.dto.OccasionDto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DeskQueues {
    static DeskQueues from(DeskDto desk) {
        if (desk == null) {
            throw new IllegalStateException("desk response is missing");
        }
        return new DeskQueues(desk);
    }

    /**
     * Copies primary first, then secondary; either may be null and counts as empty, and the result
     * is a new mutable list.
     */
    static <T> List<T> leadWith(List<T> primary, List<T> secondary) {
        List<T> combined = new ArrayList<>(primary == null ? Collections.emptyList() : primary);
        if (secondary != null) {
            combined.addAll(secondary);
        }
        return combined;
    }

    /**
     * Keeps every non-occasion card; an occasion card is dropped when OccasionDto judges its id
     * expired as of today. Returns an unmodifiable list.
     */
    static List<TodayCard> withoutExpiredOccasions(List<TodayCard> cards, LocalDate today) {
        return cards.stream()
                .filter(card -> card.kind() != DeskDto.Kind.OCCASION
                        || !OccasionDto.isExpiredOccurrence(card.id(), today))
                .toList();
    }

    final List<TodayCard> todaySchedule;
    final List<TodayCard> pendingReplies;
    final List<TodayCard> tomorrowPreview;
    final List<TodayCard> upcomingDates;
    final List<TodayCard> activeLists;

    private DeskQueues(DeskDto desk) {
        todaySchedule = cards(desk.todaySchedule());
        pendingReplies = cards(desk.attentionCards());
        tomorrowPreview = cards(desk.tomorrowPreview());
        upcomingDates = cards(desk.recentFocus().stream()
                .filter(card -> card.kind() == DeskDto.Kind.OCCASION).toList());
        activeLists = cards(desk.recentFocus().stream()
                .filter(card -> card.kind() == DeskDto.Kind.LIST).toList());
    }

    List<TodayCard> todayQueue() { return todaySchedule; }

    List<TodayCard> pendingReplyQueue() { return pendingReplies; }

    List<TodayCard> tomorrowQueue() { return tomorrowPreview; }

    private static List<TodayCard> cards(List<DeskDto.Card> source) {
        return source.stream().map(TodayCard::new).toList();
    }
}
