/*
 * Declares an empty public final class that has no declared members.
 */
package com.cyrotor.secretary.ui.matter;

public final  class MatterDetailActivity$$ExternalSyntheticBackport0 {
}
