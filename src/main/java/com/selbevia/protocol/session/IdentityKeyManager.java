/*
 * Offers one fixed credential to TLS key selection. Every alias lookup and alias choice, whether
 * for a socket or an engine, goes through accepts(), which tests the key type name. The chain and
 * private key getters return the Identity's material only for that alias. Issuers, sockets and
 * engines are never consulted, so the same credential is offered whatever the peer names.
 */
package com.selbevia.protocol.session;

import com.selbevia.protocol.identity.Identity;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Exposes the device credential to TLS as the single client/server identity, offered for
 * EC key types only.
 */
final class IdentityKeyManager extends X509ExtendedKeyManager {
    /**
     * The only alias ever returned. Any other alias gets null from the chain and key getters, so
     * this name is the only way to reach the credential.
     */
    private static final String ALIAS = "nearbo-device";
    private final Identity identity;

    IdentityKeyManager(Identity identity) { this.identity = identity; }

    @Override public String[] getClientAliases(final String keyType, final Principal[] issuers) { return aliases(keyType); }
    @Override public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        return choose(keyTypes);
    }
    @Override public String[] getServerAliases(final String keyType, final Principal[] issuers) { return aliases(keyType); }
    @Override public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return accepts(keyType) ? ALIAS : null;
    }
    @Override public X509Certificate[] getCertificateChain(final String alias) {
        return ALIAS.equals(alias) ? identity.certificateChain() : null;
    }
    @Override public PrivateKey getPrivateKey(final String alias) {
        return ALIAS.equals(alias) ? identity.privateKey() : null;
    }

    @Override public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers, final SSLEngine engine) {
        return choose(keyTypes);
    }
    @Override public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return accepts(keyType) ? ALIAS : null;
    }

    /**
     * A null array picks the alias outright. Otherwise the first EC-prefixed entry wins. An empty
     * array, or one with no EC type, returns null, meaning no alias is offered.
     */
    private String choose(final String[] keyTypes) {
        if (keyTypes == null) return ALIAS;
        for (String keyType : keyTypes) if (accepts(keyType)) return ALIAS;
        return null;
    }
    /**
     * A non-EC type yields null rather than an empty array.
     */
    private String[] aliases(final String keyType) { return accepts(keyType) ? new String[]{ALIAS} : null; }
    private static boolean accepts(final String keyType) {
        // Upper-casing with Locale.US keeps the prefix test independent of the default locale's
        // case rules. For example "ec" and "EC_EC" pass, while "RSA" and null fail.
        return keyType != null && keyType.toUpperCase(Locale.US).startsWith("EC");
    }
}
