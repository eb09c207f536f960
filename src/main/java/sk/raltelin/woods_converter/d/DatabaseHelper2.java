/*
 * Creates and migrates the app's SQLite database "user_db" at schema version 7. On a fresh
 * install, onCreate builds every table, fills the gost lookup table from a raw resource and then
 * adds demo data. On an older database, onUpgrade runs only the case that matches the stored
 * version, and that case applies its own full list of table creations and column additions. The
 * add...Columns helpers and loadGostTable are shared between these paths, and the two SQL fields
 * keep the gost and barcode_data definitions identical everywhere. The context kept from the
 * constructor supplies the raw resource, the default shared preferences and the demo-data call.
 */
package sk.raltelin.woods_converter.d;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import sk.raltelin.woods_converter.R;
import sk.raltelin.woods_converter.WoodsUtils;

public class DatabaseHelper2 extends SQLiteOpenHelper {
    /**
     * Set once in the constructor and read later by loadGostTable (raw resource), upgrade case 4
     * (default shared preferences) and both demo-data calls.
     */
    private Context context;
    /**
     * Executed only from loadGostTable, so every path that loads the lookup data also creates its
     * table; each row links one length and one diameter to a result.
     */
    final String gostTableSql = "create table gost (_id integer primary key, length real, diam integer, result real)";
    /**
     * The one definition of barcode_data, used by onCreate and by every upgrade case, so fresh and
     * upgraded databases get the same columns.
     */
    final String barcodeTableSql = "create table barcode_data (_id integer primary key, i_id_tally integer, t_tally text, d_datetime text, s_unit integer, tally_id integer, record integer, mTime integer, result real, length real, d_big real, d_mid real, d_small real, qty integer, quality text, quality_id integer, barcode text, note text, unit_price real, price real, tax integer, discount integer, i_id_wood integer, i_id_currency integer, i_id_buyer integer, i_id_seller integer, i_id_carrier integer, i_id_operator integer, i_id_branch integer, t_note text, method text, s_bark integer, result_bark real )";


    public DatabaseHelper2(Context context) {
        // SQLiteOpenHelper calls onCreate when no "user_db" file exists, and calls onUpgrade with
        // the stored version when that version is lower than 7. Raising this number therefore
        // needs a matching new case in onUpgrade and the same change here in onCreate.
        super(context, "user_db", null, 7);
        this.context = context;
    }


    /**
     * Builds the complete version-7 schema inside one explicit transaction. The statements here
     * must stay in step with the final state that each onUpgrade case produces; otherwise fresh
     * and upgraded installs end up with different columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.beginTransaction();
        // fav_species and history_size_volume are created only here. Upgrade cases 1 and 2 alter
        // fav_species to add nickname, so on those paths fav_species must already exist without
        // that column.
        db.execSQL("create table fav_species (id integer primary key autoincrement,i_id_wood integer, nickname text)");
        db.execSQL("create table history_size_volume (_id integer primary key autoincrement,i_id_wood integer, date integer, d_small real, d_mid real,d_big real, length real, qty integer,result real, result_bark real, si integer)");
        db.execSQL("create table tally_record (_id integer primary key autoincrement, tally_id integer, dt text, length real,qty integer, result real, d_small real, d_mid real, d_big real, result_bark real, isSi integer,i_id_wood integer,mtime integer,method text,barcode text, ass integer, notes text, ass_text text,withBark integer,action integer)");
        // tally is created with every column that the tally helpers append to older databases, so
        // none of those helpers may run against a table created by this statement.
        db.execSQL(
                "create table tally ( _id integer primary key autoincrement,  isActive integer, " +
                        "calc_id integer,  " +
                        "date_time text, " +
                        "mtime integer, action integer, "+
                        "branch_id integer, seller_id integer, " +
                        "carrier_id integer, buyer_id integer, " +
                        "note text, gps_lat real, gps_lon real, " +
                        "operator_id integer, record text, photo text, withBark integer, selectedSpecies integer, selectedSpeciesDesc text, " +
                        "timberType integer,  moisture integer,  " +
                        "instock integer,  ass integer,  thickness real, qty integer, length real )"
        );

        db.execSQL("create table tv_tally (_id integer primary key autoincrement, tally_id integer, dt text, length real,qty integer, result real, thickness real, width real, isSi integer,mtime integer,i_id_wood integer, ass integer, ass_text text,notes text, action integer)");
        db.execSQL("create table header_settings (_id integer primary key autoincrement, ord integer, calcId integer, name text)");
        db.execSQL("create table calcs_fields (_id integer primary key autoincrement, ord integer, calcId integer, col text)");
        db.execSQL("create table sellers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
        db.execSQL("create table buyers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
        db.execSQL("create table carriers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
        db.execSQL("create table operators (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
        db.execSQL("create table branches (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
        db.execSQL("create table assortment (_id integer primary key, calcId integer, quality text, description text, price real, price_purchase real, discount integer, tax integer)");
        db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
        db.execSQL(
                "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                        "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                        "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                        "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, " +
                        "carrier_id integer, gps_lat real, gps_lon real, def_quality_id integer, " +
                        "def_thickness real, " +
                        "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
        );
        // Uses the shared field so this table matches the one each upgrade case creates.
        db.execSQL(barcodeTableSql);

        // Runs inside the same transaction as the table creations; loadGostTable issues the create
        // statement for gost itself, so no other create of gost may come before it.
        loadGostTable(db);


        // Marks the work as successful so that endTransaction keeps it. SQLiteOpenHelper also
        // wraps onCreate in its own transaction, so this one is nested and the final commit
        // happens when that outer transaction ends.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Receives the database only after the schema and the gost data are in place, and runs
        // after the explicit transaction above has ended.
        WoodsUtils.insertFullDemoData(db, context);


    }

    /**
     * Appends four columns to an older tv_tally; used by upgrade cases 3 and 4. SQLite rejects
     * adding a column that already exists and execSQL then throws, so the target table must not
     * have any of these four yet.
     */
    private void addTvTallyColumns(SQLiteDatabase db) {
        String[] columnDefs = new String[]{
                "i_id_wood integer", "ass_text text", "ass integer", "notes text"
        };
        for (String columnDef : columnDefs) {
            // The placeholder is replaced by the whole definition, e.g. "notes text" gives "alter
            // table tv_tally add column notes text". Each loop pass issues one statement because
            // SQLite's ALTER TABLE adds a single column at a time.
            db.execSQL("alter table tv_tally add column $COLUMN$".replace("$COLUMN$", columnDef ));
        }


    }

    /**
     * Adds sixteen columns to tally for upgrade cases 2 and 3. timberType and moisture also appear
     * in addTallyExtraColumns, so these two helpers must never both run on the same table.
     */
    private void addTallyColumns(SQLiteDatabase db) {
        String[] columnDefs = new String[]{
                "branch_id integer", "seller_id integer", "carrier_id integer", "buyer_id integer", "note text", "gps_lat real", "gps_lon real",
               "operator_id integer",  "record text", "photo text",
                "instock integer", "selectedSpeciesDesc text", "selectedSpecies integer",
                "withBark integer", "timberType integer",  "moisture integer"


        };
        for (String columnDef : columnDefs) {
            // The trailing space after the placeholder changes nothing in the statement; each
            // definition becomes one ALTER TABLE.
            db.execSQL("alter table tally add column $COLUMN$ ".replace("$COLUMN$", columnDef ));
        }


    }

    /**
     * Adds length and qty to tally; called by upgrade cases 2, 3, 4 and 5. It is kept separate so
     * that case 5 can add just these two columns.
     */
    private void addTallyLengthQtyColumns(SQLiteDatabase db) {
        String[] columnDefs = new String[]{
                "length real", "qty integer"
        };
        for (String columnDef : columnDefs) {
            db.execSQL("alter table tally add column $COLUMN$ ".replace("$COLUMN$", columnDef ));
        }


    }

    /**
     * Used only by case 4: adds timberType, moisture, thickness and ass, which cases 2 and 3 get
     * from addTallyColumns plus two explicit alters.
     */
    private void addTallyExtraColumns(SQLiteDatabase db) {
        String[] columnDefs = new String[]{
                "timberType integer", "moisture integer",
                "thickness real",
                "ass integer"

        };
        for (String columnDef : columnDefs) {
            db.execSQL("alter table tally add column $COLUMN$ ".replace("$COLUMN$", columnDef ));
        }


    }

    /**
     * Adds five columns to tally_record for cases 2 and 3; case 1 instead creates tally_record
     * with these columns already present.
     */
    private void addTallyRecordColumns(SQLiteDatabase db) {
        String[] columnDefs = new String[]{
                "barcode text", "ass integer", "ass_text text", "notes text",
                "withBark integer"

        };
        for (String columnDef : columnDefs) {
            db.execSQL("alter table tally_record add column $COLUMN$".replace("$COLUMN$", columnDef ));
        }

    }

    // First line of the raw file holds the lengths; every following line holds the results for the next diameter.
    private void loadGostTable(SQLiteDatabase db) {
        // The table is created before the file is read, so gost exists, possibly empty, even if
        // the resource cannot be opened or read.
        db.execSQL(gostTableSql);
        try {
            InputStream raw = context.getResources().openRawResource(R.raw.gost);
            BufferedReader br = new BufferedReader(new InputStreamReader(raw));
            String line ;
            String[] lengths = null;
            int pos = 1;
            while ((line = br.readLine()) != null) {
                if (pos == 1) {
                    // Kept for every later line; data cells are matched to lengths by their
                    // position in the line.
                    lengths = line.split(";");
                } else {
                    String[] results = line.split(";");
                    int column = 0;
                    for (String result : results) {
                        // Each cell is inserted on its own. A cell that does not parse as a float,
                        // or a cell with no length at its index, prints a trace and is skipped,
                        // while column still advances so that the next cell stays aligned with its
                        // length.
                        try {
                            ContentValues cv = new ContentValues(3);
                            cv.put("diam", pos + 8);
                            cv.put("result", Float.parseFloat(result));
                            cv.put("length", Float.parseFloat(lengths[column]));
                            db.insert("gost", null, cv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        column++;
                    }
                }
                // Incremented after every line, header included, which is why the first data line
                // yields pos 2 and diameter 10.
                pos++;
            }
            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each case ends in break, so exactly one case runs, chosen by the stored version. Every case
     * therefore carries the whole path from its own version to 7 rather than relying on later
     * cases. A version outside 1 to 6 matches no case and leaves the file unchanged, and
     * newVersion is never read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                // Case 1 creates tally_record, tally and tv_tally with all their final columns, so
                // it calls none of the add...Columns helpers.
                db.beginTransaction();
                db.execSQL("create table tally_record (_id integer primary key autoincrement, tally_id integer, dt text, length real,qty integer, result real, d_small real, d_mid real, d_big real, result_bark real, isSi integer,i_id_wood integer,mtime integer,method text,barcode text, ass integer, notes text, ass_text text,withBark integer,action integer)");
                db.execSQL("create table tally ( _id integer primary key autoincrement,  isActive integer, calc_id integer,  date_time text, mtime integer, action integer, "+
                        "branch_id integer, seller_id integer, carrier_id integer, buyer_id integer, note text, gps_lat real, gps_lon real, " +
                        "operator_id integer, record text, photo text, withBark integer, selectedSpecies integer, selectedSpeciesDesc text, timberType integer,  moisture integer,  instock integer,  ass integer,  thickness real, qty integer, length real )"
                );
                db.execSQL("create table tv_tally (_id integer primary key autoincrement, tally_id integer, dt text, length real,qty integer, result real, thickness real, width real, isSi integer,mtime integer,i_id_wood integer, ass integer, ass_text text,notes text, action integer)");

                // fav_species is altered here, not created, so it must already exist without
                // nickname.
                db.execSQL("alter table fav_species add column nickname text");

                db.execSQL("create table header_settings (_id integer primary key autoincrement, ord integer, calcId integer, name text)");
                db.execSQL("create table calcs_fields (_id integer primary key autoincrement, ord integer, calcId integer, col text)");
                db.execSQL("create table sellers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table buyers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table carriers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table operators (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table branches (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table assortment (_id integer primary key, calcId integer, quality text, description text, price real, price_purchase real, discount integer, tax integer)");
                db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
                db.execSQL(
                        "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                                "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                                "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                                "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, carrier_id integer, gps_lat real, gps_lon real, " +
                                "def_quality_id integer, def_thickness real, " +
                                "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
                );
                db.execSQL(barcodeTableSql);

                // gost is created and filled in the same transaction as the tables above, so the
                // whole set is kept or dropped together.
                loadGostTable(db);

                db.setTransactionSuccessful();
                db.endTransaction();
                break;
            case 2:
                // Case 2 creates tv_tally complete, while the existing tally and tally_record
                // tables are widened by the helpers below.
                db.beginTransaction();
                db.execSQL("create table tv_tally (_id integer primary key autoincrement, tally_id integer, dt text, length real,qty integer, result real, thickness real, width real, isSi integer,mtime integer,i_id_wood integer, ass integer, ass_text text,notes text, action integer)");
                db.execSQL("alter table fav_species add column nickname text");
                db.execSQL("create table header_settings (_id integer primary key autoincrement, ord integer, calcId integer, name text)");
                db.execSQL("create table calcs_fields (_id integer primary key autoincrement, ord integer, calcId integer, col text)");
                db.execSQL("create table sellers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table buyers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table carriers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table operators (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table branches (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table assortment (_id integer primary key, calcId integer, quality text, description text, price real, price_purchase real, discount integer, tax integer)");
                db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
                db.execSQL(
                        "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                                "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                                "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                                "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, carrier_id integer, gps_lat real, gps_lon real, " +
                                "def_quality_id integer, def_thickness real, " +
                                "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
                );
                db.execSQL(barcodeTableSql);

                // addTallyColumns plus the thickness and ass alters cover everything
                // addTallyExtraColumns would add, so that helper is not called here; adding
                // timberType or moisture twice would throw.
                addTallyColumns(db);
                db.execSQL("alter table tally add column thickness real");
                db.execSQL("alter table tally add column ass integer");
                addTallyLengthQtyColumns(db);
                addTallyRecordColumns(db);
                loadGostTable(db);

                db.setTransactionSuccessful();
                db.endTransaction();
                break;
            case 3:
                // Case 3 treats tv_tally and fav_species.nickname as present: tv_tally only gets
                // its four later columns through addTvTallyColumns, and fav_species is left alone.
                db.beginTransaction();
                db.execSQL("create table header_settings (_id integer primary key autoincrement, ord integer, calcId integer, name text)");
                db.execSQL("create table calcs_fields (_id integer primary key autoincrement, ord integer, calcId integer, col text)");
                db.execSQL("create table sellers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table buyers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table carriers (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table operators (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table branches (_id integer primary key, address text, city text, country text, email text, phone text, vat text, name text)");
                db.execSQL("create table assortment (_id integer primary key, calcId integer, quality text, description text, price real, price_purchase real, discount integer, tax integer)");
                db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
                db.execSQL(
                        "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                                "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                                "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                                "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, carrier_id integer, gps_lat real, gps_lon real, " +
                                "def_quality_id integer, def_thickness real, " +
                                "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
                );
                db.execSQL(barcodeTableSql);

                addTallyColumns(db);
                db.execSQL("alter table tally add column thickness real");
                db.execSQL("alter table tally add column ass integer");
                addTallyLengthQtyColumns(db);
                addTallyRecordColumns(db);
                // Must follow no create of tv_tally in this case, since the helper adds columns
                // that a freshly created tv_tally already has.
                addTvTallyColumns(db);
                loadGostTable(db);

                db.setTransactionSuccessful();
                db.endTransaction();
                break;
            case 4:
                db.beginTransaction();
                // Case 4 treats the lookup and contact tables as present; tally gets four extra
                // columns plus length and qty, tv_tally gets its four columns, and then gost is
                // loaded.
                addTallyExtraColumns(db);
                addTallyLengthQtyColumns(db);
                addTvTallyColumns(db);
                loadGostTable(db);

                // isCoupon defaults to false when the preference was never written. Only when it
                // is true does this upgrade insert demo data, and that insert happens before
                // sstat, daystat and barcode_data are created below.
                boolean isCoupon = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isCoupon", false);
                if (isCoupon) {
                    WoodsUtils.insertFullDemoData(db, context);
                }

                db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
                db.execSQL(
                        "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                                "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                                "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                                "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, carrier_id integer, gps_lat real, gps_lon real, " +
                                "def_quality_id integer, def_thickness real, " +
                                "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
                );
                db.execSQL(barcodeTableSql);

                db.setTransactionSuccessful();
                db.endTransaction();
                break;
            case 5:
                // Case 5 adds only gost, the tally length and qty columns, and the sstat, daystat
                // and barcode_data tables.
                db.beginTransaction();
                        loadGostTable(db);
                        addTallyLengthQtyColumns(db);

                db.execSQL("create table sstat (_id integer primary key, i_id_record integer, d_date text, i_id_user integer, i_id_branch integer, s_stock integer, i_id_quality integer, n_quantity integer, n_volume real, s_type text, i_id_wood integer)");
                db.execSQL(
                        "create table daystat (_id integer primary key, i_id_record integer, dt text, mTime integer, " +
                                "isSi integer, method text, tally_id integer, thickness real, width real, d_big real, d_mid real, d_small real, length real, qty integer, result real, result_bark real, " +
                                "i_id_wood integer, quality text, quality_id integer, price real, unit_price real, tax integer, discount integer, barcode text, i_id_defwood integer, " +
                                "s_bark integer, operator_id integer, branch_id integer, seller_id integer, buyer_id integer, carrier_id integer, gps_lat real, gps_lon real, " +
                                "def_quality_id integer, def_thickness real, " +
                                "s_timbertype integer, record text, note text, notes text, instock integer, action integer, huminidity integer)"
                );
                db.execSQL(barcodeTableSql);

                db.setTransactionSuccessful();
                db.endTransaction();
                break;
            case 6:
                db.beginTransaction();
                // Case 6 creates only barcode_data.
                db.execSQL(barcodeTableSql);
                db.setTransactionSuccessful();
                db.endTransaction();
                break;

        }
    }
    /**
     * Static, so a caller can pass any open handle that has these tables. It removes the rows of
     * the six lookup tables inside one transaction, leaving their schemas and all other tables
     * untouched, and the deletions are kept together when endTransaction runs after
     * setTransactionSuccessful.
     */
    public static void clearCatalogTables(SQLiteDatabase db) {
        db.beginTransaction();
        db.delete("operators", "", new String[]{});
        db.delete("carriers", "", new String[]{});
        db.delete("buyers", "", new String[]{});
        db.delete("sellers", "", new String[]{});
        db.delete("assortment", "", new String[]{});
        db.delete("branches", "", new String[]{});
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
