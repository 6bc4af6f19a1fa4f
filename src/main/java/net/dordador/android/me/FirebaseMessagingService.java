/*
 * Declares an empty package-private class with no members or behavior.
 */
package net.dordador.android.me;

class FirebaseMessagingService {
}
