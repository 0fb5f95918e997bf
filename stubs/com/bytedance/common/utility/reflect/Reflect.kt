/*
 * Stand-in for the vendor's utility library (com.bytedance.common.utility): calls a method by name.
 */
package com.bytedance.common.utility.reflect

class Reflect private constructor(private val target: Any) {
    companion object {
        @JvmStatic
        fun on(target: Any) = Reflect(target)
    }

    fun call(name: String, types: Array<Class<*>?>, args: Array<Any?>): Any? {
        val method = generateSequence<Class<*>>(target.javaClass) { it.superclass }
            .firstNotNullOf { type -> type.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.contentEquals(types) } }
        method.isAccessible = true
        return method.invoke(target, *args)
    }
}
