/*
 * Holds the string keys that name fields of the CBAC form, gathered in one singleton so every
 * reader and writer of a field uses the same spelling. Each key is a plain string, and many differ
 * from their property names (for example historyTb is "hstryTB" and smoking is "smkng"). Callers
 * should therefore reference the property and never retype the key.
 */
package app.cbac

object CbacFieldNames
{
    val weightLoss = "weight_loss"
    val nightSweat = "night_sweat"
    val antiTb = "antiTB"
    val familyTb = "familyTB"
    val historyTb = "hstryTB"
    val ulcerPalmSole = "ulcerPalmSole"
    val tinglingPalmSole = "tinglingPalmSole"
    val eyePain = "eyePain"
    val diffReading = "diffReading"
    val eyeRedness = "eyeRedness"
    val diffHearing = "diffHearing"
    val blurredVision = "blurredVision"
    val historyFits = "hstryfits"
    // @JvmStatic lets Java call CbacFieldNames.getDiffOpenMouth() directly; properties without it
    // need the INSTANCE route.
    @JvmStatic val diffOpenMouth = "diffopengmouth"
    @JvmStatic val ulcerOrPatch = "ulcerorpatch"
    @JvmStatic val oralUlcer = "oralUlcer"
    val oralGrowth = "oralGrowth"
    @JvmStatic val oralPatch = "oralPatch"
    val oralChewPain = "oralChewPain"
    @JvmStatic val toneOfVoice = "toneofvoice"
    val skinNodule = "skinNodule"
    val skinPatch = "skinPatch"
    val skinThickened = "skinThickened"
    val lossSensation = "lossSensation"
    val clawingHandFeet = "clawingHandFeet"
    val tinglingHandFeet = "tinglingHandFeet"
    val inabilityCloseEyelid = "inabltyClsEyelid"
    val diffHolding = "diffHolding"
    val diffWalking = "diffWalking"
    // Keys from here to healthPrimaryKey hold form bookkeeping (a flag, a version, editor details,
    // a date and a key) rather than symptom answers.
    val isNewCbac = "isNewCBAC"
    val cbacVersion = "cbacVersion"
    val anmEdited = "anmEdited"
    val anmName = "anmName"
    @JvmStatic val cbacCurDate = "cbacCurDate"
    val leprosy = "leprosy"
    val copd = "copd"
    val epilepsy = "epilepsy"
    val eye = "eye"
    val ear = "ear"
    val elderly = "elderly"
    val healthPrimaryKey = "healthPrimaryKey"
    @JvmStatic val bloodStrainedNipple = "bldstrainednipple"
    @JvmStatic val lmpBreast = "lmpBrst"
    @JvmStatic val sizeOfBreast = "sizeofbrst"
    val tb = "tb"
    val shortnessOfBreath = "srtnessofbreath"
    val coughingMoreTwoWeeks = "coughingmore2weeks"
    val bloodInSputum = "bldinsputum"
    val fever = "fever"
    @JvmStatic val bloodDuringPeriod = "blddurngperiod"
    @JvmStatic val bloodAfterMenopause = "bldaftermenopause"
    @JvmStatic val bloodAfterIntercourse = "bldafterintercourse"
    @JvmStatic val foulSmellVaginal = "faulsmellveginal"
    val alzheimerSymptoms = "alzheimerSymp"
    val unsteadyStandWalk = "unstdyStandWalk"
    val physicalDisabilityMovement = "phyDisbltyMvmnt"
    val dailyActivityHelp = "dailyActvtyHelp"


    // The three mental-health keys and mentalHealthScore are kept next to each other, apart from
    // the symptom keys above.
    val mentalHealth = "mentalHealth"
    val littlePleasure = "littlePleasure"
    val feelDepressed = "feelDepressed"
    val mentalHealthScore = "mentalHealthScore"


    // Keys from here on cover risk factors, scoring, disability and phone ownership; the cb_ keys
    // use underscores, unlike the camel-case keys elsewhere.
    val smoking = "smkng"
    val fuel = "fuel"
    val drinking = "drnkng"
    val fOther = "fOther"
    val waistCircumference = "wstCirmfnc"
    val cbCropeResidue = "cb_croperesidue"
    val minPhysicalActivities = "minPhyscalActvts"
    val cbBurningGarbage = "cb_burninggarbage"
    val familyHistory = "fmlyHstry"
    val cbSmokeGasDust = "cb_smoke_gas_dust"
    val disabilityType = "disabilityType"
    val disabilityTypeDesc = "disabilityTypeDesc"
    val score = "score"
    val mobileOwner = "mobileOwnr"
    val mobileOwnerDesc = "mobileOwnrDesc"
}
