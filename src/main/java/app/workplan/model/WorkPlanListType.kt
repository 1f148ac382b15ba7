package app.workplan.model

import r7.a_2
import workplan.WorkPlanModel

/**
 * Empty subclass that fixes the generic argument for a_2, read by e().
 */
class WorkPlanListType: a_2<List<WorkPlanModel>>() {
}
