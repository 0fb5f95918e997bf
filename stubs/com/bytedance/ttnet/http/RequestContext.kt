/*
 * Stand-in for the network library: per-request options.
 */
package com.bytedance.ttnet.http

class RequestContext {
    @JvmField
    var throttle_net_speed: Long = 0L
}
