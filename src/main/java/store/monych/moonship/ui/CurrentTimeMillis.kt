/*
 * Exposes System.currentTimeMillis as a () -> Long singleton that any function-typed parameter
 * accepts.
 */
package store.monych.moonship.ui

object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
