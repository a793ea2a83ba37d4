/*
 * Holds one reservation's fields as strings, set once in the constructor; only id, status, date
 * and bike label have getters.
 */
package gr.cytaza.eazymovandroid;

/**
 * Holds one reservation as the strings the API sends.
 */
public class Reservations {

    /**
     * The fields are package-private, so code in this package can read biker_id and bike_id
     * directly.
     */
    String id, biker_id, bike_id, status, date, bike_label;

    public Reservations(String id, String biker_id, String bike_id, String status, String date, String bike_label) {
        this.id = id;
        this.biker_id = biker_id;
        this.bike_id = bike_id;
        this.status = status;
        this.date = date;
        this.bike_label = bike_label;
    }

    public String getID() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    public String getBikeLabel() {
        return bike_label;
    }
}
