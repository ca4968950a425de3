/*
 * Holds a certificate object found on a token together with the id of the token that holds it:
 * a gives the certificate object, b the token id.
 */
package org.apache.logging.log4j.core.tools;

import pkcs11.wrapper.api.objects.CertificateObject;

public final class Generate {

    private final CertificateObject certificate;
    private final String tokenId;

    public Generate(final CertificateObject certificate, final String tokenId) {
        this.certificate = certificate;
        this.tokenId = tokenId;
    }

    public CertificateObject a() {
        return certificate;
    }

    public String b() {
        return tokenId;
    }
}
