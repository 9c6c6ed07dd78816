/*
 * Holds one ban record between a sender and a recipient, with copies of both users' name, birthday
 * and photo alongside the two IDs. The three-argument constructor stamps the creation time and
 * builds the combined recipientSender key. The no-argument constructor plus the setters let the
 * fields be filled one by one instead. Identity rests on id alone, through equals and hashCode.
 */
package com.talnerix.meetcity.model;

import java.text.SimpleDateFormat;

public class Ban {
	String	senderID = "";
	String	recipientID = "";
	long	created = 0;
	String	recipientSender = "";

	String senderName = "";
	/**
	 * Birthdays default to -1 until a setter fills them; names and photos default to empty
	 * strings.
	 */
	long senderBirthday = -1;
	String senderPhoto = "";

	String recipientName = "";
	long recipientBirthday = -1;
	String recipientPhoto = "";

	String	id;

	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Holds the property name of recipientSender, the same string Like.FIELD_INDEX holds, so
	 * renaming that field means changing this value too.
	 */
	public static String	FIELD_INDEX = "recipientSender";

	public Ban ()	{
	}

	public Ban( String id, String senderID, String recipientID )	{
		this.id = id;
		this.senderID = senderID;
		this.recipientID = recipientID;
		// Whole seconds since the epoch: dividing the millisecond clock by 1000 drops the
		// remainder, so 12999 ms becomes 12.
		this.created = System.currentTimeMillis() / 1000;

		// Recipient first, then sender: recipient "r7" and sender "s2" give "r7_s2". Setting
		// either ID later does not rebuild this key.
		recipientSender = String.format( "%s_%s", this.recipientID, this.senderID );
	}

	public String getId() { return id; }
	public void setId( String id )	{ this.id = id; }

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID( String senderID ) {
		this.senderID = senderID;
	}

	public String getRecipientID() {
		return recipientID;
	}

	public void setRecipientID( String recipientID ) {
		this.recipientID = recipientID;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated( long created ) {
		this.created = created;
	}

	public String getRecipientSender() {
		return recipientSender;
	}

	public void setRecipientSender( String recipientSender ) {
		this.recipientSender = recipientSender;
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

	/**
	 * Two bans are equal when their ids match; every other field, including the two user IDs,
	 * plays no part.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( !( obj instanceof Ban ) )
			return false;
		Ban other = (Ban)obj;
		return id.equals( other.getId() );
	}

	@Override
	public int hashCode() {
		// Hashes only id, in step with equals, so bans with equal ids always share a hash code.
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "Ban{" +
				"recipientID='" + recipientID + '\'' +
				", created=" + created +
				'}';
	}
}
