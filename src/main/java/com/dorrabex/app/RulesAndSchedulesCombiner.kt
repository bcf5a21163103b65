package com.dorrabex.app

import com.dorrabex.app.data.local.AppRuleEntity
import com.dorrabex.app.data.local.ScheduleEntity

/**
 * Merges rule and schedule changes into a single Unit signal.
 */
class RulesAndSchedulesCombiner {

    // Every argument is ignored; combining the lists only turns any change into a Unit signal.
    suspend fun invoke(
        rules: List<AppRuleEntity>,
        schedules: List<ScheduleEntity>,
        tick: Unit,
    ) {
    }

}
