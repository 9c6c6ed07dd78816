/*
 * Records visits from one user to another: a running amount, creation and last-visit times in
 * seconds, copies of display fields for both sides, and a recipientSender key joining the two IDs
 * with the creation day. The three-argument constructor fills the times and amount and then builds
 * that key; the setters never rebuild it, so after changing either ID setRecipientIndex has to be
 * called again.
 */
package com.talnerix.meetcity.model;

import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Visit {

    String id;
    String senderID = "";
    String recipientID = "";
    int amount = 0;
    long created = 0;
    long lastVisit = 0;
    String recipientSender = ""; //pattern: senderID_recipientID_yyyyMMdd

    String senderName = "";
    /**
     * Both birthdays default to -1, unlike Person, whose birthday defaults to 0.
     */
    long senderBirthday = -1;
    String senderOccupation = "";
    String senderPhoto = "";
    float senderLat = 0;
    float senderLng = 0;

    String recipientName = "";
    long recipientBirthday = -1;
    String recipientPhoto = "";

    /**
     * One formatter shared by every Visit; it uses the default locale and time zone, so the day in
     * the key follows that zone.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Leaves every field at its default, including an empty recipientSender and a created of 0.
     */
    public Visit() {}

    /**
     * created and lastVisit come from two separate clock reads, so they can differ by a second;
     * amount starts at 1, and setRecipientIndex runs last because it reads created, senderID and
     * recipientID.
     */
    public Visit(String id, String senderID, String recipientID) {
        this.id = id;
        this.senderID = senderID;
        this.recipientID = recipientID;
        this.created = System.currentTimeMillis() / 1000;
        this.lastVisit = System.currentTimeMillis() / 1000;
        this.amount = 1;
        setRecipientIndex();
    }

    public String getId() {
        return id;
    }

    /**
     * Converts created from seconds to milliseconds, formats that instant's day as eight digits
     * and overwrites recipientSender; for sender "a" and recipient "b" the key is "a_b_" followed
     * by those digits. A created of 0 yields the epoch day.
     */
    @Exclude
    //pattern: senderID_recipientID_yyyyMMdd
    public void setRecipientIndex() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(created * 1000);
        recipientSender = String.format("%s_%s_%s",
                senderID, recipientID, sdf.format(calendar.getTime()));
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public void setLastVisit(long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getRecipientID() {
        return recipientID;
    }

    public void setRecipientID(String recipientID) {
        this.recipientID = recipientID;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getRecipientSender() {
        return recipientSender;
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

    public String getSenderOccupation() {
        return senderOccupation;
    }

    public void setSenderOccupation(String senderOccupation) {
        this.senderOccupation = senderOccupation;
    }

    public String getSenderPhoto() {
        return senderPhoto;
    }

    public void setSenderPhoto(String senderPhoto) {
        this.senderPhoto = senderPhoto;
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

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public long getRecipientBirthday() {
        return recipientBirthday;
    }

    public void setRecipientBirthday(long recipientBirthday) {
        this.recipientBirthday = recipientBirthday;
    }

    public String getRecipientPhoto() {
        return recipientPhoto;
    }

    public void setRecipientPhoto(String recipientPhoto) {
        this.recipientPhoto = recipientPhoto;
    }

    /**
     * Prints only the recipientSender key, so two visits by the same pair on the same day print
     * alike.
     */
    @Override
    public String toString() {
        return "Visit{" +
                "recipientSender='" + recipientSender + '\'' +
                '}';
    }
}
