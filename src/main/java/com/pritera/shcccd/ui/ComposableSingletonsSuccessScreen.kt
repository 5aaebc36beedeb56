/*
 * Keeps three composable lambdas in one object so each is created once and can be passed as a slot
 * argument for icons or labels.
 */
package com.pritera.shcccd.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsSuccessScreen {
    /**
     * A null content description means screen readers announce nothing for this icon itself.
     */
    val logoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Logout,
            contentDescription = null
        )
    }

    /**
     * The fixed white tint overrides the surrounding content color.
     */
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = null,
            tint = Color.White
        )
    }

    /**
     * Both languages are in one hard-coded string, not a string resource.
     */
    val logoutText: @Composable () -> Unit = {
        Text(text = "Logout / 登出")
    }
}
