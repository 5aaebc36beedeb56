/*
 * Fixed set of seven singleton screens, so a when over Screen can be exhaustive.
 */
package com.pritera.shcccd

sealed class Screen {
    object Login : Screen()
    object Registration : Screen()
    object Success : Screen()
    object Attendance : Screen()
    object StudentInfo : Screen()
    object Conduct : Screen()
    object Assessment : Screen()
}
