/*
 * Carries one invite between a sender and a recipient: the meeting place, the schedule, a state
 * code, a cancel code, each side's check-in and three ratings, and a copy of both users' profile
 * details. Public getters and setters expose the stored values by property name, and the FIELD_
 * constants repeat several of those names as strings. Methods marked @Exclude, which Firebase's
 * database mapper skips, derive values instead: the state indexes, an age summary, and the
 * check-in, timing and activity tests. The static clearInvite and hasOldInvite share one stored
 * invite-ID preference, so after clearing, the check reports false.
 */
package com.talnerix.meetcity.model;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.talnerix.meetcity.Constants;
import com.talnerix.meetcity.Utils;

public class Invite {

	/**
	 * inviteID and recipientSender have no default and stay null after the no-argument constructor
	 * until set.
	 */
	String	inviteID;
	String	recipientSender;

	String	senderID = "";
	String	recipientID = "";

	/**
	 * Times are in seconds: getCreatedInMillis multiplies created by 1000, and isDateStart
	 * compares scheduled against a seconds clock.
	 */
	long	created = 0;
	long	scheduled = 0;
	long	finished = 0;

	/**
	 * A new invite starts in STATE_SENT (10). setState changes it but does not refresh
	 * recipientIndex or senderIndex.
	 */
	int		state = Invite.STATE_SENT;

	String	placeName = "";
	String	placeDescription = "";
	String	placeAddress = "";
	String	placeImage = "";
	String	placePhone = "";
	float	placeRating = 0f;
	float	placeLat = 0f;
	float	placeLng = 0f;
	String	notes = "";

	/**
	 * -1 matches neither CANCEL_OUT_OF_TIME (0) nor CANCEL_PLANS_CHANGED (1), so a fresh invite
	 * carries no cancel code.
	 */
	int		cancel = -1;

	//checkins
	boolean senderCheckined = false;
	/**
	 * Each check-in flag has its own time field, set separately; isBothCheckined reads only the
	 * flags.
	 */
	long senderCheckinedTime = 0;
	boolean recipientCheckined = false;
	long recipientCheckinedTime = 0;

	//Ratings
	int senderRatingExperience = 0;
	/**
	 * Ratings start at 0, and the setters accept any int without a range check.
	 */
	int senderRatingPersonality = 0;
	int senderRatingAppearance  = 0;
	int recipientRatingExperience = 0;
	int recipientRatingPersonality = 0;
	int recipientRatingAppearance   = 0;


	//Sender profile info
	String senderName = "";
	/**
	 * Profile copies default to empty strings, -1 birthdays and 0 coordinates until setters fill
	 * them.
	 */
	long senderBirthday = -1;
	String senderOccupation = "";
	String senderPhoto = "";
	float senderLat = 0f;
	float senderLng = 0f;

	//Recipient profile info
	String recipientName = "";
	long recipientBirthday = -1;
	String recipientPhoto = "";
	String recipientOccupation = "";
	float recipientLat = 0f;
	float recipientLng = 0f;

	String placeId;

	long countdownStartedAt;
	/**
	 * Both indexes take the form userID_state, built by updateRecipientIndex, and stay null until
	 * it or a setter runs.
	 */
	String recipientIndex;
	String senderIndex;
	String inheritedFrom;

	/**
	 * Each FIELD_ value spells the name of its matching field exactly, so renaming a field means
	 * changing its constant too.
	 */
	public static final String	FIELD_STATE = "state";

	public static final String	FIELD_SENDER_CHECKINED = "senderCheckined";
	public static final String	FIELD_SENDER_CHECKINED_TIME = "senderCheckinedTime";
	public static final String	FIELD_RECIPIENT_CHECKINED = "recipientCheckined";
	public static final String	FIELD_RECIPIENT_CHECKINED_TIME = "recipientCheckinedTime";

	public static final String	FIELD_SENDER_RATING_EXPERIENCE = "senderRatingExperience";
	public static final String	FIELD_SENDER_RATING_PERSONALITY = "senderRatingPersonality";
	public static final String	FIELD_SENDER_RATING_APPEARANCE = "senderRatingAppearance";
	public static final String	FIELD_RECIPIENT_RATING_EXPERIENCE = "recipientRatingExperience";
	public static final String	FIELD_RECIPIENT_RATING_PERSONALITY = "recipientRatingPersonality";
	public static final String	FIELD_RECIPIENT_RATING_APPEARANCE = "recipientRatingAppearance";
	public static final String	FIELD_RECIPIENT_LAT = "recipientLat";
	public static final String	FIELD_RECIPIENT_LNG = "recipientLng";
	public static final String	FIELD_SENDER_LAT = "senderLat";
	public static final String	FIELD_SENDER_LNG = "senderLng";

	//Invite states
	public static final int		STATE_SENT = 10;
	/**
	 * State codes are ordered. isActive accepts 10 through 30, so a DATING_MODIFIED invite (40)
	 * and every decline, cancel or end state fall outside it.
	 */
	public static final int		STATE_WAITING_FOR_RESPONSE = 20;
	public static final int		STATE_DATING_BEGIN = 30;
	public static final int		STATE_DATING_MODIFIED = 40;

	public static final int 	STATE_REQUEST_DECLINED_SENDER = 50;
	public static final int		STATE_REQUEST_DECLINED_RECIPIENT = 60;

	public static final int		STATE_REQUEST_DECLINED_EXPIRED = 70;
	public static final int		STATE_DATING_CANCELED_SENDER = 80;
	public static final int		STATE_DATING_CANCELED_RECIPIENT = 90;
	/**
	 * CLEANED derives to 91 and FINISHED to 95, which keeps both above every decline and cancel
	 * code.
	 */
	public static final int		STATE_CLEANED = STATE_DATING_CANCELED_RECIPIENT + 1;
	public static final int 	STATE_FINISHED = STATE_CLEANED + 4;
	public static int STATE_OPENED;
	/**
	 * STATE_ERROR is -1, outside the range isActive accepts.
	 */
	public static int STATE_ERROR = -1;

	public static final int	CANCEL_OUT_OF_TIME = 0;
	public static final int	CANCEL_PLANS_CHANGED = 1;


	public Invite()	{
	}

	/**
	 * Builds recipientSender in the same recipient_sender order that Ban and Like use: recipient
	 * "r1" and sender "s1" give "r1_s1". It stamps created from Utils.getTrueTimeInSeconds rather
	 * than System.currentTimeMillis as Ban and Like do. scheduled is compared in seconds, so pass
	 * it in seconds.
	 */
	public Invite( String inviteID, String senderID, String recipientID, long scheduled )	{
		this.inviteID = inviteID;
		this.senderID = senderID;
		this.recipientID = recipientID;
		this.recipientSender = String.format( "%s_%s", this.recipientID, this.senderID );
		this.created = Utils.getTrueTimeInSeconds();
		this.scheduled = scheduled;
	}

	public String
	getInviteID	() {
		return inviteID;
	}

	public void
	setInviteID	( String inviteID ) {
		this.inviteID = inviteID;
	}

	public String
	getSenderID	() {
		return senderID;
	}

	public void
	setSenderID	( String senderID ) {
		this.senderID = senderID;
	}

	public String
	getRecipientID	() {
		return recipientID;
	}

	public void
	setRecipientID	( String recipientID ) {
		this.recipientID = recipientID;
	}

	public String
	getPlaceAddress() {
		return placeAddress;
	}

	public void
	setPlaceAddress( String placeAddress ) {
		this.placeAddress = placeAddress;
	}

	public String
	getPlaceDescription() {
		return placeDescription;
	}

	public void
	setPlaceDescription( String placeDescription ) {
		this.placeDescription = placeDescription;
	}

	public float
	getPlaceLat() {
		return placeLat;
	}

	public void
	setPlaceLat( float placeLat ) {
		this.placeLat = placeLat;
	}

	public float
	getPlaceLng() {
		return placeLng;
	}

	public void
	setPlaceLng( float placeLng ) {
		this.placeLng = placeLng;
	}

	public String
	getPlaceImage() {
		return placeImage;
	}

	public void
	setPlaceImage( String placeImage ) {
		this.placeImage = placeImage;
	}

	public String
	getPlacePhone() {
		// Callers get an empty string instead of null here, unlike the other place getters.
		if ( placePhone == null )
		{
			return "";
		}
		return placePhone;
	}

	public void
	setPlacePhone( String placePhone ) {
		this.placePhone = placePhone;
	}

	public float
	getPlaceRating() {
		return placeRating;
	}

	public void
	setPlaceRating( float placeRating ) {
		this.placeRating = placeRating;
	}

	public String
	getNotes() {
		// Trims leading and trailing whitespace on read only, so the stored field can differ from
		// what this returns.
		return notes.trim();
	}

	public void
	setNotes( String notes ) {
		this.notes = notes;
	}

	public String
	getPlaceName() {
		return placeName;
	}

	public void
	setPlaceName( String placeName ) {
		this.placeName = placeName;
	}

	public boolean
	isSenderCheckined	() {
		return senderCheckined;
	}

	public void
	setSenderCheckined	( boolean senderCheckined ) {
		this.senderCheckined = senderCheckined;
	}

	public int
	getState	() {
		return state;
	}

	public void
	setState	( int state ) {
		this.state = state;
	}

	public boolean
	isRecipientCheckined() {
		return recipientCheckined;
	}

	public void
	setRecipientCheckined( boolean recipientCheckined ) {
		this.recipientCheckined = recipientCheckined;
	}

	public void
	setSenderRatingExperience( int senderRatingExperience ) {
		this.senderRatingExperience = senderRatingExperience;
	}

	public void
	setSenderRatingPersonality( int senderRatingPersonality ) {
		this.senderRatingPersonality = senderRatingPersonality;
	}

	public void
	setSenderRatingAppearance( int senderRatingAppearance ) {
		this.senderRatingAppearance = senderRatingAppearance;
	}

	public void
	setRecipientRatingExperience( int recipientRatingExperience ) {
		this.recipientRatingExperience = recipientRatingExperience;
	}

	public void
	setRecipientRatingPersonality( int recipientRatingPersonality ) {
		this.recipientRatingPersonality = recipientRatingPersonality;
	}

	public void
	setRecipientRatingAppearance( int recipientRatingAppearance ) {
		this.recipientRatingAppearance = recipientRatingAppearance;
	}

	public int
	getSenderRatingExperience() {
		return senderRatingExperience;
	}

	public int
	getSenderRatingPersonality() {
		return senderRatingPersonality;
	}

	public int
	getSenderRatingAppearance() {
		return senderRatingAppearance;
	}

	public int
	getRecipientRatingExperience() {
		return recipientRatingExperience;
	}

	public int
	getRecipientRatingPersonality() {
		return recipientRatingPersonality;
	}

	public int
	getRecipientRatingAppearance() {
		return recipientRatingAppearance;
	}

	public String
	getPlaceId() {
		return placeId;
	}

	public void
	setPlaceId( String placeId ) {
		this.placeId = placeId;
	}

	public int
	getCancel() {
		return cancel;
	}

	public void
	setCancel( int cancel ) {
		this.cancel = cancel;
	}

	public long
	getScheduled() {
		return scheduled;
	}

	public void
	setScheduled( long scheduled ) {
		this.scheduled = scheduled;
	}

	/**
	 * Call this after any change to state, recipientID or senderID, because the indexes are not
	 * rebuilt automatically. Recipient "r1", sender "s1" and state 30 give "r1_30" and "s1_30".
	 */
	@Exclude
	public void
	updateRecipientIndex() {
		recipientIndex = recipientID + "_" + state;
		senderIndex = senderID + "_" + state;
	}

	public String
	getInheritedFrom() {
		return inheritedFrom;
	}

	public void
	setInheritedFrom( String inheritedFrom ) {
		this.inheritedFrom = inheritedFrom;
	}

	public long
	getCountdownStartedAt() {
		return countdownStartedAt;
	}

	public void
	setCountdownStartedAt( long countdownStartedAt ) {
		this.countdownStartedAt = countdownStartedAt;
	}

	public String getSenderOccupation() {
		return senderOccupation;
	}

	public void setSenderOccupation(String senderOccupation) {
		this.senderOccupation = senderOccupation;
	}

	public float getSenderLat() {
		return senderLat;
	}

	public void setSenderLat(float senderLat) {
		this.senderLat = senderLat;
	}

	public float getSenderLng() {
		return senderLng;
	}

	public void setSenderLng(float senderLng) {
		this.senderLng = senderLng;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public long getSenderBirthday() {
		return senderBirthday;
	}

	public void setSenderBirthday(long senderBirthday) {
		this.senderBirthday = senderBirthday;
	}

	public String getSenderPhoto() {
		return senderPhoto;
	}

	public void setSenderPhoto(String senderPhoto) {
		this.senderPhoto = senderPhoto;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getRecipientPhoto() {
		return recipientPhoto;
	}

	public void setRecipientPhoto(String recipientPhoto) {
		this.recipientPhoto = recipientPhoto;
	}

	public long getRecipientBirthday() {
		return recipientBirthday;
	}

	public void setRecipientBirthday(long recipientBirthday) {
		this.recipientBirthday = recipientBirthday;
	}

	public float getRecipientLat() {
		return recipientLat;
	}

	public void setRecipientLat(float recipientLat) {
		this.recipientLat = recipientLat;
	}

	public float getRecipientLng() {
		return recipientLng;
	}

	public void setRecipientLng(float recipientLng) {
		this.recipientLng = recipientLng;
	}

	public String getRecipientOccupation() {
		return recipientOccupation;
	}

	public void setRecipientOccupation(String recipientOccupation) {
		this.recipientOccupation = recipientOccupation;
	}

	public String getRecipientSender() {
		return recipientSender;
	}

	public void setRecipientSender(String recipientSender) {
		this.recipientSender = recipientSender;
	}

	public long getCreated() {
		return created;
	}

	@Exclude
	public long getCreatedInMillis() {
		return created * 1000;
	}

	public String getRecipientIndex() {
		return recipientIndex;
	}

	public void setRecipientIndex(String recipientIndex) {
		this.recipientIndex = recipientIndex;
	}

	public String getSenderIndex() {
		return senderIndex;
	}

	public void setSenderIndex(String senderIndex) {
		this.senderIndex = senderIndex;
	}

	public long getFinished() {
		return finished;
	}

	public void setFinished(long finished) {
		this.finished = finished;
	}

	public long getSenderCheckinedTime() {
		return senderCheckinedTime;
	}

	public void setSenderCheckinedTime(long senderCheckinedTime) {
		this.senderCheckinedTime = senderCheckinedTime;
	}

	public long getRecipientCheckinedTime() {
		return recipientCheckinedTime;
	}

	public void setRecipientCheckinedTime(long recipientCheckinedTime) {
		this.recipientCheckinedTime = recipientCheckinedTime;
	}

	@Exclude
	public String getInfo() {
		// Produces "name, age - name, age", for example "A, 25 - B, 27", with each age worked out
		// from the stored birthday by Utils.personAgeFromTimestamp.
		return String.format("%s, %d - %s, %d", getSenderName(), Utils.personAgeFromTimestamp(getSenderBirthday()),
				getRecipientName(), Utils.personAgeFromTimestamp(getRecipientBirthday()));
	}

	@Exclude
	public static void clearInvite( Context context ) {
		// Empties the stored invite ID and resets the sender flag. hasOldInvite then returns
		// false, because it needs a non-empty ID.
		Utils.setStringPreference(context, Constants.EXTRA_INVITE_ID, "");
		Utils.setBooleanPreference(context, Constants.EXTRA_INVITE_IS_SENDER, false);

		// Also marks the current user as not on an invite through Utils.updatePersonById, and
		// clears notification 0.
		Utils.updatePersonById(Utils.getFirebaseUserId(), "isOnInvite", false);
		Utils.clearNotification(context, 0);
	}

	@Exclude
	public boolean isBothCheckined() {
		// True only when both check-in flags are set; the check-in times are not consulted.
		return isRecipientCheckined() && isSenderCheckined();
	}

	@Exclude
	public boolean isDateStart() {
		// The comparison is strictly greater, so at the exact scheduled second this still returns
		// false and turns true only from the next second.
		return Utils.getTrueTimeInSeconds() > getScheduled();
	}

	@Exclude
	public boolean isActive() {
		// The inclusive range 10 to 30 covers only SENT, WAITING_FOR_RESPONSE and DATING_BEGIN.
		return state >= STATE_SENT && state <= STATE_DATING_BEGIN;
	}

	/**
	 * Checks whether an invite ID is stored in the shared preferences.
	 * 
	 * @param androidContext context used to read the preferences
	 * @return true if a non-empty invite ID is stored, false otherwise
	 */
	@Exclude
	public static boolean hasOldInvite(Context androidContext) {
		// The presence check runs first, so the stored string is read only when the key exists. A
		// key set to an empty string by clearInvite counts as no invite.
		return Utils.hasPreference(androidContext, Constants.EXTRA_INVITE_ID) && !Utils.getStringPreference(androidContext, Constants.EXTRA_INVITE_ID).isEmpty();
	}

	@Override
	public String toString() {
		return "Invite{" +
				"id=" + inviteID +
				"'state=" + state +
				", placeName='" + placeName + '\'' +
				'}';
	}
}
