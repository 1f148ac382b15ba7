/*
 * For disease types 600, 500 and 100, this counts the current subcenter's records through
 * IncentiveQueries and writes a code into the matching field of the program's nested incentive
 * data. The screening checks compare this financial year's screened count with a yearly target
 * from calculateTargetShare. If that test fails, they compare the caller's month count with a
 * twelfth of the target. The period checks express the selected month's completed follow-ups as a
 * percentage of an earlier count and place it against baseline and threshold. Every write goes
 * through null-checked calls, so a null link in the chain leaves the field unchanged.
 */
package app.incentive

import app.compare.IncentiveComparisons
import app.incentive.IncentiveQueries.calculateTargetShare
import app.incentive.IncentiveQueries.countFollowUpsForMonth
import app.incentive.IncentiveQueries.countReferralScreeningsForPeriod
import app.incentive.IncentiveQueries.countScreeningsBeforeMonth
import app.incentive.IncentiveQueries.countScreenedPatientsThisFinancialYear
import app.incentive.IncentiveQueries.toMonthlyShare
import app.metrics.PercentageCalculator.calculatePercentage
import app.util2.ScreeningUtils
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics

// Sets the status code (G, A or O) of each NCD incentive indicator of a program.
object IncentiveStatusUpdater {

/**
 * Gives G when IncentiveComparisons.isAtLeast holds for the year count against the annual target,
 * or for screenedCount against the monthly target, and A otherwise. For example, a population of
 * 1200 at 25 percent gives 300 a year and 25 a month.
 */
fun applyIndicatorStatus600(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    val subcenterId = ScreeningUtils.subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 600)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    // The count arrives as a string and needs toInt. annualTarget is never null here, because
    // numerator is a non-null Int.
    if (IncentiveComparisons.isAtLeast(screenedThisYear.toInt(), annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "G"
    } else if (IncentiveComparisons.isAtLeast(screenedCount, monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "A"
    }
}

/**
 * threshold and baseline arrive as strings and are converted with toInt. A non-numeric value
 * throws NumberFormatException, while a null stays null and is passed to IncentiveComparisons as
 * is.
 */
fun applyIndicatorStatusWithPeriod600(mProgram: ProgramMetrics, threshold: String?, baseline: String?, selectedYear: Int, selectedMonth: Int) {
    val subcenterId = ScreeningUtils.subcenter.id
    val followUps    = countFollowUpsForMonth(subcenterId, 600, selectedYear, selectedMonth)
    val subcenterId2 = ScreeningUtils.subcenter.id
    val screened     = countScreeningsBeforeMonth(subcenterId2, 600, selectedYear, selectedMonth)
    // Follow-ups completed in the selected month are divided by individuals screened before that
    // month, so a percentage above 100 is possible.
    val value = calculatePercentage(followUps.toInt(), screened.toInt())

    // The O band is tested first. With baseline 40 and threshold 60, a value of 50 gives O, 60 or
    // more gives G, and less than 40 gives A.
    if (IncentiveComparisons.isAtLeast(value, baseline?.toInt()) && IncentiveComparisons.isBelow(value, threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "O"
    } else if (IncentiveComparisons.isAtLeast(value, threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "A"
    }
}

/**
 * Same rule as the 600 version, using counts for disease 500 and writing to htnScreened.
 */
fun applyIndicatorStatus500(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    val subcenterId = ScreeningUtils.subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 500)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    if (IncentiveComparisons.isAtLeast(screenedThisYear.toInt(), annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "G"
    } else if (IncentiveComparisons.isAtLeast(screenedCount, monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "A"
    }
}

/**
 * Same banding as the 600 period check, but the denominator is the referral count before the month
 * rather than the treatment count, and the code goes to htnTreatment.
 */
fun applyIndicatorStatusWithPeriod500(mProgram: ProgramMetrics, threshold: String?, baseline: String?, selectedYear: Int, selectedMonth: Int) {
    val subcenterId = ScreeningUtils.subcenter.id
    val followUpCount  = countFollowUpsForMonth(subcenterId, 500, selectedYear, selectedMonth)
    val subcenterId2   = ScreeningUtils.subcenter.id
    val referralCount  = countReferralScreeningsForPeriod(subcenterId2, 500, selectedYear, selectedMonth)
    val value = calculatePercentage(followUpCount.toInt(), referralCount.toInt())

    if (IncentiveComparisons.isAtLeast(value, baseline?.toInt()) && IncentiveComparisons.isBelow(value, threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "O"
    } else if (IncentiveComparisons.isAtLeast(value, threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "A"
    }
}

/**
 * Screening rule for disease 100, writing to oralScreened.
 */
fun applyIndicatorStatus100(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    val subcenterId = ScreeningUtils.subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 100)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    if (IncentiveComparisons.isAtLeast(screenedThisYear.toInt(), annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "G"
    } else if (IncentiveComparisons.isAtLeast(screenedCount, monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "A"
    }
}
}
