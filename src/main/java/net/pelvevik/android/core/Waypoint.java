package net.pelvevik.android.core;

/**
 * A named point with a description, geo coordinates and a level
 */
public final class Waypoint {

    /**
     * Name of the waypoint
     */
    private String name;

    /**
     * Description of the waypoint
     */
    private String description;

    /**
     * Latitude of the waypoint
     */
    private double lat;

    /**
     * Longitude of the waypoint
     */
    private double lng;

    /**
     * Level of the waypoint
     */
    private int level;

    /**
     * Constructor with all required parameters
     *
     * @param name Name of the waypoint
     * @param description Description of the waypoint
     * @param lat Latitude of the waypoint
     * @param lng Longitude of the waypoint
     * @param level Level of the waypoint
     */
    public Waypoint(String name, String description, double lat, double lng, int level) {
        this.name = name;
        this.description = description;
        this.lat = lat;
        this.lng = lng;
        this.level = level;
    }

    /**
     * Set a description for the waypoint
     *
     * @param description The description of the waypoint
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Change the name of the waypoint
     *
     * @param name The name of the waypoint
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the level of the waypoint
     */
    public int getLevel() {
        return level;
    }

    /**
     * Change the level of the waypoint
     *
     * @param level The level of the waypoint
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * @return Longitude of the waypoint
     */
    public double getLng() {
        return lng;
    }

    /**
     * @param lng Longitude of the waypoint
     */
    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * @param lat Latitude of the waypoint
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * @return Name of the waypoint
     */
    public String getName() {
        return name;
    }

    /**
     * @return Latitude of the waypoint
     */
    public double getLat() {
        return lat;
    }

    /**
     * @return Description of the waypoint
     */
    public String getDescription() {
        return description;
    }
}
