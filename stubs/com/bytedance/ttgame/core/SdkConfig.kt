/*
 * Stand-in for the SDK core's configuration of the game that hosts it.
 */
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
