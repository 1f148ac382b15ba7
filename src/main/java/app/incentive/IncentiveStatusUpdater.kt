package app.incentive

import app.calculation.calculatePercentage
import app.comparison.isAtLeast
import app.comparison.isBelow
import app.util2.ScreeningUtils.subcenter
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics

// Sets the status code (G, A or O) of each NCD incentive indicator of a program.

fun applyIndicatorStatus600(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    // The 600 passed to the queries picks the screening type and follow-up disease whose counts
    // feed this indicator.
    val subcenterId = subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 600)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    // Reaching the annual target gives "G" even when this month's count falls short of the monthly
    // share. A null annualTarget goes to isAtLeast unchanged.
    if (screenedThisYear.toInt().isAtLeast(annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening600?.status = "G"
    } else if (screenedCount.isAtLeast(monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening600?.status = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening600?.status = "A"
    }
}

fun applyIndicatorStatusWithPeriod600(mProgram: ProgramMetrics, threshold: String?, baseline: String?, selectedYear: Int, selectedMonth: Int) {
    val subcenterId = subcenter.id
    // This count always covers the current calendar month, whatever selectedYear and selectedMonth
    // say. Only the denominator uses the selected period.
    val followUps    = countFollowUpsForCurrentMonth(subcenterId, 600)
    val subcenterId2 = subcenter.id
    val screened     = countScreeningsBeforeMonth(subcenterId2, 600, selectedYear, selectedMonth)
    // Follow-ups completed this month are divided by individuals screened before the selected
    // month, so a percentage above 100 is possible.
    val value = calculatePercentage(followUps.toInt(), screened.toInt())

    // The band runs from baseline up to but not including threshold and gives "O". A value equal
    // to threshold falls through to "G".
    if (value.isAtLeast(baseline?.toInt()) && value.isBelow(threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp600?.status = "O"
    } else if (value.isAtLeast(threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp600?.status = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp600?.status = "A"
    }
}

fun applyIndicatorStatus500(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    val subcenterId = subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 500)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    if (screenedThisYear.toInt().isAtLeast(annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening500?.status = "G"
    } else if (screenedCount.isAtLeast(monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening500?.status = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening500?.status = "A"
    }
}

fun applyIndicatorStatusWithPeriod500(mProgram: ProgramMetrics, threshold: String?, baseline: String?, selectedYear: Int, selectedMonth: Int) {
    val subcenterId = subcenter.id
    val followUpCount  = countFollowUpsForCurrentMonth(subcenterId, 500)
    val subcenterId2   = subcenter.id
    // Unlike the 600 variant, the denominator here comes from the referral query, with its own set
    // of workflow actions.
    val referralCount  = countReferralScreeningsForPeriod(subcenterId2, 500, selectedYear, selectedMonth)
    val value = calculatePercentage(followUpCount.toInt(), referralCount.toInt())

    if (value.isAtLeast(baseline?.toInt()) && value.isBelow(threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp500?.status = "O"
    } else if (value.isAtLeast(threshold?.toInt())) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp500?.status = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.followUp500?.status = "A"
    }
}

fun applyIndicatorStatus100(mProgram: ProgramMetrics, targetPopulation: Int, numerator: Int, screenedCount: Int) {
    val subcenterId = subcenter.id
    val screenedThisYear = countScreenedPatientsThisFinancialYear(subcenterId, 100)
    val annualTarget = calculateTargetShare(targetPopulation, numerator)
    val monthlyTarget = toMonthlyShare(annualTarget)

    if (screenedThisYear.toInt().isAtLeast(annualTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening100?.status = "G"
    } else if (screenedCount.isAtLeast(monthlyTarget)) {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening100?.status = "G"
    } else {
        mProgram.programIncentiveMatics?.ncdIncentiveData?.screening100?.status = "A"
    }
}
