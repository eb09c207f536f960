/*
 * Loads a semicolon-separated asset file into a grid of ints and looks values up by offset
 * coordinates. The constructor keeps each line with at least two fields, drops that line's first
 * field and converts the rest. getValue then maps row 10, column 8 to the first stored cell.
 */
package sk.raltelin.woods_converter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvTable {
    /**
     * Only kept lines are stored, so a skipped one-field line does not use up a row index.
     */
    private List<List<Integer>> rows = new ArrayList<>();

    public CsvTable(Context context, String filename) {
        // Null arguments leave the table empty, so every lookup returns -1.
        if (context == null || filename == null)
            return;

        String line;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            while((line = reader.readLine()) != null) {
                String[] columns = line.split(";");
                if (columns.length > 1) {
                    List<Integer> row = new ArrayList<>();
                    for (int c = 1; c < columns.length; c++) {
                        try {
                            String column = columns[c];
                            // Fields containing a dot are parsed as float and truncated toward
                            // zero, e.g. 3.7 becomes 3 and -2.5 becomes -2.
                            int intValue = column.contains(".") ? (int) Float.parseFloat(column) : Integer.parseInt(column);
                            row.add(intValue);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // An unparsable field, such as an empty one between two semicolons,
                            // still stores 0 so the fields after it keep their positions.
                            row.add(0);
                        }
                    }
                    rows.add(row);
                }
            }
        }
        catch (IOException e) {
            // A read error keeps the rows loaded before it.
            e.printStackTrace();
        }
        finally {
            try {
                if (inputStream != null) inputStream.close();
            }
            catch (IOException e) { }
        }
    }

    public int getValue(int row, int column) {
        // Example: getValue(12, 9) reads stored row 2, index 1, which is the third field of that
        // file line; anything outside the stored range gives -1.
        if (row < 10 || column < 8) {
            return -1;
        }

        row -= 10;
        if (row >= rows.size()) {
            return -1;
        }

        List<Integer> rowValues = rows.get(row);

        column -= 8;
        if (column >= rowValues.size()) {
            return -1;
        }

        return rowValues.get(column);
    }
}
