/*
 * Records one like from a sender to a recipient, with a creation time in seconds, the combined
 * recipientSender key and copies of both users' profile details. The two-argument constructor sets
 * the IDs, the key and the time together. Those values have getters but no setters, so after the
 * no-argument constructor they stay null or 0 unless code in the same package assigns them.
 * Profile fields are filled afterwards through their setters.
 */
package com.talnerix.meetcity.model;

public class Like {
	/**
	 * Holds the same property name that Ban.FIELD_INDEX holds.
	 */
	public static String	FIELD_INDEX = "recipientSender";

	String	senderID;
	String	recipientID;
	long	created;
	String	recipientSender;

	String senderName = "";
	/**
	 * Stays -1 until setSenderBirthday supplies a value; the other profile fields default to empty
	 * strings.
	 */
	long senderBirthday = -1;
	String senderOccupation = "";
	String senderPhoto = "";

	String recipientName = "";
	long recipientBirthday = -1;
	String recipientPhoto = "";

	public Like ()	{
	}

	public Like( String senderID, String recipientID )	{
		this.senderID = senderID;
		this.recipientID = recipientID;
		this.recipientSender = this.recipientID + "_" + this.senderID;
		// Whole seconds since the epoch, so 12999 ms becomes 12.
		this.created = System.currentTimeMillis() / 1000;
	}

	public String getSenderID() {
		return senderID;
	}

	public String getRecipientID() {
		return recipientID;
	}

	/**
	 * Rebuilds the key from the current IDs as recipient_sender. A null ID turns into the text
	 * "null" through string concatenation, as in "null_s1".
	 */
	public void setRecipientSender() {
		this.recipientSender = this.recipientID + "_" + this.senderID;
	}

	public long getCreated() {
		return created;
	}

	public String getRecipientSender() {
		return recipientSender;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName( String senderName ) {
		this.senderName = senderName;
	}

	public long getSenderBirthday() {
		return senderBirthday;
	}

	public void setSenderBirthday( long senderBirthday ) {
		this.senderBirthday = senderBirthday;
	}

	public String getSenderOccupation() {
		return senderOccupation;
	}

	public void setSenderOccupation( String senderOccupation ) {
		this.senderOccupation = senderOccupation;
	}

	public String getSenderPhoto() {
		return senderPhoto;
	}

	public void setSenderPhoto( String senderPhoto ) {
		this.senderPhoto = senderPhoto;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName( String recipientName ) {
		this.recipientName = recipientName;
	}

	public long getRecipientBirthday() {
		return recipientBirthday;
	}

	public void setRecipientBirthday( long recipientBirthday ) {
		this.recipientBirthday = recipientBirthday;
	}

	public String getRecipientPhoto() {
		return recipientPhoto;
	}

	public void setRecipientPhoto( String recipientPhoto ) {
		this.recipientPhoto = recipientPhoto;
	}

	@Override
	public String toString() {
		return "Like{" +
				"created=" + created +
				'}';
	}
}
