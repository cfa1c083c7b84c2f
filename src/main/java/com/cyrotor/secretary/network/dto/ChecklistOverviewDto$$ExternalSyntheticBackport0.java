/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyrotor.secretary.network.dto;

public final class ChecklistOverviewDto$$ExternalSyntheticBackport0 {
}
