/*
 * End to end: each test starts the built jar as the browser does, writes one framed
 * request and reads the framed reply, on a SoftHSM2 token made in target/host. -Dos.arch=amd64
 * lets Architecture.detect pick x86_64 on any machine, so certType 1 finds the card's library link.
 */
package pl.com.bravivex.signnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * These tests share the tokens made once in makeTokens and the HOST folder. HOST holds
 * softhsm2.conf and the card library link, so runs with HOST as the working directory find the
 * library and runs in a home folder do not.
 */
class SignNetIT {

    /**
     * Absolute, because the host process runs in another directory and SOFTHSM2_CONF must still
     * point here.
     */
    private static final Path HOST = Path.of("target", "host").toAbsolutePath();
    private static final Base64.Encoder BASE64 = Base64.getEncoder();
    private static X509Certificate certificate;
    /**
     * A certificate from a second token made under HOST/other; requests that carry it are expected
     * to fail.
     */
    private static X509Certificate foreign;

    @BeforeAll
    static void makeTokens() throws Exception {
        // Removes tokens left by earlier runs; waitFor makes sure the removal ends before
        // TestCard.make writes new ones.
        new ProcessBuilder("rm", "-rf", HOST.toString()).start().waitFor();
        certificate = TestCard.make(HOST, "SignNet");
        foreign = TestCard.make(HOST.resolve("other"), "Other");
    }

    /**
     * Builds the JSON request: the PIN goes as Base64 of its UTF-8 bytes in "param", and the
     * certificate as Base64 of its DER encoding in "publicKey". Map.of rejects null, so every
     * argument must be non-null.
     */
    private static Map<String, Object> request(final List<String> toSign, final String pin, final int certType,
                                               final X509Certificate certificate) throws Exception {
        return Map.of("toSign", toSign, "param", BASE64.encodeToString(pin.getBytes(StandardCharsets.UTF_8)),
                "certType", certType, "publicKey", BASE64.encodeToString(certificate.getEncoded()));
    }

    /** Runs the host in dir with home as user.home and gives its reply; it must exit 0. */
    private static JsonObject run(final Path dir, final Path home, final Map<String, Object> request) throws Exception {
        // Uses the same JDK as the test. user.home sends the host's log folder to the given home,
        // and os.arch=amd64 fixes the library choice to x86_64.
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dos.arch=amd64", "-jar", Path.of("target", "signnet-1.0.0.jar").toAbsolutePath().toString())
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
        // Points the SoftHSM2 module that the host loads at the tokens made in HOST.
        builder.environment().put("SOFTHSM2_CONF", HOST.resolve("softhsm2.conf").toString());
        final Process process = builder.start();
        final byte[] body = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
        // Closing the stream after the one framed request ends the host's input, so a host that
        // reads further gets end of stream instead of waiting forever.
        try (OutputStream in = process.getOutputStream()) {
            in.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
            in.write(body);
        }
        // Reads to end of stream before waitFor, so a reply larger than the pipe buffer cannot
        // block the host while the test waits for it to exit.
        final ByteBuffer reply = ByteBuffer.wrap(process.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // The exit code must be 0 even when the reply's status is ERROR.
        assertEquals(0, process.waitFor());
        // The length is of the UTF-8 bytes that follow it, not of the characters.
        assertEquals(reply.remaining() - 4, reply.getInt());
        // After getInt, only the body is left in the buffer, and it is decoded as UTF-8 JSON.
        return new Gson().fromJson(StandardCharsets.UTF_8.decode(reply).toString(), JsonObject.class);
    }

    @Test
    void signsEachItemInRequestOrder() throws Exception {
        final List<String> items = List.of("first", "second", "third");
        final List<String> toSign = new ArrayList<>();
        // Each item is sent as Base64 of its UTF-8 bytes, in list order.
        items.forEach(item -> toSign.add(BASE64.encodeToString(item.getBytes(StandardCharsets.UTF_8))));

        // A fresh home keeps other tests' log lines out of this run.
        final JsonObject reply = run(HOST, Files.createTempDirectory(HOST, "home"), request(toSign, TestCard.PIN, 1, certificate));

        assertEquals("SUCCESS", reply.get("status").getAsString());
        assertEquals(items.size(), reply.getAsJsonArray("signedData").size());
        // Signature i must verify against item i. Because the three items differ, a reordered or
        // repeated signature fails here.
        for (int i = 0; i < items.size(); i++) {
            final byte[] signature = Base64.getDecoder().decode(reply.getAsJsonArray("signedData").get(i).getAsString());
            assertTrue(TestCard.verifies(certificate, items.get(i).getBytes(StandardCharsets.UTF_8), signature));
        }
    }

    @Test
    void answersErrorAndStillExitsZero() throws Exception {
        // All five runs share this home, so its log file grows across them.
        final Path home = Files.createTempDirectory(HOST, "home");
        final List<String> toSign = List.of(BASE64.encodeToString(new byte[]{1, 2, 3}));
        // Not Base64, and multi-byte in UTF-8 in the request and in the reply's logs.
        assertEquals("ERROR", run(HOST, home, request(List.of("żółw"), TestCard.PIN, 1, certificate)).get("status").getAsString());
        // Code 16 names no certificate type; CertType.fromCode(16) throws, as Pkcs11LibraryTest
        // shows.
        assertEquals("ERROR", run(HOST, home, request(toSign, TestCard.PIN, 16, certificate)).get("status").getAsString());
        // The certificate of a token that the host is not expected to find.
        assertEquals("ERROR", run(HOST, home, request(toSign, TestCard.PIN, 1, foreign)).get("status").getAsString());
        // A wrong PIN, which the token rejects.
        assertEquals("ERROR", run(HOST, home, request(toSign, "0000", 1, certificate)).get("status").getAsString());
        // No card library link in the working directory.
        assertEquals("ERROR", run(home, home, request(toSign, TestCard.PIN, 1, certificate)).get("status").getAsString());
    }

    @Test
    void logsToTheHomeFolderAndTheReply() throws Exception {
        final Path home = Files.createTempDirectory(HOST, "home");
        // An empty toSign list still gives a reply and a log.
        final JsonObject reply = run(HOST, home, request(List.of(), TestCard.PIN, 1, certificate));

        final String log = Files.readString(home.resolve(Path.of("SignNet", "logs.txt")));
        // The first log line is a yyyy/MM/dd HH:mm:ss timestamp, then ": SignNet 1.0.0" and CRLF.
        // (?s) lets the closing .* span the remaining lines.
        assertTrue(log.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: SignNet 1\\.0\\.0\r\n.*"), log);
        final StringBuilder logs = new StringBuilder();
        reply.getAsJsonArray("logs").forEach(line -> logs.append(line.getAsString()));
        // The reply's log entries joined with nothing between them must equal the whole file, so
        // each entry carries its own line ending.
        assertEquals(log, logs.toString());
    }
}
