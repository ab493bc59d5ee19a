package com.altatix.warnings

import com.altatix.client.response.BuildUnitResponse

/**
 * The pure decisions behind scoping a sweep to part of the open folder.
 *
 * No IO, no filesystem: every call here is folder paths turned into other folder paths, and the
 * part that has to refuse a path that would walk out of the root.
 */
object SweepScope {

    /**
     * Turn a scope the caller named into one the server will accept, or refuse it.
     *
     * Backslashes become `/`, and empty and `.` segments are dropped. A scope that names a parent
     * is turned away rather than cleaned up.
     *
     * Empty is the root, and means the whole folder.
     */
    fun normal(scope: String): String {
        // For example, "./a\\b//c" becomes "a/b/c".
        val segments = scope.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (segments.any { it == ".." }) {
            throw SweepException(400, "That is outside the open folder.")
        }
        return segments.joinToString("/")
    }

    /**
     * Whether [path] is [scope] or something under it. Everything is under the root.
     */
    fun holds(scope: String, path: String): Boolean =
        scope.isEmpty() || path == scope || path.startsWith("$scope/")

    /**
     * The units a sweep of [scope] runs against: the ones under it.
     *
     * When none lie under it, it is the units that hold it, and of those only the nearest ones,
     * the ones with the longest folder.
     */
    fun units(units: List<BuildUnitResponse>, scope: String): List<BuildUnitResponse> {
        // With scope "a", unit "a/b" is under it but "ab" is not.
        val under = units.filter { holds(scope, it.dir) }
        if (under.isNotEmpty()) return under

        // Arguments are swapped here, so this finds units whose folder contains the scope; a unit
        // at the root holds every scope.
        val over = units.filter { holds(it.dir, scope) }
        // No unit holds the scope, so there is nothing to sweep and the list is empty.
        val nearest = over.maxOfOrNull { it.dir.length } ?: return emptyList()
        return over.filter { it.dir.length == nearest }
    }
}
