package com.bd.android.shared

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * A TLS context for a local server on 127.0.0.1 that also trusts it: the key pair and certificate are
 * made with the JDK's keytool into the PKCS12 [store] (password "changeit").
 */
fun localTls(store: File): SSLContext {
    ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start().waitFor()
    val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
    return SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }.trustManagers, null)
    }
}
