package com.altatix.warnings.fix

/** What survived the acceptance pass, and what did not. */
class Replaced(val text: String, val placed: List<PlacedEdit>, val refused: Map<Int, String>)
