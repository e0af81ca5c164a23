/*
 * Holds the targeting values for one ad request and copies them into an MNGPreference when the
 * request is built.
 */
package com.zalnelia.bluestack

import android.location.Location
import com.soltebex.util.MNGGender
import com.soltebex.util.MNGPreference

/**
 * Targeting for one ad request. Unset values send nothing.
 *
 * @property consentFlag how the user agreed to share the location (see MNGPreference.setLocation)
 */
class RequestOptions(
  val age: Int = -1,
  val gender: MNGGender = MNGGender.MNGGenderUnknown,
  val keyword: String? = null,
  val contentUrl: String? = null,
  val location: Location? = null,
  val consentFlag: Int = 1,
) {
  /**
   * Copies every field, the -1, unknown and null defaults included; only the location is skipped
   * when null.
   */
  internal fun toMNGPreference(): MNGPreference {
    val preference = MNGPreference()
    preference.age = age
    preference.gender = gender
    preference.setKeyword(keyword)
    preference.contentUrl = contentUrl
    if (location != null) {
      preference.setLocation(location, consentFlag, null)
    }
    return preference
  }
}
