/*
 * One-off effect that carries the transaction whose text is to be shared.
 */
package mvi

import entity.TransactionEntity

sealed class TransactionEffect {
    data class Share(val transaction: TransactionEntity) : TransactionEffect()
}
