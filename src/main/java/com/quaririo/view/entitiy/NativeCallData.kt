/*
 * A data class holding one mutable status code with value-based equality.
 */
package com.quaririo.view.entitiy

data class NativeCallData (
    var status:Int
)
