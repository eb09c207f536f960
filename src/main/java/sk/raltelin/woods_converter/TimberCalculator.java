/*
 * Turns tree, log and sawn-timber measurements into volumes through static helpers that share no
 * fields. Standing trees go through volumeBySpecies, which dispatches on a species key to one
 * fitted stem model per species and scales the result by quantity. Log tallies flow from
 * loadEntry, which reads a database row and a bark percentage, into computeVolume, which selects a
 * log rule by method name, converts between metric and imperial units around it, multiplies by
 * quantity and splits off bark. The stn rule draws on per-wood raw resource tables through
 * lookupRawValue and on the coefficient maps, and scribner reads App.scribnerFactors through
 * taperFactor. Sawn boards follow loadSawnEntry into computeSawnVolume.
 */
package sk.raltelin.woods_converter;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import sk.raltelin.woods_converter.model.TallyRecord;

/**
 * Holds only static methods and no fields, so calls share no state apart from App.scribnerFactors
 * and the databases reached through App.
 */
public class TimberCalculator {

    /**
     * Looks up one cell and scales it by the coefficient. A -1 from getValue is returned as -1
     * rather than multiplied, so a cell of 12 with coefficient 3 gives 36 while -1 stays -1.
     */
    public static int indexedVolume(CsvTable table, int row, int column, int coefficient) {
        int value = table.getValue(row, column);
        return value == -1 ? -1 : value * coefficient;
    }

    /**
     * Selects the stem model by an exact, case-sensitive species key; each model returns the
     * per-tree volume times quantity. An unknown or null key matches nothing and yields NaN, which
     * callers have to test with Double.isNaN because NaN never equals itself.
     */
    public static double volumeBySpecies(String species, int diameter, double height, int quantity) {
        if ("smrk".equals(species)) return spruceVolume(diameter, height, quantity);
        if ("jedle".equals(species)) return firVolume(diameter, height, quantity);
        if ("douglaska".equals(species)) return douglasFirVolume(diameter, height, quantity);
        if ("borovice".equals(species)) return pineVolume(diameter, height, quantity);
        if ("modrin".equals(species)) return larchVolume(diameter, height, quantity);
        if ("dub".equals(species)) return oakVolume(diameter, height, quantity);
        if ("buk".equals(species)) return beechVolume(diameter, height, quantity);
        if ("habr".equals(species)) return hornbeamVolume(diameter, height, quantity);
        if ("jasan".equals(species)) return ashVolume(diameter, height, quantity);
        if ("akat".equals(species)) return locustVolume(diameter, height, quantity);
        if ("briza".equals(species)) return birchVolume(diameter, height, quantity);
        if ("olse".equals(species)) return alderVolume(diameter, height, quantity);
        if ("topol".equals(species)) return poplarVolume(diameter, height, quantity);
        return Double.NaN;
    }

    /**
     * Builds the same diameter–height base term three times: the first statement raises the base
     * less 0.01 to a power, the second scales that by 1.066333 and by a percentage that falls with
     * diameter and rises with height, and the third divides the base back out. A base below 0.01
     * puts a negative number under the fractional power and gives NaN; a height of zero or less
     * gives infinity or NaN through log10.
     */
    private static double poplarVolume(int diameter, double height, int quantity) {
        double v_top = Math.pow(
                (Math.pow(diameter + 1, (1.8703 - Math.log10(diameter + 1) * 0.0068)) * 0.000023284 * Math.pow(height, (Math.log10(height) * 0.0346 + 1.17690)) - 0.01),
                1.0272660);
        v_top = v_top * 1.066333 * (Math.pow(diameter + 1, (1.8703 - Math.log10(diameter + 1) * 0.0068)) * 0.000023284 * Math.pow(height, (Math.log10(height) * 0.0346 + 1.1769)) * (100 - Math.pow(diameter + 1, 0.0024) * 67.628 / Math.pow(height, 0.4331)) / 100);
        v_top = v_top / (Math.pow(diameter + 1, (1.8703 - Math.log10(diameter + 1) * 0.0068)) * 0.000023284 * Math.pow(height, (Math.log10(height) * 0.0346 + 1.1769)));
        return v_top * quantity;
    }

    /**
     * Same three-part shape as poplar, folded into two statements: the base term, with its height
     * exponent lowered by 0.011, is raised to 0.992841601, then multiplied by 1.00849912 and the
     * percentage (100 − 11.613 / (…)) / 100 and divided by the unreduced base term.
     */
    private static double alderVolume(int diameter, double height, int quantity) {
        double v = Math.pow((Math.pow((diameter + 1), (2.25569529 - Math.log10(diameter + 1) * 0.064301769)) * 0.0000298786491 * Math.pow(height, Math.log10(height) * 0.063258505 + 0.771934004 - 0.011)), 0.992841601);
        v = v * 1.00849912 * (Math.pow((diameter + 1), (2.25569529 - Math.log10(diameter + 1) * 0.064301769)) * 0.0000298786491 * Math.pow(height, Math.log10(height) * 0.063258505 + 0.771934004) * (100 - 11.613 / (Math.pow((diameter + 1), 0.0324) * (Math.pow(height, 0.0696)))) / 100 / (Math.pow((diameter + 1), (2.25569529 - Math.log10(diameter + 1) * 0.064301769)) * 0.0000298786491 * Math.pow(height, Math.log10(height) * 0.063258505 + 0.771934004)));
        return v * quantity;
    }

    private static double birchVolume(int diameter, double height, int quantity) {
        // A height under 4.5 makes the base of the fractional power in the next steps negative,
        // and the result is NaN.
        double V = Math.exp(-23.18602 * Math.pow((diameter + 5.5), -0.1425706));
        // P rescales V into the coefficient that Vt multiplies by (height − 4.5)^1.08471; at a
        // height of exactly 4.5 that product is 0 and so is the volume.
        double P = (31152.28 * V) - 0.00115;
        double Vt = Math.pow((height - 4.5), 1.08471) * P * (1 - Math.exp(Math.pow(Math.pow((height - 4.5), 1.08471) * P + 0.1, -2.057607473) * 0.00505467839) * 17.25996107 * 0.01);
        return Vt * quantity;
    }

    private static double locustVolume(int diameter, double height, int quantity) {
        // The diameter is used as a divisor, so 0 gives an infinite or NaN volume. The same holds for
        // beech and oak.
        double v = (0.90059752481353 - 9.11461319023597 / height + 22.785416455305 / Math.pow(height, 2) + 60.2518940238899 / diameter - 4.8850163290717 * height / diameter + 0.0876827379294966 * Math.pow(height, 2) / diameter) * 3.1415926 * Math.pow(diameter, 2) * height / 40000 + (-1128.84760349393 / Math.pow(diameter, 2) + 97.3463021858105 * height / Math.pow(diameter, 2) - 1.88221931193961 * Math.pow(height, 2) / Math.pow(diameter, 2) + 5975.44628277277 / Math.pow(diameter, 3) - 555.292126717648 * height / Math.pow(diameter, 3) + 11.0987842199602 * Math.pow(height, 2) / Math.pow(diameter, 3)) * 3.1415926 * Math.pow(diameter, 2) * height / 40000;
        // The cylinder-based volume is scaled by a factor that rises from 0 toward 0.818 as
        // diameter grows. At diameter 10: 1 − e^−0.718 ≈ 0.512, raised to 0.181 ≈ 0.886, times
        // 0.818 ≈ 0.725.
        v = v * (0.818032686833711 * (Math.pow((1 - Math.exp(-0.0718083194663755 * diameter)), 0.181285086338607)));
        return v * quantity;
    }

    /**
     * Works on diameter − 1 and height − 2 and combines three product terms with a −0.0002 offset;
     * at diameter 1 or height 2 every term vanishes and each tree counts as −0.0002. For diameter
     * 31 and height 22: V ≈ 0.6387, F ≈ 0.0311, C ≈ 0.0360, so v ≈ 0.6336.
     */
    private static double ashVolume(int diameter, double height, int quantity) {
        double V = 3.54843329e-5 * (height - 2) * Math.pow((diameter - 1), 2);
        double F = 8.64984059e-8 * Math.pow((height - 2), 2) * Math.pow((diameter - 1), 2);
        double C = 6.67500906e-8 * (height - 2) * Math.pow((diameter - 1), 3);
        double v = -0.0002 + V + F - C;
        return v * quantity;
    }

    private static double hornbeamVolume(int diameter, double height, int quantity) {
        // p depends on diameter only, shifted by 6 inside the power and lowered by 0.0025; the
        // next line multiplies it by height − 3 (the power of 1 leaves that unchanged) and trims a
        // share that depends on the same product.
        double p = Math.exp(-34.44491653925206 * Math.pow((diameter + 6), -0.09480204999999997)) * 1.94893633E9 - 0.0025;
        // At a height of 3 or less, the product raised to −0.0863612668 is zero or negative, which
        // gives infinity or NaN.
        double pla = Math.pow((height - 3), 1) * p * (1 - Math.pow(Math.pow((height - 3), 1) * p, -0.0863612668) * 6.43257636 * 0.01);
        return pla * quantity;
    }

    /**
     * Multiplies a form-factor polynomial in diameter and height by π·d²·h/40000. For d = 40 and h
     * = 30 the polynomial is about 0.4644 and the cylinder part 3.1415926 × 1600 × 30 / 40000 ≈
     * 3.770, so each tree gives about 1.751.
     */
    private static double beechVolume(int diameter, double height, int quantity) {
        double v = (0.542013151 - (3.11830069 / diameter) + 44.3274566 / Math.pow(diameter, 2) - 235.972716 / Math.pow(diameter, 3) - 0.00107177084 * height - 0.0000186003884 * diameter * height + 0.000000880627782 * Math.pow(diameter, 2) * height - 0.00000000599567437 * Math.pow(diameter, 3) * height) * 3.1415926 * Math.pow(diameter, 2) * height / 40000;
        return v * quantity;
    }

    /**
     * Adds two parts, each a coefficient times π·d²·h/40000: a form term in 1/h and h/d, and a
     * correction in 1/d² and 1/d³ that fades as diameter grows. A height of 0 also divides by zero
     * here.
     */
    private static double oakVolume(int diameter, double height, int quantity) {
        double V = 0.452724601 + (2.1553367 / height) + (9.10487721 / (Math.pow(height, 2))) - (12.0542387 / diameter) + (0.180590883 * height / diameter) - 0.00401143165 * Math.pow(height, 2) / diameter;
        V = V * 3.1415926 * Math.pow(diameter, 2) * height / 40000 + (
                -6.82529655 / Math.pow(diameter, 2) + (9.43795573 * height / Math.pow(diameter, 2)) - (
                0.0244460966 * Math.pow(height, 2) / Math.pow(diameter, 2)) + (33.6921784 / Math.pow(diameter, 3)) - (
                9.09993782 * height / Math.pow(diameter, 3)) - (2.15772652 * Math.pow(height, 2) / Math.pow(diameter, 3))) * 3.1415926 * Math.pow(diameter, 2) * height / 40000;
        return V * quantity;
    }

    /**
     * A diameter-only factor times a height power, less a correction carrying (diameter +
     * 1)^−1.590811, which shrinks quickly as diameter grows and so weighs most on thin stems.
     */
    private static double larchVolume(int diameter, double height, int quantity) {
        double s_diameter = Math.pow(diameter, 1.73649) * 0.000030907 + 0.000008524;
        double v = s_diameter * Math.pow(height, 1.244054) - 0.01234247 * Math.pow(height, 1.209406) * Math.pow((diameter + 1), -1.590811);
        return v * quantity;
    }

    /**
     * Same subtract-a-correction shape as larch, but the diameter exponent itself drifts down with
     * log10(diameter + 1), and the correction grows with height to the power 1.37259082.
     */
    private static double pineVolume(int diameter, double height, int quantity) {
        double s_diameter = Math.pow((diameter + 1), 2.115334 - Math.log10(diameter + 1) * 0.012722) * 0.000022575;
        double v = (s_diameter * Math.pow(height, 0.979596)) - Math.pow((diameter + 1), -2.12448503) * 0.064263613848 * Math.pow(height, 1.37259082);
        return v * quantity;
    }

    /**
     * Uses the same diameter and height exponents in its correction as the fir model, but scales
     * the whole correction by 0.8467 and has its own main-term powers.
     */
    private static double douglasFirVolume(int diameter, double height, int quantity) {
        double s_diameter = Math.pow((diameter + 1), 1.8401) * 0.0000448581;
        double v = (s_diameter * Math.pow(height, 1.10613)) - (Math.pow((diameter + 1), -1.30154794) * 0.0299553985 * Math.pow(height, 0.739959292)) * 0.8467;
        return v * quantity;
    }

    private static double firVolume(int diameter, double height, int quantity) {
        double s_diameter = Math.pow((diameter + 1), 1.8665) * 0.000034922;
        double v = (s_diameter * Math.pow(height, 1.122)) - (Math.pow((diameter + 1), -1.30154794) * 0.0267458917 * Math.pow(height, 0.739959292));
        return v * quantity;
    }

    /**
     * For diameter 30 and height 25: 31^1.8465 × 0.000031989 ≈ 0.018147, times 25^1.1474 ≈ 40.18
     * gives 0.7291, less a correction of about 0.0045, so v ≈ 0.725 per tree.
     */
    private static double spruceVolume(int diameter, double height, int quantity) {
        double s_diameter = Math.pow((diameter + 1), 1.8465) * 0.000031989;
        double v = (s_diameter * Math.pow(height, 1.1474)) - (Math.pow((diameter + 1), -1.02037409) * 0.00829054252 * Math.pow(height, 0.896100664)); /* smrek */
        return v * quantity;
    }

    public static double ratioPer1000(int knives, int feedingSpeed, int rpm) {
        // A zero knife count or a zero rpm returns 0 instead of dividing. For 50, 120 and 4:
        // 120 × 1000 / 200 = 600.
        return knives == 0 || rpm == 0 ? 0 : (feedingSpeed * 1000.0) / (knives * rpm);
    }

    /**
     * Copies one tally row into a TallyRecord by column name, then, for a positive wood id, takes
     * t_bark_log_wood_volume from the first matching com_woods row as the bark percentage; with no
     * match or an id of 0 or less, barkPercent is left as TallyRecord sets it. The caller keeps
     * ownership of cursor, which is only read at its current row; the lookup cursor is closed
     * here. Returns whatever computeVolume returns, including null.
     */
    public static TallyRecord loadEntry(App app, Cursor cursor) {
        SQLiteDatabase db = app.getWoodsDatabase();
        TallyRecord entry = new TallyRecord();
        entry.midDiameter = cursor.getFloat(cursor.getColumnIndex("d_mid"));
        entry.bigDiameter = cursor.getFloat(cursor.getColumnIndex("d_big"));
        entry.smallDiameter = cursor.getFloat(cursor.getColumnIndex("d_small"));
        entry.length = cursor.getFloat(cursor.getColumnIndex("length"));
        entry.quantity = cursor.getInt(cursor.getColumnIndex("qty"));
        // Flags are stored as integers, and any value above 0 counts as true.
        entry.metric = cursor.getInt(cursor.getColumnIndex("isSi")) > 0;
        entry.woodId = cursor.getInt(cursor.getColumnIndex("i_id_wood"));
        entry.method = cursor.getString(cursor.getColumnIndex("method"));
        entry.withBark = cursor.getInt(cursor.getColumnIndex("withBark")) > 0;

        if (entry.woodId > 0) {
            // The id is bound as a query parameter in text form rather than joined into the SQL.
            Cursor result = db.rawQuery("select * from com_woods where i_id_wood=?", new String[]{"" + entry.woodId});
            if (result.moveToFirst()) {
                entry.barkPercent = result.getFloat(result.getColumnIndex("t_bark_log_wood_volume"));
            }
            result.close();
        }

        return computeVolume(app, entry);
    }

    /**
     * Reads only the sawn-timber columns; diameters, method and bark fields are left as
     * TallyRecord sets them, since computeSawnVolume reads only width, thickness, length, quantity
     * and the metric flag.
     */
    public static TallyRecord loadSawnEntry(Cursor cursor) {
        TallyRecord entry = new TallyRecord();
        entry.length = cursor.getFloat(cursor.getColumnIndex("length"));
        entry.width = cursor.getFloat(cursor.getColumnIndex("width"));
        entry.thickness = cursor.getFloat(cursor.getColumnIndex("thickness"));
        entry.quantity = cursor.getInt(cursor.getColumnIndex("qty"));
        entry.metric = cursor.getInt(cursor.getColumnIndex("isSi")) > 0;
        return computeSawnVolume(entry);
    }

    /**
     * Returns a new record carrying only volume. The cast makes the whole product run in double.
     * Metric divides by 10^9 in total, imperial by 12: 100 × 50 × 4000 × 2 = 40,000,000 gives
     * 0.04, and 6 × 2 × 10 × 1 = 120 gives 10.
     */
    public static TallyRecord computeSawnVolume(TallyRecord entry) {
        TallyRecord result = new TallyRecord();
        result.volume = ((double) entry.width * entry.thickness * entry.length * entry.quantity);
        if (entry.metric) {
            result.volume = result.volume / 1000000.0 / 10.0 / 100.0;
        } else {
            result.volume = result.volume / 12.0; /* FBM */
        }

        return result;
    }

    /**
     * Builds a fresh record holding volume and, for bark-measured entries, barkVolume, with
     * quantity scaling the single-piece figure. Any exception, including a null method string, is
     * printed and null is returned, so callers have to handle null. The stn rule may rewrite
     * entry.method to "huber", which the caller sees on the record it passed in.
     */
    public static TallyRecord computeVolume(App app, TallyRecord entry) {
        try {
            double v = 0,
                    length = entry.length,
                    volBark = 0,
                    volNoBark = 0;
            int count = entry.quantity;
            double diam_m;
            // calculate is true for entries measured without bark; then volBark stays 0, and the
            // split at the end reports the whole volume with a zero bark share.
            boolean calculate = !entry.withBark;
            if (!calculate) volBark = entry.barkPercent;
            // Methods fall into two groups. huber, alberta, bc-firmwood, hoppus, jas, midgirth,
            // sweden, gost2708, brereton, guo-biao, ontario-cubic and stn compute in centimetres
            // and metres and convert with toFbm for imperial entries; doyle, scribner,
            // international, smalian, newton, ontario, universal, vermont and roy compute in
            // inches and feet and convert metric results with fromFbm. Names must match exactly,
            // case included.
            if (entry.method.equals("huber")) {
                diam_m = entry.midDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // Mid-diameter cross section times length: 30 and 4 give 900 × π/40000 × 4 ≈
                // 0.2827.
                v = Math.pow(diam_m, 2) * (Math.PI / 40000) * length;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("doyle")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // (D − 4)² × L / 16, so 20 in and 16 ft give 256; the float cast rounds to single
                // precision. A diameter under 4 still squares to a positive number.
                v = (float) ((Math.pow(diam_m - 4, 2)) * length / 4 / 4);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("scribner")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // taperFactor takes the length in feet as its first argument and the diameter in
                // inches as its second; a diameter with no factor row yields 0.
                v = taperFactor(length, diam_m);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("international")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // Cubic in length and quadratic in diameter; for D = 12 in and L = 16 ft the six
                // terms sum to about 96.9.
                v = (float) (0.04976191 * length * Math.pow(diam_m, 2) + 0.006220239 * length * length * diam_m -
                        0.1854762 * length * diam_m + 0.0002591767 * Math.pow(length, 3) -
                        0.01159266 * Math.pow(length, 2) + 0.04222222 * length);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("smalian")) {
                diam_m = entry.smallDiameter;
                double diam_b = entry.bigDiameter;
                if (entry.metric) {
                    length = mToFt(length);
                    diam_m = cmToInch(diam_m);
                    diam_b = cmToInch(diam_b);
                }
                // Sum of the squared end diameters times 0.002727045 × 12 ≈ 0.0327245 per foot.
                // Ends 10 and 14 with L = 10 give 296 × 0.0327245 × 10 ≈ 96.86.
                v = (Math.pow(diam_m, 2) + Math.pow(diam_b, 2)) * 0.002727045 * length * 12;
                if (entry.metric) {
                    v = fromFbm(v);
                }
            } else if (entry.method.equals("newton")) {
                diam_m = entry.smallDiameter;
                double diam_b = entry.bigDiameter;
                double diam = entry.midDiameter;
                if (entry.metric) {
                    diam_m = cmToInch(diam_m);
                    diam = cmToInch(diam);
                    diam_b = cmToInch(diam_b);
                    length = mToFt(length);
                }
                // The mid diameter is weighted four times against each end. Ends 10 and 14 with
                // mid 12 and L = 10 give (100 + 576 + 196) × 0.0109083 × 10 ≈ 95.12.
                v = (Math.pow(diam_m, 2) + 4 * Math.pow(diam, 2) + Math.pow(diam_b, 2)) * 0.0109083 * length;
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("alberta")) {
                diam_m = entry.smallDiameter;
                double diam_b = entry.bigDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    diam_b = inchToCm(diam_b);
                    length = ftToM(length);
                }
                // 0.00003927 is π/80000 to four significant figures, half the π/40000 of huber, so
                // the result is the mean of the two end cross sections times length.
                v = (Math.pow(diam_m, 2) + Math.pow(diam_b, 2)) * length * 0.00003927;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("bc-firmwood")) {
                diam_m = entry.smallDiameter;
                double diam_b = entry.bigDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    diam_b = inchToCm(diam_b);
                    length = ftToM(length);
                }
                // Halving each diameter and using 0.00015708 = 4 × 0.00003927 gives the same
                // number as alberta for the same inputs.
                v = (Math.pow(diam_m / 2.0, 2) + Math.pow(diam_b / 2.0, 2)) * length * 0.00015708;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("ontario")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // (0.55D² − 1.2D) × L / 12; D = 12 in and L = 16 ft give (79.2 − 14.4) × 16 / 12 =
                // 86.4.
                v = (float) ((0.55 * diam_m * diam_m - 1.2 * diam_m) * length / 12);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("universal")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // (0.62832D² − 2D) × L / 12; D = 12 in and L = 16 ft give (90.478 − 24) × 16 / 12
                // ≈ 88.64.
                v = (float) ((0.62832 * Math.pow(diam_m, 2) - 2 * diam_m) * length / 12);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("vermont")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // Divides by 287 before multiplying by 12; D = 12 in and L = 16 ft give 144 × 16 /
                // 287 × 12 ≈ 96.33.
                v = (float) (Math.pow(diam_m, 2) * length / 287.0 * 12.0);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("roy")) {
                diam_m = entry.smallDiameter;
                if (entry.metric) {/* SI */
                    diam_m = cmToInch(diam_m);
                    length = mToFt(length);
                }
                // (D − 1)² × L / 20; D = 12 in and L = 16 ft give 121 × 16 / 20 = 96.8.
                v = (float) (Math.pow(diam_m - 1, 2) * length / 20);
                if (entry.metric) v = fromFbm(v);
            } else if (entry.method.equals("hoppus")) {
                diam_m = entry.midDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // Squares a quarter of the girth π·d; d = 40 and L = 5 give 31.4159² ≈ 986.96, × 5
                // / 10000 ≈ 0.4935.
                v = Math.pow((diam_m * Math.PI) / 4, 2) * length / 10000;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("jas")) {
                diam_m = entry.smallDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // The cut-off 6 is compared after imperial lengths are converted, so both kinds of
                // entry use the metric scale. In the long branch, 30 and 8.5 use (int) 8.5 = 8,
                // the diameter grows by (8 − 4) / 2 = 2 to 32, and v = 8.5 × 1024 / 10000 =
                // 0.8704; the 2f keeps half steps, so length 9 adds 2.5.
                if (length < 6) {
                    v = (float) (length * Math.pow(diam_m, 2) / 10000);
                } else {
                    /* longer logs: diameter grows by half a unit per whole length unit above 4 */
                    diam_m = (diam_m + (((int) length) - 4) / 2f);
                    v = (float) (length * Math.pow(diam_m, 2) / 10000);
                }
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("midgirth")) {
                diam_m = entry.midDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // 0.00007854 is π/40000 rounded, so this matches huber apart from that rounding
                // and the float cast.
                v = (float) (Math.pow(diam_m, 2) * length * 0.00007854);
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("sweden")) {
                diam_m = entry.smallDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // Adds 0.5 to the top diameter and 0.05 to the length before the cross-section
                // formula; 20 and 4 give 420.25 × 4.05 × 0.00007854 ≈ 0.1337.
                v = Math.pow((diam_m + 0.5), 2) * (length + 0.05) * 0.00007854;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("gost2708")) {
                diam_m = entry.smallDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                // Looks up a tabulated result in the main database by rounded diameter and by the
                // length in Java's text form for a double, such as "4.0"; only the first row is
                // read, and the cursor is closed after either path.
                Cursor cc_s = app.getDatabase()
                        .rawQuery("select result from gost where diam=? and length=?",
                                new String[]{"" + Math.round(diam_m), "" + length});
                if (cc_s.moveToFirst()) {
                    v = cc_s.getDouble(cc_s.getColumnIndex("result"));
                } else {
                    // With no matching row a fitted formula is used: for 20 and 4, C ≈ 0.146511
                    // and kC ≈ 0.332303, so v ≈ 0.048686 / 0.33 ≈ 0.1475.
                    double C = 0.000370027 * Math.pow(diam_m, 2) - 0.000229861 * diam_m + 0.00309778;
                    double kC = 0.00173626 * Math.pow(length, 2) + 0.0746176 * length + 0.00605275;
                    v = (C * kC) / 0.33;
                }
                WoodsUtils.closeCursor(cc_s);
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("brereton")) {
                /* Diametru = (Diametru superior + diametru inferior) / 2 */
                double diam_a = entry.bigDiameter,
                        diam_b = entry.smallDiameter;
                if (!entry.metric) {/* FBM */
                    diam_b = inchToCm(diam_b);/* Diametru superior */
                    diam_a = inchToCm(diam_a);/* Diametru inferior */
                    length = ftToM(length);
                }
                // Averages the two end diameters and applies π/4 through 0.7853981; ends 20 and 30
                // give 25, and length 4 gives 625 × 0.7853981 × 4 / 10000 ≈ 0.1963.
                diam_m = (diam_b + diam_a) / 2.0;
                v = (Math.pow(diam_m, 2) * 0.7853981) * length / 10000;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("guo-biao")) {/* China */
                diam_m = entry.smallDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    length = ftToM(length);
                }
                /* Diametru se ajusta al grado inferior */
                diam_m = Math.floor(diam_m);
                /* si el diametro es impar */
                if (diam_m % 2 == 1) diam_m += 1;
                // Flooring and lifting odd values leaves the diameter even, so 13 never reaches
                // these tests. Diameters 4–12 with length under 10.2, and diameters from 14 with
                // length 2–10, use adjusted-diameter formulas; everything else falls to 0.8 × L ×
                // (D + L/2)² / 10000. Example: 11.3 becomes 12, and length 4 gives (12 + 1.8 +
                // 0.2)² = 196, × 0.7853981 × 4 / 10000 ≈ 0.0616.
                if ((diam_m >= 4 && diam_m <= 12) && length < 10.2) {
                    /* Calcular diametro ajustado (G) */
                    v = (0.7853981 * length) * (Math.pow(diam_m + (0.45 * length) + 0.2, 2));
                    v = v / 10000;
                } else if (diam_m >= 14 && (length >= 2 && length <= 10)) {
                    /* Calcular el diametros ajustado G */
                    v = 0.7853981 * length * (Math.pow((diam_m + (0.5 * length)
                            + (0.005 * Math.pow(length, 2))
                            + (0.000125 * length * Math.pow(14 - length, 2) * (diam_m - 10))), 2));
                    v = v / 10000;
                } else {
                    v = (0.8 * length) * (Math.pow(diam_m + (0.5 * length), 2)) / 10000;
                }
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("ontario-cubic")) {
                diam_m = entry.smallDiameter;
                double diam_b = entry.bigDiameter;
                if (!entry.metric) {/* FBM */
                    diam_m = inchToCm(diam_m);
                    diam_b = inchToCm(diam_b);
                    length = ftToM(length);
                }
                double diam = (diam_m + diam_b) / 2.0;
                /* average diameter rounded to a multiple of 4 */
                int t = 4;
                // A mean of 25 gives round(6.25) = 6 and a diameter of 24, while 26 gives
                // round(6.5) = 7 and 28.
                long d = Math.round(diam / t);
                v = Math.pow(t * d, 2) * length * 0.00007854;
                if (!entry.metric) v = toFbm(v);
            } else if (entry.method.equals("stn")) {
                diam_m = entry.midDiameter;
                // The table and the coefficient model are only tried for entries measured with
                // bark, with length under 31 m and mid diameter strictly between 9 and 150 cm;
                // imperial inches and feet are converted first. Every other stn entry is measured
                // as huber.
                double stnDiam = entry.metric ? diam_m : inchToCm(diam_m);
                double stnLength = entry.metric ? length : ftToM(length);
                if (!calculate && stnLength < 31 && stnDiam < 150 && stnDiam > 9) {
                    HashMap<String, Double> A = coefficientsA();
                    HashMap<String, Double> B = coefficientsB();
                    HashMap<String, Double> C = coefficientsC();
                    int woodId = entry.woodId;
                    /* tabulated volume from the raw resource, else the bark taper model */
                    v = lookupRawValue(app, woodId, stnLength, stnDiam);
                    if (!entry.metric) v = toFbm(v);
                    if (v == 0) {
                        // Any key found in A is also read from B and C and unboxed, so the three
                        // maps have to hold the same keys.
                        if (A.containsKey(woodId + "")) {
                            double a = A.get(woodId + "");
                            double b = B.get(woodId + "");
                            double c = C.get(woodId + "");
                            // d = a + b·D^c is taken off the mid diameter before the area formula.
                            // This path and the table path use diameter and length in cm and m.
                            // Example with a key in the 1.2474 group, D = 30 and length 4: d ≈
                            // 2.817, (27.183)² × π/4 ≈ 580.35, × 4 × 0.0001 ≈ 0.2321.
                            double d = a + b * Math.pow(stnDiam, c);
                            v = Math.pow(stnDiam - d, 2) * (Math.PI / 4)
                                    * stnLength * 0.0001;
                            if (!entry.metric) v = toFbm(v);
                        } else {
                            if (!entry.metric) {
                                diam_m = inchToCm(diam_m);
                                length = ftToM(length);
                            }
                            v = Math.pow(diam_m, 2) * (Math.PI / 40000) * length;
                            if (!entry.metric) v = toFbm(v);
                            // Renaming the method makes the bark split after the branch treat this
                            // entry like a huber entry rather than stn.
                            entry.method = "huber";
                        }
                    }
                } else {
                    if (!entry.metric) {
                        diam_m = inchToCm(diam_m);
                        length = ftToM(length);
                    }
                    v = Math.pow(diam_m, 2) * (Math.PI / 40000) * length;
                    if (!entry.metric) v = toFbm(v);
                    // Same huber fallback for stn entries measured without bark or outside the
                    // length and diameter limits.
                    entry.method = "huber";
                }
            } else {
                // An unmatched method name gives a zero volume rather than an error.
                v = 0;
            }
            // Quantity is applied once, after every branch, so table, coefficient and formula
            // results are all per piece.
            v = v * count;
            // The split differs by rule. For stn, v is kept whole as the no-bark volume and the
            // bark share v × percent / 100 comes on top; for other methods the bark share is taken
            // out of v. With v = 1 and 10 percent, stn gives 1 and 0.1 while huber gives 0.9 and
            // 0.1. Without bark the percent is 0, so bark is 0 and the no-bark volume is v.
            if (entry.method.equals("stn")) {
                volNoBark = v;
                volBark = v - (v - (v * volBark / 100));
            } else {
                volNoBark = v - (v * volBark / 100);
                volBark = v - volNoBark;
            }
            TallyRecord result = new TallyRecord();
            // For entries measured without bark, barkVolume keeps the TallyRecord default.
            if (!calculate) result.barkVolume = volBark; /* kora */
            result.volume = volNoBark;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a new map on each call, keyed by wood id as decimal text, in four groups (0.57723,
     * 0.24017, −0.04088, 1.2474). Key 210605 is put twice; the later put wins, so it ends in the
     * 1.2474 group here and in the matching groups of B and C.
     */
    public static HashMap<String, Double> coefficientsA() {
        HashMap<String, Double> A = new HashMap<String, Double>();
        A.put("110201", 0.57723);
        A.put("110202", 0.57723);
        A.put("110203", 0.57723);
        A.put("110204", 0.57723);
        A.put("110205", 0.57723);
        A.put("110206", 0.57723);
        A.put("110207", 0.57723);
        A.put("110208", 0.57723);
        A.put("100101", 0.57723);
        A.put("100103", 0.57723);
        A.put("100102", 0.57723);
        A.put("100104", 0.57723);
        A.put("100105", 0.57723);
        A.put("100106", 0.57723);
        A.put("100107", 0.57723);
        A.put("100108", 0.57723);
        A.put("110301", 0.24017);
        A.put("110302", 0.24017);
        A.put("110303", 0.24017);
        A.put("110304", 0.24017);
        A.put("110305", 0.24017);
        A.put("110306", 0.24017);
        A.put("110307", 0.24017);
        A.put("110308", 0.24017);
        A.put("110309", 0.24017);
        A.put("110310", 0.24017);
        A.put("110311", 0.24017);
        A.put("110312", 0.24017);
        A.put("110313", 0.24017);
        A.put("110314", 0.24017);
        A.put("110315", 0.24017);
        A.put("110316", 0.24017);
        A.put("110317", 0.24017);
        A.put("110318", 0.24017);
        A.put("110319", 0.24017);
        A.put("110320", 0.24017);
        A.put("110321", 0.24017);
        A.put("110901", 0.24017);
        A.put("107901", 0.24017);
        A.put("107902", 0.24017);
        A.put("107903", 0.24017);
        A.put("107904", 0.24017);
        A.put("205401", -0.04088);
        A.put("205402", -0.04088);
        A.put("212401", -0.04088);
        A.put("212402", -0.04088);
        A.put("212403", -0.04088);
        A.put("212404", -0.04088);
        A.put("212405", -0.04088);
        A.put("202301", -0.04088);
        A.put("113401", -0.04088);
        A.put("113402", -0.04088);
        A.put("113403", -0.04088);
        A.put("113404", -0.04088);
        A.put("210605", -0.04088);
        A.put("210401", -0.04088);
        A.put("210402", -0.04088);
        A.put("210403", -0.04088);
        A.put("210702", -0.04088);
        A.put("210701", -0.04088);
        A.put("210704", -0.04088);
        A.put("211201", -0.04088);
        A.put("208601", -0.04088);
        A.put("208602", -0.04088);
        A.put("211401", 1.2474);
        A.put("211402", 1.2474);
        A.put("211403", 1.2474);
        A.put("211404", 1.2474);
        A.put("211405", 1.2474);
        A.put("211406", 1.2474);
        A.put("211407", 1.2474);
        A.put("211408", 1.2474);
        A.put("211409", 1.2474);
        A.put("211410", 1.2474);
        A.put("211411", 1.2474);
        A.put("211412", 1.2474);
        A.put("211413", 1.2474);
        A.put("211414", 1.2474);
        A.put("211415", 1.2474);
        A.put("211416", 1.2474);
        A.put("211417", 1.2474);
        A.put("211418", 1.2474);
        A.put("211419", 1.2474);
        A.put("211420", 1.2474);
        A.put("211421", 1.2474);
        A.put("211422", 1.2474);
        A.put("205601", 1.2474);
        A.put("205602", 1.2474);
        A.put("205603", 1.2474);
        A.put("205604", 1.2474);
        A.put("205605", 1.2474);
        A.put("205606", 1.2474);
        A.put("205607", 1.2474);
        A.put("205608", 1.2474);
        A.put("200701", 1.2474);
        A.put("200702", 1.2474);
        A.put("200703", 1.2474);
        A.put("200704", 1.2474);
        A.put("213901", 1.2474);
        A.put("213902", 1.2474);
        A.put("213903", 1.2474);
        A.put("213904", 1.2474);
        A.put("213905", 1.2474);
        A.put("213906", 1.2474);
        A.put("213907", 1.2474);
        A.put("213908", 1.2474);
        A.put("213909", 1.2474);
        A.put("213910", 1.2474);
        A.put("213911", 1.2474);
        A.put("211501", 1.2474);
        A.put("201501", 1.2474);
        A.put("201502", 1.2474);
        A.put("201503", 1.2474);
        A.put("201504", 1.2474);
        A.put("201505", 1.2474);
        A.put("201506", 1.2474);
        A.put("201507", 1.2474);
        A.put("201508", 1.2474);
        A.put("211701", 1.2474);
        A.put("211702", 1.2474);
        A.put("211703", 1.2474);
        A.put("211704", 1.2474);
        A.put("211705", 1.2474);
        A.put("211706", 1.2474);
        A.put("211707", 1.2474);
        A.put("211708", 1.2474);
        A.put("211709", 1.2474);
        A.put("200302", 1.2474);
        A.put("200303", 1.2474);
        A.put("200304", 1.2474);
        A.put("210601", 1.2474);
        A.put("210602", 1.2474);
        A.put("210603", 1.2474);
        A.put("210604", 1.2474);
        A.put("210605", 1.2474);
        A.put("210606", 1.2474);
        A.put("210607", 1.2474);
        A.put("210608", 1.2474);
        A.put("210609", 1.2474);
        A.put("210610", 1.2474);
        A.put("207401", 1.2474);
        A.put("207402", 1.2474);
        A.put("207403", 1.2474);
        A.put("207404", 1.2474);
        return A;
    }

    /**
     * Holds the same keys as A, with b values grouped the same way.
     */
    public static HashMap<String, Double> coefficientsB() {
        HashMap<String, Double> B = new HashMap<String, Double>();
        B.put("110201", 0.006897);
        B.put("110202", 0.006897);
        B.put("110203", 0.006897);
        B.put("110204", 0.006897);
        B.put("110205", 0.006897);
        B.put("110206", 0.006897);
        B.put("110207", 0.006897);
        B.put("110208", 0.006897);
        B.put("100101", 0.006897);
        B.put("100102", 0.006897);
        B.put("100103", 0.006897);
        B.put("100104", 0.006897);
        B.put("100105", 0.006897);
        B.put("100106", 0.006897);
        B.put("100107", 0.006897);
        B.put("100108", 0.006897);
        B.put("110301", 0.001915);
        B.put("110302", 0.001915);
        B.put("110303", 0.001915);
        B.put("110304", 0.001915);
        B.put("110305", 0.001915);
        B.put("110306", 0.001915);
        B.put("110307", 0.001915);
        B.put("110308", 0.001915);
        B.put("110309", 0.001915);
        B.put("110310", 0.001915);
        B.put("110311", 0.001915);
        B.put("110312", 0.001915);
        B.put("110313", 0.001915);
        B.put("110314", 0.001915);
        B.put("110315", 0.001915);
        B.put("110316", 0.001915);
        B.put("110317", 0.001915);
        B.put("110318", 0.001915);
        B.put("110319", 0.001915);
        B.put("110320", 0.001915);
        B.put("110321", 0.001915);
        B.put("110901", 0.001915);
        B.put("107901", 0.001915);
        B.put("107902", 0.001915);
        B.put("107903", 0.001915);
        B.put("107904", 0.001915);
        B.put("205401", 0.16634);
        B.put("205402", 0.16634);
        B.put("212401", 0.16634);
        B.put("212402", 0.16634);
        B.put("212403", 0.16634);
        B.put("212404", 0.16634);
        B.put("212405", 0.16634);
        B.put("202301", 0.16634);
        B.put("113401", 0.16634);
        B.put("113402", 0.16634);
        B.put("113403", 0.16634);
        B.put("113404", 0.16634);
        B.put("210605", 0.16634);
        B.put("210401", 0.16634);
        B.put("210402", 0.16634);
        B.put("210403", 0.16634);
        B.put("210702", 0.16634);
        B.put("210701", 0.16634);
        B.put("210704", 0.16634);
        B.put("211201", 0.16634);
        B.put("208601", 0.16634);
        B.put("208602", 0.16634);
        B.put("211401", 0.042323);
        B.put("211402", 0.042323);
        B.put("211403", 0.042323);
        B.put("211404", 0.042323);
        B.put("211405", 0.042323);
        B.put("211406", 0.042323);
        B.put("211407", 0.042323);
        B.put("211408", 0.042323);
        B.put("211409", 0.042323);
        B.put("211410", 0.042323);
        B.put("211411", 0.042323);
        B.put("211412", 0.042323);
        B.put("211413", 0.042323);
        B.put("211414", 0.042323);
        B.put("211415", 0.042323);
        B.put("211416", 0.042323);
        B.put("211417", 0.042323);
        B.put("211418", 0.042323);
        B.put("211419", 0.042323);
        B.put("211420", 0.042323);
        B.put("211421", 0.042323);
        B.put("211422", 0.042323);
        B.put("205601", 0.042323);
        B.put("205602", 0.042323);
        B.put("205603", 0.042323);
        B.put("205604", 0.042323);
        B.put("205605", 0.042323);
        B.put("205606", 0.042323);
        B.put("205607", 0.042323);
        B.put("205608", 0.042323);
        B.put("200701", 0.042323);
        B.put("200702", 0.042323);
        B.put("200703", 0.042323);
        B.put("200704", 0.042323);
        B.put("213901", 0.042323);
        B.put("213902", 0.042323);
        B.put("213903", 0.042323);
        B.put("213904", 0.042323);
        B.put("213905", 0.042323);
        B.put("213906", 0.042323);
        B.put("213907", 0.042323);
        B.put("213908", 0.042323);
        B.put("213909", 0.042323);
        B.put("213910", 0.042323);
        B.put("213911", 0.042323);
        B.put("211501", 0.042323);
        B.put("201501", 0.042323);
        B.put("201502", 0.042323);
        B.put("201503", 0.042323);
        B.put("201504", 0.042323);
        B.put("201505", 0.042323);
        B.put("201506", 0.042323);
        B.put("201507", 0.042323);
        B.put("201508", 0.042323);
        B.put("211701", 0.042323);
        B.put("211702", 0.042323);
        B.put("211703", 0.042323);
        B.put("211704", 0.042323);
        B.put("211705", 0.042323);
        B.put("211706", 0.042323);
        B.put("211707", 0.042323);
        B.put("211708", 0.042323);
        B.put("211709", 0.042323);
        B.put("200302", 0.042323);
        B.put("200303", 0.042323);
        B.put("200304", 0.042323);
        B.put("210601", 0.042323);
        B.put("210602", 0.042323);
        B.put("210603", 0.042323);
        B.put("210604", 0.042323);
        B.put("210605", 0.042323);
        B.put("210606", 0.042323);
        B.put("210607", 0.042323);
        B.put("210608", 0.042323);
        B.put("210609", 0.042323);
        B.put("210610", 0.042323);
        B.put("207401", 0.042323);
        B.put("207402", 0.042323);
        B.put("207403", 0.042323);
        B.put("207404", 0.042323);
        return B;
    }

    /**
     * Holds the exponent c for the same keys. For the 1.3123 group and a 30 cm diameter, d =
     * 0.57723 + 0.006897 × 30^1.3123 ≈ 0.57723 + 0.006897 × 86.8 ≈ 1.176.
     */
    public static HashMap<String, Double> coefficientsC() {
        HashMap<String, Double> C = new HashMap<String, Double>();
        C.put("110201", 1.3123);
        C.put("110202", 1.3123);
        C.put("110203", 1.3123);
        C.put("110204", 1.3123);
        C.put("110205", 1.3123);
        C.put("110206", 1.3123);
        C.put("110207", 1.3123);
        C.put("110208", 1.3123);
        C.put("100101", 1.3123);
        C.put("100102", 1.3123);
        C.put("100103", 1.3123);
        C.put("100104", 1.3123);
        C.put("100105", 1.3123);
        C.put("100106", 1.3123);
        C.put("100107", 1.3123);
        C.put("100108", 1.3123);
        C.put("110301", 1.7866);
        C.put("110302", 1.7866);
        C.put("110303", 1.7866);
        C.put("110304", 1.7866);
        C.put("110305", 1.7866);
        C.put("110306", 1.7866);
        C.put("110307", 1.7866);
        C.put("110308", 1.7866);
        C.put("110309", 1.7866);
        C.put("110310", 1.7866);
        C.put("110311", 1.7866);
        C.put("110312", 1.7866);
        C.put("110313", 1.7866);
        C.put("110314", 1.7866);
        C.put("110315", 1.7866);
        C.put("110316", 1.7866);
        C.put("110317", 1.7866);
        C.put("110318", 1.7866);
        C.put("110319", 1.7866);
        C.put("110320", 1.7866);
        C.put("110321", 1.7866);
        C.put("110901", 1.7866);
        C.put("107901", 1.7866);
        C.put("107902", 1.7866);
        C.put("107903", 1.7866);
        C.put("107904", 1.7866);
        C.put("205401", 0.56076);
        C.put("205402", 0.56076);
        C.put("212401", 0.56076);
        C.put("212402", 0.56076);
        C.put("212403", 0.56076);
        C.put("212404", 0.56076);
        C.put("212405", 0.56076);
        C.put("202301", 0.56076);
        C.put("113401", 0.56076);
        C.put("113402", 0.56076);
        C.put("113403", 0.56076);
        C.put("113404", 0.56076);
        C.put("210605", 0.56076);
        C.put("210401", 0.56076);
        C.put("210402", 0.56076);
        C.put("210403", 0.56076);
        C.put("210702", 0.56076);
        C.put("210701", 0.56076);
        C.put("210704", 0.56076);
        C.put("211201", 0.56076);
        C.put("208601", 0.56076);
        C.put("208602", 0.56076);
        C.put("211401", 1.0623);
        C.put("211402", 1.0623);
        C.put("211403", 1.0623);
        C.put("211404", 1.0623);
        C.put("211405", 1.0623);
        C.put("211406", 1.0623);
        C.put("211407", 1.0623);
        C.put("211408", 1.0623);
        C.put("211409", 1.0623);
        C.put("211410", 1.0623);
        C.put("211411", 1.0623);
        C.put("211412", 1.0623);
        C.put("211413", 1.0623);
        C.put("211414", 1.0623);
        C.put("211415", 1.0623);
        C.put("211416", 1.0623);
        C.put("211417", 1.0623);
        C.put("211418", 1.0623);
        C.put("211419", 1.0623);
        C.put("211420", 1.0623);
        C.put("211421", 1.0623);
        C.put("211422", 1.0623);
        C.put("205601", 1.0623);
        C.put("205602", 1.0623);
        C.put("205603", 1.0623);
        C.put("205604", 1.0623);
        C.put("205605", 1.0623);
        C.put("205606", 1.0623);
        C.put("205607", 1.0623);
        C.put("205608", 1.0623);
        C.put("200701", 1.0623);
        C.put("200702", 1.0623);
        C.put("200703", 1.0623);
        C.put("200704", 1.0623);
        C.put("213901", 1.0623);
        C.put("213902", 1.0623);
        C.put("213903", 1.0623);
        C.put("213904", 1.0623);
        C.put("213905", 1.0623);
        C.put("213906", 1.0623);
        C.put("213907", 1.0623);
        C.put("213908", 1.0623);
        C.put("213909", 1.0623);
        C.put("213910", 1.0623);
        C.put("213911", 1.0623);
        C.put("211501", 1.0623);
        C.put("201501", 1.0623);
        C.put("201502", 1.0623);
        C.put("201503", 1.0623);
        C.put("201504", 1.0623);
        C.put("201505", 1.0623);
        C.put("201506", 1.0623);
        C.put("201507", 1.0623);
        C.put("201508", 1.0623);
        C.put("211701", 1.0623);
        C.put("211702", 1.0623);
        C.put("211703", 1.0623);
        C.put("211704", 1.0623);
        C.put("211705", 1.0623);
        C.put("211706", 1.0623);
        C.put("211707", 1.0623);
        C.put("211708", 1.0623);
        C.put("211709", 1.0623);
        C.put("200302", 1.0623);
        C.put("200303", 1.0623);
        C.put("200304", 1.0623);
        C.put("210601", 1.0623);
        C.put("210602", 1.0623);
        C.put("210603", 1.0623);
        C.put("210604", 1.0623);
        C.put("210605", 1.0623);
        C.put("210606", 1.0623);
        C.put("210607", 1.0623);
        C.put("210608", 1.0623);
        C.put("210609", 1.0623);
        C.put("210610", 1.0623);
        C.put("207401", 1.0623);
        C.put("207402", 1.0623);
        C.put("207403", 1.0623);
        C.put("207404", 1.0623);
        return C;
    }

    /**
     * Rounds the second argument to a whole number and uses it as a key into App.scribnerFactors;
     * the first argument picks index 0 up to 15, index 1 up to 31 and index 2 above, and the
     * chosen factor is multiplied by that argument × 10. computeVolume passes length in feet first
     * and diameter in inches second, so a 16 ft log uses factors[1] × 160. A key with no entry
     * returns 0.
     */
    public static double taperFactor(double median, double patt) {
        int i_round = (int) Math.round(patt);
        if (App.scribnerFactors.containsKey(i_round)) {
            Float[] factors = App.scribnerFactors.get(i_round);
            return (median <= 15 ? factors[0] : median <= 31 ? factors[1] : factors[2]) * median * 10;
        }
        return 0;
    }

    /**
     * Reads raw resource w plus the wood id as semicolon-separated rows whose first column is a
     * length; the diameter is rounded and mapped to column diameter − 9, so 29.6 becomes 30 and
     * column 21. The length must equal the first column exactly as doubles, and when several rows
     * match the last one read wins. A found number is divided by 100; 0 comes back for a missing
     * resource, no match or any read error.
     */
    public static double lookupRawValue(Context ctx, int woodId, double length, double diam_m) {
        double v = 0;
        int diam_a = (int) Math.round(diam_m);
        InputStream is;
        try {
            is = ctx.getResources().openRawResource(ctx.getResources().getIdentifier("raw/w" + woodId, "raw", ctx.getPackageName()));
            if (is == null) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                String values[] = line.trim().split(";");
                if (values != null) {
                    try {
                        // A column index past the end of the row throws
                        // ArrayIndexOutOfBoundsException, which is not a NumberFormatException, so
                        // it leaves the loop through the outer catch and the method returns 0.
                        if (values.length > 1 && Double.parseDouble(values[0]) == length)
                            /* first column is the length, column 1 holds diameter 10 */
                            v = Double.parseDouble(values[diam_a - 9]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }
        /* prevod na m3 */
        return v != 0 ? (v / 100.0) : 0;
    }

    /**
     * 0.393700787 is 1/2.54, the inverse of inchToCm, so the pair round-trips up to floating
     * error.
     */
    public static double cmToInch(double d) {
        return d * 0.393700787;
    }

    public static double inchToCm(double d) {
        return d * 2.54;
    }

    /**
     * 3.2808399 is 1/0.3048, the inverse of ftToM.
     */
    public static double mToFt(double d) {
        return d * 3.2808399;
    }

    public static double ftToM(double d) {
        return d * 0.3048;
    }

    /**
     * Converts every imperial result of the metric-side rules; a huber volume of 0.2827 becomes
     * about 119.8.
     */
    public static double toFbm(double d) {
        return d * 423.776;
    }

    /**
     * 0.00235973721966 is 1/423.776 to the shown digits, so fromFbm undoes toFbm.
     */
    public static double fromFbm(double d) {
        return d * 0.00235973721966;
    }
}
