/*
 * Screen state: whether loading is in progress, and the transaction shown.
 */
package mvi

import entity.TransactionEntity

data class TransactionState(val isLoading: Boolean, val transaction: TransactionEntity)
