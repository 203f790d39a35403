package be.ac.ua.spotpricing.history;

/**
 * POJO for storing a date-price pair of an Amazon EC2 instance spot price
 */
public class SpotPriceRecord {
    /**
     * Both values are kept as already formatted text and cannot change after construction; null is
     * not rejected.
     */
    private final String date;
    private final String price;

    /**
     * Create new date-price pair of specified date and price
     */
    public SpotPriceRecord(String date, String price) {
        this.date = date;
        this.price = price;
    }

    /**
     * @return Date of date-price pair
     */
    public String getDate() {
        return date;
    }

    /**
     * @return Price of date-price pair
     */
    public String getPrice() {
        return price;
    }
}
