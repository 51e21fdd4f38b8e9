/*
 * A data class carrying one mutable ringing flag, with value-based equality and copy.
 */
package com.quaririo.view.entitiy

data class  BridgeRingerData (
    var isRinging: Boolean
)
