/*
 * Static helpers for rounding doubles, formatting timestamps and reading favourite wood ids from
 * the app database.
 */
package sk.raltelin.woods_converter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static double roundTo(int places, double value) {
        // Going through Double.toString rounds the printed decimal, so roundTo(2, 2.675) gives
        // 2.68, not the 2.67 the exact binary value would give.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public static String formatDate(long dateMilliseconds, String formatString) {
        // Formats with the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        return sdf.format(new Date(dateMilliseconds));
    }

    public static ArrayList<Integer> getFavoriteSpeciesIds(App context) {
        SQLiteDatabase db = context.getDatabase();
        ArrayList<Integer> favoriteIds = new ArrayList<>();

        // A null database or an empty table gives an empty list, never null.
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT i_id_wood from fav_species", new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    favoriteIds.add(cursor.getInt(cursor.getColumnIndex("i_id_wood")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return favoriteIds;
    }
}
