/*
 * Signs with the card key whose certificate the request carries. The constructor parses that DER
 * X.509 certificate and opens a Pkcs11Signer on the library of the certificate type; a signer that
 * found no certificate on any token is a CertificateLoadException. sign selects the key by the
 * certificate and PIN and signs one item; any failure is logged and gives null.
 */
package org.apache.logging.log4j.a;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import pl.com.bravivex.signnet.log.Logger;
import pl.com.bravivex.signnet.pkcs11.CertType;
import pl.com.bravivex.signnet.pkcs11.Pkcs11Library;
import pl.com.bravivex.signnet.pkcs11.Pkcs11Signer;
import pl.com.bravivex.signnet.pkcs11.exception.CertificateLoadException;
import pl.com.bravivex.signnet.pkcs11.exception.PkcsException;
import pl.com.bravivex.signnet.pkcs11.exception.SigningException;

public final class b_2 {

    private final X509Certificate certificate;
    private final Pkcs11Signer signer;

    public b_2(final byte[] certificate, final Integer certType)
            throws CertificateException, PkcsException, SigningException, CertificateLoadException {
        this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        signer = new Pkcs11Signer(Pkcs11Library.resolvePath(CertType.fromCode(certType)));
        if (signer.hasNoKeys()) {
            throw new CertificateLoadException();
        }
    }

    public byte[] sign(final String pin, final byte[] data) {
        try {
            signer.selectKey(certificate, pin.toCharArray());
            return signer.sign(data);
        } catch (final Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
