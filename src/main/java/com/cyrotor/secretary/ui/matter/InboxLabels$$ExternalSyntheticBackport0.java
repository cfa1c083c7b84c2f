/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.cyrotor.secretary.ui.matter;

public final class InboxLabels$$ExternalSyntheticBackport0 {
}
