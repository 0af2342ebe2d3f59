package com.belvodor.phwando.model.location;

/**
 * A venue: its name, district and coordinates ("lat,lng").
 */
public class Location {

    private final String locationName;
    private final String locationDistrict;
    private final String coordinates;

    public Location(String locationName, String locationDistrict, String coordinates) {
        this.locationName = locationName;
        this.locationDistrict = locationDistrict;
        this.coordinates = coordinates;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationDistrict() {
        return locationDistrict;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
