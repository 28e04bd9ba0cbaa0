/*
 * An immutable pair of an identifier and a secret; CAUpdateRequest writes both into the update URL
 * path.
 */
package de.talvevan.caframework.gpl.connectionmanager;

final class ClientIdentity {
    private final String identifier;
    private final String secret;

    ClientIdentity(String identifier, String secret) {
        this.identifier = identifier;
        this.secret = secret;
    }

    final String getIdentifier() {
        return identifier;
    }

    final String getSecret() {
        return secret;
    }
}
