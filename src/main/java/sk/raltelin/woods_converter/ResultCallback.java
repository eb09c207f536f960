/*
 * Receives a result as an int, a string, or both together.
 */
package sk.raltelin.woods_converter;

public interface ResultCallback {
    void onInt(int i);
    void onString(String s);
    void onIntString(int i, String s);
}
