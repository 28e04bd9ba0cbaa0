/*
 * Copies the registrar's loaded user ID into its userId field.
 */
package de.talvevan.caframework.gpl.authenticationmanager.userRegistrar

class UserIdLoader(private val userRegistrar: CAUserRegistrar) {

    suspend fun load() {
        userRegistrar.userId = userRegistrar.loadUserId()
    }
}
