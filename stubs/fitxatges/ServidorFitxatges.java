package fitxatges;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the time-clock web service, which can't be had here. Written from the app's own
 * calls (WebserviceFitxatges) and from what their callers read; it keeps its state in memory: one
 * company with its settings and daily limit, one worker, the tokens given out, the worker's
 * intervals and pauses, holiday and permit requests, and stored signatures. Dates travel as UTC
 * text in yyyy-MM-dd'T'HH:mm:ss.
 */
public class ServidorFitxatges {
    public static final String USUARI = "joana";
    public static final int ID_TREBALLADOR = 7;

    // Company and worker settings; tests may change them before or while the stand-in runs.
    public String password = "fitxa2024";
    public int modificarFitxatges = 0;
    public boolean demanarPermisos = true;
    public boolean pausesActives = true;
    public boolean geolocalitzacio = false;
    public int pausaJornada = 30;
    public double limitHores = 9;
    public int expiraSegons = 3600;

    public final List<Interval> intervals = new ArrayList<>();
    public final List<Peticio> vacances = new ArrayList<>();
    public final List<Peticio> baixes = new ArrayList<>();
    public final Map<String, byte[]> firmes = new HashMap<>();
    // A test may give one route, as "GET /api/configuracio", a fixed status and body.
    public final Map<String, Resposta> respostes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();   // refresh token -> access token
    private final Map<String, Long> accessos = new HashMap<>();   // access token -> expiry (ms)
    private final Map<Integer, String> tipusVacances = new LinkedHashMap<>();
    private final Map<Integer, String> tipusBaixes = new LinkedHashMap<>();
    private long seguentId = 100;
    private HttpServer server;

    public static class Interval {
        public long id;
        public Date inici, iniciReal, fi, fiReal;
        public Double longitud, latitud;
        public final List<Date[]> pauses = new ArrayList<>();
    }

    public static class Peticio {
        public int id, entitat, tipus, estat;
        public Date inici, fi;
    }

    public ServidorFitxatges() {
        tipusVacances.put(1, "Personals");
        tipusVacances.put(2, "Generals");
        tipusVacances.put(3, "Locals");
        tipusBaixes.put(11, "Metge");
        tipusBaixes.put(12, "Matrimoni");
        tipusBaixes.put(13, "Formacio");

        // Closed intervals on three working days of the previous month.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.MONTH, -1);
        for (int dia : new int[]{3, 4, 5}) {
            c.set(Calendar.DAY_OF_MONTH, dia);
            c.set(Calendar.HOUR_OF_DAY, 7);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            Interval i = new Interval();
            i.id = seguentId++;
            i.inici = i.iniciReal = c.getTime();
            c.add(Calendar.HOUR_OF_DAY, 8);
            i.fi = i.fiReal = c.getTime();
            intervals.add(i);
        }
        // Past requests in each state: accepted last year, denied and accepted this year, one pending.
        int any = Calendar.getInstance().get(Calendar.YEAR);
        peticio(vacances, any - 1, 7, 1, 5, 1, 1);
        peticio(vacances, any, 2, 10, 3, 2, 2);
        peticio(vacances, any, 4, 6, 5, 1, 1);
        peticio(vacances, any, 8, 3, 10, 1, 0);
        peticio(baixes, any, 3, 15, 1, 11, 1);
        peticio(baixes, any, 9, 20, 1, 13, 0);
    }

    private void peticio(List<Peticio> llista, int any, int mes, int dia, int dies, int tipus, int estat) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(any, mes - 1, dia, 0, 0, 0);
        Peticio p = new Peticio();
        p.id = (int) seguentId++;
        p.entitat = ID_TREBALLADOR;
        p.tipus = tipus;
        p.estat = estat;
        p.inici = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, dies);
        p.fi = c.getTime();
        llista.add(p);
    }

    /** Starts on 127.0.0.1 at the given port (0 for a free one) and returns the base address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::atendre);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println("Stand-in web service at " + new ServidorFitxatges().start(port));
    }

    /** The worker's interval that is still open, or null. */
    public synchronized Interval obert() {
        for (Interval i : intervals)
            if (i.fi == null) return i;
        return null;
    }

    // ---------------------------------------------------------------- dispatching

    public static final class Resposta extends Exception {
        final int codi;

        public Resposta(int codi, String cos) {
            super(cos);
            this.codi = codi;
        }
    }

    private void atendre(HttpExchange ex) throws IOException {
        int codi = 200;
        String cos;
        try {
            synchronized (this) {
                cos = encaminar(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex);
            }
        } catch (Resposta r) {
            codi = r.codi;
            cos = r.getMessage();
        } catch (Exception e) {
            codi = 400;
            cos = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = cos == null ? new byte[0] : cos.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codi, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String encaminar(String metode, String cami, HttpExchange ex) throws Exception {
        Resposta fixada = respostes.get(metode + " " + cami);
        if (fixada != null)
            throw fixada;
        if (cami.equals("/connect/token") && metode.equals("POST"))
            return token(formulari(new String(llegir(ex.getRequestBody()), StandardCharsets.UTF_8)));
        if (!cami.startsWith("/api/"))
            throw new Resposta(404, "");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expira = auth == null ? null : accessos.get(auth.replaceFirst("^Bearer ", ""));
        if (expira == null || expira < System.currentTimeMillis())
            throw new Resposta(401, "");
        String ruta = metode + " " + cami.substring(5);
        byte[] cru = llegir(ex.getRequestBody());
        String text = new String(cru, StandardCharsets.UTF_8);
        JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        Matcher m;

        switch (ruta) {
            case "GET treballadors/self":
                return new JSONObject().put("id", ID_TREBALLADOR).put("nom", "Joana Puig i Serra").put("nif", "12345678Z")
                        .put("geolocalitzacio", geolocalitzacio)
                        .put("empresa", new JSONObject().put("id", 1).put("nom", "Fusteria Serra SL")).toString();
            case "GET account/usuaris/self":
                return new JSONObject().put("email", "joana@fusteria.example").toString();
            case "PUT account/usuaris/self/password":
                if (!password.equals(body.getString("currentPassword")))
                    throw new Resposta(400, "{\"error\":\"password\"}");
                password = body.getString("newPassword");
                return null;
            case "GET configuracio":
                return new JSONObject().put("modificarFitxatges", modificarFitxatges)
                        .put("demanarPermisos", demanarPermisos).put("pausesActives", pausesActives).toString();
            case "GET treballadors/self/jornada/actual":
                return new JSONObject().put("pausa", pausaJornada).toString();
            case "POST treballadors/self/fitxatges/search":
                return cercar(data(body.getString("dataInici")), data(body.getString("dataFi")));
            case "GET treballadors/self/fitxatges/iniciat":
                Interval obert = obert();
                return obert == null ? null : json(obert).put("fitxatgeSuspitos", false).toString();
            case "POST treballadors/self/fitxatges":
                return fitxar(body);
            case "POST treballadors/self/pauses":
                return pausa(body);
            case "POST treballadors/self/firmes":
                return firmar(ex.getRequestHeaders().getFirst("Content-Type"), cru);
            case "GET vacances/tipus":
                return tipus(tipusVacances);
            case "GET baixes/tipus":
                return tipus(tipusBaixes);
            case "POST treballadors/self/absencies/vacances/demanades":
                return demanar(vacances, tipusVacances, body, "tipusVacances");
            case "POST treballadors/self/absencies/baixes/demanades":
                return demanar(baixes, tipusBaixes, body, "tipusBaixa");
            default:
        }
        if ((m = Pattern.compile("PUT treballadors/self/fitxatges/(\\d+)").matcher(ruta)).matches())
            return modificar(Long.parseLong(m.group(1)), body);
        if ((m = Pattern.compile("GET treballadors/(\\d+)/absencies/(vacances|baixes)").matcher(ruta)).matches()) {
            boolean esVacanca = m.group(2).equals("vacances");
            return llistar(esVacanca ? vacances : baixes, esVacanca ? tipusVacances : tipusBaixes,
                    esVacanca ? "tipusVacances" : "tipusBaixa", Integer.parseInt(m.group(1)));
        }
        if ((m = Pattern.compile("DELETE treballadors/self/absencies/(vacances|baixes)/demanades/(\\d+)").matcher(ruta)).matches())
            return esborrar(m.group(1).equals("vacances") ? vacances : baixes, Integer.parseInt(m.group(2)));
        throw new Resposta(404, "");
    }

    // ---------------------------------------------------------------- session

    private String token(Map<String, String> form) throws Resposta, JSONException {
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            if (!USUARI.equals(form.get("username")) || !password.equals(form.get("password")))
                throw new Resposta(400, "{\"error\":\"invalid_grant\"}");
        } else if ("refresh_token".equals(grant)) {
            String antic = tokens.remove(form.get("refresh_token"));
            if (antic == null)
                throw new Resposta(400, "{\"error\":\"invalid_grant\"}");
            accessos.remove(antic);
        } else {
            throw new Resposta(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(refresh, access);
        accessos.put(access, System.currentTimeMillis() + expiraSegons * 1000L);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", expiraSegons).toString();
    }

    // ---------------------------------------------------------------- intervals and pauses

    private String cercar(Date desde, Date fins) throws JSONException {
        JSONArray items = new JSONArray();
        // Closed intervals only: the open one is asked for apart (fitxatges/iniciat).
        for (Interval i : intervals)
            if (i.fi != null && !i.inici.before(desde) && !i.inici.after(fins))
                items.put(json(i));
        Interval obert = obert();
        return new JSONObject().put("items", items).put("firma", firmes.containsKey(text(desde) + "|" + text(fins)))
                .put("pausaOn", obert != null && pausaOberta(obert)).toString();
    }

    private String fitxar(JSONObject body) throws Resposta, JSONException {
        Interval obert = obert();
        boolean iniciar = body.getBoolean("iniciar");
        ubicacio(body);
        if (iniciar && obert != null) throw new Resposta(422, "{\"error\":\"err_ja_iniciat\"}");
        if (!iniciar && obert == null) throw new Resposta(422, "{\"error\":\"err_no_iniciat\"}");
        Date ara = ara();
        if (iniciar) {
            obert = new Interval();
            obert.id = seguentId++;
            obert.inici = obert.iniciReal = ara;
            intervals.add(obert);
        } else {
            for (Date[] p : obert.pauses)
                if (p[1] == null) p[1] = ara;
            obert.fi = obert.fiReal = ara;
        }
        obert.longitud = body.optDouble("longitud");
        obert.latitud = body.optDouble("latitud");
        JSONObject resposta = json(obert);
        if (!iniciar) resposta.put("estat", estat(obert));
        return resposta.toString();
    }

    private String pausa(JSONObject body) throws Resposta, JSONException {
        Interval obert = obert();
        boolean iniciar = body.getBoolean("iniciar");
        ubicacio(body);
        if (obert == null || iniciar == pausaOberta(obert))
            throw new Resposta(422, "{\"error\":\"err_pausa\"}");
        if (iniciar) {
            obert.pauses.add(new Date[]{ara(), null});
            return new JSONObject().put("dataInici", text(ara())).put("dataFi", JSONObject.NULL).toString();
        }
        Date[] p = obert.pauses.get(obert.pauses.size() - 1);
        p[1] = ara();
        return new JSONObject().put("dataFi", text(p[1])).put("totalHores", minuts(p)).toString();
    }

    /** A worker who must be located can't clock without a position. */
    private void ubicacio(JSONObject body) throws Resposta, JSONException {
        double lat = body.optDouble("latitud", 0), lon = body.optDouble("longitud", 0);
        if (geolocalitzacio && lat == 0 && lon == 0)
            throw new Resposta(422, "{\"error\":\"err_gps_mis\"}");
    }

    private String modificar(long id, JSONObject body) throws Resposta, JSONException, ParseException {
        for (Interval i : intervals) {
            if (i.id == id) {
                i.inici = data(body.getString("dataInici"));
                i.fi = data(body.getString("dataFi"));
                return new JSONObject().put("estat", estat(i)).toString();
            }
        }
        throw new Resposta(404, "");
    }

    private int estat(Interval i) {
        return hores(i) > limitHores ? 2 : 1;
    }

    private static double hores(Interval i) {
        return (i.fi.getTime() - i.inici.getTime()) / 3600000d;
    }

    private static int minuts(Date[] pausa) {
        return (int) ((pausa[1].getTime() - pausa[0].getTime()) / 60000);
    }

    private static boolean pausaOberta(Interval i) {
        return !i.pauses.isEmpty() && i.pauses.get(i.pauses.size() - 1)[1] == null;
    }

    private JSONObject json(Interval i) throws JSONException {
        int totalPausa = 0;
        for (Date[] p : i.pauses)
            if (p[1] != null) totalPausa += minuts(p);
        return new JSONObject().put("id", i.id).put("dataInici", text(i.inici)).put("dataIniciReal", text(i.iniciReal))
                .put("dataFi", text(i.fi)).put("dataFiReal", text(i.fiReal))
                .put("totalHores", i.fi == null ? JSONObject.NULL : Math.round(hores(i) * 100) / 100d)
                .put("totalPausa", totalPausa).put("maxPausa", pausaJornada).put("pausaOberta", pausaOberta(i))
                .put("longitud", i.longitud == null ? JSONObject.NULL : i.longitud)
                .put("latitud", i.latitud == null ? JSONObject.NULL : i.latitud);
    }

    // ---------------------------------------------------------------- holidays and permits

    private static String tipus(Map<Integer, String> tipus) throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, String> t : tipus.entrySet())
            items.put(new JSONObject().put("id", t.getKey()).put("nom", t.getValue()));
        return new JSONObject().put("items", items).toString();
    }

    private String llistar(List<Peticio> llista, Map<Integer, String> tipus, String camp, int treballador) throws JSONException {
        JSONArray items = new JSONArray();
        for (Peticio p : llista)
            if (p.entitat == treballador)
                items.put(json(p, tipus, camp));
        return new JSONObject().put("items", items).toString();
    }

    private String demanar(List<Peticio> llista, Map<Integer, String> tipus, JSONObject body, String camp)
            throws Resposta, JSONException, ParseException {
        if (!tipus.containsKey(body.getInt("idTipus")))
            throw new Resposta(400, "{\"error\":\"tipus\"}");
        Peticio p = new Peticio();
        p.id = (int) seguentId++;
        p.entitat = ID_TREBALLADOR;
        p.tipus = body.getInt("idTipus");
        p.inici = data(body.getString("dataInici"));
        p.fi = data(body.getString("dataFi"));
        llista.add(p);
        return json(p, tipus, camp).toString();
    }

    private String esborrar(List<Peticio> llista, int id) throws Resposta, JSONException {
        for (Peticio p : llista) {
            if (p.id == id) {
                if (p.entitat != ID_TREBALLADOR || p.estat != 0)
                    throw new Resposta(400, "{\"error\":\"no_pendent\"}");
                llista.remove(p);
                return null;
            }
        }
        throw new Resposta(404, "");
    }

    private JSONObject json(Peticio p, Map<Integer, String> tipus, String camp) throws JSONException {
        return new JSONObject().put("id", p.id).put("entitat", new JSONObject().put("id", p.entitat))
                .put("dataInici", text(p.inici)).put("dataFi", text(p.fi)).put("estat", p.estat)
                .put(camp, new JSONObject().put("id", p.tipus).put("nom", tipus.get(p.tipus)));
    }

    // ---------------------------------------------------------------- signatures

    /** Reads a multipart/form-data body: the fields dataInici and dataFi and the file part "file". */
    private String firmar(String contentType, byte[] cos) throws Resposta, JSONException {
        Matcher b = Pattern.compile("boundary=(.+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Resposta(400, "{\"error\":\"multipart\"}");
        String separador = "--" + b.group(1).trim();
        String text = new String(cos, StandardCharsets.ISO_8859_1);
        Map<String, String> camps = new HashMap<>();
        byte[] fitxer = null;
        for (String part : text.split(Pattern.quote(separador))) {
            int fiCap = part.indexOf("\r\n\r\n");
            if (fiCap < 0) continue;
            Matcher nom = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, fiCap));
            if (!nom.find()) continue;
            String valor = part.substring(fiCap + 4, part.length() - 2);
            if (nom.group(1).equals("file")) fitxer = valor.getBytes(StandardCharsets.ISO_8859_1);
            else camps.put(nom.group(1), valor);
        }
        if (fitxer == null || fitxer.length == 0 || !camps.containsKey("dataInici") || !camps.containsKey("dataFi"))
            throw new Resposta(400, "{\"error\":\"firma\"}");
        firmes.put(camps.get("dataInici") + "|" + camps.get("dataFi"), fitxer);
        return "{}";
    }

    // ---------------------------------------------------------------- helpers

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static Object text(Date d) {
        return d == null ? JSONObject.NULL : format().format(d);
    }

    private static Date data(String text) throws ParseException {
        return format().parse(text);
    }

    private static Date ara() {
        return new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    private static byte[] llegir(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> formulari(String cos) {
        Map<String, String> camps = new HashMap<>();
        for (String parell : cos.split("&")) {
            int igual = parell.indexOf('=');
            if (igual > 0)
                camps.put(URLDecoder.decode(parell.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(parell.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return camps;
    }
}
