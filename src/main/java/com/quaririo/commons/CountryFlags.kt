/*
 * Lowercase two-letter codes for the same four countries as the dialing prefixes.
 */
package com.quaririo.commons

const val COUNTRY_CODE_CHINA = "cn"
const val COUNTRY_CODE_JAPAN = "jp"
const val COUNTRY_CODE_KOREA = "kr"
const val COUNTRY_CODE_USA= "us"
