/*
 * Talks to the browser that started the host over native messaging. Each message is a 4-byte
 * little-endian length followed by that many bytes of UTF-8 JSON: receive reads the request from
 * standard input, send writes the reply to standard output with the lines logged so far. A frame
 * cut short ends in EOFException, and a body that is not JSON in Gson's JsonSyntaxException.
 */
package nativehost.messaging.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import pl.com.bravivex.signnet.log.LogBuffer;
import pl.com.bravivex.signnet.protocol.NativeRequest;
import pl.com.bravivex.signnet.protocol.NativeResponse;

public class NativeClient {

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public NativeRequest receive() throws IOException {
        final int length = ByteBuffer.wrap(readExactly(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return gson.fromJson(new String(readExactly(length), StandardCharsets.UTF_8), NativeRequest.class);
    }

    public void send(final NativeResponse response) throws IOException {
        response.setLogs(LogBuffer.getEntries());
        final byte[] body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        System.out.write(ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array());
        System.out.flush();
    }

    private static byte[] readExactly(final int length) throws IOException {
        final byte[] bytes = System.in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException("Message ended after " + bytes.length + " of " + length + " bytes");
        }
        return bytes;
    }
}
