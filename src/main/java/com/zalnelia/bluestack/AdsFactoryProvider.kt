/*
 * Builds a new SolteBexFactory for a given context, one per caller.
 */
package com.zalnelia.bluestack

import android.content.Context
import com.soltebex.SolteBexFactory

object AdsFactoryProvider {
  fun createFactory(context: Context): SolteBexFactory {
    return SolteBexFactory(context)
  }
}
