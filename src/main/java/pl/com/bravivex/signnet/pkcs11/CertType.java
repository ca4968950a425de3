/*
 * Lists certificate types, each tied to a distinct integer code from 0x0 to 0xF, and resolves a
 * code back to its constant.
 */
package pl.com.bravivex.signnet.pkcs11;

import java.util.Arrays;

public enum CertType {

    EMPTY(0x0),
    KIR_CARBON(0x1),
    KIR_GRAPHITE(0x2),
    KIR_GRAPHITE_NEW(0x3),
    KIR_M_SZAFIR(0x4),
    SIGILLUM_DARK(0x5),
    SIGILLUM(0x6),
    SIGILLUM_M_EDO_APP(0x7),
    ASSECO_OLD(0x8),
    ASSECO(0x9),
    ASSECO_M_SIMPLY_SIGN(0xA),
    CENCERT_OLD(0xB),
    CENCERT(0xC),
    CENCERT_M_RSIGN(0xD),
    EUROCERT(0xE),
    EUROCERT_M_ECSIGNER(0xF);

    private final int code;

    CertType(final int code) {
        this.code = code;
    }

    /**
     * Linear search over values(): fromCode(0) returns EMPTY, while fromCode(16) throws
     * IllegalArgumentException with message "ILLEGAL_CERT_TYPE: 16".
     */
    public static CertType fromCode(final int code) {
        return Arrays.stream(CertType.values())
                .filter(certType -> certType.code == code)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("ILLEGAL_CERT_TYPE: " + code));
    }

}
