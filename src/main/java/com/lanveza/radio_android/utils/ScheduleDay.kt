/*
 * Enumerates three relative days: the day before today, today and the day after.
 */
package com.lanveza.radio_android.utils

enum class ScheduleDay { YESTERDAY, TODAY, TOMORROW }
