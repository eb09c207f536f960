/*
 * Lists the input kinds that a keyboard fragment can be set to.
 */
package sk.raltelin.woods_converter.fragment.keyboard;

public enum  InputMode {
    INTEGER,DECIMAL,ASSORTMENT,BARCODE,NONE,SPECIES
}
