/*
 * A mutable record of eight string fields, which AuthStatus holds as its current value.
 */
package com.quaririo.data

class AuthData(
    var authCid: String,
    var authCountryCode: String,
    var authDistributorId: String,
    var authBirthDate: String,
    var authUserName: String,
    var authGender: String,
    var authType: String,
    var authValidCode: String
)
