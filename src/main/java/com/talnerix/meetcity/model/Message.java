/*
 * Holds one chat message: the sender and recipient IDs, the text, the invite ID it belongs to, and
 * a timestamp in seconds. Only created has a setter; the other values come from the five-argument
 * constructor. After the no-argument constructor, id stays null and the rest stay empty or 0.
 */
package com.talnerix.meetcity.model;

import com.talnerix.meetcity.Utils;

public class Message {
	String senderID = "";
	String recipientID = "";
	String message = "";
	String inviteID = "";
	long created = 0;
	String id;

	public Message ()	{
	}

	public Message( String id, String senderID, String recipientID, String message, String inviteID )	{
		this.id = id;
		this.senderID = senderID;
		this.recipientID = recipientID;
		this.message = message;
		this.inviteID = inviteID;
		// Stamped from Utils.getTrueTimeInSeconds, the same source Invite uses for its created
		// time.
		this.created = Utils.getTrueTimeInSeconds();
	}

	public String getSenderID() {
		return senderID;
	}

	public String getRecipientID() {
		return recipientID;
	}

	public String getMessage() {
		return message;
	}

	public String getInviteID() {
		return inviteID;
	}

	public String getId() {
		return id;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated( long created ) {
		this.created = created;
	}

	@Override
	public String toString() {
		return "Message{" +
				"senderID='" + senderID + '\'' +
				", recipientID='" + recipientID + '\'' +
				", message='" + message + '\'' +
				'}';
	}
}
