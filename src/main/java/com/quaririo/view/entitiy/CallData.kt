/*
 * Groups a call's status code, id and number into a mutable data class.
 */
package com.quaririo.view.entitiy

data class CallData(
    var callStatus:Int,
    var callId:Int,
    var callNumber:String
)
