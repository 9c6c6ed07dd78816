package com.talnerix.meetcity.instagram;

import java.util.ArrayList;

/**
 * Callback that receives a list of photo URLs to display.
 */
public interface ShowInstagramPhotos {
    void showInstagramPhotos(ArrayList<String> photos);
}
