/*
 * Runs one signing round trip as a native-messaging host. It reads a single request from
 * NativeClient and Base64-decodes its key, param and data items. It then signs each item through a
 * b_2 built from the decoded key and cert type, and sends one reply. decodeToSign, signAll and
 * buildResponse keep list order, so the i-th signature belongs to the i-th request item. Any
 * exception is logged and answered with a bare ERROR response.
 */
package pl.com.bravivex.signnet;

import nativehost.messaging.client.NativeClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.a.b_2;
import pl.com.bravivex.signnet.log.Logger;
import pl.com.bravivex.signnet.protocol.NativeRequest;
import pl.com.bravivex.signnet.protocol.NativeResponse;
import pl.com.bravivex.signnet.protocol.ResponseStatus;

public class SignNet {

    private final NativeClient client = new NativeClient();

    private SignNet() {
    }

    public static void main(final String[] args) throws IOException {
        SignNet signNet = new SignNet();
        final Properties prop = new Properties();
        // This load runs before the try block, so a failure here is not turned into an ERROR
        // response.
        prop.load(SignNet.class.getClassLoader().getResourceAsStream("pom.properties"));
        Logger.log(prop.getProperty("projectName") + " " + prop.getProperty("version"));

        try {
            NativeRequest nativeRequest = signNet.client.receive();
            Logger.log("Received: " + nativeRequest);
            byte[] decodedCert = Base64.getDecoder().decode(nativeRequest.getPublicKey());
            b_2 signer = new b_2(decodedCert, nativeRequest.getCertType());
            List<byte[]> decodedData = decodeToSign(nativeRequest);
            List<byte[]> signedData = signAll(signer, new String(Base64.getDecoder().decode(nativeRequest.getParam())), decodedData);
            NativeResponse signResponse = buildResponse(signedData);
            signNet.client.send(signResponse);

        } catch (final Exception e) {
            Logger.logException(e);
            NativeResponse response = new NativeResponse();
            response.setStatus(ResponseStatus.ERROR);
            signNet.client.send(response);
        }
        // Exits explicitly after the single request, with status 0 on both the success and error
        // paths.
        System.exit(0);
    }

    /**
     * Malformed Base64 makes decode throw IllegalArgumentException, which main turns into an ERROR
     * response.
     */
    private static List<byte[]> decodeToSign(final NativeRequest signRequest) {
        final List<byte[]> toSign = new ArrayList<>();
        for (final String data : signRequest.getToSign()) {
            toSign.add(Base64.getDecoder().decode(data));
        }
        Logger.log("Decoded " + toSign.size() + " element data list");
        return toSign;
    }

    private static List<byte[]> signAll(final b_2 signer, String param, List<byte[]> toSign) {
        final List<byte[]> signed = new ArrayList<>();
        for (final byte[] data : toSign) {
            signed.add(signer.sign(param, data));
        }
        return signed;
    }

    /**
     * One null or empty signature fails the whole batch. With three items where the second is
     * empty, the reply is ERROR and carries no signatures, not even the first.
     */
    private static NativeResponse buildResponse(final List<byte[]> signed) {
        final NativeResponse response = new NativeResponse();
        final List<String> encoded = new ArrayList<>();
        for (final byte[] data : signed) {
            if (data == null || data.length == 0) {
                response.setStatus(ResponseStatus.ERROR);
                return response;
            }
            encoded.add(Base64.getEncoder().encodeToString(data));
        }
        Logger.log("Encoded " + encoded.size() + " element data list");
        response.setStatus(ResponseStatus.SUCCESS);
        response.setSignedData(encoded);
        return response;
    }


}
