/*
 * International dialing prefixes, each with a leading plus, for four countries.
 */
package com.quaririo.commons

const val CODE_CHINA: String = "+86"
const val CODE_JAPAN: String = "+81"
const val CODE_KOREA: String = "+82"
const val CODE_USA: String = "+1"
