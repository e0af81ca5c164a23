package com.zalnelia.bluestack.banner

import android.util.AttributeSet

internal object AttributeReader {
  /**
   * Reads the attribute from the app namespace (res-auto), as written in layout XML.
   */
  fun readAdSize(attributeSet: AttributeSet): AdSize {
    val adSize = attributeSet.getAttributeValue(
      "http://schemas.android.com/apk/res-auto",
      "adSize"
    )
    return AdSize.fromName(adSize)
  }

  /**
   * An absent attribute gives an empty id, to be set in code before load.
   */
  fun readPlacementId(attributeSet: AttributeSet): String {
    val placementId = attributeSet.getAttributeValue(
      "http://schemas.android.com/apk/res-auto",
      "placementId"
    )
    return placementId ?: ""
  }
}
