/*
 * Holds one package's blocking settings; the constructor reads its display label from
 * PackageManager, so a package name that is not installed throws.
 */
package com.caltetor.mindfulpauseandroid.data

import android.content.pm.PackageManager

class BlockedApp(
    val name: String,
    pm: PackageManager
)
{
    var expanded: Boolean = false
    var lastVisited: Long = 0
    var commonName: String = pm.getApplicationLabel(
        pm.getApplicationInfo(
            name,
            0
        )
    ).toString()
    var isBlocked: Boolean = true

    var unlockedTime: Int = 180000
    var waitTime: Int = 10000
}
