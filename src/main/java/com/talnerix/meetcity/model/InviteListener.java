/*
 * Declares one no-argument callback, onInviteUpdate, for invite updates.
 */
package com.talnerix.meetcity.model;

public interface InviteListener {
	void onInviteUpdate();
}
