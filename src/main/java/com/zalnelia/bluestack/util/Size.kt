/*
 * Holds an integer width and height as an immutable value compared by content.
 */
package com.zalnelia.bluestack.util

data class Size(val width: Int, val height: Int)
