/*
 * Stands in for the app's services server (settings, support e-mail) and its AI chat server, which
 * can't be had. Listens on 127.0.0.1 only and speaks the protocol WebClient uses:
 *  - requests are RNCryptor (JNCryptor) encrypted and Base64 encoded with the app's cipher key; the
 *    AI chat request is encrypted twice, the inner text followed by the app's auxiliary key;
 *  - replies are {"Data", "Token", "Signature", "SignaturePubKey"}: Data is the encrypted JSON reply,
 *    Signature an SHA256withRSA signature of Token by a key pair made at start.
 * The keys are not stored here: they are taken at run time from the app's own WebClient functions.
 * Paths: <services>/settings/settings_android.php answers the settings file given at start;
 * <services>/support/sendEmail.php writes each message with its attachments into the outbox folder;
 * <aichat>/ answers "get_live_id" (active_id), "ask" and "get_chunk" (answer so far, generating) with
 * an answer composed from the question, revealed a few words at a time.
 * Start: java -cp <app classes and libraries> server.ServicesServer [port] [settings.json] [outbox]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.cryptonode.jncryptor.AES256JNCryptor;

public class ServicesServer {
    public static final String SERVICES_PATH = "/services";
    public static final String AI_CHAT_PATH = "/aichat/";
    /** Words revealed by each ask / get_chunk reply. */
    private static final int WORDS_PER_CHUNK = 4;

    private final HttpServer http;
    private final File settingsFile;
    private final File outbox;
    private final KeyPair keyPair;
    private final Gson gson = new Gson();
    private String activeId = UUID.randomUUID().toString();
    /** Per chat id: the whole answer being generated and how many words of it are given out. */
    private final Map<String, String[]> answers = new HashMap<>();
    private final Map<String, Integer> revealed = new HashMap<>();

    public ServicesServer(int port, File settingsFile, File outbox) throws Exception {
        this.settingsFile = settingsFile;
        this.outbox = outbox;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(SERVICES_PATH + "/settings/settings_android.php", this::settings);
        http.createContext(SERVICES_PATH + "/support/sendEmail.php", this::sendEmail);
        http.createContext(AI_CHAT_PATH, this::aiChat);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public String servicesUrl() { return "http://127.0.0.1:" + port() + SERVICES_PATH; }

    public String aiChatUrl() { return "http://127.0.0.1:" + port() + AI_CHAT_PATH; }

    public void stop() { http.stop(0); }

    // <editor-fold desc="handlers">

    private void settings(HttpExchange ex) throws IOException {
        // The body is the auxiliary key encrypted with the cipher key.
        String body = decrypt(readBody(ex));
        if (!body.equals(appKey("getAuxKey"))) { reply(ex, 403, ""); return; }
        String settings = new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8);
        reply(ex, 200, signedReply(settings));
    }

    private void sendEmail(HttpExchange ex) throws IOException {
        JsonObject model = gson.fromJson(decrypt(readBody(ex)), JsonObject.class);
        File dir = new File(outbox, System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8));
        if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
        String text = "From: " + model.get("Name").getAsString() + " <" + model.get("Email").getAsString() + ">\n"
                + "Subject: " + model.get("Subject").getAsString() + "\n\n" + model.get("Message").getAsString() + "\n";
        Files.write(new File(dir, "message.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        for (com.google.gson.JsonElement element : model.getAsJsonArray("Attachments")) {
            JsonObject attachment = element.getAsJsonObject();
            String name = new File(attachment.get("name").getAsString()).getName();
            Files.write(new File(dir, name).toPath(), Base64.getDecoder().decode(attachment.get("data").getAsString()));
        }
        reply(ex, 200, "");
    }

    private synchronized void aiChat(HttpExchange ex) throws IOException {
        // Outer layer: the encrypted request followed by the auxiliary key (the request fingerprint).
        String outer = decrypt(readBody(ex));
        String aux = appKey("getAuxKey");
        if (!outer.endsWith(aux)) { reply(ex, 403, ""); return; }
        Map<String, Object> request = gson.fromJson(decrypt(outer.substring(0, outer.length() - aux.length())),
                new TypeToken<Map<String, Object>>() { }.getType());
        Map<String, Object> answer = new HashMap<>();
        String chatId = String.valueOf(request.get("chat_id"));
        switch (String.valueOf(request.get("action"))) {
            case "get_live_id":
                answer.put("active_id", activeId);
                break;
            case "ask":
                // A question to a chat other than the live one starts a new live chat under its id.
                if (!chatId.equals(activeId) && !chatId.isEmpty()) activeId = chatId;
                Object image = request.get("image");
                answers.put(activeId, compose(String.valueOf(request.get("question")),
                        image == null ? "" : image.toString()).split(" "));
                revealed.put(activeId, 0);
                nextChunk(activeId, answer);
                break;
            case "get_chunk":
                if (!answers.containsKey(chatId)) { reply(ex, 404, ""); return; }
                nextChunk(chatId, answer);
                break;
            default:
                reply(ex, 400, "");
                return;
        }
        reply(ex, 200, signedReply(gson.toJson(answer)));
    }

    // </editor-fold>

    /** The answer: the question repeated in bold, counted, and its words listed in reverse order. */
    private static String compose(String question, String image) {
        String[] words = question.trim().split("\\s+");
        StringBuilder reversed = new StringBuilder();
        for (int i = words.length - 1; i >= 0; i--) reversed.append(words[i]).append(i > 0 ? " " : "");
        return "You asked: **" + question.trim() + "** That is " + words.length + " words and "
                + question.length() + " characters. " + (image.isEmpty() ? "No picture came with it."
                : "A picture of " + image.length() + " encoded characters came with it.")
                + " Backwards it reads: *" + reversed + "*";
    }

    private void nextChunk(String chatId, Map<String, Object> answer) {
        String[] words = answers.get(chatId);
        int count = Math.min(words.length, revealed.get(chatId) + WORDS_PER_CHUNK);
        revealed.put(chatId, count);
        answer.put("answer", String.join(" ", java.util.Arrays.copyOf(words, count)));
        answer.put("generating", count < words.length);
    }

    private String signedReply(String json) {
        try {
            String token = UUID.randomUUID().toString();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(token.getBytes(StandardCharsets.UTF_8));
            Map<String, String> reply = new HashMap<>();
            reply.put("Data", Base64.getEncoder().encodeToString(new AES256JNCryptor()
                    .encryptData(json.getBytes(StandardCharsets.UTF_8), appKey("getCipherKey").toCharArray())));
            reply.put("Token", token);
            reply.put("Signature", Base64.getEncoder().encodeToString(signature.sign()));
            reply.put("SignaturePubKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            return gson.toJson(reply);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String data) throws IOException {
        try {
            return new String(new AES256JNCryptor().decryptData(Base64.getDecoder().decode(data.trim()),
                    appKey("getCipherKey").toCharArray()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException("undecryptable request", e);
        }
    }

    /** One of the app's own key functions in WebClient, called at run time. */
    private static String appKey(String function) {
        try {
            Class<?> webClient = Class.forName("com.bellarix.combocleaner.utils.WebClient");
            Field instance = webClient.getField("INSTANCE");
            Method method = webClient.getDeclaredMethod(function);
            method.setAccessible(true);
            return (String) method.invoke(instance.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File settings = new File(args.length > 1 ? args[1] : "stubs/server/settings_android.json");
        File outbox = new File(args.length > 2 ? args[2] : "target/outbox");
        ServicesServer server = new ServicesServer(port, settings, outbox);
        System.out.println("-Dcombocleaner.servicesWebUrl=" + server.servicesUrl()
                + " -Dcombocleaner.aiChatWebUrl=" + server.aiChatUrl() + "  outbox: " + outbox.getAbsolutePath());
    }
}
