/*
 * Stands in for the taxi company's web service (the passenger app's back end), which cannot be had
 * here. It answers every call of data.TaxiApiService from seed.json beside this file (accounts,
 * addresses, cooperatives, drivers, causes, projects, past rides, rides to attest, van offers),
 * computes each answer and keeps the rides it is given in memory while it runs. It listens on
 * 127.0.0.1 only. JSON goes through org.json, which the android-all jar holds: run it alone with
 * that jar and the build's classes on the class path, e.g.
 *   java -cp target/classes:<android-all jar> mb.taxi.meiabandeirada.server.TaxiServer 8080
 * Tests start it in-process with TaxiServer.start(0).
 */
package mb.taxi.meiabandeirada.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TaxiServer {

    private final HttpServer http;
    private final JSONObject seed;
    private final JSONArray rides;
    private int nextRequest = 5101;
    private int nextOrder = 9101;

    private TaxiServer(int port) throws IOException, JSONException {
        seed = new JSONObject(read(TaxiServer.class.getResourceAsStream("seed.json")));
        for (JSONObject a : list(seed.getJSONArray("enderecos"))) {
            String street = a.getString("Logradouro") + (a.has("Numero") ? ", " + a.getString("Numero") : "");
            a.put("LocalNomeado", a.has("Nome")).put("Nome", a.optString("Nome", street))
                    .put("Descricao", (a.has("Nome") ? street + " - " : "") + a.getString("Bairro") + " - "
                            + a.getString("Cidade") + "/" + a.getString("UF"));
        }
        rides = seed.getJSONArray("corridas");
        for (JSONObject r : list(rides)) {
            r.put("Origem", find("enderecos", "CoEndereco", r.getInt("Origem")));
            r.put("Destino", find("enderecos", "CoEndereco", r.getInt("Destino")));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        http.start();
    }

    public static TaxiServer start(int port) throws IOException, JSONException {
        return new TaxiServer(port);
    }

    public static void main(String[] args) throws Exception {
        TaxiServer server = start(Integer.parseInt(args[0]));
        System.out.println("Taxi web service stand-in on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // What the dispatcher does: a driver (and his cooperative) takes the ride.
    public synchronized void assignDriver(int requestId, int driverId) throws JSONException {
        JSONObject ride = find(rides, "CoSolicitacao", requestId);
        JSONObject driver = find("taxistas", "CoTaxista", driverId);
        ride.getJSONObject("OrdemServico").put("CoCooperativa", driver.getInt("CoCooperativa"))
                .put("CoTaxista", driverId)
                .put("LatitudeTaxi", driver.getDouble("Latitude"))
                .put("LongitudeTaxi", driver.getDouble("Longitude"));
        if (ride.getString("Status").equals("OPEN_AGGREGATION")) {
            ride.put("Status", "CLOSED_AGGREGATION");
        }
    }

    // What the dispatcher does: the ride ends with its value.
    public synchronized void closeRide(int requestId, double value) throws JSONException {
        JSONObject ride = find(rides, "CoSolicitacao", requestId);
        ride.put("Status", "REQUEST_FINISHED").getJSONObject("OrdemServico")
                .put("Status", "CLOSED_RIDE").put("ValorTotal", value);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            if (path.equals("/map.png")) {
                type = "image/png";
                out = png(Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")), 0xDCE6D2);
            } else if (path.startsWith("/fotos/")) {
                type = "image/png";
                out = png(96, 96, 0x3C78B4);
            } else {
                String text = read(exchange.getRequestBody());
                Object answer = answer(path, q, text.isEmpty() ? new JSONObject() : new JSONObject(text),
                        "http://" + exchange.getRequestHeaders().getFirst("Host"));
                if (answer == null) {
                    code = 404;
                    answer = message(false, "Não encontrado.");
                }
                out = answer.toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            code = 500;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized Object answer(String path, Map<String, String> q, JSONObject body, String base)
            throws JSONException {
        JSONObject user = find("usuarios", "CoUsuario", body.optInt("CoUsuario", toInt(q.get("coUsuario"))));
        JSONObject ride = find(rides, "CoSolicitacao", body.optInt("CoSolicitacao", toInt(q.get("coSolicitacao"))));
        switch (path) {
            case "/login":
                return login(body);
            case "/pendente":
                return pending(user);
            case "/endereco":
                return nearest(toDouble(q.get("lat")), toDouble(q.get("lng")));
            case "/cidade":
                JSONObject place = nearest(toDouble(q.get("lat")), toDouble(q.get("lng")));
                return new JSONObject().put("UF", place.getString("UF")).put("Nome", place.getString("Cidade"));
            case "/enderecos":
                return search(q.get("cidade"), q.get("q"));
            case "/enderecos/recentes":
                return recent(user);
            case "/rota":
                return route(q.get("origem").split(","), q.get("destino").split(","));
            case "/corridas":
                return create(user, body);
            case "/corrida":
                return booking(ride);
            case "/corrida/cancelar":
                return cancel(ride, body);
            case "/corrida/embarque":
                return departure(ride);
            case "/cooperativas":
                return seed.getJSONArray("cooperativas");
            case "/cooperativa":
                return find("cooperativas", "CoCooperativa", toInt(q.get("id")));
            case "/taxista":
                JSONObject driver = find("taxistas", "CoTaxista", toInt(q.get("id")));
                return driver == null ? null : new JSONObject(driver.toString())
                        .put("Foto", base + "/fotos/" + driver.getInt("CoTaxista") + ".png");
            case "/vans":
                return ride != null && ride.getString("Status").equals("EVALUATING_VANS")
                        ? seed.getJSONArray("vans") : new JSONArray();
            case "/vans/resposta":
                return vanAnswer(ride, body.getBoolean("Aceita"));
            case "/historico":
                return history(user);
            case "/avaliacao":
                return rate(body);
            case "/atestaveis":
                return attestable(user);
            case "/atestar":
                return attest(user, body.getString("Corridas"));
            case "/motivos":
                return seed.getJSONArray("motivos");
            case "/motivos-cancelamento":
                return seed.getJSONArray("motivosCancelamento");
            case "/projetos":
                return projects(q.get("q"));
            default:
                return null;
        }
    }

    private JSONObject login(JSONObject body) throws JSONException {
        for (JSONObject u : list(seed.getJSONArray("usuarios"))) {
            if (u.getString("Email").equalsIgnoreCase(body.optString("Email"))
                    && u.getString("SenhaMd5").equalsIgnoreCase(body.optString("Senha"))) {
                JSONObject person = new JSONObject(u.toString());
                person.remove("SenhaMd5");
                return new JSONObject().put("Logado", true).put("Usuario", person);
            }
        }
        return new JSONObject().put("Logado", false).put("Mensagem", "E-mail ou senha incorretos.");
    }

    private JSONObject pending(JSONObject user) throws JSONException {
        JSONObject open = openRide(user);
        return open == null ? new JSONObject() : new JSONObject().put("CoSolicitacao", open.getInt("CoSolicitacao"));
    }

    private JSONObject nearest(double lat, double lng) throws JSONException {
        JSONObject best = null;
        for (JSONObject a : list(seed.getJSONArray("enderecos"))) {
            if (best == null || distance(lat, lng, a) < distance(lat, lng, best)) {
                best = a;
            }
        }
        return best;
    }

    // Every word of the query (accents, case and punctuation ignored) in one address of the city.
    private JSONArray search(String city, String query) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject a : list(seed.getJSONArray("enderecos"))) {
            String text = norm(a.getString("Nome") + " " + a.getString("Logradouro") + " " + a.optString("Numero")
                    + " " + a.getString("Bairro") + " " + a.getString("Cidade"));
            boolean match = norm(city).isEmpty() || norm(city).equals(norm(a.getString("Cidade")));
            for (String word : norm(query).split(" ")) {
                match &= text.contains(word);
            }
            if (match) {
                found.put(a);
            }
        }
        return found;
    }

    // The ends of the user's rides, newest first, each place once, five at most.
    private JSONArray recent(JSONObject user) throws JSONException {
        JSONArray places = new JSONArray();
        Set<String> names = new HashSet<>();
        for (JSONObject r : ridesOf(user)) {
            for (String end : new String[]{"Destino", "Origem"}) {
                JSONObject place = r.getJSONObject(end);
                if (names.size() < 5 && names.add(place.getString("Nome"))) {
                    places.put(place);
                }
            }
        }
        return places;
    }

    // A straight line in ten legs; the duration at 30 km/h, in whole minutes.
    private JSONObject route(String[] from, String[] to) throws JSONException {
        double lat = toDouble(from[0]), lng = toDouble(from[1]);
        double toLat = toDouble(to[0]), toLng = toDouble(to[1]);
        double meters = distance(lat, lng, toLat, toLng);
        int minutes = Math.max(1, (int) Math.ceil(meters / 500));
        JSONArray points = new JSONArray();
        for (int i = 0; i <= 10; i++) {
            points.put(new JSONArray().put(lat + (toLat - lat) * i / 10).put(lng + (toLng - lng) * i / 10));
        }
        return new JSONObject().put("Pontos", points).put("Duracao", minutes)
                .put("DuracaoTexto", minutes + " min").put("Distancia", Math.round(meters));
    }

    private JSONObject create(JSONObject user, JSONObject draft) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject open = openRide(user);
        if (open != null) {
            boolean scheduled = open.optBoolean("Agendada");
            return answer.put("CoSolicitacao", open.getInt("CoSolicitacao"))
                    .put("Resultado", scheduled ? "AGENDADA_EM_ABERTO" : "EM_ABERTO")
                    .put("Mensagem", scheduled ? "Você já tem uma corrida agendada." : "Você já tem uma corrida em andamento.");
        }
        JSONObject origin = draft.getJSONObject("Origem");
        String city = nearest(origin.getDouble("Latitude"), origin.getDouble("Longitude")).getString("Cidade");
        boolean served = false;
        for (JSONObject coop : list(seed.getJSONArray("cooperativas"))) {
            served |= coop.getString("Cidade").equals(city);
        }
        if (!served) {
            return answer.put("Resultado", "SEM_COOPERATIVA").put("Mensagem", "Nenhuma cooperativa atende " + city + ".");
        }
        if (user.getBoolean("Projetos") && draft.getJSONArray("Projetos").length() == 0) {
            return answer.put("Resultado", "PROJETO_OBRIGATORIO").put("Mensagem", "Escolha ao menos um projeto.");
        }
        if (draft.optString("Observacao").length() > 100) {
            return answer.put("Resultado", "OBSERVACAO_INVALIDA")
                    .put("Mensagem", "A observação deve ter no máximo 100 caracteres.");
        }
        String status = draft.getInt("Passageiros") == 4 ? "EVALUATING_VANS"
                : draft.getBoolean("Compartilhada") ? "OPEN_AGGREGATION" : "REQUEST_CREATED";
        JSONObject ride = new JSONObject(draft.toString()).put("CoSolicitacao", nextRequest++).put("Status", status)
                .put("OrdemServico", new JSONObject().put("CoCorrida", nextOrder++).put("CoCooperativa", 0)
                        .put("CoTaxista", 0).put("Status", "OPEN_RIDE").put("ValorTotal", 0));
        rides.put(ride);
        return answer.put("CoSolicitacao", ride.getInt("CoSolicitacao")).put("Resultado", "CRIADA")
                .put("Mensagem", "Corrida solicitada.");
    }

    private JSONObject booking(JSONObject ride) throws JSONException {
        if (ride == null) {
            return null;
        }
        JSONObject request = new JSONObject(ride.toString());
        request.remove("OrdemServico");
        request.put("Usuario", new JSONObject().put("Nome", userName(ride)));
        return new JSONObject().put("Solicitacoes", new JSONArray().put(request))
                .put("OrdemServico", ride.optJSONObject("OrdemServico"));
    }

    private JSONObject cancel(JSONObject ride, JSONObject body) throws JSONException {
        if (ride == null || !isOpen(ride) || ride.getString("Status").equals("REQUEST_STARTED")) {
            return message(false, "Esta corrida não pode mais ser cancelada.");
        }
        ride.put("Status", "REQUEST_CANCELLED").put("CoMotivoCancelamento", body.optInt("CoMotivo"))
                .put("MotivoCancelamento", body.optString("Motivo"));
        return message(true, "Corrida cancelada.");
    }

    private JSONObject departure(JSONObject ride) throws JSONException {
        if (ride == null || !isOpen(ride)) {
            return message(false, "Corrida não encontrada.");
        }
        ride.put("Status", "REQUEST_STARTED");
        return message(true, "Embarque registrado.");
    }

    // Accepted: the request goes on as a taxi ride; declined: it is closed.
    private JSONObject vanAnswer(JSONObject ride, boolean accepted) throws JSONException {
        if (ride == null || !ride.getString("Status").equals("EVALUATING_VANS")) {
            return message(false, "Não há oferta de van para esta corrida.");
        }
        ride.put("Status", accepted ? "REQUEST_CREATED" : "REQUEST_CANCELLED");
        return message(true, accepted ? "Oferta aceita." : "Oferta recusada.");
    }

    private JSONArray history(JSONObject user) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject r : ridesOf(user)) {
            if (isOpen(r)) {
                continue;
            }
            JSONObject so = orEmpty(r.optJSONObject("OrdemServico"));
            JSONObject driver = orEmpty(find("taxistas", "CoTaxista", so.optInt("CoTaxista")));
            JSONObject coop = orEmpty(find("cooperativas", "CoCooperativa", so.optInt("CoCooperativa")));
            JSONObject from = r.getJSONObject("Origem"), to = r.getJSONObject("Destino");
            double km = distance(from.getDouble("Latitude"), from.getDouble("Longitude"), to) / 1000;
            items.put(new JSONObject().put("CoCorrida", so.optInt("CoCorrida")).put("DataHora", r.getString("DataHora"))
                    .put("Status", r.getString("Status")).put("ValorTotal", so.optDouble("ValorTotal", 0))
                    .put("Km", Math.round(km * 10) / 10.0).put("Origem", from).put("Destino", to)
                    .put("Passageiro", userName(r)).put("Prefixo", driver.optString("Prefixo"))
                    .put("Placa", driver.optString("Placa")).put("Carro", driver.optString("Carro"))
                    .put("Cooperativa", coop.optString("Nome")).put("Taxista", driver.optString("Nome"))
                    .put("Nota", r.optInt("Nota")).put("Comentario", r.optString("Comentario")));
        }
        return items;
    }

    private JSONObject rate(JSONObject body) throws JSONException {
        for (JSONObject r : list(rides)) {
            JSONObject so = r.optJSONObject("OrdemServico");
            if (so != null && so.getInt("CoCorrida") == body.getInt("CoCorrida")) {
                r.put("Nota", body.getInt("Nota")).put("Comentario", body.optString("Comentario"));
                return message(true, "Avaliação registrada.");
            }
        }
        return message(false, "Corrida não encontrada.");
    }

    private JSONArray attestable(JSONObject user) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject r : list(seed.getJSONArray("atestar"))) {
            if (r.getInt("CoUsuario") == user.getInt("CoUsuario")) {
                items.put(r);
            }
        }
        return items;
    }

    private JSONObject attest(JSONObject user, String ids) throws JSONException {
        List<String> chosen = java.util.Arrays.asList(ids.split(","));
        JSONArray kept = new JSONArray();
        int count = 0;
        for (JSONObject r : list(seed.getJSONArray("atestar"))) {
            if (r.getInt("CoUsuario") == user.getInt("CoUsuario") && chosen.contains(String.valueOf(r.getInt("CoCorrida")))) {
                count++;
            } else {
                kept.put(r);
            }
        }
        seed.put("atestar", kept);
        return new JSONObject().put("Mensagem", count + " corrida(s) atestada(s).").put("Corridas", attestable(user));
    }

    private JSONArray projects(String query) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject p : list(seed.getJSONArray("projetos"))) {
            if (norm(p.getString("Nome") + " " + p.getString("Descricao")).contains(norm(query))) {
                found.put(p);
            }
        }
        return found;
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────────

    private JSONObject openRide(JSONObject user) throws JSONException {
        for (JSONObject r : ridesOf(user)) {
            if (isOpen(r)) {
                return r;
            }
        }
        return null;
    }

    private static boolean isOpen(JSONObject ride) throws JSONException {
        String status = ride.getString("Status");
        return !status.equals("REQUEST_FINISHED") && !status.equals("REQUEST_CANCELLED");
    }

    // The user's rides, newest first
    private List<JSONObject> ridesOf(JSONObject user) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : list(rides)) {
            if (r.getInt("CoUsuario") == user.getInt("CoUsuario")) {
                mine.add(r);
            }
        }
        Collections.sort(mine, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("DataHora").compareTo(a.optString("DataHora"));
            }
        });
        return mine;
    }

    private String userName(JSONObject ride) throws JSONException {
        return find("usuarios", "CoUsuario", ride.getInt("CoUsuario")).getString("Nome");
    }

    private JSONObject find(String array, String key, int id) throws JSONException {
        return find(seed.getJSONArray(array), key, id);
    }

    private static JSONObject find(JSONArray array, String key, int id) throws JSONException {
        for (JSONObject item : list(array)) {
            if (item.optInt(key) == id) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static JSONObject orEmpty(JSONObject item) {
        return item == null ? new JSONObject() : item;
    }

    private static JSONObject message(boolean success, String text) throws JSONException {
        return new JSONObject().put("Sucesso", success).put("Mensagem", text);
    }

    private static int toInt(String text) {
        return text == null ? 0 : Integer.parseInt(text);
    }

    private static double toDouble(String text) {
        return Double.parseDouble(text.trim());
    }

    private static String norm(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static double distance(double lat, double lng, JSONObject place) throws JSONException {
        return distance(lat, lng, place.getDouble("Latitude"), place.getDouble("Longitude"));
    }

    // Metres along the earth's surface
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    // A PNG of one colour
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                deflater.write(rgb >> 16);
                deflater.write(rgb >> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        stream.writeInt(data.length);
        stream.writeBytes(type);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
