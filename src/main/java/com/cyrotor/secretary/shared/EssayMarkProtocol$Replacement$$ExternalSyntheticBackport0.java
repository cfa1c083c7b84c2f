/*
 * Declares an empty final class in this package, with no members.
 */
package com.cyrotor.secretary.shared;

public final class EssayMarkProtocol$Replacement$$ExternalSyntheticBackport0 {}
