/*
 * Stand-in for the SDK framework's build flavour: the system property gsdk.flavor, "i18n" for the overseas build.
 */
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor(): Boolean = System.getProperty("gsdk.flavor") == "i18n"
