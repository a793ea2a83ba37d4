/*
 * Holds one rental record as plain strings: who rented it, start and end times and stations,
 * duration, cost, rental id and bike label. It is filled once through the constructor and read
 * through getters. The constructor takes its nine arguments in a fixed order, with the rental id
 * and bike label last, so callers must pass every value in exactly that order.
 */
package gr.cytaza.eazymovandroid;

public class Rentals {

    String biker_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String rentalID;
    String bike_label;

    public Rentals(String biker_id, String start_date, String end_date, String start_station, String end_station, String duration, String cost, String rentalID, String bike_label) {
        this.biker_id         = biker_id;
        this.start_date       = start_date;
        this.end_date         = end_date;
        this.start_station    = start_station;
        this.end_station      = end_station;
        this.duration         = duration;
        this.cost             = cost;
        this.rentalID         = rentalID;
        this.bike_label       = bike_label;
    }

    public String getBikerID() {
        return biker_id;
    }

    public String getStartDate()
    {
        return start_date;
    }

    public String getEndDate()
    {
        return end_date;
    }

    public String getStartStation()
    {
        return start_station;
    }

    public String getEndStation()
    {
        return end_station;
    }

    public String getDuration()
    {
        return duration;
    }

    public String getCost()
    {
        return cost;
    }

    public String getRentalID()
    {
        return rentalID;
    }
    public String getBikeLabel()
    {
        return bike_label;
    }

}
