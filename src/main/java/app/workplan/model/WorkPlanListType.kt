package app.workplan.model

import com.google.gson.reflect.TypeToken
import model.WorkplanItem

/**
 * Empty subclass that fixes the generic argument for TypeToken, read by getType().
 */
class WorkPlanListType: TypeToken<List<WorkplanItem>>() {
}
