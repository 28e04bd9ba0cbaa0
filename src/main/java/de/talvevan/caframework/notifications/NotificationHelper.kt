/*
 * Declares an empty class with no members or behaviour.
 */
package de.talvevan.caframework.notifications

class NotificationHelper
