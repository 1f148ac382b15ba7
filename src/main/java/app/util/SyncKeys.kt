package app.util

/**
 * Holds the short string keys used for menstrual-history fields, read through static getters.
 * Callers must use these exact spellings when reading or writing those values.
 */
object SyncKeys {
    @JvmStatic
    val menarcheKey = "menrch"

    @JvmStatic
    val menopauseKey = "menopause"

    @JvmStatic
    val menarcheDurationKey = "menrchDrtn"

    @JvmStatic
    val pregnantKey = "prgnt"

    @JvmStatic
    val lactatingKey = "lctatng"

    @JvmStatic
    val regularPeriodsKey = "rglrPrds"

    @JvmStatic
    val lmpDateKey = "lmpDate"

    @JvmStatic
    val bleedingNormalKey = "bldngNrml"

    @JvmStatic
    val bleedingHeavyKey = "bldngHvy"

    @JvmStatic
    val bleedingClotsKey = "bldngClts"

    @JvmStatic
    val bleedingPainKey = "bldngPain"

    @JvmStatic
    val menstrualRemarksKey = "menstrRmrks"
}
