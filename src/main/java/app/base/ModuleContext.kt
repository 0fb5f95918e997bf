package app.base

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

/**
 * 框架加载模块时交给 Lifecycle.onInit 的上下文
 */
class ModuleContext(val context: Context?, val sdkConfig: SdkConfig?)
