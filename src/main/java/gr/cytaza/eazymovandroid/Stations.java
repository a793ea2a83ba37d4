/*
 * Holds one station's id, label, available-bike count and coordinates as the strings passed to the
 * constructor, read back through getters, with no setters.
 */
package gr.cytaza.eazymovandroid;

public class Stations {

    /**
     * No numeric conversion happens here, so coordinates and the bike count stay as given.
     */
    String station_id, station_label, available_bikes, lat, lng;

    public Stations(String station_id, String station_label, String available_bikes, String lat, String lng) {

        this.station_id = station_id;
        this.station_label = station_label;
        this.available_bikes = available_bikes;
        this.lat = lat;
        this.lng = lng;

    }

    public String getStationID() {
        return station_id;
    }

    public String getStationLabel() {
        return station_label;
    }

    public String getStationAvailableBikes() {
        return available_bikes;
    }

    public String getStationLat() {
        return lat;
    }

    public String getStationLng() {
        return lng;
    }

}
