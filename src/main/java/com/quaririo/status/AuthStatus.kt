/*
 * An enum singleton holding the current AuthData, which update replaces or clears with null.
 */
package com.quaririo.status

import com.quaririo.data.AuthData

enum class AuthStatus {
    INSTANCE;

    private var mAuthData: AuthData? = null

    fun update(authData: AuthData?) {
        mAuthData = authData
    }
    
}
