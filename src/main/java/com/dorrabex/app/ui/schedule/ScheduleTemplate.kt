/*
 * Value holder for a named template with integer start and end values and a days string; it is
 * internal to the module.
 */
package com.dorrabex.app.ui.schedule

internal data class ScheduleTemplate(
    val name  : String,
    val start : Int,
    val end   : Int,
    val days  : String
)
