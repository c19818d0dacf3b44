/*
 * Declares lookups of TransactionEntity records by a set of keys, deletion by one id or many,
 * insertion and clearing.
 */
package storage

import entity.TransactionEntity

interface TransactionDao {
    fun findByKeys(tmpIdentifiers: Set<String>): List<TransactionEntity>

    fun deleteById(id: Long): Int

    fun deleteByIds(ids: List<Long>): Int

    fun insert(transaction: TransactionEntity)

    fun clear()
}
