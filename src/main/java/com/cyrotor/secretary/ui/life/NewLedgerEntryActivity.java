/*
 * Declares a final activity that adds nothing to LedgerEntryActivity and inherits its behaviour.
 */
package com.cyrotor.secretary.ui.life;

public final class NewLedgerEntryActivity extends LedgerEntryActivity {}
