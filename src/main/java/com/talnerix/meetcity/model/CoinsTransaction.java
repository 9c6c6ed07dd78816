/*
 * Records one coins purchase and its progress. The five-argument constructor starts a transaction
 * at state 1 and stamps created in whole Unix seconds. setState, setStateDescription and
 * setAndroidTransactionId are its only setters, so later steps change just those three fields. The
 * no-argument constructor leaves state and created at 0.
 */
package com.talnerix.meetcity.model;

/**
 * A coins purchase through Google Play. state: 1 started, 2 Play answered, 3 paid, 4 failed.
 */
public class CoinsTransaction {

    String id;
    String userId;
    String title;
    String price;
    String sku;
    int state;
    /**
     * Starts as "" rather than null, so readers get a string before any setter runs.
     */
    String stateDescription = "";
    /**
     * Also "" until a setter stores an id.
     */
    String androidTransactionId = "";
    long created;

    public CoinsTransaction() {
    }

    public CoinsTransaction(String id, String userId, String title, String price, String sku) {
        this.id = id;
        this.userId = userId;
        this.title = title;
        this.price = price;
        this.sku = sku;
        this.state = 1;
        // Integer division drops the milliseconds: 12999 ms becomes 12 s.
        this.created = System.currentTimeMillis() / 1000;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    public void setStateDescription(String stateDescription) {
        this.stateDescription = stateDescription;
    }

    public String getAndroidTransactionId() {
        return androidTransactionId;
    }

    public void setAndroidTransactionId(String androidTransactionId) {
        this.androidTransactionId = androidTransactionId;
    }

    public long getCreated() {
        return created;
    }
}
