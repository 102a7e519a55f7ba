/*
 * Holds a publish result where id, verify_code, error and hint may each be null.
 */
package com.elnora.fslp.data

data class BizPublishResp(val id: String? = null, val verify_code: String? = null,
                          val error: String? = null, val hint: String? = null)
