/*
 * Mutable request holder for a list of strings to sign, a parameter string, a numeric certificate
 * type and a public key string, all set and read through plain accessors. Its toString prints the
 * list and the certificate type in full. It replaces param and publicKey with whether they are
 * set, so their content stays out of logs.
 */
package pl.com.bravivex.signnet.protocol;

import java.util.List;
import java.util.Objects;

public class NativeRequest {

    private List<String> toSign;
    private String param;
    /**
     * Boxed, so it stays null when no type was supplied.
     */
    private Integer certType;
    private String publicKey;

    /**
     * Example: with param "abc" and publicKey null, the output shows param=true and publicKey as
     * false.
     */
    @Override
    public String toString() {
        return "NativeRequest{" +
                "toSign=" + toSign +
                ", param=" + Objects.nonNull(param) +
                ", certType=" + certType +
                ", publicKey='" + Objects.nonNull(publicKey) +
                '}';
    }

    public void setToSign(List<String> toSign) {
        this.toSign = toSign;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setCertType(Integer certType) {
        this.certType = certType;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public List<String> getToSign() {
        return toSign;
    }

    public String getParam() {
        return param;
    }

    public Integer getCertType() {
        return certType;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
