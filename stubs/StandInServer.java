package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside servers that the app talks to and that can't be had here, all on one
 * port of 127.0.0.1: the insurer's server with its SMS gateway (from the SIM list of stubs/sims.txt
 * and the insurances it is sent), the payment portals (a plain stand-in of a billing service:
 * it only says that a payment was requested; nothing is ever paid) and the sign-in portal (a plain
 * stand-in). The app's settings (see README) point at it.
 * Run alone: java stubs/StandInServer.java [port, 9797] [SIM list, stubs/sims.txt]
 */
public class StandInServer {

    public static final List<String> KEYS = List.of("SIMNDC", "SIMSN", "SIMIMSI", "FirstName", "MiddleName",
            "lastName", "DateOfBirth", "IdImage", "Beneficiary_FirstName", "Beneficiary_MiddleName",
            "Beneficiary_lastName", "Beneficiary_IdImage", "Beneficiary_relation", "Insurance_period",
            "RequestSource");
    static final Map<String, String> PAYMENTS = Map.of(
            "SOP_Pay_Insurance.aspx", "the insurance",
            "SOP_Renew_Insurance.aspx", "the renewal",
            "SOP_Change_Beneficiary_Insurance.aspx", "the change of beneficiary",
            "SOP_Change_Beneficiary_Renew_Insurance.aspx", "the renewal and change of beneficiary");
    static final String APP_VERSION_CODE = "1";

    /** ICC to {Id, NDC, SN, registered for mobile money}. */
    private final Map<String, String[]> sims = new LinkedHashMap<>();
    /** The insurances held, by "NDC/SN": the request as it was posted, beneficiary changes applied. */
    public final Map<String, Map<String, String>> insurances = new ConcurrentHashMap<>();
    /** Each SMS sent, as "MSISDN/text". */
    public final List<String> sms = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StandInServer(int port, Path simList) throws IOException {
        for (String line : Files.readAllLines(simList)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !line.startsWith("#")) {
                sims.put(f[0], new String[]{String.valueOf(sims.size() + 1), f[1], f[2], f[3]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 9797,
                Path.of(args.length > 1 ? args[1] : "stubs/sims.txt"));
        System.out.println("Stand-in server on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String query = exchange.getRequestURI().getRawQuery();
        // The app sends its JSON with StringEntity's default charset
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.ISO_8859_1));
        boolean post = exchange.getRequestMethod().equals("POST");
        int status = 200;
        String answer = "";
        String page = path.length > 1 ? path[1] : "";
        if (page.equals("SubStatus") && path.length > 2) {
            answer = status(path[2]);
        } else if (page.equals("Insurance") && post) {
            status = subscribe(body) ? 200 : 400;
        } else if (page.equals("Insurance") && path.length > 3) {
            Map<String, String> kept = insurances.get(path[2] + "/" + path[3]);
            status = kept == null ? 404 : 200;
            answer = kept == null ? "{}" : json(kept);
        } else if ((page.equals("ChangeBenInsurance") || page.equals("RenewAndChangeBenInsurance")) && post) {
            Map<String, String> kept = insurances.get(body.get("SIMNDC") + "/" + body.get("SIMSN"));
            status = kept == null ? 400 : 200;
            if (kept != null) {
                body.keySet().stream().filter(k -> k.startsWith("Beneficiary_")).forEach(k -> kept.put(k, body.get(k)));
            }
        } else if (page.equals("sendSMS") && path.length > 3) {
            String text = URLDecoder.decode(String.join("/", Arrays.copyOfRange(path, 3, path.length)),
                    StandardCharsets.UTF_8);
            sms.add(path[2] + "/" + text);
            System.out.println("SMS to " + path[2] + ": " + text);
            answer = "<result>Message sent to " + path[2] + ".</result>";
        } else if (PAYMENTS.containsKey(page) && query != null && query.startsWith("MSISDN=")) {
            answer = "<result>The payment for " + PAYMENTS.get(page) + " of " + query.substring(7)
                    + " is requested and awaits the subscriber's confirmation.</result>";
        } else if (page.equals("AuthenticationLifeInsurance.aspx")) {
            answer = json(Map.of("Ll_status", "1", "Ll_status_description", "Authenticated.",
                    "Us_APP_Version_Code", APP_VERSION_CODE));
        } else {
            status = 404;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String status(String icc) {
        String[] sim = sims.get(icc);
        if (sim == null) {
            return json(Map.of("Id", "0", "RequestStatusId", "-1", "RequestStatusDesc", "Unknown SIM card."));
        }
        Map<String, String> kept = insurances.get(sim[1] + "/" + sim[2]);
        Map<String, String> answer = new LinkedHashMap<>(Map.of("Id", sim[0], "SIMNDC", sim[1], "SIMSN", sim[2]));
        if (kept != null) {
            answer.put("RequestStatusId", "-3");
            answer.put("RequestStatusDesc", "You are already insured. Your beneficiary is "
                    + kept.get("Beneficiary_FirstName") + " " + kept.get("Beneficiary_lastName") + ".");
        } else if (!sim[3].equals("yes")) {
            answer.put("RequestStatusId", "-2");
            answer.put("RequestStatusDesc", "The number is not registered for mobile money.");
        } else {
            answer.put("RequestStatusId", "1");
            answer.put("RequestStatusDesc", "The number can subscribe.");
        }
        return json(answer);
    }

    /** Keeps the request unless a key is missing, the SIM is unknown or it is insured already. */
    private boolean subscribe(Map<String, String> request) {
        boolean known = sims.values().stream().anyMatch(
                sim -> sim[1].equals(request.get("SIMNDC")) && sim[2].equals(request.get("SIMSN")));
        return known && request.keySet().containsAll(KEYS)
                && insurances.putIfAbsent(request.get("SIMNDC") + "/" + request.get("SIMSN"), request) == null;
    }

    /** Reads a flat JSON object of strings, as the app writes it. */
    static Map<String, String> parse(String json) {
        Map<String, String> map = new ConcurrentHashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "\"((?:[^\"\\\\]++|\\\\.)*+)\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json);
        while (m.find()) {
            map.put(unescape(m.group(1)), unescape(m.group(2)));
        }
        return map;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else if (c == '\\') {
                int e = "btnfr".indexOf(s.charAt(i));
                b.append(e < 0 ? s.charAt(i) : "\b\t\n\f\r".charAt(e));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static String json(Map<String, String> map) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return b.append('}').toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
