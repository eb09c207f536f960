/*
 * Mutable holder for three strings, each null until assigned.
 */
package sk.raltelin.woods_converter;

public class StringTriple {
    public String text1 = null;
    public String text2 = null;
    public String text3 = null;
}
