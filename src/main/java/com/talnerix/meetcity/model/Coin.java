/*
 * Plain data holder for a coins ledger row, with a no-argument constructor, getters and setters,
 * and a convenience constructor that stamps the creation time.
 */
package com.talnerix.meetcity.model;

/**
 * A row of the coins ledger: coins credited (positive) or spent (negative) by recipientId, with
 * the balance after the change. created is in seconds.
 */
public class Coin {

    String recipientId;
    int coins;
    int balance;
    String description;
    long created;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public Coin() {
    }

    public Coin(String recipientId, int coins, int balance, String description) {
        this.recipientId = recipientId;
        this.coins = coins;
        this.balance = balance;
        this.description = description;
        // Whole seconds since the epoch: 12345678 ms becomes 12345, with the remainder dropped.
        this.created = System.currentTimeMillis() / 1000;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * created is left out of the text.
     */
    @Override
    public String toString() {
        return "Coin{" +
                "recipientId='" + recipientId + '\'' +
                ", coins=" + coins +
                ", balance=" + balance +
                ", description='" + description + '\'' +
                '}';
    }
}
