/*
 * Maps a raw log tag to a BlueStack-prefixed tag built from its last segment.
 */
package com.zalnelia.bluestack.logger

object LogTagFormatter {
    fun formatTag(tag: String): String {
        val subTag = tag.replace("...", ":").split(":").lastOrNull()
        // For example, "Ads:MNGBanner" becomes "BlueStack:Banner".
        return if (subTag == "MNG-Ads-SDK" || subTag == null) {
            "BlueStack"
        } else {
            "BlueStack:${subTag.replace("MNG", "")}"
        }
    }
}
