package sk.raltelin.woods_converter.model;

/**
 * Record from Timber Tally
 */

public class TallyRecord {
    public double latitude;
    public double longitude;

    /**
     * Java defaults apply: isValid starts false and every number starts at zero until a caller
     * sets it.
     */
    public boolean isValid;

    public float diameter;
    public float length;
    public float thickness;
    public float volume;

    public String name;
    public int count;
    public int weight;

    public float moisture;
    public float density;
    public float grade;
    public boolean isPeeled;

}
