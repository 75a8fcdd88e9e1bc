/*
 * Broadcast message from the cloud, which may flag an update or a forced update; every field has a
 * default.
 */
package com.belnelor.moneymanager.sync

data class CloudBroadcastInfo(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val updateUrl: String = "",
    val targetVersion: String = "1.1",
    val isUpdate: Boolean = false,
    val isForceUpdate: Boolean = false,
    val active: Boolean = false
)
