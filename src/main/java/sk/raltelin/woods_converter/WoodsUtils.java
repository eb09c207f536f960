/*
 * Static helpers for a timber-measuring app, sharing state only through the default
 * SharedPreferences and the app's SQLite databases. Licence helpers decrypt keys such as "reg" and
 * "exp_reg", which saveCouponActivation writes hex-encoded and AES-encrypted. Report building
 * starts in buildHtmlReport, which passes every template line through replaceReportTags. That
 * method in turn calls buildSpeciesOverview, buildAssortmentRows, buildItemRows and
 * buildTotalPrice; each loads assortment prices and tax into maps keyed by assortment _id and then
 * walks tally rows. Emailing runs showEmailOrLicenceDialog, then submitEmailInput, sendEmailReport
 * and buildEmailData, then an RxJava network call that ends in onEmailSent or onEmailFailed.
 */
package sk.raltelin.woods_converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;

import retrofit2.Response;

import sk.raltelin.woods_converter.activity.FullVerActivity;
import sk.raltelin.woods_converter.activity.RecorderActivity;
import sk.raltelin.woods_converter.activity.SelectTallyActivity;
import sk.raltelin.woods_converter.network.POJO.CouponCodeCheckReply;
import sk.raltelin.woods_converter.network.POJO.DataSync;
import sk.raltelin.woods_converter.network.POJO.EmailSendData;
import sk.raltelin.woods_converter.network.POJO.TallyData;
import sk.raltelin.woods_converter.network.SettingsLoader;
import sk.raltelin.woods_converter.task.WoodDownloadTask;

public class WoodsUtils {

    public static void logPair(String tag, String msg) {
    }

    /**
     * Returns false for null or empty input. Any other input must match Android's EMAIL_ADDRESS
     * pattern as a whole string, so a valid address with leading or trailing spaces is rejected;
     * callers pass text untrimmed.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Result of buildItemRows. rowsHtml holds the filled item-row templates joined together. The
     * totals are in display units: cubic metres for SI rows, and the stored result divided by 1000
     * for other rows. When the tally has no qualifying rows, every number stays zero and rowsHtml
     * is empty.
     */
    public static class ItemTotals {
        public String rowsHtml = "";
        /**
         * Sum of per-row volumes after unit conversion, so the rows being added may carry
         * different unit labels.
         */
        public float totalVolume;
        public float totalPrice;
        public float totalPriceTax;
        /**
         * Unit flag of the last row processed, not of the whole tally; callers use it to pick the
         * label for the totals.
         */
        public boolean lastIsSi;
        public int totalQuantity;
    }

    /**
     * checkCallingOrSelfPermission passes if either the current IPC caller or this app holds the
     * permission, so it is not limited to the app's own grant.
     */
    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Two-pass decode. The bounds pass fills outWidth and outHeight without allocating pixels. An
     * image whose longer side is under maxSide is decoded at full size; otherwise inSampleSize
     * becomes the truncated ratio. Example: 3000x2000 with maxSide 800 gives 3000/800 = 3.75,
     * truncated to 3; BitmapFactory rounds that down to a power of two, so the result is
     * 1500x1000, and the longer side can stay above maxSide.
     */
    public static Bitmap decodeScaledFile(String file, float maxSide, boolean purge_before) {
        BitmapFactory.Options bmopts = new BitmapFactory.Options();
        bmopts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, bmopts);
        bmopts.inJustDecodeBounds = false;
        // An image whose longer side equals maxSide exactly falls through to the scaling path,
        // where the ratio 1 means no subsampling.
        if (Math.max(bmopts.outHeight, bmopts.outWidth) < maxSide) {
            return BitmapFactory.decodeFile(file, bmopts);
        }
        // The int cast floors the ratio, so anything below 2 decodes at full size.
        int scale = (int) Math.max(bmopts.outHeight / maxSide, bmopts.outWidth / maxSide);
        bmopts.inSampleSize = scale;
        return BitmapFactory.decodeFile(file, bmopts);
    }
    /**
     * Same sizing rule as decodeScaledFile, but for content URIs. A stream can be read only once,
     * so it is reopened after the bounds pass. Returns null when the URI cannot be opened in the
     * first or the final step.
     */
    public static Bitmap decodeScaledUri(Uri uri, float maxSide, Context context){
        InputStream pictureStream;
        try {
            pictureStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        BitmapFactory.Options bmopts = new BitmapFactory.Options();
        bmopts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(pictureStream, null, bmopts);
        try {
            pictureStream.close();
            // Reopened because the bounds pass consumed the stream; decoding from the consumed
            // stream would yield nothing.
            pictureStream = context.getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bmopts.inJustDecodeBounds = false;
        if (Math.max(bmopts.outHeight, bmopts.outWidth) < maxSide) {
            return BitmapFactory.decodeStream(pictureStream, null, bmopts);
        }
        int scale = (int) Math.max(bmopts.outHeight / maxSide, bmopts.outWidth / maxSide);
        bmopts.inSampleSize = scale;
        try {
            // A fresh stream is opened for the subsampled decode, so the earlier stream is not
            // reused after its options changed.
            pictureStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        return BitmapFactory.decodeStream(pictureStream,null,bmopts);
    }

    /**
     * Copies in 4 KiB chunks and closes both streams at the end, so the caller must not use the
     * input stream afterwards. Errors from reading or writing are passed to the caller.
     */
    public static void copyStreamToFile(InputStream in, File newfile) throws Exception {
        OutputStream out = new FileOutputStream(newfile);
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream, which ends the loop; only the first len bytes of each
        // chunk are written.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        in.close();
    }

    /**
     * Method returning decrypted application login
     *
     * @throws Exception
     */
    public static String getDecryptedLogin(SharedPreferences sharedPref) throws Exception {
        // Reads the stored "edLogin" value, trims it and decrypts it with AesCipher, then trims
        // the decrypted text again. Trimming removes whitespace and control characters at or below
        // U+0020 around the plaintext. Decryption errors are passed to the caller, which in
        // showEmailOrLicenceDialog just skips the prefill.
        AesCipher aes = new AesCipher("PLACEHOLDER_KEY1");
        String enc_login = sharedPref.getString("edLogin", "").trim();
        String edLogin = new String(aes.decrypt(enc_login)).trim();
        return edLogin;
    }

    /**
     * Returns 0 when unlicensed or unreadable, 1 when the expiry date lies in the future, and 2
     * when it has been reached. The string "null" is the default for missing keys, so a missing
     * "reg" or "exp_reg" yields 0. The expiry is parsed as yyyy-MM-dd, which gives local midnight
     * at the start of that day; from that moment on the result is 2.
     */
    public static int getLicenceState(SharedPreferences sharedPref) {
        AesCipher aesCipher = new AesCipher("PLACEHOLDER_KEY1");
        String licensedStr = sharedPref.getString("reg", "null");
        String expiryStr = sharedPref.getString("exp_reg", "null");
        String exp_expiryStr = "null";
        Date expitedRegDate = null;
        // Both keys must be present; only the expiry is decrypted, and the "reg" value is checked
        // for presence, not content.
        if (!licensedStr.equals("null") && !expiryStr.equals("null")) {
            try {
                exp_expiryStr = new String(aesCipher.decrypt(expiryStr));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                expitedRegDate = sdf.parse(exp_expiryStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The default stays "null" only when decryption threw, which gives 0. If decryption
            // worked but parsing failed, the date stays null and the method also ends with 0.
            if (exp_expiryStr.equals("null"))
                return 0;
            if (expitedRegDate != null) {
                Date currDate = new Date(System.currentTimeMillis());
                if (expitedRegDate.after(currDate))
                    return 1;
                else
                    return 2;
            }
        }
        return 0;
    }

    /**
     * Returns the trimmed decrypted "exp_reg" value, or an empty string when the key is missing or
     * decryption throws. The result is expected to be a yyyy-MM-dd date, which getExpiryMillis
     * relies on.
     */
    public static String getDecryptedExpiry(SharedPreferences sharedPref) {
        AesCipher aesCipher = new AesCipher("PLACEHOLDER_KEY1");
        String expiryStr = sharedPref.getString("exp_reg", "");
        if (!expiryStr.isEmpty()) {
            try {
                String expiryStrDec = new String(aesCipher.decrypt(expiryStr)).trim();
                return expiryStrDec;
            } catch (Exception e) {
                //nothing do here
            }
        }
        return "";
    }

    //returns expiry date in millis or 0
    public static long getExpiryMillis(SharedPreferences sharedPref) {
        // An empty string from getDecryptedExpiry makes parse throw ParseException, which yields
        // 0. A valid date gives local midnight at the start of the expiry day, in epoch
        // milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date expirationDate = sdf.parse(getDecryptedExpiry(sharedPref));
            return expirationDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**@return decrypted program value, or empty string when it cannot be decrypted */
    public static String getDecryptedProgram(SharedPreferences sharedPref) {
        // Any decryption failure, including a missing "t_program" key, leaves prgDec empty, so
        // callers get "" and never an exception.
        AesCipher aesCipher = new AesCipher("PLACEHOLDER_KEY1");
        String prgDec = "";
        String key = sharedPref.getString("t_program", "");
        try {
            prgDec = new String(aesCipher.decrypt(key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prgDec.trim();
    }

    /**
     * Null-tolerant and idempotent, so every query path can call it without first checking whether
     * the cursor was opened or already closed.
     */
    public static void closeCursor(Cursor cursor) {
        if ((cursor != null) && (!cursor.isClosed())) cursor.close();
    }

    /**
     * @return rotated bitmap or null
     */
    public static Bitmap loadRotatedBitmap(String filePath, int orientation) {
        Bitmap bitmap = null;
        try {
            File bitmap_file = new File(filePath);
            // -1 means the caller does not know the orientation, so it is read from EXIF. A
            // missing EXIF tag also gives -1, which later maps to no rotation.
            if(orientation == -1){
                ExifInterface ei = new ExifInterface(bitmap_file.getPath());
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            }

            // Only the three plain rotation constants are honoured. Normal, flipped and transposed
            // orientations all give 0 degrees, so the image is returned unrotated.
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Decoding through decodeScaledFile keeps the longer side near 800 px before rotating,
            // which keeps the two bitmaps alive during createBitmap small; a decode failure
            // returns null before the matrix is applied.
            bitmap = decodeScaledFile(filePath, 800.0f, false);
            if (bitmap == null) return null;
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException io) {
            logPair("TAG", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            logPair("TAG", "-- OOM Error in setting image");
        }
        return null;
    }

    /**
     * True only when an active network exists and reports itself connected. This says nothing
     * about whether a given server is reachable, so network calls still need their own error
     * handling.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; the view only supplies the
     * window token.
     */
    public static void hideKeyboard(Context activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the keyboard: if it is already showing, this call hides it. That is why
     * showEmailOrLicenceDialog calls it only when the field is empty.
     */
    public static void toggleKeyboard(Context activity, View editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Pixel width of the default display, as reported in the activity's current orientation.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Multiplies by the display density; for example 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Clears isActive on every tally row with this calc_id, not just one, and stamps mTime with
     * the current time. Afterwards getActiveTallyId returns -1 for that calc id. Does nothing when
     * the database is null or closed.
     */
    public static void deactivateTally(SQLiteDatabase dbase, int calcId) {
        if ((dbase != null) && (dbase.isOpen())) {
            ContentValues cv = new ContentValues(2);
            cv.put("isActive", false);
            cv.put("mTime", System.currentTimeMillis());
            // calcId is passed as a string argument; SQLite's column affinity lets it match an
            // integer column.
            dbase.update("tally", cv, "calc_id=?", new String[]{"" + calcId});
        }
    }

    /**
     * In one transaction, rebuilds the header fields, recorder columns and assortments for calc
     * ids 1 and 70. Header fields go to header_settings and recorder columns to calcs_fields, each
     * with its ord index. The lookup tables operators, branches, sellers, buyers and carriers are
     * replaced with sample rows, and fav_species is emptied. Because every insert group is
     * preceded by a delete of the same scope, running it twice leaves one copy of the data.
     */
    public static void insertFullDemoData(SQLiteDatabase dbase, Context context) {

        String[] allFieldsSki = new String[]{"record", "instock", "bark", "note", "seller", "buyer",
                "carrier", "branch", "operator", "photo", "def_species"};
        String[] allFieldsTimber = new String[]{"record", "instock", "note", "seller", "buyer", "carrier", "branch"
                , "operator", "def_thickness", "def_species", "assortment", "moistoure", "timber_type"};

        String[] columnNames = new String[]{"length", "diameter", "quantity",
                "species", "assortment", "barcode", "note"};
        String[] columnNamesTimber = new String[]{"length", "width", "thickness",
                "quantity", "species", "assortment", "note"};


        String[] assortments10 = new String[]{"A1", "B2", "C3"};
        int[] prices10 = new int[]{100, 100, 100};
        int[] pricesPurchase = new int[]{120, 120, 120};

        int[] speciesIDs = new int[]{107901, 110201, 110317, 113402, 211418, 205402, 112101, 200201, 210605, 100101, 200701};


        String[] operators = new String[]{"Peter Sample", "Martin Example", "Erik Demo", "Jan Testman", "Luc Exemple"};
        String[] branches = new String[]{"Warehouse 1", "Warehouse 2", "Warehouse 3"};

        String[] seller_address = new String[]{"Sample Street 1", "Sample Street 2", "Sample Street 3"};
        String[] seller_city = new String[]{"1001 Sampletown", "1002 Sampletown", "1003 Sampletown"};
        String[] seller_country = new String[]{"Austria", "Netherlands", "Great Britain "};
        String[] seller_contact = new String[]{"Anna Muster", "Anna Muster", "Anna Muster"};
        String[] seller_email = new String[]{"anna@seller-one.example", "erik@seller-two.example", "office@seller-three.example"};
        String[] seller_phone = new String[]{"+00 100 000 001", "+00 100 000 002", "+00 100 000 003"};
        String[] seller_vat = new String[]{"ATU00000001", "NL000000001B01", "GB000 0000 01"};
        String[] sellers = new String[]{"Sample Seller One", "Sample Seller Two", "Sample Seller Three"};

        String[] buyer_address = new String[]{"Sample Street 4", "Sample Street 5", "Sample Street 6"};
        String[] buyer_city = new String[]{"2001 Sampletown", "2002 Sampletown", "2003 Sampletown"};
        String[] buyer_country = new String[]{"Germany", "France", "Poland"};
        String[] buyer_contact = new String[]{"Martin Example", "Luc Exemple", "Piotr Przyklad"};
        String[] buyer_email = new String[]{"martin@buyer-one.example", "luc@buyer-two.example", "piotr@buyer-three.example"};
        String[] buyer_phone = new String[]{"+00 200 000 001", "+00 200 000 002", "+00 200 000 003"};
        String[] buyer_vat = new String[]{"DE000000001", "FR00000000001", "PL0000000001"};
        String[] buyers = new String[]{"Sample Buyer One", "Sample Buyer Two", "Sample Buyer Three"};

        String[] carrier_address = new String[]{"Sample Street 7", "Sample Street 8", "Sample Street 9"};
        String[] carrier_city = new String[]{"3001 Sampletown", "3002 Sampletown", "3003 Sampletown"};
        String[] carrier_country = new String[]{"Denmark", "Czech Republic", "Slovakia"};
        String[] carrier_contact = new String[]{"Nils Prove", "Jan Testman", "Juraj Vzor"};
        String[] carrier_email = new String[]{"nils@carrier-one.example", "jan@carrier-two.example", "juraj@carrier-three.example"};
        String[] carrier_phone = new String[]{"+00 300 000 001", "+00 300 000 002", "+00 300 000 003"};
        String[] carrier_vat = new String[]{"DK00000001", "CZ0000000001", "SK0000000001"};
        String[] carriers = new String[]{"Sample Carrier One", "Sample Carrier Two", "Sample Carrier Three"};


        // The whole seeding is skipped for a null or closed database, so callers get no error and
        // no data.
        if ((dbase != null) && (dbase.isOpen())) {
            dbase.beginTransaction();

            // Deleting by calcId first keeps ord values 0..n-1 unique per calc. The reused
            // ContentValues has ord and name overwritten on each pass, giving one row per field.
            int tally_calc_ID = 1;
            dbase.delete("header_settings", "calcId=?", new String[]{"1"});
            ContentValues cv = new ContentValues(3);
            cv.put("calcId", tally_calc_ID);
            for (int i = 0; i < allFieldsSki.length; i++) {
                cv.put("ord", i);
                cv.put("name", allFieldsSki[i]);
                dbase.insert("header_settings", null, cv);
            }

            dbase.delete("header_settings", "calcId=?", new String[]{"70"});
            // A new ContentValues is used so only calcId, ord and name go into the next
            // header_settings rows.
            cv = new ContentValues(3);
            cv.put("calcId", 70);
            for (int i = 0; i < allFieldsTimber.length; i++) {
                cv.put("ord", i);
                cv.put("name", allFieldsTimber[i]);
                dbase.insert("header_settings", null, cv);
            }

            // Clearing drops the "name" key left over from header_settings, which calcs_fields
            // rows must not carry.
            cv.clear();
            dbase.delete("calcs_fields", "calcId=?", new String[]{"1"});
            cv.put("calcId", tally_calc_ID);
            for (int i = 0; i < columnNames.length; i++) {
                cv.put("ord", i);
                cv.put("col", columnNames[i]);
                dbase.insert("calcs_fields", null, cv);
            }

            cv.clear();
            dbase.delete("calcs_fields", "calcId=?", new String[]{"70"});
            cv.put("calcId", 70);
            // The bound comes from columnNames, but both column arrays hold seven entries, so
            // every timber column is inserted; keep their lengths equal when editing either.
            for (int i = 0; i < columnNames.length; i++) {
                cv.put("ord", i);
                cv.put("col", columnNamesTimber[i]);
                dbase.insert("calcs_fields", null, cv);
            }


            // Each of A1, B2 and C3 gets sale price 100, purchase price 120 and tax 20, plus a
            // localized description. The report code applies tax as result * price * (1 +
            // tax/100), so 20 means 20 percent.
            cv.clear();
            cv.put("calcId", tally_calc_ID);
            dbase.delete("assortment", "calcId=?", new String[]{"1"});
            cv.put("description", context.getString(R.string.titleDemoData));
            for (String s : assortments10) {
                cv.put("quality", s);
                cv.put("price", 100);
                cv.put("price_purchase", 120);
                cv.put("tax", 20);
                dbase.insert("assortment", null, cv);
            }

            // The values still hold description, price, price_purchase and tax from the loop
            // above. Only calcId changes and quality is overwritten per row, so calc 70 gets
            // identical assortments.
            cv.put("calcId", 70);
            dbase.delete("assortment", "calcId=?", new String[]{"70"});
            for (String s : assortments10) {
                cv.put("quality", s);
                cv.put("price", 100);
                cv.put("price_purchase", 120);
                cv.put("tax", 20);
                dbase.insert("assortment", null, cv);
            }

            cv.clear();

            // clear favourite species
            dbase.delete("fav_species", null, null);
            cv.clear();

            // Lookup tables are deleted without a where clause, so any user-entered operators,
            // branches, sellers, buyers and carriers are replaced, not merged.
            dbase.delete("operators", null, null);
            for (String operator : operators) {
                cv.put("name", operator);
                dbase.insert("operators", null, cv);
            }
            cv.clear();

            dbase.delete("branches", null, null);
            for (String branch : branches) {
                cv.put("name", branch);
                dbase.insert("branches", null, cv);
            }


            cv.clear();

            dbase.delete("branches", null, null);
            for (String branch : branches) {
                cv.put("name", branch);
                dbase.insert("branches", null, cv);
            }

            cv.clear();

            // The per-field arrays are indexed in parallel with sellers, so every array must be at
            // least as long as sellers; the same holds for buyers and carriers below.
            dbase.delete("sellers", null, null);
            for (int i = 0; i < sellers.length; i++) {
                cv.put("name", sellers[i]);
                cv.put("address", seller_address[i]);
                cv.put("city", seller_city[i]);
                cv.put("email", seller_email[i]);
                cv.put("phone", seller_phone[i]);
                cv.put("vat", seller_vat[i]);
                cv.put("country", seller_country[i]);
                dbase.insert("sellers", null, cv);
            }

            cv.clear();

            dbase.delete("buyers", null, null);
            for (int i = 0; i < buyers.length; i++) {
                cv.put("name", buyers[i]);
                cv.put("address", buyer_address[i]);
                cv.put("city", buyer_city[i]);
                cv.put("email", buyer_email[i]);
                cv.put("phone", buyer_phone[i]);
                cv.put("vat", buyer_vat[i]);
                cv.put("country", buyer_country[i]);
                dbase.insert("buyers", null, cv);
            }

            cv.clear();

            dbase.delete("carriers", null, null);
            for (int i = 0; i < carriers.length; i++) {
                cv.put("name", carriers[i]);
                cv.put("address", carrier_address[i]);
                cv.put("city", carrier_city[i]);
                cv.put("email", carrier_email[i]);
                cv.put("phone", carrier_phone[i]);
                cv.put("vat", carrier_vat[i]);
                cv.put("country", carrier_country[i]);
                dbase.insert("carriers", null, cv);
            }

            // setTransactionSuccessful must come before endTransaction; otherwise endTransaction
            // rolls everything back.
            dbase.setTransactionSuccessful();
            dbase.endTransaction();

        }
    }

    /**
     * The OK listener is empty because AlertDialog dismisses itself when a button is clicked. The
     * dialog is only created, so the caller still has to call show().
     */
    public static AlertDialog createMessageDialog(Context context, int title, int message){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return dialog.create();
    }

    /**
     * Same checks as getLicenceState, but it reads the default preferences itself and returns a
     * boolean. Missing keys, a failed decryption or a failed parse all give false.
     */
    public static boolean isLicenceValid(Context context) {
        AesCipher aes_coupon = new AesCipher("PLACEHOLDER_KEY1");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String reg1 = sharedPref.getString("reg", "null");
        String enc_exp2_REG = sharedPref.getString("exp_reg", "null");
        String exp1_REG = "null";
        Date expitedRegDate = null;
        // The string "null" is the default for an absent key, so a real stored value can never be
        // mistaken for "missing" unless it is literally "null".
        if (reg1.equals("null") || enc_exp2_REG.equals("null")) return false;

        try {
            exp1_REG = new String(aes_coupon.decrypt(enc_exp2_REG));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            expitedRegDate = sdf.parse(exp1_REG);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (exp1_REG.equals("null"))
            return false;

        if (expitedRegDate != null) {
            Date currDate = new Date();
            // compareTo <= 0 means the current instant is at or before the expiry. Since the
            // expiry parses to local midnight, the licence stops being valid as soon as the expiry
            // day begins.
            if (currDate.compareTo(expitedRegDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same delete-then-insert layout as insertFullDemoData for calc ids 1 and 70. It writes
     * shorter header field lists and the same recorder columns and assortments, but leaves the
     * lookup tables and fav_species untouched and adds no description to the assortments.
     */
    public static void insertMinimalDemoData(SQLiteDatabase dbase) {
        String tally_record_name = "record";
        String[] allFieldsSki = new String[]{tally_record_name, "instock", "bark"};
        String[] allFieldsTimber = new String[]{tally_record_name, "instock"};
        String[] columnNames = new String[]{"length", "diameter", "quantity",
                "species", "assortment", "barcode", "note"};
        String[] columnNamesTimber = new String[]{"length", "width", "thickness",
                "quantity", "species", "assortment", "note"};
        String[] assortments10 = new String[]{"A1", "B2", "C3"};

        int newCalcId = 1;
        if ((dbase != null) && (dbase.isOpen())) {
            dbase.beginTransaction();
            dbase.delete("header_settings", "calcId=?", new String[]{"1"});
            ContentValues cv = new ContentValues(3);
            cv.put("calcId", newCalcId);
            for (int i = 0; i < allFieldsSki.length; i++) {
                cv.put("ord", i);
                cv.put("name", allFieldsSki[i]);
                dbase.insert("header_settings", null, cv);
            }

            dbase.delete("header_settings", "calcId=?", new String[]{"70"});
            cv = new ContentValues(3);
            cv.put("calcId", 70);
            for (int i = 0; i < allFieldsTimber.length; i++) {
                cv.put("ord", i);
                cv.put("name", allFieldsTimber[i]);
                dbase.insert("header_settings", null, cv);
            }
            // Clearing removes "name" so the calcs_fields inserts carry only calcId, ord and col.
            cv.clear();

            dbase.delete("calcs_fields", "calcId=?", new String[]{"1"});
            cv.put("calcId", newCalcId);
            for (int i = 0; i < columnNames.length; i++) {
                cv.put("ord", i);
                cv.put("col", columnNames[i]);
                dbase.insert("calcs_fields", null, cv);
            }

            cv.clear();

            dbase.delete("calcs_fields", "calcId=?", new String[]{"70"});
            cv.put("calcId", 70);
            // columnNames and columnNamesTimber both hold seven entries, so this bound covers
            // every timber column.
            for (int i = 0; i < columnNames.length; i++) {
                cv.put("ord", i);
                cv.put("col", columnNamesTimber[i]);
                dbase.insert("calcs_fields", null, cv);
            }
            cv.clear();

            dbase.delete("assortment", "calcId=?", new String[]{"1"});
            int calc_ID = 1;
            cv.put("calcId", calc_ID);
            for (String s : assortments10) {
                cv.put("quality", s);
                cv.put("price", 100);
                cv.put("price_purchase", 120);
                cv.put("tax", 20);

                dbase.insert("assortment", null, cv);
            }

            // quality, price, price_purchase and tax remain from the previous loop; only calcId is
            // replaced before the second set is written.
            dbase.delete("assortment", "calcId=?", new String[]{"70"});
            cv.put("calcId", 70);
            for (String s : assortments10) {
                cv.put("quality", s);
                cv.put("price", 100);
                cv.put("price_purchase", 120);
                cv.put("tax", 20);
                dbase.insert("assortment", null, cv);
            }

            dbase.setTransactionSuccessful();
            dbase.endTransaction();
        }
    }

    /**
     * readLine strips line endings and nothing is added back, so the whole asset becomes one line.
     * Markup survives this, but content that depends on line breaks does not. After an IOException
     * the text read so far, possibly empty, is returned.
     */
    public static StringBuilder readAssetText(Context context, String path) {
        StringBuilder sb = new StringBuilder();
        InputStream is;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb;
    }

    /**
     * @param speciesId
     * @param t_botanical if null, it will be loaded form common woods
     * @return local species name or empty string
     */
    public static String getSpeciesName(App app, int speciesId, String t_botanical) {
        // Ids of zero or below skip every lookup and return an empty string.
        String species_name = "";
        if (speciesId > 0) {
            SQLiteDatabase db = app.getDatabase();
            // The favourites nickname wins over every other name source when it is set.
            Cursor cursor = db.rawQuery("select * from fav_species where i_id_wood=" + speciesId, new String[]{});
            if ((cursor.moveToFirst())) {
                species_name = cursor.getString(cursor.getColumnIndex("nickname"));
            }
            // Without a non-empty nickname, the botanical name is fetched from com_woods in the
            // separate woods database, but only when the caller did not supply one.
            if ((species_name == null) || (species_name.isEmpty())) {
                if (t_botanical == null) {
                    Cursor cursor_com = app.getWoodsDatabase().rawQuery("select t_botanical from com_woods where i_id_wood="
                            + speciesId, new String[]{});
                    if ((cursor_com != null) && (cursor_com.moveToFirst())) {
                        t_botanical = cursor_com.getString(cursor_com.getColumnIndex("t_botanical"));
                    }
                    closeCursor(cursor_com);
                }
                if (t_botanical != null) {
                    // Looks up the normalized botanical name in SettingsLoader. A non-empty text3
                    // is preferred, then text2; if there is no entry or its text1 is null, the
                    // botanical name itself is used. If no botanical name can be found at all, the
                    // result stays empty.
                    StringTriple locName = app.getSettingsLoader().
                            findEntry(SettingsLoader.normalizeKey(t_botanical));
                    if (locName == null || locName.text1 == null){
                        // no local name for this botanical name: the botanical name stands
                        species_name = t_botanical;
                    }else if (locName.text3 == null || locName.text3.isEmpty()){
                        species_name = locName.text2;
                    }else{
                        species_name = locName.text3;
                    }
                }
            }
            // Closed only inside this branch because the favourites cursor exists only for
            // positive ids.
            closeCursor(cursor);
        }
        return species_name;
    }

    /**
     * Sums per-assortment results for one tally from tally_record when calc_id is 1, otherwise
     * from tv_tally, skipping action 3 and 4 rows. STOCK -1 prices with the sale price and STOCK 1
     * with the purchase price; any other STOCK, or an assortment not in the map, prices at 0.
     * Example: an SI sum of 2.5 at sale price 100 with tax 20 and includeTax gives 2.5*100*1.2 =
     * 300, returned as "300" plus a space and the currency.
     */
    public static String buildTotalPrice(App app, int TALLY_ID, int STOCK, boolean includeTax, boolean withCurrency, int calc_id) {
        DecimalFormat decim = new DecimalFormat("#.#");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        decim.setMinimumIntegerDigits(1);
        decim.setMaximumFractionDigits(2);
        boolean isSi;
        HashMap<Integer, Float> assPrices_purchase = new HashMap<Integer, Float>();
        HashMap<Integer, Float> assPrices_sale = new HashMap<Integer, Float>();
        HashMap<Integer, Integer> assTAX = new HashMap<Integer, Integer>();
        Cursor cursor = app.getDatabase().rawQuery("select * from assortment where calcId=" + calc_id, new String[]{});
        // Maps are keyed by assortment _id, which tally rows reference in their ass column.
        if (cursor.moveToFirst()) {
            do {
                int id_ass = cursor.getInt(cursor.getColumnIndex("_id"));
                assPrices_purchase.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price_purchase")));
                assPrices_sale.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price")));
                assTAX.put(id_ass, cursor.getInt(cursor.getColumnIndex("tax")));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String currency = "";
        if (withCurrency)
            currency = sharedPref.getString("currencyKey", "");

        // Grouping by ass gives one summed result per assortment; isSi is a bare column here, so
        // each group reports the flag of one of its rows.
        cursor = app.getDatabase().rawQuery("select isSi, ass, sum(result) as res from "
                + (calc_id == 1 ? "tally_record" : "tv_tally")
                + " where action!=" + 3
                + " and action!=" + 4
                + " and tally_id=" + TALLY_ID + " GROUP BY ass", new String[]{});

        float price_total = 0;
        if (cursor.moveToFirst()) {
            // The unit flag is read once, from the first group, and its divisor is applied to
            // every group.
            isSi = (cursor.getInt(cursor.getColumnIndex("isSi")) > 0);
            do {
                float result_val = cursor.getFloat(cursor.getColumnIndex("res"));
                int res_converted = 1;
                // Non-SI sums are divided by 1000; for example 2500 becomes 2.5.
                if (!isSi) res_converted = 1000;
                float result = result_val / res_converted;
                int id_ass = cursor.getInt(cursor.getColumnIndex("ass"));
                float price = 0f;
                // Checking containsKey before get avoids unboxing a null Float for assortments
                // without a price row.
                if (STOCK == -1) {
                    if (assPrices_sale.containsKey(id_ass))
                        price = assPrices_sale.get(id_ass);
                } else if (STOCK == 1) {
                    if (assPrices_purchase.containsKey(id_ass))
                        price = assPrices_purchase.get(id_ass);
                }

                float price_factor = 0;
                if (assTAX.containsKey(id_ass))
                    price_factor = assTAX.get(id_ass);

                // Tax is a whole percentage: 20 multiplies by 1.2. Without tax, the plain result
                // times price is added.
                if (includeTax)
                    price_total += result * price * (1f + price_factor / 100f);
                else
                    price_total += result * price;
            } while (cursor.moveToNext());
        }

        // The format uses '.' as decimal separator, at least one integer digit and at most two
        // fraction digits. When withCurrency is false, the output still ends with a trailing
        // space.
        return "" + decim.format(price_total) + " " + (withCurrency ? currency : "");
    }

    /**
     * @return FullVerActivity intent when the full version should be offered and the app was installed
     * more than two weeks ago, otherwise SelectTallyActivity intent
     */
    public static Intent getStartIntent(Context context, App app) {
        // Stays false when the package lookup fails, which sends even the free version to
        // SelectTallyActivity.
        boolean userNotAnalysing = false;
        try {
            // firstInstallTime is read for the hard-coded package name, so it must match the
            // installed package for the check to work.
            long myInstallDate = context.getApplicationContext().getPackageManager().getPackageInfo("sk.raltelin.woods_converter", 0).firstInstallTime;
            // 14 days is 1,209,600,000 ms, still below Integer.MAX_VALUE, so the int
            // multiplication does not overflow before the long comparison.
            if (System.currentTimeMillis() - myInstallDate > 1000 * 60 * 60 * 24 * 14) {
                userNotAnalysing = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if ((app.isFreeVersion) && (userNotAnalysing)) {
            return new Intent(context, FullVerActivity.class);
        }
        return new Intent(context, SelectTallyActivity.class);
    }

    /**
     * Builds the email request for one tally: the stored credentials, the tally header from
     * buildTallyData with its photo, and every record of the tally. Records come from tally_record
     * for calcId 1 and from tv_tally otherwise. The "edLogin" value is sent as stored, without the
     * decryption getDecryptedLogin applies.
     */
    public static EmailSendData buildEmailData(App app, String email, int tally_id, int calcId) throws Exception {
        SimpleDateFormat sdf_html = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat server_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        EmailSendData emailsend = new EmailSendData();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String login = sharedPref.getString("edLogin", "");
        String passw = sharedPref.getString("edPass", "");
        // A missing login, password or uuid throws an Exception with the localized
        // UNREGISTERED_USER text, which sendEmailReport shows as a toast.
        String uuid = sharedPref.getString("uuid", "");
        if ((login.isEmpty()) || (passw.isEmpty()) || (uuid.isEmpty()))
            throw new Exception(app.getString(R.string.UNREGISTERED_USER));

        emailsend.login = login;
        emailsend.pass = passw;
        emailsend.client_uuid = uuid;
        emailsend.email_to = email;
        emailsend.calcID = calcId;

        SQLiteDatabase db = app.getDatabase();
        String table = "tally_record";
        if (calcId != 1) table = "tv_tally";

        // Unlike the HTML report builders, this query keeps rows of every action value;
        // item.action carries each row's action to the server.
        Cursor cursor = db.rawQuery("select a.* from " + table + " a where a.tally_id=" + tally_id, new String[]{});

        Cursor cursor_tally = db.rawQuery("select * from tally where _id=" + tally_id, new String[]{});
        // moveToFirst here only decides whether a tally exists; buildTallyData positions the
        // cursor itself.
        if (cursor_tally.moveToFirst()) {
            TallyData tally_data = buildTallyData(cursor_tally, true);
            emailsend.tally = tally_data;
        }

        closeCursor(cursor_tally);

        // data is assigned only when at least one record exists; otherwise the field keeps
        // whatever EmailSendData starts with.
        if (cursor.moveToFirst()) {
            emailsend.data = new ArrayList<DataSync>();
            do {
                DataSync item = new DataSync();
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int TALLY_ID = cursor.getInt(cursor.getColumnIndex("tally_id"));
                String dt = cursor.getString(cursor.getColumnIndex("dt"));
                // Record times are stored as dd-MM-yyyy HH:mm and sent as yyyy-MM-dd HH:mm. An
                // unparsable value throws ParseException, which aborts the whole email build.
                Date eitem = sdf_html.parse(dt);
                dt = server_sdf.format(eitem);

                item.record_id = id;
                item.tally_id = TALLY_ID;
                item.dt = dt;
                item.length = cursor.getFloat(cursor.getColumnIndex("length"));
                item.qty = cursor.getInt(cursor.getColumnIndex("qty"));
                // calcId 1 rows carry the three diameters, bark result, method and barcode; all
                // other calc ids carry thickness and width instead.
                if (calcId == 1) {
                    item.d_small = cursor.getFloat(cursor.getColumnIndex("d_small"));
                    item.d_mid = cursor.getFloat(cursor.getColumnIndex("d_mid"));
                    item.d_big = cursor.getFloat(cursor.getColumnIndex("d_big"));
                    item.result_bark = cursor.getFloat(cursor.getColumnIndex("result_bark"));
                    item.method = cursor.getString(cursor.getColumnIndex("method"));
                    item.barcode = cursor.getString(cursor.getColumnIndex("barcode"));

                } else {
                    item.thickness = cursor.getFloat(cursor.getColumnIndex("thickness"));
                    item.width = cursor.getFloat(cursor.getColumnIndex("width"));
                }
                item.isSi = cursor.getInt(cursor.getColumnIndex("isSi"));
                item.i_id_wood = cursor.getInt(cursor.getColumnIndex("i_id_wood"));
                item.mtime = cursor.getLong(cursor.getColumnIndex("mtime"));
                item.action = cursor.getInt(cursor.getColumnIndex("action"));
                item.result = cursor.getFloat(cursor.getColumnIndex("result"));
                item.ass = cursor.getInt(cursor.getColumnIndex("ass"));
                item.notes = cursor.getString(cursor.getColumnIndex("notes"));
                emailsend.data.add(item);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return emailsend;
    }


    /**
     * Moves the cursor to its first row itself, so the caller's cursor position does not matter;
     * returns null for an empty cursor. The photo is read only when loadPhoto is true and the
     * stored path points to an existing file.
     */
    public static TallyData buildTallyData(Cursor cursor_tally, boolean loadPhoto) {
        TallyData tally_data = null;
        if (cursor_tally.moveToFirst()) {
            tally_data = new TallyData();
            tally_data.id = cursor_tally.getInt(cursor_tally.getColumnIndex("_id"));
            tally_data.action = cursor_tally.getInt(cursor_tally.getColumnIndex("action"));
            tally_data.date_time = cursor_tally.getString(cursor_tally.getColumnIndex("date_time"));
            tally_data.mTime = cursor_tally.getLong(cursor_tally.getColumnIndex("mtime"));

            tally_data.branch_id = cursor_tally.getInt(cursor_tally.getColumnIndex("branch_id"));
            tally_data.seller_id = cursor_tally.getInt(cursor_tally.getColumnIndex("seller_id"));
            tally_data.carrier_id = cursor_tally.getInt(cursor_tally.getColumnIndex("carrier_id"));
            tally_data.buyer_id = cursor_tally.getInt(cursor_tally.getColumnIndex("buyer_id"));
            tally_data.operator_id = cursor_tally.getInt(cursor_tally.getColumnIndex("operator_id"));
            tally_data.instock = cursor_tally.getInt(cursor_tally.getColumnIndex("instock"));

            tally_data.note = cursor_tally.getString(cursor_tally.getColumnIndex("note"));
            tally_data.record = cursor_tally.getString(cursor_tally.getColumnIndex("record"));
            // gps_lon and gps_lat are copied here into lon and lat, and again below into gps_lon
            // and gps_lat, so both field pairs hold the same values.
            tally_data.lon = cursor_tally.getDouble(cursor_tally.getColumnIndex("gps_lon"));
            tally_data.lat = cursor_tally.getDouble(cursor_tally.getColumnIndex("gps_lat"));
            tally_data.moisture = cursor_tally.getInt(cursor_tally.getColumnIndex("moisture"));
            tally_data.timberType = cursor_tally.getInt(cursor_tally.getColumnIndex("timberType"));

            //read photo
            if (loadPhoto && cursor_tally.getString(cursor_tally.getColumnIndex("photo")) != null) {
                File myPhoto = new File(cursor_tally.getString(cursor_tally.getColumnIndex("photo")));
                if (myPhoto.exists()) {
                    try {
                        // The photo is scaled to about 800 px on the longer side and compressed to
                        // JPEG quality 80, then Base64-encoded without line breaks. Any failure,
                        // including a null bitmap reaching compress, is caught and leaves photo
                        // unset.
                        Bitmap bitmap = decodeScaledFile(myPhoto.getAbsolutePath(), 800.0f, false);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        byte[] imageBytes = baos.toByteArray();
                        tally_data.photo = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            tally_data.gps_lat = cursor_tally.getDouble(cursor_tally.getColumnIndex("gps_lat"));
            tally_data.gps_lon = cursor_tally.getDouble(cursor_tally.getColumnIndex("gps_lon"));
        }
        return tally_data;
    }

    /**
     * Hands the WebView's print adapter to the system PrintManager with default attributes, naming
     * the job after the app. It must run after the page has loaded, which is why only
     * onPageFinished calls it.
     */
    private static void printWebView(WebView webView, Activity activity) {

        PrintManager printManager = (PrintManager) activity
                .getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

        String jobName = activity.getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter,new PrintAttributes.Builder().build());
    }

    /**
     * Renders the HTML in a WebView that is never attached to a layout and prints once loading
     * completes. Calling print immediately would hand over an adapter for a page that has not
     * rendered yet.
     */
    public static void printHtmlContent(Activity activity, String HTML) {
        final WebView webView = new WebView(activity);

        // Returning false from shouldOverrideUrlLoading keeps any navigation inside this WebView
        // instead of opening another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("w201", "page finished loading " + url);
                printWebView(view, activity);
            }
        });

        // A null base URL means relative links in the HTML do not resolve to any server or asset
        // location.
        webView.loadDataWithBaseURL(null, HTML,
                "text/HTML", "UTF-8", null);
    }

    /**
     * Returns "" when no row has this _id; a row with a null name yields null. The table name is
     * put straight into the SQL, so it must be a known table.
     */
    public static String getNameById(SQLiteDatabase db, String TABLE_ROOT, int id) {
        String resval = "";
        Cursor cursor = db.rawQuery("select name from " + TABLE_ROOT + " where _id = " + id, new String[]{});
        if (cursor.moveToFirst()) {
            resval = cursor.getString(cursor.getColumnIndex("name"));
        }
        closeCursor(cursor);
        return resval;
    }

    /**
     * Same lookup as getNameById, but for any column; both the table and the column name are put
     * straight into the SQL text.
     */
    public static String getColumnById(SQLiteDatabase db, String TABLE_ROOT, int id, String column){
        String resval = "";
        Cursor cursor = db.rawQuery("select " + column + " from " + TABLE_ROOT + " where _id = " + id, new String[]{});
        if (cursor.moveToFirst()) {
            resval = cursor.getString(cursor.getColumnIndex(column));
        }
        closeCursor(cursor);
        return resval;
    }
    /**
     * Builds the full report by passing each line of the main template through replaceReportTags,
     * joining the lines without newlines. Returns "" when the tally id does not exist.
     * cursor_tally stays positioned on the tally row for every replacement.
     */
    public static String buildHtmlReport(App app, int tally_id) {
        StringBuilder sb_total = new StringBuilder();
        Cursor cursor_tally = app.getDatabase().rawQuery("select * from tally where _id=" + tally_id, new String[]{});
        // Returning early keeps replaceReportTags from reading columns off an empty cursor.
        if (!cursor_tally.moveToFirst())
            return "";

        InputStream is;
        BufferedReader reader = null;
        try {
            is = app.getAssets().open("html_templates/export_woodlog_source.html");
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            String out;
            while ((line = reader.readLine()) != null) {
                out = line;
                // Every template line triggers a new totals query inside replaceReportTags, so the
                // number of queries grows with the number of template lines.
                out = replaceReportTags(out, cursor_tally, app, tally_id);
                sb_total.append(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb_total.toString();
    }

    /**
     * Handles one template line. It first expands includes and tally fields through TallyPrinter,
     * then replaces only the first placeholder matched in the fixed chain below. A line with two
     * different placeholders gets only the earlier one filled, while String.replace fills every
     * occurrence of that one placeholder.
     */
    private static String replaceReportTags(String line, Cursor cursor_tally, App app, int tally_id) {
        boolean isSi;
        DecimalFormat decim = new DecimalFormat("#.#");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        decim.setMinimumIntegerDigits(1);
        decim.setMaximumFractionDigits(2);

        app.getDatabase();
        Context context = app.getApplicationContext();
        String total_volume_str;
        String total_pieces_str;

        // Only action 3 is excluded here, while the row builders exclude both 3 and 4. The unit
        // flag comes from a non-aggregated column, so it reflects one of the rows.
        Cursor cursor_total = app.getDatabase().rawQuery("select sum(qty) qtys, sum(result) results, isSi from tally_record where action<>" + 3 + " and tally_id=" + tally_id, new String[]{});
        if (cursor_total.moveToFirst()) {
            isSi = (cursor_total.getInt(cursor_total.getColumnIndex("isSi")) > 0);
            float total_vol1 = cursor_total.getFloat(cursor_total.getColumnIndex("results"));
            // Non-SI totals are shown divided by 1000 with the lblMBF label; for example 2500
            // becomes "2.5" plus that label.
            float total_vol = (isSi) ? total_vol1 : total_vol1 / 1000f;
            total_volume_str = decim.format(total_vol);
            total_volume_str += " " + app.getString(isSi ? R.string.m3 : R.string.lblMBF);
            int total_pieces = cursor_total.getInt(cursor_total.getColumnIndex("qtys"));
            total_pieces_str = "" + total_pieces + " " + app.getString(R.string.pcs);
        } else {
            total_volume_str = "";
            total_pieces_str = "";
            isSi = true;
        }
        closeCursor(cursor_total);

        // Includes are expanded before the tally fields and before the chain below, so
        // placeholders inside included HTML are replaced as well.
        line = TallyPrinter.expandHtmlIncludes(line, app);
        line = TallyPrinter.replaceTallyFields(line, cursor_tally, app);

        // Checked in fixed order, and the first match returns. The overview, item and price
        // placeholders always use calc 1 pricing and tables, and the tally's instock value decides
        // sale or purchase pricing.
        if (line.contains("{CURRENT_YEAR}"))
            return line.replace("{CURRENT_YEAR}", "" + Calendar.getInstance().get(Calendar.YEAR));
        else if (line.contains("{TALLY_NAME}"))
            return line.replace("{TALLY_NAME}", cursor_tally.getString(cursor_tally.getColumnIndex("record")));
        else if (line.contains("{NOTE_HEADER}"))
            return line.replace("{NOTE_HEADER}", cursor_tally.getString(cursor_tally.getColumnIndex("note")));
        else if (line.contains("{DATE}")) {
            // date_time is stored as yyyy-MM-dd HH:mm and shown in the device locale's default
            // date-time style. A parse failure leaves the placeholder replaced by an empty string.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
            String simple_date = "";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date eitem = null;
            try {
                eitem = sdf.parse(cursor_tally.getString(cursor_tally.getColumnIndex("date_time")));
                simple_date = dateFormat.format(eitem);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return line.replace("{DATE}", simple_date);
        } else if (line.contains("{TALLY_ID}"))
            return line.replace("{TALLY_ID}", cursor_tally.getString(cursor_tally.getColumnIndex("_id")));
        else if (line.contains("{TOTAL_VOLUME}"))
            return line.replace("{TOTAL_VOLUME}", total_volume_str);
        else if (line.contains("{TOTAL_PIECES}"))
            return line.replace("{TOTAL_PIECES}", total_pieces_str);
        else if (line.contains("{SPECIES_OVERVIEW}"))
            return line.replace("{SPECIES_OVERVIEW}", buildSpeciesOverview(cursor_tally.getInt(cursor_tally.getColumnIndex("instock")),
                    app, tally_id, 1));
        else if (line.contains("{ASS_OVERVIEW}"))
            return line.replace("{ASS_OVERVIEW}", buildAssortmentRows(cursor_tally.getInt(cursor_tally.getColumnIndex("instock")), app, tally_id));
        else if (line.contains("{ITEM_ROWS}"))
            return line.replace("{ITEM_ROWS}", buildItemRows(cursor_tally.getInt(cursor_tally.getColumnIndex("instock")), app, tally_id, true).rowsHtml);
        else if (line.contains("{TOTAL_PRICE}"))
            return line.replace("{TOTAL_PRICE}", buildTotalPrice(app, tally_id, cursor_tally.getInt(cursor_tally.getColumnIndex("instock")), false, true, 1));
        else if (line.contains("{TOTAL_PRICE_TAX}"))
            return line.replace("{TOTAL_PRICE_TAX}", buildTotalPrice(app, tally_id, cursor_tally.getInt(cursor_tally.getColumnIndex("instock")), true, true, 1));
        else if (line.contains("{STOCK}")) {
            String STOCK;
            int STOCK_val = cursor_tally.getInt(cursor_tally.getColumnIndex("instock"));
            // instock 0, 1 and -1 map to localized labels; any other value prints "-". The same 1
            // and -1 values select purchase or sale prices elsewhere.
            switch (STOCK_val) {
                case 0:
                    STOCK = context.getString(R.string.lblOutOfStock);
                    break;
                case 1:
                    STOCK = context.getString(R.string.PURCHASE_INVENTORY);
                    break;
                case -1:
                    STOCK = context.getString(R.string.SELL_INVENTORY);
                    break;
                default:
                    STOCK = "-";
            }
            return line.replace("{STOCK}", STOCK);
        }
        return line;
    }

    //some may be zero
    public static String joinDiameters(float small, float mid, float big) {
        // Zero and negative values are skipped and the rest joined small, mid, big with " / ".
        // Example: (20, 0, 30.456) gives "20 / 30.46", and all zeros give "". No separator symbols
        // are set, so the decimal mark follows the default locale.
        DecimalFormat decim = new DecimalFormat("#.#");
        decim.setMaximumFractionDigits(2);
        decim.setMinimumIntegerDigits(1);
        StringBuilder sb = new StringBuilder();
        if (small > 0f)
            sb.append(decim.format(small));
        if (mid > 0f) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(decim.format(mid));
        }
        if (big > 0f) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(decim.format(big));
        }
        return sb.toString();
    }

    /**
     * Turns the calcs_fields rows for calcID, in ord order, into recorder stages. Unknown column
     * names are ignored. RESULT is appended last, but only when at least one column row exists, so
     * a calc without columns yields an empty list.
     */
    public static ArrayList<RecorderActivity.Stage> getRecorderColumns(int calcID, App app) {
        ArrayList<RecorderActivity.Stage> stages = new ArrayList<RecorderActivity.Stage>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        String logScale = sharedPref.getString("logScale", "huber");
        // The "logScale" preference defaults to huber, which maps to the middle diameter alone.
        Cursor cursor_cols = app.getDatabase().rawQuery("select col from calcs_fields where calcId=? order by ord", new String[]{"" + calcID});

        if (cursor_cols.moveToFirst()) {
            do {
                String column_name = cursor_cols.getString(cursor_cols.getColumnIndex("col"));
                // The first equal name wins; names are compared case-sensitively.
                if (column_name.equals("note"))
                    stages.add(RecorderActivity.Stage.NOTES);
                else if (column_name.equals("assortment"))
                    stages.add(RecorderActivity.Stage.ASSORTMENT);
                else if (column_name.equals("species"))
                    stages.add(RecorderActivity.Stage.SPECIES);
                else if (column_name.equals("quantity"))
                    stages.add(RecorderActivity.Stage.QTY);
                else if (column_name.equals("thickness"))
                    stages.add(RecorderActivity.Stage.THICKNESS);
                else if (column_name.equals("width")) stages.add(RecorderActivity.Stage.WIDTH);
                else if (column_name.equals("diameter")) {
                    // Diameter stages come only for calcID 1; for other calcs, and for a scale not
                    // listed below, the diameter column adds no stage.
                    if (calcID == 1) {
                        // newton asks for three diameters; the listed single-end scales and
                        // gost2708 ask only for the small diameter.
                        if (logScale.equals("newton")) {
                            stages.add(RecorderActivity.Stage.D_SMALL);
                            stages.add(RecorderActivity.Stage.D_MIDDLE);
                            stages.add(RecorderActivity.Stage.D_BIG);
                        } else if ((logScale.equals("scribner")) || (logScale.equals("doyle")) || (logScale.equals("international"))
                                || (logScale.equals("vermont")) || (logScale.equals("universal")) || (logScale.equals("ontario"))
                                || (logScale.equals("roy")) || (logScale.equals("jas")) || (logScale.equals("sweden"))
                                || (logScale.equals("guo-biao"))) {
                            stages.add(RecorderActivity.Stage.D_SMALL);
                        } else if (logScale.equals("gost2708")) {
                            stages.add(RecorderActivity.Stage.D_SMALL);
                        } else if ((logScale.equalsIgnoreCase("stn")) || (logScale.equals("huber")) || (logScale.equals("hoppus")) || (logScale.equals("midgirth"))) {
                            stages.add(RecorderActivity.Stage.D_MIDDLE);
                        } else if ((logScale.equalsIgnoreCase("alberta")) || (logScale.equalsIgnoreCase("smalian"))
                                || (logScale.equalsIgnoreCase("brereton")) || (logScale.equalsIgnoreCase("bc-firmwood")) || (logScale.equalsIgnoreCase("ontario-cubic"))) {
                            stages.add(RecorderActivity.Stage.D_SMALL);
                            stages.add(RecorderActivity.Stage.D_BIG);
                        }
                    }
                } else if (column_name.equals("length")) stages.add(RecorderActivity.Stage.LENGTH);
                else if (column_name.equals("barcode")) stages.add(RecorderActivity.Stage.BARCODE);
            } while (cursor_cols.moveToNext());
            // RESULT is always the final stage after the configured columns.
            stages.add(RecorderActivity.Stage.RESULT);
        }
        closeCursor(cursor_cols);
        return stages;
    }

    /**
     * Fills one item-row template per tally_record row, excluding actions 3 and 4, numbered from 1
     * in _id order. Prices always come from the calc 1 assortments, and STOCK chooses sale or
     * purchase prices as in buildTotalPrice. Example: a non-SI row with result 1500, purchase
     * price 120 under STOCK 1 and tax 20 shows 1.5 MBF, price 180 and 216 with tax.
     */
    public static ItemTotals buildItemRows(int STOCK, App app, int tally_id, boolean include_price) {
        DecimalFormat decim = new DecimalFormat("#.#");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        decim.setMinimumIntegerDigits(1);
        decim.setMaximumFractionDigits(2);

        HashMap<Integer, Float> assPrices_purchase = new HashMap<Integer, Float>();
        HashMap<Integer, Float> assPrices_sale = new HashMap<Integer, Float>();
        HashMap<Integer, Integer> assTAX = new HashMap<Integer, Integer>();

        String currency;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        currency = sharedPref.getString("currencyKey", "");


        ItemTotals result = new ItemTotals();

        // Prices are loaded for calcId 1 only, matching the tally_record query below.
        Cursor cursor = app.getDatabase().rawQuery("select * from assortment where calcId=1", new String[]{});
        if (cursor.moveToFirst()) {
            do {
                int id_ass = cursor.getInt(cursor.getColumnIndex("_id"));
                assPrices_purchase.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price_purchase")));
                assPrices_sale.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price")));
                assTAX.put(id_ass, cursor.getInt(cursor.getColumnIndex("tax")));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        StringBuilder sb = new StringBuilder();
        StringBuilder item_row = readAssetText(app.getApplicationContext(), "html_templates/export_woodlog_source_item_row.html");


        // Ordering by _id fixes the item numbering to insertion order.
        cursor = app.getDatabase().rawQuery("select * from tally_record where tally_id=" + tally_id
                + " and action!=" + 4
                + " and action!=" + 3
                + " order by _id", new String[]{});
        if (cursor.moveToFirst()) {
            boolean isSi;
            int item_number = 1;
            int total_quantity = 0;
            float total_volume = 0;
            //total price
            float total_price = 0;
            float total_price_with_tax = 0;
            do {
                String record_item = item_row.toString();
                isSi = (cursor.getInt(cursor.getColumnIndex("isSi")) > 0);
                // item_number counts only rows that pass the action filter, so numbers have no
                // gaps.
                record_item = record_item.replace("{ID_ITEM}", "" + (item_number));
                String length_with_units = decim.format(cursor.getFloat(cursor.getColumnIndex("length")));
                length_with_units += " " + app.getApplicationContext().getString(isSi ? R.string.m : R.string.feet);
                record_item = record_item.replace("{LENGTH_ITEM}", length_with_units);
                String diametersTotal = "";
                // Diameters are listed big, mid, small, the reverse of joinDiameters. Null or
                // non-positive values are skipped, but the unit label is appended even when no
                // diameter remains, giving just " cm" or " inch".
                if (!cursor.isNull(cursor.getColumnIndex("d_big"))) {
                    if (cursor.getFloat(cursor.getColumnIndex("d_big")) > 0.0f)
                        diametersTotal += decim.format(cursor.getFloat(cursor.getColumnIndex("d_big")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("d_mid"))) {
                    if (cursor.getFloat(cursor.getColumnIndex("d_mid")) > 0.0f) {
                        diametersTotal += (diametersTotal.length() > 0) ? " / " : "";
                        diametersTotal += decim.format(cursor.getFloat(cursor.getColumnIndex("d_mid")));
                    }
                }
                if (!cursor.isNull(cursor.getColumnIndex("d_small"))) {
                    if (cursor.getFloat(cursor.getColumnIndex("d_small")) > 0.0f) {
                        diametersTotal += (diametersTotal.length() > 0) ? " / " : "";
                        diametersTotal += decim.format(cursor.getFloat(cursor.getColumnIndex("d_small")));
                    }
                }
                diametersTotal += " " + app.getApplicationContext().getString(isSi ? R.string.cm : R.string.inch);
                record_item = record_item.replace("{DIAMETER_ITEM}", diametersTotal);
                record_item = record_item.replace("{QTY_ITEM}",
                        "" + cursor.getInt(cursor.getColumnIndex("qty")) + " " + app.getApplicationContext().getString(R.string.pcs));
                total_quantity += cursor.getInt(cursor.getColumnIndex("qty"));
                String speciesName = getSpeciesName(app, cursor.getInt(cursor.getColumnIndex("i_id_wood")), null);
                record_item = record_item.replace("{SPECIES_ITEM}", speciesName);
                // speciesName is reused for the assortment text, barcode and notes; each null
                // becomes an empty string so replace does not receive null.
                speciesName = cursor.getString(cursor.getColumnIndex("ass_text"));
                if (speciesName == null)
                    speciesName = "";
                record_item = record_item.replace("{ASSORTMENT_ITEM}", speciesName);

                speciesName = cursor.getString(cursor.getColumnIndex("barcode"));
                if (speciesName == null)
                    speciesName = "";
                record_item = record_item.replace("{BARCODE_ITEM}", speciesName);
                speciesName = cursor.getString(cursor.getColumnIndex("notes"));
                if (speciesName == null)
                    speciesName = "";
                record_item = record_item.replace("{NOTE_ITEM}", speciesName);

                float result_val = cursor.getFloat(cursor.getColumnIndex("result"));
                // The int divisor goes through float division, so 1500 becomes 1.5, not 1.
                float vol_value = result_val / (isSi ? 1 : 1000);
                record_item = record_item.replace("{VOLUME_ITEM}",
                        decim.format(vol_value) + " " + ((isSi) ? app.getApplicationContext().getString(R.string.m3) : app.getApplicationContext().getString(R.string.lblMBF)));
                total_volume += vol_value;

                //PRICES
                int id_ass = cursor.getInt(cursor.getColumnIndex("ass"));
                float price = 0f;
                if (STOCK == -1) {
                    if (assPrices_sale.containsKey(id_ass))
                        price = assPrices_sale.get(id_ass);
                } else if (STOCK == 1) {
                    if (assPrices_purchase.containsKey(id_ass))
                        price = assPrices_purchase.get(id_ass);
                }

                // The untaxed total accumulates even when include_price is false, whereas the
                // taxed total grows only when prices are shown; with include_price false,
                // totalPriceTax stays 0.
                total_price += vol_value * price;
                if (include_price) {
                    record_item = record_item.replace("{PRICE_ITEM}", "" + decim.format(vol_value * price) + " " + currency);
                    float price_factor = 0;
                    if (assTAX.containsKey(id_ass))
                        price_factor = assTAX.get(id_ass);
                    record_item = record_item.replace("{PRICE_ITEM_TAX}", "" + decim.format(vol_value * price * (1f + price_factor / 100f)) + " " + currency);
                    total_price_with_tax += vol_value * price * (1f + price_factor / 100f);
                } else {
                    record_item = record_item.replace("{PRICE_ITEM_TAX}", "");
                    record_item = record_item.replace("{PRICE_ITEM}", "");
                }
                item_number++;
                sb.append(record_item);
                // Overwritten on every row, so after the loop it holds the last row's flag.
                result.lastIsSi = isSi;
            } while (cursor.moveToNext());
            // Totals are assigned only when rows exist; otherwise the zero defaults of ItemTotals
            // remain.
            result.totalVolume = total_volume;
            result.totalPrice = total_price;
            result.totalPriceTax = total_price_with_tax;
            result.totalQuantity = total_quantity;
        }
        closeCursor(cursor);
        result.rowsHtml =  sb.toString();
        return result;
    }

    /**
     * One subtotal row per assortment of the tally's tally_record rows, excluding actions 3 and 4,
     * filled into the ass_row2 template. Volume, quantity, price and taxed price use the same
     * rules as buildTotalPrice, with calc 1 prices and the subtotal label from resources.
     */
    private static String buildAssortmentRows(int STOCK, App app, int tally_id) {
        DecimalFormat decim = new DecimalFormat("#.#");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        decim.setMinimumIntegerDigits(1);
        decim.setMaximumFractionDigits(2);
        boolean isSi;
        HashMap<Integer, Float> assPrices_purchase = new HashMap<Integer, Float>();
        HashMap<Integer, Float> assPrices_sale = new HashMap<Integer, Float>();
        HashMap<Integer, Integer> assTAX = new HashMap<Integer, Integer>();
        Cursor cursor = app.getDatabase().rawQuery("select * from assortment where calcId=1", new String[]{});
        if (cursor.moveToFirst()) {
            do {
                int id_ass = cursor.getInt(cursor.getColumnIndex("_id"));
                assPrices_purchase.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price_purchase")));
                assPrices_sale.put(id_ass, cursor.getFloat(cursor.getColumnIndex("price")));
                assTAX.put(id_ass, cursor.getInt(cursor.getColumnIndex("tax")));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);

        String currency;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        currency = sharedPref.getString("currencyKey", "");

        StringBuilder sb = new StringBuilder();
        StringBuilder assortment_row = readAssetText(app.getApplicationContext(), "html_templates/export_woodlog_source_ass_row2.html");

        // Grouping by ass sums qty and result per assortment; ass_text comes from one row of each
        // group.
        cursor = app.getDatabase().rawQuery("select sum(qty) as q, isSi, ass, ass_text, sum(result) as res from tally_record"
                + " where action!=" + 3
                + " and action!=" + 4
                + " and tally_id=" + tally_id + " GROUP BY ass", new String[]{});

        String table_row_item;
        if (cursor.moveToFirst()) {
            do {
                table_row_item = assortment_row.toString();
                String assortment_name = cursor.getString(cursor.getColumnIndex("ass_text"));
                if (assortment_name == null)
                    assortment_name = "";
                table_row_item = table_row_item.replace("{ASSORTMENT_SUBTOTAL_OVERVIEW}", assortment_name);
                table_row_item = table_row_item.replace("{HTML_SUBTOTAL}", app.getString(R.string.lblSubtotal));
                int id_ass = cursor.getInt(cursor.getColumnIndex("ass"));
                isSi = (cursor.getInt(cursor.getColumnIndex("isSi")) > 0);
                float result_val = cursor.getFloat(cursor.getColumnIndex("res"));
                int res_converted = 1;
                if (!isSi) res_converted = 1000;
                float result = result_val / res_converted;

                // A STOCK value other than 1 or -1, or an assortment without a price row, prints a
                // zero price.
                float price = 0f;
                if (STOCK == -1) {
                    if (assPrices_sale.containsKey(id_ass))
                        price = assPrices_sale.get(id_ass);
                } else if (STOCK == 1) {
                    if (assPrices_purchase.containsKey(id_ass))
                        price = assPrices_purchase.get(id_ass);
                }

                float factor = 0f;
                if (assTAX.containsKey(id_ass))
                    factor = assTAX.get(id_ass);

                table_row_item = table_row_item.replace("{ASSORTMENT_SUBTOTAL_VOLUME}", decim.format(result) + " " + ((isSi) ? app.getString(R.string.m3) : app.getString(R.string.lblMBF)));
                table_row_item = table_row_item.replace("{ASSORTMENT_SUBTOTAL_QUANTITY}", "" + cursor.getInt(cursor.getColumnIndex("q")) + " " + app.getString(R.string.pcs));
                // Example: an SI group of 2.5 at price 100 with tax 20 prints "250" and "300",
                // each followed by a space and the currency.
                table_row_item = table_row_item.replace("{ASSORTMENT_SUBTOTAL_PRICE}", "" + decim.format(result * price) + " " + currency);
                table_row_item = table_row_item.replace("{ASSORTMENT_SUBTOTAL_PRICE_TAX}", "" + decim.format(result * price * (1f + factor / 100f)) + " " + currency);
                sb.append(table_row_item);

            } while (cursor.moveToNext());
        }
        return sb.toString();
    }

    /**
     * Uses the non-transport templates; buildSpeciesOverviewRows with forTransport true picks the
     * transport variants.
     */
    public static String buildSpeciesOverview(int STOCK, App app, int tally_id, int calcId) {
        return buildSpeciesOverviewRows(STOCK, app, tally_id, calcId, false);
    }

    /**
     * Two levels: one filled species row per distinct species of the tally, each holding one
     * assortment row per assortment group of that species. Species come from tally_record for
     * calcId 1 and tv_tally otherwise. Prices come from the assortments of calcId, and STOCK
     * chooses sale or purchase prices. Species totals are the sums of their assortment rows.
     */
    public static String buildSpeciesOverviewRows(int STOCK, App app, int tally_id, int calcId, boolean forTransport) {
        DecimalFormat decim = new DecimalFormat("#.#");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        decim.setDecimalFormatSymbols(otherSymbols);
        decim.setMinimumIntegerDigits(1);
        decim.setMaximumFractionDigits(2);

        String currency;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        currency = sharedPref.getString("currencyKey", "");

        StringBuilder im_overview_html = new StringBuilder();
        StringBuilder specie_html = new StringBuilder();
        StringBuilder ass_html = new StringBuilder();

        HashMap<Integer, Float> assPrices_purchase = new HashMap<Integer, Float>();
        HashMap<Integer, Float> assPrices_sale = new HashMap<Integer, Float>();
        HashMap<Integer, Integer> assTAX = new HashMap<Integer, Integer>();
        // The price maps are keyed by assortment _id for this calcId; groups whose ass has no
        // entry price at 0.
        Cursor cursorass = app.getDatabase().rawQuery("select * from assortment where calcId=" + calcId, new String[]{});
        if (cursorass.moveToFirst()) {
            do {
                int id_ass = cursorass.getInt(cursorass.getColumnIndex("_id"));
                assPrices_purchase.put(id_ass, cursorass.getFloat(cursorass.getColumnIndex("price_purchase")));
                assPrices_sale.put(id_ass, cursorass.getFloat(cursorass.getColumnIndex("price")));
                assTAX.put(id_ass, cursorass.getInt(cursorass.getColumnIndex("tax")));
            } while (cursorass.moveToNext());
        }
        closeCursor(cursorass);


        // The transport and normal templates differ only in which asset file is read; the
        // placeholders filled are the same.
        specie_html = readAssetText(app.getApplicationContext(), forTransport?"html_templates/export_woodlog_source_species_transport_row.html":"html_templates/export_woodlog_source_species_row.html");
        Cursor cursor_species;

        String row_all_species = specie_html.toString();

        ass_html = readAssetText(app.getApplicationContext(), forTransport?"html_templates/export_woodlog_source_ass_transport_row.html":"html_templates/export_woodlog_source_ass_row.html");
        // Species are picked excluding only action 3, while the assortment groups also exclude
        // action 4. A species whose rows are all action 4 therefore still gets a row, with no
        // assortments and zero totals.
        cursor_species = app.getDatabase().rawQuery("select distinct i_id_wood from " +
                (calcId == 1 ? "tally_record" : "tv_tally") +
                " where tally_id=" + tally_id
                + " and action!=" + 3, new String[]{});
        boolean isSi;
        if (cursor_species.moveToFirst()) {
            do {
                // Each species starts from an unmodified copy of the template, and includes are
                // expanded per copy before placeholders are replaced.
                String row_specie = row_all_species.toString();
                row_specie = TallyPrinter.expandHtmlIncludes(row_specie, app);
                int i_id_wood = cursor_species.getInt(cursor_species.getColumnIndex("i_id_wood"));

                if (row_specie.contains("{SPECIE}"))
                    row_specie = row_specie.replace("{SPECIE}", getSpeciesName(app, i_id_wood,null));

                StringBuilder assortmentRows = new StringBuilder();

                // Sums per assortment for this one species; ass_text and isSi come from one row of
                // each group.
                Cursor cursor_all_ass = app.getDatabase().rawQuery("select sum(qty) as q, isSi, ass, ass_text, sum(result) as res from "
                        + (calcId == 1 ? "tally_record" : "tv_tally")
                        + " where i_id_wood=" + i_id_wood
                        + " and action!=" + 3
                        + " and action!=" + 4
                        + " and tally_id=" + tally_id + " GROUP BY ass", new String[]{});
                float price_total = 0;
                float price_tax_total=0;
                float item_volume_total = 0;
                int item_qty_total = 0;

                if (cursor_all_ass.moveToFirst()) {
                    do {
                        String current_ass_row = ass_html.toString();
                        // Objects.toString turns a null ass_text into "" because String.replace
                        // rejects a null replacement.
                        current_ass_row = current_ass_row.replace("{ASSORTMENT_OVERVIEW}", java.util.Objects.toString(cursor_all_ass.getString(cursor_all_ass.getColumnIndex("ass_text")), ""));

                        int id_ass = cursor_all_ass.getInt(cursor_all_ass.getColumnIndex("ass"));
                        isSi = (cursor_all_ass.getInt(cursor_all_ass.getColumnIndex("isSi")) > 0);
                        float result_val = cursor_all_ass.getFloat(cursor_all_ass.getColumnIndex("res"));
                        int res_converted = 1;
                        if (!isSi) res_converted = 1000;
                        float result = result_val / res_converted;
                        current_ass_row = current_ass_row.replace("{ASSORTMENT_OVERVIEW_VOLUME}", decim.format(result) + " " + ((isSi) ? app.getString(R.string.m3) : app.getString(R.string.lblMBF)));
                        int pieces = cursor_all_ass.getInt(cursor_all_ass.getColumnIndex("q"));
                        item_volume_total += result;
                        current_ass_row = current_ass_row.replace("{ASSORTMENT_OVERVIEW_PIECES}", pieces + " " + app.getString(R.string.pcs));
                        item_qty_total += cursor_all_ass.getInt(cursor_all_ass.getColumnIndex("q"));

                        float price = 0f;
                        if (STOCK == -1) {
                            if (assPrices_sale.containsKey(id_ass))
                                price = assPrices_sale.get(id_ass);
                        } else if (STOCK == 1) {
                            if (assPrices_purchase.containsKey(id_ass))
                                price = assPrices_purchase.get(id_ass);
                        }


                        current_ass_row = current_ass_row.replace("{ASSORTMENT_OVERVIEW_PRICE}", decim.format(result * price) + " " + currency);
                        price_total += result*price;

                        float factor = 0f;
                        if (assTAX.containsKey(id_ass))
                            factor = assTAX.get(id_ass);

                        current_ass_row = current_ass_row.replace("{ASSORTMENT_OVERVIEW_PRICE_TAX}", decim.format(result * price * (1f + factor / 100f)) + " " + currency);
                        price_tax_total += result*price*(1f + factor / 100f);
                        assortmentRows.append(current_ass_row);
                    } while (cursor_all_ass.moveToNext());

                } else {
                    // With no assortment groups, the species volume is labelled as SI, with a
                    // total of 0.
                    isSi = true;
                }

                // The assortment rows go into this species row's {ASS_OVERVIEW}; the report-level
                // {ASS_OVERVIEW} is filled separately by buildAssortmentRows.
                row_specie = row_specie.replace("{ASS_OVERVIEW}", assortmentRows.toString());
                row_specie = row_specie.replace("{HTML_SUBTOTAL}", app.getString(R.string.lblSubtotal));
                row_specie = row_specie.replace("{SPECIES_OVERVIEW_PIECES}", item_qty_total + " " + app.getString(R.string.pcs));
                row_specie = row_specie.replace("{SPECIES_OVERVIEW_PRICE}",""+decim.format(price_total)+" "+currency);
                row_specie = row_specie.replace("{SPECIES_OVERVIEW_PRICE_TAX}",""+decim.format(price_tax_total)+" "+currency);

                // The volume label follows the unit flag of the last assortment group processed.
                row_specie = row_specie.replace("{SPECIES_OVERVIEW_VOLUME}", decim.format(item_volume_total) + " " + ((isSi) ? app.getString(R.string.m3) : app.getString(R.string.lblMBF)));

                closeCursor(cursor_all_ass);
                im_overview_html.append(row_specie);

            } while (cursor_species.moveToNext());
        }
        closeCursor(cursor_species);
        return im_overview_html.toString();
    }

    /**
     * Writes the licence keys that getLicenceState and isLicenceValid read, in the same
     * hex-encoded, encrypted form, plus coupon data and a new uuid, then starts the coupon image
     * download. Any exception before commit leaves every preference unchanged, because editor
     * changes apply only on commit; this covers a non-numeric n_period and an image name that
     * leaves the files directory.
     */
    public static void saveCouponActivation(Activity context, CouponCodeCheckReply reply, Handler signalHandler) {

        try {
            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            AesCipher aes_coupon = new AesCipher("PLACEHOLDER_KEY1");
            // The "reg" value is only checked for presence by the licence readers; the expiry
            // below decides validity.
            editor.putString("reg", AesCipher.toHex(aes_coupon
                    .encrypt("licence_is_ok_use_it")));

            // The expiry is today plus n_period months, formatted yyyy-MM-dd. Calendar clamps to
            // the last day of the target month when the current day does not exist there.
            int vymzeny_cas = Integer.parseInt(reply.n_period);
            Calendar datum = Calendar.getInstance();
            datum.add(Calendar.MONTH, vymzeny_cas);
            editor.putString("exp_reg", AesCipher.toHex(aes_coupon.encrypt(sdf
                    .format(datum.getTime()))));
            UUID uuid = UUID.randomUUID();
            // Neither half is zero-padded, so the uuid string can be shorter than 32 hex
            // characters.
            String uuid_str = Long.toHexString(uuid.getMostSignificantBits())
                    + Long.toHexString(uuid.getLeastSignificantBits());
            editor.putString("uuid", uuid_str);
            editor.putBoolean("isCoupon", true);
            editor.putLong("couponInsertDate", System.currentTimeMillis());
            editor.putString("coupon_code2", reply.t_coupon);

            int wScreenSize;
            Display display = context.getWindowManager().getDefaultDisplay();
            // getSize replaces the older getWidth from API level 13, so both branches yield the
            // width in pixels.
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                wScreenSize = size.x;
            } else {
                wScreenSize = display.getWidth(); // deprecated
            }
            String picFileName = reply.t_image;
            editor.putString("coupon_code", picFileName);
            // Screens narrower than 500 px get the 420 variant of the image, all others the 720
            // variant.
            if (wScreenSize < 500)
                picFileName += "-420.png";
            else
                picFileName += "-720.png";

            File filesDir = context.getApplicationContext().getFilesDir();
            // Rejects a server-supplied name whose canonical path leaves the files directory, for
            // example one containing "../".
            if (!isInsideDir(filesDir, new File(filesDir, picFileName)))
                throw new IOException("Invalid image name: " + picFileName);

            editor.putString("coupon_img", context.getApplicationContext().getFilesDir() + "/" + picFileName);
            // commit writes synchronously, so the keys are stored before the download task starts.
            editor.commit();
            // The task receives the validated file name and the caller's handler, so the caller
            // can react when the task reports back.
            new WoodDownloadTask(context, picFileName, signalHandler).execute();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops a sibling such as "files2" from matching the prefix "files". A file equal to dir
     * itself returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended only when missing, so a root directory ending in "/" is not
        // doubled.
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Does nothing for a missing address. The request is built on the calling thread, including
     * database reads and photo encoding, before the progress dialog appears. The network call runs
     * on the io scheduler and both outcomes come back on the main thread, so dialog and toast
     * calls happen on the UI thread.
     */
    public static void sendEmailReport(String editEmail, final Activity context, int TALLY_ID, int CALC_ID) {
        if ((editEmail == null) || (editEmail.isEmpty()))
            return;
        try {
            // Any failure in buildEmailData, such as missing credentials or a bad record date, is
            // shown as a toast with its message, and nothing is sent.
            final EmailSendData senddata = buildEmailData((App) context.getApplication(), editEmail, TALLY_ID, CALC_ID);
            final MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title(context.getString(R.string.email)).progress(true, 100).content(context.getString(R.string.sendingEmail))
                    .build();
            dialog.show();
            // The dialog reference is passed to both callbacks so whichever one runs can dismiss
            // it.
            App.getApi().sendEmail(senddata)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onEmailSent(context, dialog, response), error -> onEmailFailed(context, dialog, error));
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any response that arrives takes this path whatever its status code, because the body is not
     * read; only transport errors reach onEmailFailed.
     */
    private static void onEmailSent(Activity context, MaterialDialog dialog, Response resp) throws Exception {
            Toast.makeText(context, R.string.email_sendOK,
                    Toast.LENGTH_LONG).show();
            dismissSafely(dialog);
    }

    /**
     * Network or conversion errors from the request end here; the error itself is not shown to the
     * user.
     */
    private static void onEmailFailed(Activity context, MaterialDialog dialog, Throwable error) throws Exception {
            Toast.makeText(context, R.string.email_sendErr,
                    Toast.LENGTH_LONG).show();
        dismissSafely(dialog);
    }

    /**
     * Dismisses only a non-null dialog that is still showing, so both callbacks can call it even
     * after the activity closed the dialog.
     */
    public static void dismissSafely(MaterialDialog dialog) {
        if ((dialog != null) && (dialog.isShowing()))
            dialog.dismiss();
    }

    /**
     * Gates email sending. Without a network it shows a connection message. Unless the licence
     * state is 1 and the user is not on a coupon, it shows the full-version message. Otherwise it
     * opens an email dialog prefilled with the decrypted login when that is a valid address.
     */
    public static void showEmailOrLicenceDialog(final Activity context, final int TALLY_ID, final int CALC_ID) {
        if(!WoodsUtils.isNetworkAvailable(context)){
            Toast.makeText(context, R.string.msgErrCon, Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only state 1 counts: an expired licence (2) and an unreadable one (0) are both refused.
        boolean userLicensed = getLicenceState(sharedPref) == 1;
        boolean isCoupon = sharedPref.getBoolean("isCoupon", false);
        if((!userLicensed)||(isCoupon)){
            Toast.makeText(context, R.string.lblHaveFullVer, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.email);

        final EditText editText = new EditText(context);
        try {
            String login = WoodsUtils.getDecryptedLogin(sharedPref);
            if (WoodsUtils.isValidEmail(login)) {
                editText.setText(login);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.requestFocus();

        builder.setView(editText);
        builder.setNegativeButton(R.string.btnCancel, (dialogInterface, which) -> {});
        // The positive button is created without a listener and gets a custom click handler once
        // the dialog is shown. That handler keeps the dialog open on invalid input, whereas
        // AlertDialog's own button handling would always dismiss it.
        builder.setPositiveButton(R.string.btnOK, null);
        AlertDialog dialog = builder.create();
        // getButton returns the real button only after the dialog is shown, which is why the
        // handler is attached in the show listener.
        dialog.setOnShowListener(d -> {
            attachEmailDialogHandlers(dialog, editText, context, TALLY_ID, CALC_ID, d);
        });
        dialog.show();
        // The keyboard is toggled only for an empty field, because toggling while it is already up
        // would hide it.
        if((editText.getText()==null) || (editText.getText().toString().isEmpty()))
            WoodsUtils.toggleKeyboard(context,editText);
    }

    /**
     * Setting the button's own OnClickListener replaces AlertDialog's handling, so the dialog
     * stays open until submitEmailInput dismisses it.
     */
    private static void attachEmailDialogHandlers(AlertDialog dialog, EditText editText, Activity context, int TALLY_ID, int CALC_ID, DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            submitEmailInput(editText, context, TALLY_ID, CALC_ID, dialog, view);
        });
    }

    /**
     * A valid address starts the send and closes the dialog. An empty or invalid one shows the
     * send-error toast and leaves the dialog open for correction.
     */
    private static void submitEmailInput(EditText editText, Activity context, int TALLY_ID, int CALC_ID, AlertDialog dialog, View view) {
        if(editText.getText()!=null && !editText.getText().toString().isEmpty()
                && WoodsUtils.isValidEmail(editText.getText().toString())){
            WoodsUtils.sendEmailReport(editText.getText().toString(), context, TALLY_ID, CALC_ID);
            dialog.dismiss();
        }else{
            Toast.makeText(context, R.string.email_sendErr, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a string resource by name at runtime under the fixed package name; getIdentifier
     * returns 0 for an unknown name, which yields "".
     */
    public static String getStringByName(String name, Context context) {
        String packageName = "sk.raltelin.woods_converter";
        int resId = context.getResources().getIdentifier(name, "string", packageName);
        if(resId == 0){
            return "";
        }
        return context.getString(resId);
    }

    /** @return -1, when no active tally, otherwise id of tally in "tally" table */
    public static int getActiveTallyId(int CALC_ID, SQLiteDatabase dbase){
        int TALLY_ID = -1;
        // Expects at most one active tally per calc. If several exist, the first returned row
        // wins, and without ORDER BY that order is not fixed.
        Cursor cursor = dbase.rawQuery("select * from tally where calc_id="+CALC_ID+" and isActive=1",new String[]{});
        if(cursor.moveToFirst()){
            TALLY_ID = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        WoodsUtils.closeCursor(cursor);
        return TALLY_ID;
    }

    /**
     * Dismisses only a non-null dialog that is still showing, so repeated or late calls do
     * nothing.
     */
    public static void dismissProgress(ProgressDialog progress) {
        if((progress!=null) && (progress.isShowing()))
            progress.dismiss();
    }

    /**
     * Same construction as the uuid in saveCouponActivation: two unpadded hex longs, so the length
     * can vary below 32 characters.
     */
    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return Long.toHexString(uuid.getMostSignificantBits())
                + Long.toHexString(uuid.getLeastSignificantBits());
    }

    /**
     * Returns "NaN" when the platform gives no device id. The telephony call needs the phone-state
     * permission and throws SecurityException without it.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId()==null?"NaN":telephonyManager.getDeviceId();
    }

    /**
     * The line number is often null when the SIM does not store it, in which case "NaN" is
     * returned.
     */
    public static String getPhoneNumber(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number()!=null?telephonyManager.getLine1Number():"NaN";
    }

    /**
     * Server error codes 1, 2 and 3 map to the too-many, wrong-licence and expired-licence
     * messages; every other code, including 0, falls back to the generic server error.
     */
    public static int getErrorMessageRes(int error){
        switch (error){
            case 1:
                return R.string.msgTooMany;
            case 2:
                return R.string.msgLicWrong;
            case 3:
                return R.string.msgLicExp;
            default:
                return R.string.errServer;
        }
    }


}
