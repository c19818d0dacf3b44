/*
 * Declares counting, lookup, deletion, saving, name listing and index queries for SettingEntity
 * records keyed by name.
 */
package storage

import entity.SettingEntity

interface SettingsDao {

    fun count(): Int

    fun findByName(name: String): SettingEntity?

    fun deleteByName(name: String): Int

    fun save(setting: SettingEntity)

    fun getNames(): List<String>

    fun indexOfKey(name: String): Int

}
