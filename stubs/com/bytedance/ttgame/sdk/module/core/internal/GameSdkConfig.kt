/*
 * Stand-in for the SDK core's configuration: the id of this SDK install, made once per run.
 */
package com.bytedance.ttgame.sdk.module.core.internal

import java.util.UUID

object GameSdkConfig {
    private val uniqueId = UUID.randomUUID().toString()

    fun getUniqueId() = uniqueId
}
