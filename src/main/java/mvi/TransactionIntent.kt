/*
 * User intents that load or share the transaction with the given id.
 */
package mvi

sealed class TransactionIntent {
    data class Load(val transactionId: Long) : TransactionIntent()
    data class Share(val transactionId: Long) : TransactionIntent()
}
