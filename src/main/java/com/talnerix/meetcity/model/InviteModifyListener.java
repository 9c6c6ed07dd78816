/*
 * Declares one no-argument callback, onInviteModifyUpdate, that passes no data.
 */
package com.talnerix.meetcity.model;

public interface InviteModifyListener {
	void onInviteModifyUpdate();
}
