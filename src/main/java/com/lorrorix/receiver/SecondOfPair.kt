/*
 * Gives the second string of a string pair, as a reusable function value.
 */
package com.lorrorix.receiver

internal val SecondOfPair = { p: Pair<String, String> -> p.second }
