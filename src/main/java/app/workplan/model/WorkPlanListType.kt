package app.workplan.model

import com.google.gson.reflect.TypeToken
import model.WorkplanItem as WorkPlanModel

/**
 * Empty subclass that fixes the generic argument for TypeToken, read by getType().
 */
class WorkPlanListType: TypeToken<List<WorkPlanModel>>() {
}
