/*
 * Defines the sweep_fixes table, storing one text value per root, sweep and path, which together
 * form the primary key.
 */
package com.altatix.warnings.store

import org.jetbrains.exposed.v1.core.Table

object SweepFixTable : Table("sweep_fixes") {
    val root = text("root")
    val sweep = text("sweep")
    val path = text("path")
    val value = text("value")

    override val primaryKey = PrimaryKey(root, sweep, path)
}
