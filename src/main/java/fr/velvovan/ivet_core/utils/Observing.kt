package fr.velvovan.ivet_core.utils

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * A property that runs [didSet] after each assignment.
 */
fun <T> observing(initialValue: T, didSet: () -> Unit): ReadWriteProperty<Any?, T> =
    Delegates.observable(initialValue) { _, _, _ -> didSet() }
