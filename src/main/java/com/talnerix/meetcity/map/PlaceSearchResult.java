package com.talnerix.meetcity.map;

/**
 * One element of the "results" array of a Places search response. No field is read.
 */
public class PlaceSearchResult {
}
