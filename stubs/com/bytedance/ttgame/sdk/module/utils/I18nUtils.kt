/*
 * Stand-in for the SDK's region check: the system property gsdk.region, "us" for America.
 */
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    fun isAmerica(): Boolean = System.getProperty("gsdk.region") == "us"
}
