#!/usr/bin/env python3
"""Builds src/main/assets/woods, the species database the app copies on first start
(d/DatabaseHelper) and opens as "woods".

Plain SQLite (the SQLCipher stand-in opens it without a key), PRAGMA user_version = 2 (the
helper's version, so opening it changes nothing and its MD5 keeps matching the asset), plus
android_metadata (locale en_US) so a writable open does not add it.

Tables:
  com_woods          species: id, botanical name, handbook properties, calculator columns
  com_huminidy       absolute air humidity (g/m3) by temperature (-10..30 C, step 2) and
                     relative humidity (per10..per100 = 10..100 %); Magnus formula
  com_huminidy_wood  equilibrium moisture content of wood (%) by air RH (hum 25..90, step 5)
                     and temperature (temp10..temp90 = 10..90 C, step 5, as R.array.temperature);
                     Hailwood-Horrobin equation as fitted in the USDA Wood Handbook (Simpson 1973)

Run:  python3 src/main/assets-src/build_woods.py   (from the project root; overwrites the asset)
"""
import math
import os
import sqlite3

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets", "woods")

# i_id_wood / 100000 gives the group: 1 softwood, 2 hardwood, 3 tropical.
# Ids read from TimberCalculator's STN keys: group digit, genus number (alphabetical), species number.
#
# Properties (tree size, specific gravity basic / at 12 % MC, Janka side hardness lbf, modulus of
# rupture MPa, elastic modulus GPa, crushing strength MPa, shrinkage green to oven-dry radial /
# tangential / volumetric %, T/R ratio) as published in wood handbooks and compiled by The Wood
# Database; Sapele from the USDA FPL tropical fact sheet. None = no published figure (the detail
# screen hides that row).
# green: typical density of fresh-felled wood, kg/m3 (European forestry tables / FPL sheets).
# bark: bark share of the log volume, % (typical figures of European log scaling tables).
# cat: model key of the standing-tree calculator (TimberCalculator.volumeBySpecies), else None.
COLS = ("id", "botanical", "alt", "tall", "diam", "url", "sg", "sg12", "janka", "mor", "moe",
        "crush", "rad", "tan", "vol", "tr", "bark", "green", "cat")
SPECIES = [
    # softwoods
    (110201, "Picea abies", "Norway spruce, European spruce", "35 - 55", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Picea_abies", 0.32, 0.41, 380, 63.0, 9.70, 35.5, 3.9, 8.2, 12.9, 2.1,
     10, 780, "smrk"),
    (100101, "Abies alba", "European silver fir", "30 - 46", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Abies_alba", 0.32, 0.42, 320, 66.1, 8.28, 41.0, 4.0, 8.7, 12.8, 2.2,
     11, 900, "jedle"),
    (110901, "Pseudotsuga menziesii", "Douglas-fir", "60 - 75", "1.5 - 2",
     "https://en.wikipedia.org/wiki/Pseudotsuga_menziesii", 0.45, 0.51, 620, 86.2, 12.17, 47.9, 4.5, 7.3, 11.6, 1.6,
     13, 700, "douglaska"),
    (110301, "Pinus sylvestris", "Scots pine, European redwood", "20 - 35", "0.6 - 1",
     "https://en.wikipedia.org/wiki/Pinus_sylvestris", 0.39, 0.55, 540, 83.3, 10.08, 41.5, 5.2, 8.3, 13.6, 1.6,
     13, 850, "borovice"),
    (107901, "Larix decidua", "European larch", "25 - 45", "0.4 - 1",
     "https://en.wikipedia.org/wiki/Larix_decidua", 0.48, 0.58, 740, 99.0, 13.80, 55.0, 3.3, 7.8, None, 2.4,
     17, 800, "modrin"),
    (110302, "Pinus strobus", "Eastern white pine, Weymouth pine", "20 - 30", "0.6 - 1.2",
     "https://en.wikipedia.org/wiki/Pinus_strobus", 0.34, 0.40, 380, 59.3, 8.55, 33.1, 2.1, 6.1, 8.2, 2.9,
     12, 577, None),
    # hardwoods
    (211401, "Quercus robur", "English oak, pedunculate oak", "25 - 35", "1 - 2",
     "https://en.wikipedia.org/wiki/Quercus_robur", 0.56, 0.68, 1120, 97.1, 10.47, 47.3, 4.5, 9.7, 14.2, 2.2,
     16, 1040, "dub"),
    (205401, "Fagus sylvatica", "European beech", "30 - 40", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Fagus_sylvatica", 0.53, 0.71, 1450, 110.1, 14.31, 57.0, 5.7, 11.6, 17.3, 2.0,
     6, 1000, "buk"),
    (202301, "Carpinus betulus", "European hornbeam", "15 - 20", "0.6 - 1",
     "https://en.wikipedia.org/wiki/Carpinus_betulus", 0.53, 0.74, 1630, 110.4, 12.10, 50.5, 6.8, 11.5, 18.4, 1.7,
     6, 1050, "habr"),
    (205601, "Fraxinus excelsior", "European ash", "20 - 35", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Fraxinus_excelsior", 0.56, 0.68, 1450, 103.0, 12.00, 50.0, 5.7, 9.4, 15.1, 1.6,
     11, 920, "jasan"),
    (211501, "Robinia pseudoacacia", "Black locust, false acacia", "20 - 30", "0.6 - 1",
     "https://en.wikipedia.org/wiki/Robinia_pseudoacacia", 0.66, 0.77, 1700, 133.8, 14.14, 70.3, 4.6, 7.2, 10.2, 1.6,
     17, 900, "akat"),
    (201501, "Betula pendula", "Silver birch", "20 - 30", "0.3 - 0.6",
     "https://en.wikipedia.org/wiki/Betula_pendula", 0.50, 0.64, 1210, 114.3, 13.96, None, None, None, None, None,
     12, 900, "briza"),
    (200701, "Alnus glutinosa", "Black alder, common alder", "20 - 25", "0.3 - 0.6",
     "https://en.wikipedia.org/wiki/Alnus_glutinosa", 0.38, 0.50, 650, 75.9, 8.99, 42.2, 5.0, 9.0, 14.0, 1.8,
     11, 820, "olse"),
    (210401, "Populus nigra", "Black poplar, Lombardy poplar", "20 - 30", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Populus_nigra", 0.33, 0.39, 460, 63.6, 7.21, 36.0, 4.0, 9.3, 12.3, 2.3,
     14, 800, "topol"),
    # tropical
    (300100, "Tectona grandis", "Teak, Burmese teak", "30 - 40", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Teak", 0.55, 0.66, 1070, 97.1, 12.28, 54.8, 2.6, 5.3, 7.2, 2.0,
     12, 850, None),
    (300200, "Swietenia macrophylla", "Honduran mahogany, big-leaf mahogany", "46 - 60", "1 - 2",
     "https://en.wikipedia.org/wiki/Swietenia_macrophylla", 0.52, 0.59, 900, 80.8, 10.06, 46.6, 2.9, 4.3, 7.5, 1.5,
     10, 880, None),
    (300300, "Entandrophragma cylindricum", "Sapele, sapelli", "45 - 60", "1 - 1.8",
     "https://en.wikipedia.org/wiki/Entandrophragma_cylindricum", 0.55, 0.62, 1500, 111.0, 11.72, 60.4, 4.6, 7.4, 14.0, 1.6,
     10, 900, None),
    (300400, "Milicia excelsa", "Iroko, African teak", "30 - 40", "1 - 1.5",
     "https://en.wikipedia.org/wiki/Milicia_excelsa", 0.55, 0.66, 1260, 87.6, 9.38, 54.0, 2.8, 3.8, 8.8, 1.4,
     10, 880, None),
    (300500, "Handroanthus serratifolius", "Ipe, Brazilian walnut, lapacho", "30 - 40", "0.6 - 1.2",
     "https://en.wikipedia.org/wiki/Handroanthus_serratifolius", 0.91, 1.10, 3510, 177.0, 22.07, 93.8, 5.9, 7.2, 12.4, 1.2,
     8, 1200, None),
]

BDU_KG = 2400 * 0.45359237   # bone-dry unit: 2,400 lb of oven-dry wood
SHORT_TON_KG = 2000 * 0.45359237


def txt(v, fmt="{}"):
    return None if v is None else fmt.format(v)


def bdu_figures(sg, green):
    """Pulp/chip conversions from basic specific gravity (oven-dry kg per m3 of green wood = sg*1000)
    and green density: m3 of green wood per BDU and per BDMT (1 oven-dry tonne), green short tons
    per BDU, green tonnes per BDU and per BDMT."""
    dry = sg * 1000.0
    ratio = green / dry                     # green mass per unit of oven-dry mass
    return ("%.2f" % (BDU_KG / dry), "%.2f" % (1000.0 / dry), "%.2f" % (BDU_KG * ratio / SHORT_TON_KG),
            "%.2f" % (BDU_KG * ratio / 1000.0), "%.2f" % ratio)


def absolute_humidity(t_c, rh_pct):
    """g of water vapour per m3 of air: Magnus formula (over water) for the saturation pressure."""
    es_hpa = 6.112 * math.exp(17.62 * t_c / (243.12 + t_c))
    e_pa = es_hpa * 100.0 * rh_pct / 100.0
    return e_pa / (461.5 * (t_c + 273.15)) * 1000.0


def emc(t_c, rh_pct):
    """Equilibrium moisture content of wood, %: Hailwood-Horrobin fit of the USDA Wood Handbook."""
    t = t_c * 9.0 / 5.0 + 32.0
    h = rh_pct / 100.0
    w = 330 + 0.452 * t + 0.00415 * t * t
    k = 0.791 + 4.63e-4 * t - 8.44e-7 * t * t
    k1 = 6.34 + 7.75e-4 * t - 9.35e-5 * t * t
    k2 = 1.09 + 2.84e-2 * t - 9.04e-5 * t * t
    kh = k * h
    return 1800.0 / w * (kh / (1 - kh) + (k1 * kh + 2 * k1 * k2 * kh * kh) / (1 + k1 * kh + k1 * k2 * kh * kh))


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    c = db.cursor()
    c.execute("CREATE TABLE android_metadata (locale TEXT)")
    c.execute("INSERT INTO android_metadata VALUES ('en_US')")

    c.execute("""CREATE TABLE com_woods (
        i_id_wood INTEGER PRIMARY KEY, t_botanical TEXT NOT NULL, t_altenative TEXT,
        t_tree_size_tall TEXT, t_trunk_diameter TEXT, t_url1 TEXT,
        t_specific_gravity TEXT, t_specific_gravity_12_MC TEXT, t_janka_hardness TEXT,
        t_modulus_of_rupture TEXT, t_elastic_modulus TEXT, t_crushing_strength TEXT,
        t_radial TEXT, t_tangential TEXT, t_volumetric TEXT, t_tr_ratio TEXT,
        t_bark_log_wood_volume TEXT, t_green TEXT, t_cat TEXT,
        t_bdu TEXT, t_bdmt TEXT, t_ton_bdu TEXT, t_tonne_bdu TEXT, t_tonne_bdmt TEXT)""")
    for row in SPECIES:
        s = dict(zip(COLS, row))
        c.execute("INSERT INTO com_woods VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                  (s["id"], s["botanical"], s["alt"], s["tall"], s["diam"], s["url"],
                   txt(s["sg"], "{:.2f}"), txt(s["sg12"], "{:.2f}"), txt(s["janka"]),
                   txt(s["mor"], "{:.1f}"), txt(s["moe"], "{:.2f}"), txt(s["crush"], "{:.1f}"),
                   txt(s["rad"], "{:.1f}"), txt(s["tan"], "{:.1f}"), txt(s["vol"], "{:.1f}"),
                   txt(s["tr"], "{:.1f}"), txt(s["bark"]), txt(s["green"]), s["cat"])
                  + bdu_figures(s["sg"], s["green"]))

    pcols = ["per%d" % p for p in range(10, 101, 10)]
    c.execute("CREATE TABLE com_huminidy (temp INTEGER PRIMARY KEY, %s)" % ", ".join(p + " REAL" for p in pcols))
    for t in range(-10, 31, 2):
        c.execute("INSERT INTO com_huminidy VALUES (%s)" % ",".join("?" * (len(pcols) + 1)),
                  [t] + [round(absolute_humidity(t, p), 2) for p in range(10, 101, 10)])

    temps = list(range(10, 91, 5))
    c.execute("CREATE TABLE com_huminidy_wood (hum INTEGER PRIMARY KEY, %s)"
              % ", ".join("temp%d REAL" % t for t in temps))
    for h in range(25, 91, 5):
        c.execute("INSERT INTO com_huminidy_wood VALUES (%s)" % ",".join("?" * (len(temps) + 1)),
                  [h] + [round(emc(t, h), 1) for t in temps])

    c.execute("PRAGMA user_version = 2")
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
