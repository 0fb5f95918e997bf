/*
 * Gson model of the settings reply, holding a message that marks success when it equals "success"
 * ignoring case, and a data block with untyped settings and vid_info.
 */
package app.optional.download

import com.google.gson.annotations.SerializedName

class SettingsResponse {
    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: Data? = null

    fun isSuccess(): Boolean {
        // A null message counts as failure.
        return message.equals("success", ignoreCase = true)
    }

    class Data {
        @SerializedName("settings")
        var settings: Any? = null

        @SerializedName("vid_info")
        var vidInfo: Any? = null
    }
}
