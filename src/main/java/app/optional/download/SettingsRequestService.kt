/*
 * Fetches settings from the GSDK server for the settings library. request builds a Retrofit client
 * through the registered IRetrofitService and calls SettingsApi.fetchSettings synchronously with
 * channel "gsdk". It then converts the parsed SettingsResponse into the library's Response. A
 * failed call, missing data or a non-success message yields a Response with success false.
 */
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
        // The !! throws if no IRetrofitService is registered with ModuleManager.
        val retrofit = service!!.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
        val call = retrofit.create(SettingsApi::class.java).fetchSettings(true, CHANNEL_NAME)
        var response: SettingsResponse? = null
        try {
            response = call.execute().body()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return if (response?.data != null && response.isSuccess()) {
            // toResponse returns null only when data is null, which the condition has already
            // excluded.
            response.toResponse()!!
        } else {
            Response().also {
                it.success = false
            }
        }
    }

    private fun SettingsResponse.toResponse(): Response? {
        return data?.let {
            val response = Response()
            try {
                val settings =
                    if (it.settings != null) JSONObject(it.settings.toString()) else JSONObject()
                response.success = isSuccess()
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
