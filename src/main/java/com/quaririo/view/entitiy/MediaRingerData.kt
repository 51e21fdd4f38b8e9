/*
 * A data class with a single mutable ringing flag and value-based equality.
 */
package com.quaririo.view.entitiy

data class  MediaRingerData (
    var isRinging: Boolean
)
