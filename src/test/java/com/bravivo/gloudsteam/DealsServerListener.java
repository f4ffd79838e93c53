package com.bravivo.gloudsteam;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * Starts the stub deals and tavi.ly server (stubs/DealsServer.java) for the run, in a JVM of its own
 * that serves the certificate this JVM trusts. It stops when this JVM ends.
 */
public class DealsServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        // Same java and classpath as this JVM. This JVM's trust store is handed to the server as
        // its key store, so the server presents the certificate trusted here.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-Djavax.net.ssl.keyStoreType=PKCS12", "DealsServer")
                .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Polls port 443 until the server accepts. That is up to 101 attempts 100 ms apart, about
        // 10 s, after which the last connection error fails the whole run.
        for (int tries = 0; ; tries++) {
            try (Socket server = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (tries == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }
}
