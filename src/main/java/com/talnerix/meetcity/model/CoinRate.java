package com.talnerix.meetcity.model;

/**
 * A coins package offered for purchase, filled from the Play SKU details. id is the SKU.
 */
public class CoinRate {

    /**
     * Fields are package-private with a no-arg constructor and setters, so a rate is filled one
     * field at a time. The price stays display text and is never used in calculations.
     */
    String id;
    String title;
    String description;
    String price;

    public CoinRate() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
