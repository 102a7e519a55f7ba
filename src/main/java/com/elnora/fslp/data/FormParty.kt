/*
 * Groups a form party's phone, name and ID strings, each defaulting to empty.
 */
package com.elnora.fslp.data

data class FormParty(val phone: String = "", val phone_masked: String = "",
                     val legal_name: String = "", val id_no: String = "")
