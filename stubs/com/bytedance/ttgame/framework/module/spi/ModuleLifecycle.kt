/*
 * Stand-in for the SDK framework, the host that loads this module: what it calls when it starts a module.
 */
package com.bytedance.ttgame.framework.module.spi

import app.base.ModuleContext

interface ModuleLifecycle {
    fun onInit(subModuleContext: ModuleContext)
}
