/*
 * A mutable record of a country's locale, dialing code, name and flag; CountryStatus reads the
 * last three.
 */
package com.quaririo.data

class CountryData(
    var locale: String,
    var countryCode: String,
    var countryName: String,
    var countryFlag: String,
)
