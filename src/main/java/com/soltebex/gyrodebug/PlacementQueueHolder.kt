/*
 * Holds one process-wide, replaceable queue of PlacementInfo that the debug activity reads to
 * build its placements view.
 */
package com.soltebex.gyrodebug

import com.soltebex.util.PlacementInfo
import java.util.LinkedList
import java.util.Queue

object PlacementQueueHolder {
    var placements: Queue<PlacementInfo> = LinkedList()
}
