/*
 * Each public method builds a URL, plus a JSON body for changes, and hands send a failure value
 * and a parser. send queues a Volley request and passes the parsed answer, or that failure value,
 * to the callback. Parsers come from Item readers through objectOf or listOf. Readers such as
 * BOOKING, SUMMARY and BATCH reuse LOCATION, REQUEST and RIDE for nested objects. Per-user calls
 * read the logged-in user's id and current-ride calls read the stored request id, so they depend
 * on the state the application holds after login.
 */
package mb.taxi.meiabandeirada.data;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.model.Booking;
import mb.taxi.meiabandeirada.model.Credentials;
import mb.taxi.meiabandeirada.model.Driver;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.model.Place;
import mb.taxi.meiabandeirada.model.Preference;
import mb.taxi.meiabandeirada.model.Ride;
import mb.taxi.meiabandeirada.model.RideBatch;
import mb.taxi.meiabandeirada.model.RideRequest;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.ServiceOrder;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.model.UserProfile;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.model.Waypoint;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * The taxi company's web service. Each call sends a Volley request to the service URL stored at
 * login (the login itself goes to the URL its user name chooses), reads the JSON answer into the
 * model classes and calls back on the main thread. Reads are GETs with query parameters, changes
 * POSTs with a JSON body. On a network error the callback gets null (false for the Boolean calls,
 * and for the login an answer that is not logged in and carries the network error text).
 */
public class TaxiApiService {

    /**
     * Shared by date and requestRide: local date and time to the second with a literal T and no
     * zone, so the text is read and written in the device's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    // The server's answers to a ride request, in the order of the codes below
    private static final List<String> RESULTS = Arrays.asList("CRIADA", "EM_ABERTO", "AGENDADA_EM_ABERTO",
            "PROJETO_OBRIGATORIO", "OBSERVACAO_INVALIDA", "SEM_COOPERATIVA");
    /**
     * Parallel to RESULTS: STATUS maps a Resultado text to the code at the same index, so the two
     * must keep the same length and order; for example EM_ABERTO, at index 1, gives STATUS_ACTIVE.
     */
    private static final int[] CODES = {StatusCodes.STATUS_NEW, StatusCodes.STATUS_ACTIVE, StatusCodes.STATUS_DONE,
            StatusCodes.STATUS_CANCELLED, StatusCodes.STATUS_PAID, StatusCodes.STATUS_FAILED};

    /**
     * One shared instance, created on the first getInstance call; the class keeps no other
     * instance state.
     */
    private static TaxiApiService instance;

    public static TaxiApiService getInstance() {
        if (instance == null) {
            instance = new TaxiApiService();
        }
        return instance;
    }

    // ── calls ────────────────────────────────────────────────────────────────────────────────────

    public void login(Context ctx, SavedCredential cred, ResultCallback<SessionInfo> callback) {
        // Built before sending because its text needs ctx; it also becomes the answer when the
        // reply can't be parsed, not only on a network error.
        SessionInfo offline = new SessionInfo();
        offline.setMessage(ctx.getString(R.string.error_network));
        // The login URL comes from the user name rather than from url(), and the password goes
        // through MBApplication.md5 before it joins the e-mail in the body.
        send(MBApplication.resolveWsUrl(cred.getUsername()) + "/login",
                json("Email", cred.getUsername(), "Senha", MBApplication.md5(cred.getPassword())),
                offline, objectOf(SESSION), callback);
    }

    public void fetchPendingRide(Context ctx, ResultCallback<StatusCodes> callback) {
        // Read by the status reader shared with requestRide; the ride id and message are null when
        // the answer lacks them, and the whole result is null on failure.
        send(url(ctx, "/pendente?coUsuario=" + userId(ctx)), null, null, objectOf(STATUS), callback);
    }

    public void reverseGeocode(Context ctx, LatLng point, ResultCallback<Location2> callback) {
        // Turns the coordinates into text with String.valueOf and delegates, so both entry points
        // send the same query.
        reverseGeocodeStrings(ctx, String.valueOf(point.getLatitude()), String.valueOf(point.getLongitude()), callback);
    }

    public void reverseGeocodeStrings(Context ctx, String lat, String lng, ResultCallback<Location2> callback) {
        // Latitude and longitude go into the query as given, without Uri.encode, unlike the text
        // parameters of searchAddresses.
        send(url(ctx, "/endereco?lat=" + lat + "&lng=" + lng), null, null, objectOf(LOCATION), callback);
    }

    // The city at a point: {"UF": state, "Nome": city}
    public void fetchCitySettings(Context ctx, String lat, String lng, ResultCallback<JSONObject> callback) {
        // RAW hands the parsed object to the callback unchanged, so reading UF and Nome is left to
        // the caller.
        send(url(ctx, "/cidade?lat=" + lat + "&lng=" + lng), null, null, objectOf(RAW), callback);
    }

    public void searchAddresses(Context ctx, String state, String city, String query,
                                ResultCallback<List<Location2>> callback) {
        // Each parameter passes through Uri.encode, so spaces, accents or an ampersand in the
        // query can't split the query string; the answer must be a JSON array of addresses.
        send(url(ctx, "/enderecos?uf=" + Uri.encode(state) + "&cidade=" + Uri.encode(city) + "&q=" + Uri.encode(query)),
                null, null, listOf(LOCATION), callback);
    }

    public void fetchRecentAddresses(Context ctx, ResultCallback<List<Location2>> callback) {
        // Uses the same array reader as searchAddresses, keyed by the logged-in user's id.
        send(url(ctx, "/enderecos/recentes?coUsuario=" + userId(ctx)), null, null, listOf(LOCATION), callback);
    }

    public void fetchRoute(Context ctx, LatLng origin, LatLng destination, ResultCallback<DirectionsResult> callback) {
        // Each end is sent as latitude,longitude; for example, an origin at (1.5, 2.5) gives
        // origem=1.5,2.5.
        send(url(ctx, "/rota?origem=" + origin.getLatitude() + "," + origin.getLongitude()
                + "&destino=" + destination.getLatitude() + "," + destination.getLongitude()),
                null, null, objectOf(DIRECTIONS), callback);
    }

    // Creates a ride from the draft of the request screen
    public void requestRide(Context ctx, String routeDurationMillis, ResultCallback<StatusCodes> callback) {
        // Reads the draft the request screen built; origin, destination, date and the project and
        // cause lists are all dereferenced here, so each must be set before calling.
        RideRequest draft = MBApplication.getInstance().getAppState();
        // Projects and causes are sent as arrays of {Codigo, Nome} objects, in the draft's order.
        JSONArray projects = new JSONArray();
        for (Passenger project : draft.getProjects()) {
            projects.put(json("Codigo", project.getId(), "Nome", project.getName()));
        }
        JSONArray causes = new JSONArray();
        for (Place cause : draft.getCauses()) {
            causes.put(json("Codigo", cause.getId(), "Nome", cause.getName()));
        }
        // json drops every null value, so an unset observation, category or taxi model is left out
        // of the body rather than sent as null; the route duration goes as the string it was
        // given.
        send(url(ctx, "/corridas"), json("CoUsuario", userId(ctx),
                "Origem", toJson(draft.getOrigin()), "Destino", toJson(draft.getDestination()),
                "Passageiros", draft.getPassengers(), "Compartilhada", draft.isShared(),
                "Agendada", draft.isScheduled(),
                "DataHora", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(draft.getDate().getTime()),
                "Observacao", draft.getObservation(), "Projetos", projects, "Motivos", causes,
                "DuracaoRota", routeDurationMillis, "CoCategoria", draft.getCategoryId(),
                "CoModeloTaxi", draft.getTaxiModelId()), null, objectOf(STATUS), callback);
    }

    // The current ride (the request id stored on this device)
    public void fetchCurrentRide(Context ctx, ResultCallback<Booking> callback) {
        // The request id is read from the application on every call, so it follows whatever ride
        // is stored there at that moment.
        send(url(ctx, "/corrida?coSolicitacao=" + requestId(ctx)), null, null, objectOf(BOOKING), callback);
    }

    // Cancels the current ride
    public void cancelRide(Context ctx, String cause, Integer causeId, ResultCallback<Preference> callback) {
        // json leaves out a null cause text or cause id, so the body may carry only CoSolicitacao.
        send(url(ctx, "/corrida/cancelar"), json("CoSolicitacao", requestId(ctx), "CoMotivo", causeId, "Motivo", cause),
                null, objectOf(PREFERENCE), callback);
    }

    // The passenger's departure (boarding) on the current ride
    public void notifyDeparture(Context ctx, ResultCallback<Void> callback) {
        // NOTHING ignores the content, but the answer must still parse as a JSON object; the
        // callback gets null either way, so it only learns that the call finished.
        send(url(ctx, "/corrida/embarque"), json("CoSolicitacao", requestId(ctx)), null, objectOf(NOTHING), callback);
    }

    // Cooperatives
    public void fetchCooperatives(Context ctx, ResultCallback<List<Vehicle>> callback) {
        // Here Vehicle carries a cooperative's name, phone and place, as COOPERATIVE reads them.
        send(url(ctx, "/cooperativas"), null, null, listOf(COOPERATIVE), callback);
    }

    public void fetchCooperative(Context ctx, Integer id, ResultCallback<Vehicle> callback) {
        // The id is appended as it is, so a null id becomes the text null in the query.
        send(url(ctx, "/cooperativa?id=" + id), null, null, objectOf(COOPERATIVE), callback);
    }

    public void fetchDriver(Context ctx, Integer id, ResultCallback<Driver> callback) {
        // DRIVER needs CoTaxista, Prefixo, Nome, Placa and Carro; if any of them is missing, the
        // callback gets null.
        send(url(ctx, "/taxista?id=" + id), null, null, objectOf(DRIVER), callback);
    }

    // Van offers for the current ride
    public void fetchVanOffers(Context ctx, ResultCallback<List<Credentials>> callback) {
        // Each van offer is read into a Credentials object by VAN.
        send(url(ctx, "/vans?coSolicitacao=" + requestId(ctx)), null, null, listOf(VAN), callback);
    }

    // Accepts (true) or declines (false) the van offer
    public void answerVanOffer(Context ctx, boolean accepted, ResultCallback<Boolean> callback) {
        // false is the failure value, so a network error or an unreadable answer looks the same to
        // the caller as a server answer of false.
        send(url(ctx, "/vans/resposta"), json("CoSolicitacao", requestId(ctx), "Aceita", accepted),
                false, objectOf(SUCCESS), callback);
    }

    // Ride history
    public void fetchRideHistory(Context ctx, Integer unused, ResultCallback<List<RideSummary>> callback) {
        send(url(ctx, "/historico?coUsuario=" + userId(ctx)), null, null, listOf(SUMMARY), callback);
    }

    public void rateTrip(Context ctx, RideSummary ride, ResultCallback<Boolean> callback) {
        // Sends the rating and comment held on the summary itself, so the caller sets them on the
        // RideSummary before calling.
        send(url(ctx, "/avaliacao"), json("CoCorrida", ride.getNumber(), "Nota", ride.getRating(),
                "Comentario", ride.getRatingComment()), false, objectOf(SUCCESS), callback);
    }

    // Rides to attest
    public void fetchRidesToAttest(Context ctx, ResultCallback<List<Ride>> callback) {
        // Each element is read by RIDE, whose Inicio and Fim must match DATE_FORMAT, or the whole
        // list becomes null.
        send(url(ctx, "/atestaveis?coUsuario=" + userId(ctx)), null, null, listOf(RIDE), callback);
    }

    // Attests the rides whose ids are given, comma separated
    public void attestRides(Context ctx, String ids, ResultCallback<RideBatch> callback) {
        // The ids go as one string under Corridas; the answer's own Corridas array is read back
        // with RIDE inside BATCH.
        send(url(ctx, "/atestar"), json("CoUsuario", userId(ctx), "Corridas", ids), null, objectOf(BATCH), callback);
    }

    // Ride causes
    public void fetchCauses(Context ctx, String unused, ResultCallback<List<Place>> callback) {
        send(url(ctx, "/motivos"), null, null, listOf(CAUSE), callback);
    }

    // Cancel causes
    public void fetchCancelCauses(Context ctx, String unused, ResultCallback<List<Waypoint>> callback) {
        // Each cancel cause is read into a Waypoint, whose label holds the cause name.
        send(url(ctx, "/motivos-cancelamento"), null, null, listOf(CANCEL_CAUSE), callback);
    }

    // Project search
    public void searchProjects(Context ctx, String query, ResultCallback<List<Passenger>> callback) {
        // The query is encoded with Uri.encode; the answer is an array read element by element
        // with PROJECT.
        send(url(ctx, "/projetos?q=" + Uri.encode(query)), null, null, listOf(PROJECT), callback);
    }

    // ── transport ────────────────────────────────────────────────────────────────────────────────

    private interface Parser<T> {
        /**
         * Turns the whole response text into the callback's value; a JSONException thrown here
         * makes send fall back to the failure value.
         */
        T parse(String text) throws JSONException;
    }

    private interface Item<T> {
        /**
         * Reads one JSON object; objectOf applies it to a single answer and list applies it to
         * each array element.
         */
        T from(JSONObject json) throws JSONException;
    }

    /**
     * failure is both the network-error value and the value kept when parsing fails; body chooses
     * the method, with null meaning GET and anything else POST.
     */
    private <T> void send(String url, final JSONObject body, final T failure, final Parser<T> parser,
                          final ResultCallback<T> callback) {
        StringRequest request = new StringRequest(body == null ? Request.Method.GET : Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String text) {
                        // Starts as the failure value, so a JSONException from the parser leaves
                        // it in place and the callback is still called.
                        T result = failure;
                        try {
                            result = parser.parse(text);
                        } catch (JSONException e) {
                            MBApplication.logInfo("[TaxiApiService] Unreadable answer: " + e.getMessage());
                        }
                        callback.onResult(result);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MBApplication.logInfo("[TaxiApiService] Request failed: " + error);
                        callback.onResult(failure);
                    }
                }) {
            @Override
            public String getBodyContentType() {
                // Every request declares a JSON body type, GETs included.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Encodes the body as UTF-8 to match the charset in the content type; a GET sends
                // no body.
                return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
            }
        };
        // Turns off Volley's response cache, so repeated reads of the same URL, such as the
        // current ride, go to the server each time.
        request.setShouldCache(false);
        MBApplication.getInstance().getVolleyQueue().add(request);
    }

    private static String url(Context ctx, String path) {
        // Prefixes the path with the service URL the application keeps; the path already carries
        // its query string.
        return MBApplication.getInstance().getWsUrl(ctx) + path;
    }

    private static Integer userId(Context ctx) {
        // Dereferences the logged-in user the application returns, so every per-user call relies
        // on a stored user.
        return MBApplication.getInstance().getLoggedUser(ctx).getId();
    }

    private static Integer requestId(Context ctx) {
        return MBApplication.getInstance().getCurrentRequestId(ctx);
    }

    // A JSON object from key, value pairs; a null value leaves its key out
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // Keys sit at even indexes with each value right after; an odd count throws
                // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
                // For example, json("A", 1, "B", null) gives {"A":1}.
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN or infinite number, is rethrown unchecked, so
            // callers need no try block.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject toJson(Location2 place) {
        // Writes each field under the same key that LOCATION reads, so an address read from the
        // server goes back in the same shape; null fields are left out.
        return json("Nome", place.getName(), "Descricao", place.getDescription(), "Logradouro", place.getStreet(),
                "Numero", place.getNumber(), "Complemento", place.getComplement(), "Bairro", place.getNeighborhood(),
                "Referencia", place.getReference(), "LocalNomeado", place.isNamedPlace(),
                "Latitude", place.getLatitude(), "Longitude", place.getLongitude());
    }

    private static GregorianCalendar date(String text) throws JSONException {
        GregorianCalendar calendar = new GregorianCalendar();
        try {
            // A new formatter is made on each call, since SimpleDateFormat instances are not
            // thread-safe; text that does not match DATE_FORMAT fails here.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text));
        } catch (ParseException e) {
            // Rethrown as a JSONException, so a bad date makes send fall back to the failure value
            // like any other unreadable answer.
            throw new JSONException("Bad date " + text);
        }
        return calendar;
    }

    private static <T> Parser<T> objectOf(final Item<T> item) {
        return new Parser<T>() {
            @Override
            public T parse(String text) throws JSONException {
                // The answer must be a JSON object; an array or plain text throws JSONException.
                return item.from(new JSONObject(text));
            }
        };
    }

    private static <T> Parser<List<T>> listOf(final Item<T> item) {
        return new Parser<List<T>>() {
            @Override
            public List<T> parse(String text) throws JSONException {
                // The answer must be a top-level JSON array; an empty array gives an empty list.
                return list(new JSONArray(text), item);
            }
        };
    }

    private static <T> List<T> list(JSONArray array, Item<T> item) throws JSONException {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws when an element is not an object, so one bad element fails the
            // whole list.
            items.add(item.from(array.getJSONObject(i)));
        }
        return items;
    }

    // ── answers ──────────────────────────────────────────────────────────────────────────────────

    private static final Item<JSONObject> RAW = new Item<JSONObject>() {
        @Override
        public JSONObject from(JSONObject json) {
            // Returns the parsed object as it is, for answers the caller reads itself.
            return json;
        }
    };

    private static final Item<Void> NOTHING = new Item<Void>() {
        @Override
        public Void from(JSONObject json) {
            return null;
        }
    };

    private static final Item<Boolean> SUCCESS = new Item<Boolean>() {
        @Override
        public Boolean from(JSONObject json) throws JSONException {
            // Sucesso is required; if it is missing, the parse fails and the Boolean calls get
            // their failure value, false.
            return json.getBoolean("Sucesso");
        }
    };

    private static final Item<SessionInfo> SESSION = new Item<SessionInfo>() {
        @Override
        public SessionInfo from(JSONObject json) throws JSONException {
            SessionInfo session = new SessionInfo();
            // Logado is required, a missing Mensagem becomes an empty string, and Usuario is
            // optional; without it the session has no person.
            session.setLoggedIn(json.getBoolean("Logado"));
            session.setMessage(json.optString("Mensagem"));
            JSONObject person = json.optJSONObject("Usuario");
            if (person != null) {
                UserProfile user = new UserProfile();
                user.setId(person.getInt("CoUsuario"));
                user.setEmail(person.getString("Email"));
                user.setName(person.getString("Nome"));
                // Only the exact text DRIVER gives a driver; any other Tipo gives a passenger.
                user.setUserType("DRIVER".equals(person.getString("Tipo"))
                        ? UserProfile.UserType.DRIVER : UserProfile.UserType.PASSENGER);
                user.setCompanyName(person.getString("Empresa"));
                user.setProjectsEnabled(person.getBoolean("Projetos"));
                user.setObservationEnabled(person.getBoolean("Observacao"));
                user.setCauseRequired(person.getBoolean("Motivo"));
                user.setCancelCauseRequired(person.getBoolean("MotivoCancelamento"));
                user.setKmRate(person.getDouble("ValorKm"));
                // The base position is kept as an android.location.Location that holds only a
                // latitude and a longitude.
                Location base = new Location("");
                base.setLatitude(person.getDouble("Latitude"));
                base.setLongitude(person.getDouble("Longitude"));
                user.setLocation(base);
                session.setPerson(user);
            }
            return session;
        }
    };

    private static final Item<StatusCodes> STATUS = new Item<StatusCodes>() {
        @Override
        public StatusCodes from(JSONObject json) throws JSONException {
            StatusCodes status = new StatusCodes();
            // Resultado is optional; without it setCode is never called.
            if (json.has("Resultado")) {
                // indexOf finds the position in RESULTS and CODES supplies the code at that
                // position; for example, SEM_COOPERATIVA, at index 5, gives STATUS_FAILED.
                status.setCode(CODES[RESULTS.indexOf(json.getString("Resultado"))]);
            }
            // A missing Mensagem gives null here, not the empty string that optString returns by
            // default.
            status.setMessage(json.optString("Mensagem", null));
            // The ride id stays null when CoSolicitacao is absent.
            status.setRide(json.has("CoSolicitacao") ? json.getInt("CoSolicitacao") : null);
            return status;
        }
    };

    private static final Item<Location2> LOCATION = new Item<Location2>() {
        @Override
        public Location2 from(JSONObject json) throws JSONException {
            Location2 place = new Location2();
            // Nome, Latitude and Longitude are required; missing text fields become empty strings,
            // except Numero, which stays null.
            place.setName(json.getString("Nome"));
            place.setDescription(json.optString("Descricao"));
            place.setStreet(json.optString("Logradouro"));
            place.setNumber(json.optString("Numero", null));
            place.setComplement(json.optString("Complemento"));
            place.setNeighborhood(json.optString("Bairro"));
            place.setReference(json.optString("Referencia"));
            // A missing LocalNomeado reads as false.
            place.setNamedPlace(json.optBoolean("LocalNomeado"));
            place.setLatitude(json.getDouble("Latitude"));
            place.setLongitude(json.getDouble("Longitude"));
            return place;
        }
    };

    private static final Item<DirectionsResult> DIRECTIONS = new Item<DirectionsResult>() {
        @Override
        public DirectionsResult from(JSONObject json) throws JSONException {
            List<LatLng> points = new ArrayList<>();
            JSONArray array = json.getJSONArray("Pontos");
            for (int i = 0; i < array.length(); i++) {
                // Each point is a two-element array, with latitude at index 0 and longitude at
                // index 1.
                points.add(new LatLng(array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)));
            }
            DirectionsResult route = new DirectionsResult();
            route.setPoints(points);
            route.setDuration(json.getInt("Duracao"));
            route.setDurationText(json.getString("DuracaoTexto"));
            return route;
        }
    };

    private static final Item<RideRequest> REQUEST = new Item<RideRequest>() {
        @Override
        public RideRequest from(JSONObject json) throws JSONException {
            RideRequest request = new RideRequest();
            // CoSolicitacao, Status, Origem, Destino, Passageiros, DataHora and Usuario.Nome are
            // required; if one is missing, the whole booking fails to parse.
            request.setId(json.getInt("CoSolicitacao"));
            request.setStatus(RideRequest.RideStatus.fromString(json.getString("Status")));
            request.setOrigin(LOCATION.from(json.getJSONObject("Origem")));
            request.setDestination(LOCATION.from(json.getJSONObject("Destino")));
            request.setPassengers(json.getInt("Passageiros"));
            request.setShared(json.optBoolean("Compartilhada"));
            request.setScheduled(json.optBoolean("Agendada"));
            request.setDate(date(json.getString("DataHora")));
            request.setObservation(json.optString("Observacao"));
            UserProfile user = new UserProfile();
            // Only the requesting user's name is kept; the profile's other fields stay unset.
            user.setName(json.getJSONObject("Usuario").getString("Nome"));
            request.setUser(user);
            return request;
        }
    };

    private static final Item<Booking> BOOKING = new Item<Booking>() {
        @Override
        public Booking from(JSONObject json) throws JSONException {
            Booking booking = new Booking();
            // Solicitacoes is required, and each of its elements is read by REQUEST.
            booking.setRequests(list(json.getJSONArray("Solicitacoes"), REQUEST));
            // OrdemServico is optional; without it the booking has no service order.
            JSONObject so = json.optJSONObject("OrdemServico");
            if (so != null) {
                ServiceOrder order = new ServiceOrder();
                order.setId(so.getInt("CoCorrida"));
                // A missing cooperative id, driver id, total or arrival time reads as 0.
                order.setCooperativeId(so.optInt("CoCooperativa"));
                order.setDriverId(so.optInt("CoTaxista"));
                order.setStatus(ServiceOrder.ServiceStatus.fromString(so.getString("Status")));
                order.setTotalValue(so.optDouble("ValorTotal", 0));
                order.setArrivalTime(so.optLong("HoraChegada"));
                // The taxi position reuses Location2 with only its coordinates set, which default
                // to 0 and 0 when absent.
                Location2 position = new Location2();
                position.setLatitude(so.optDouble("LatitudeTaxi", 0));
                position.setLongitude(so.optDouble("LongitudeTaxi", 0));
                order.setDriverPosition(position);
                booking.setServiceOrder(order);
            }
            return booking;
        }
    };

    private static final Item<Preference> PREFERENCE = new Item<Preference>() {
        @Override
        public Preference from(JSONObject json) throws JSONException {
            Preference answer = new Preference();
            // Sucesso is required; a missing Mensagem becomes an empty string.
            answer.setSuccess(json.getBoolean("Sucesso"));
            answer.setMessage(json.optString("Mensagem"));
            return answer;
        }
    };

    private static final Item<Vehicle> COOPERATIVE = new Item<Vehicle>() {
        @Override
        public Vehicle from(JSONObject json) throws JSONException {
            Vehicle cooperative = new Vehicle();
            // Only Nome is required; a missing phone or place becomes an empty string.
            cooperative.setName(json.getString("Nome"));
            cooperative.setPhone(json.optString("Telefone"));
            cooperative.setPlace(json.optString("Local"));
            return cooperative;
        }
    };

    private static final Item<Driver> DRIVER = new Item<Driver>() {
        @Override
        public Driver from(JSONObject json) throws JSONException {
            Driver driver = new Driver();
            driver.setId(json.getInt("CoTaxista"));
            driver.setPrefix(json.getInt("Prefixo"));
            driver.setName(json.getString("Nome"));
            driver.setPlate(json.getString("Placa"));
            driver.setCar(json.getString("Carro"));
            driver.setPhone(json.optString("Telefone"));
            driver.setPhotoUrl(json.optString("Foto"));
            return driver;
        }
    };

    private static final Item<Credentials> VAN = new Item<Credentials>() {
        @Override
        public Credentials from(JSONObject json) throws JSONException {
            // Shown as "email - username" (origin, leaving) and "token - password" (destination, arriving)
            Credentials van = new Credentials();
            // All four fields are required, so one missing field fails the whole list of offers.
            van.setEmail(json.getString("Origem"));
            van.setUsername(json.getString("Saida"));
            van.setToken(json.getString("Destino"));
            van.setPassword(json.getString("Chegada"));
            return van;
        }
    };

    private static final Item<RideSummary> SUMMARY = new Item<RideSummary>() {
        @Override
        public RideSummary from(JSONObject json) throws JSONException {
            RideSummary ride = new RideSummary();
            // CoCorrida, DataHora, Status, ValorTotal, Km, Origem and Destino are required; the
            // other text fields default to empty strings.
            ride.setNumber(json.getInt("CoCorrida"));
            ride.setScheduledAt(date(json.getString("DataHora")));
            ride.setRideStatus(RideRequest.RideStatus.fromString(json.getString("Status")));
            ride.setTotalValue(json.getDouble("ValorTotal"));
            ride.setKm(json.getDouble("Km"));
            ride.setOrigin(LOCATION.from(json.getJSONObject("Origem")));
            ride.setDestination(LOCATION.from(json.getJSONObject("Destino")));
            ride.setPassengerName(json.optString("Passageiro"));
            ride.setPrefix(json.optString("Prefixo"));
            ride.setPlate(json.optString("Placa"));
            ride.setCar(json.optString("Carro"));
            ride.setCooperativeName(json.optString("Cooperativa"));
            ride.setDriverName(json.optString("Taxista"));
            // A missing Nota reads as 0, and rateTrip would send that value as it stands.
            ride.setRating(json.optInt("Nota"));
            ride.setRatingComment(json.optString("Comentario"));
            return ride;
        }
    };

    private static final Item<Ride> RIDE = new Item<Ride>() {
        @Override
        public Ride from(JSONObject json) throws JSONException {
            Ride ride = new Ride();
            // CoCorrida fills both the id and the ride number.
            ride.setId(json.getInt("CoCorrida"));
            ride.setRideNumber(json.getInt("CoCorrida"));
            ride.setDriverName(json.optString("Colaborador"));
            ride.setCompany(json.optString("Empresa"));
            ride.setOrigin(json.optString("Origem"));
            ride.setDestination(json.optString("Destino"));
            // Inicio and Fim are required and must match DATE_FORMAT.
            ride.setStartedAt(date(json.getString("Inicio")));
            ride.setEndedAt(date(json.getString("Fim")));
            ride.setPayment(json.optString("Pagamento"));
            // A missing total reads as 0.
            ride.setTotal(json.optDouble("ValorTotal", 0));
            return ride;
        }
    };

    private static final Item<RideBatch> BATCH = new Item<RideBatch>() {
        @Override
        public RideBatch from(JSONObject json) throws JSONException {
            RideBatch batch = new RideBatch();
            // Mensagem is required here, unlike in PREFERENCE; the Corridas array is read element
            // by element with RIDE.
            batch.setMessage(json.getString("Mensagem"));
            batch.setRides(list(json.getJSONArray("Corridas"), RIDE));
            return batch;
        }
    };

    private static final Item<Place> CAUSE = new Item<Place>() {
        @Override
        public Place from(JSONObject json) throws JSONException {
            Place cause = new Place();
            // Codigo and Nome are both required.
            cause.setId(json.getInt("Codigo"));
            cause.setName(json.getString("Nome"));
            return cause;
        }
    };

    private static final Item<Waypoint> CANCEL_CAUSE = new Item<Waypoint>() {
        @Override
        public Waypoint from(JSONObject json) throws JSONException {
            Waypoint cause = new Waypoint();
            cause.setId(json.getInt("Codigo"));
            cause.setLabel(json.getString("Nome"));
            // Descricao is required here, unlike in PROJECT, where a missing one becomes an empty
            // string.
            cause.setDescription(json.getString("Descricao"));
            return cause;
        }
    };

    private static final Item<Passenger> PROJECT = new Item<Passenger>() {
        @Override
        public Passenger from(JSONObject json) throws JSONException {
            Passenger project = new Passenger();
            project.setId(json.getInt("Codigo"));
            project.setName(json.getString("Nome"));
            project.setDescription(json.optString("Descricao"));
            return project;
        }
    };
}
