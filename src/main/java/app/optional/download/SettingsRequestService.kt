package app.optional.download

import com.bytedance.news.common.settings.api.RequestService
import com.bytedance.news.common.settings.api.Response
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import org.json.JSONException
import org.json.JSONObject

class SettingsRequestService : RequestService {

    companion object {
        private const val CHANNEL_NAME = "gsdk"
    }

    override fun request(): Response {
        val service =
            ModuleManager.getService(IRetrofitService::class.java)
        val resp: Response
        val retrofit = service!!.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
        val call = retrofit.create(SettingsApi::class.java).fetchSettings(true, CHANNEL_NAME)
        var response: SettingsResponse? = null
        try {
            response = call.execute().body()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (response?.data != null && response.isSuccess()) {
            resp = response.toResponse()!!
        } else {
            resp = Response().also {
                it.success = false
            }
        }
        return resp
    }

    private fun SettingsResponse.toResponse(): Response? {
        val setting = this
        return setting.data?.let {
            val response = Response()
            try {
                val settings =
                    if (it.settings != null) JSONObject(it.settings.toString()) else JSONObject()
                response.success = setting.isSuccess()
                response.settingsData = SettingsData(settings, null)
                val info = if (it.vidInfo != null) JSONObject(it.vidInfo.toString())
                else JSONObject()
                response.vidInfo = info
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            response
        }
    }
}
