/*
 * Declares an empty final class in the input package, with no fields or methods.
 */
package com.cyrotor.secretary.ui.input;

public final class InputHistoryModel$BindingSnapshot$$ExternalSyntheticBackport0 {
}
