/*
 * Wraps a list of contract rows, defaulting to an empty list.
 */
package com.elnora.fslp.data

data class ContractsResp(
    val contracts: List<ContractRow> = emptyList()
)
