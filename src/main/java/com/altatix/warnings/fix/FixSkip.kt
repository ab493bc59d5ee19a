/*
 * Holds a warning number the model skipped and its reason.
 */
package com.altatix.warnings.fix

data class FixSkip(val warning: Int, val why: String)
