/*
 * Stand-in for the SDK framework, the host that loads this module: its service registry. The host registers each
 * module's service under its interface; the framework's own network service is there from the start.
 */
package com.bytedance.ttgame.framework.module.spi

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    init {
        registerService(IRetrofitService::class.java, RetrofitService())
    }

    fun <T : Any> registerService(api: Class<T>, service: T) {
        services[api] = service
    }

    fun <T> getService(api: Class<T>): T? = api.cast(services[api])
}
