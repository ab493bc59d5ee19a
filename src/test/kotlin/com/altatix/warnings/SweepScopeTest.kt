/*
 * Calls SweepScope and WarningKinds directly on plain values, checking path cleaning, unit
 * selection by scope and message shortening.
 */
package com.altatix.warnings

import com.altatix.client.response.BuildUnitResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SweepScopeTest {

    private fun unit(dir: String) = BuildUnitResponse(":$dir", dir, dir, "gradle", "passed")

    @Test
    fun `a scope is cleaned, and one naming a parent is refused`() {
        // Backslashes become slashes, and dot and empty segments are dropped; a lone dot leaves
        // the empty scope.
        assertEquals("a/b/c", SweepScope.normal("./a\\b//c"))
        assertEquals("", SweepScope.normal("."))
        assertEquals(400, assertThrows<SweepException> { SweepScope.normal("a/../b") }.status)
    }

    @Test
    fun `units under a scope, else the nearest that hold it`() {
        val units = listOf(unit(""), unit("app"), unit("app/core"), unit("apps"))
        // "apps" is left out, so units are matched by whole path segments, not by text prefix.
        assertEquals(listOf(unit("app"), unit("app/core")), SweepScope.units(units, "app"))
        assertEquals(listOf(unit("app/core")), SweepScope.units(units, "app/core/src"))
        // No unit lies under "lib", so the root unit, which holds it, is chosen.
        assertEquals(listOf(unit("")), SweepScope.units(units, "lib"))
        // Without the root unit nothing holds "lib", so the result is empty.
        assertEquals(emptyList<BuildUnitResponse>(), SweepScope.units(units.drop(1), "lib"))
    }

    @Test
    fun `warning kinds shorten quoted parts on the first line`() {
        assertEquals("redundant cast to '…'", WarningKinds.of("  redundant cast to 'String'\n  more"))
        assertEquals("unused \"…\" and `…`", WarningKinds.of("unused \"x\" and `y`"))
    }
}
