package com.talnerix.meetcity.model;

import com.google.firebase.database.Exclude;

/**
 * One of a person's photo slots. The file lives in Storage under <userId>/<filename>;
 * "empty.jpg" marks an empty slot.
 */
public class Photo {

    private static final String EMPTY = "empty.jpg";

    String filename;

    public Photo() {
    }

    public Photo(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Excluded so Firebase does not write an extra empty property next to filename.
     */
    @Exclude
    public boolean isEmpty() {
        // A record with no filename also counts as an empty slot.
        return filename == null || EMPTY.equals(filename);
    }
}
