/*
 * Gives a Kotlin class's simple name, which is null for classes without one, such as anonymous
 * classes.
 */
package app.viewmodel5

import kotlin.reflect.KClass

val KClass<*>.className: String?
    get() = this.simpleName
