/*
 * Wraps a mutable action status code in a plain class, so two instances compare by identity.
 */
package com.quaririo.view.entitiy

class CallActionData (
    var actionStatus: Int
)
