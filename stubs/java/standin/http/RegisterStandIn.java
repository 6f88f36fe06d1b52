/* Stand-in for the management system's registration server that the quick-setting wizard's
 * RegisterStationActivity posts to (https://<management address>:27200/openApi/registerUser and
 * /openApi/registerInverter). */
package standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on a loopback address with a certificate it makes for that address. It knows the
 * devices it was given (SN and registration code) and keeps the accounts and bindings that the
 * requests create; every "errorMsg" code is computed from the request and that state.
 */
public final class RegisterStandIn {
    private final HttpsServer server;
    private final X509Certificate certificate;
    private final Map<String, String> devices;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> bindings = new HashMap<>();

    /** devices maps each SN to its registration code. */
    public RegisterStandIn(String host, int port, Map<String, String> devices) throws Exception {
        this.devices = new HashMap<>(devices);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + host);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, host)));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/openApi/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A TLS context that trusts this server, as a phone that trusts its certificate would. */
    public SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /** The account an SN is bound to, or null. */
    public synchronized String boundTo(String sn) {
        return bindings.get(sn);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = "307";
        } else {
            Map<String, String> form = parse(read(exchange.getRequestBody()));
            if (path.endsWith("/registerUser")) {
                code = register(form, true);
            } else if (path.endsWith("/registerInverter")) {
                code = register(form, false);
            } else {
                code = "307";
            }
        }
        byte[] body = ("{\"errorMsg\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** newUser: registerUser creates the account; registerInverter binds to an existing one. */
    private synchronized String register(Map<String, String> form, boolean newUser) {
        String sn = form.get("sn");
        String email = form.get("email");
        String deviceName = form.get("deviceName");
        if (sn == null || !devices.containsKey(sn)) {
            return "400";
        }
        if (!devices.get(sn).equals(form.get("registrationCode"))) {
            return "402";
        }
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            return "405";
        }
        if (deviceName == null || deviceName.trim().isEmpty()) {
            return "408";
        }
        if (newUser) {
            if (users.containsKey(email)) {
                return "406";
            }
            String pwd = form.get("pwd");
            if (pwd == null || pwd.length() < 8) {
                return "407";
            }
        } else if (!users.containsKey(email)) {
            return "410";
        }
        String owner = bindings.get(sn);
        if (owner != null) {
            return owner.equals(email) ? "401" : "403";
        }
        if (newUser) {
            users.put(email, form.get("pwd"));
        }
        bindings.put(sn, email);
        return "200";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Arguments: host (127.0.0.11) port (27200) then SN=registration-code pairs. */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.11";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27200;
        Map<String, String> devices = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            devices.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        new RegisterStandIn(host, port, devices).start();
        System.out.println("Registration stand-in on https://" + host + ":" + port + "/openApi/");
    }
}
