/*
 * Defines the sweeps table, with one row per root and id holding a saved time, summary text and
 * value text.
 */
package com.altatix.warnings.store

import org.jetbrains.exposed.v1.core.Table

object SweepTable : Table("sweeps") {
    val root = text("root")
    val id = text("id")
    val savedAt = long("saved_at")
    val summary = text("summary")
    val value = text("value")

    override val primaryKey = PrimaryKey(root, id)
}
