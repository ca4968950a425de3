/*
 * Holds a certificate object found on a token together with the id of the token that holds it:
 * getCertificate gives the certificate object, getTokenId the token id.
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

    public CertificateObject getCertificate() {
        return certificate;
    }

    public String getTokenId() {
        return tokenId;
    }
}
