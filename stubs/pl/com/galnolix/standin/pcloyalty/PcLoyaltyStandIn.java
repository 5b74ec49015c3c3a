// Stand-in for the PC-Loyalty server (the loyalty system's POS service "services/onltrans"), which
// is outside this program. TPCLoyaltyServiceClient talks to it: an XML packet (pcbPacket) is
// POSTed to <host>/services/onltrans/<service> and the answer is a pcbPacket with result (code,
// message) and body; ping may also come as a plain GET. This is a small HTTP(S) server on
// 127.0.0.1 that parses each request (packet type, direction, shop and POS numbers, requestId
// echoed back, the body) and answers from the data it holds: cards with their accounts, points and
// default discount, the rules offered for download, vouchers and coupons it issued or was given,
// a points accrual rule and a coupon-for-points offer. Transactions change the held data: points
// are earned and spent, vouchers and coupons are realized, emitted ones get codes (coupons for
// points 991..., as the POS tells points coupons; a used one comes as item discounts, src COUPONRE).
//
// Start: new PcLoyaltyStandIn(sslContext).start(port) (sslContext null: plain HTTP); the client's
// COM_Host setting is then getHost() ("http(s)://127.0.0.1:<port>/pcloyalty").
package pl.com.galnolix.standin.pcloyalty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class PcLoyaltyStandIn {

	public static final String CONTEXT = "/pcloyalty";
	public static final String SERVICES = CONTEXT + "/services/onltrans/";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	// result codes of the service (as in the client's EWSError)
	static final int OK = 0;
	static final int BLADPAKIETU_TYP = 1;
	static final int BLADPAKIETU_KIERUNEK = 2;
	static final int BLADPAKIETU_IDSKLEPU = 4;
	static final int BLADPAKIETU_IDKASY = 5;
	static final int BLADKARTY_KOD = 11;
	static final int BLADKARTY_KONTONIEAKTYWNE = 15;
	static final int BLADKARTY_KARTAISTNIEJE = 16;
	static final int BLADDANYCH_ZASOBNIEISTNIEJE = 66;
	static final int BLADKUPONUZAPKT_STANPONIZEJMIN = 71;
	static final int BLADKUPONUZAPKT_KUPONZREALIZOWANY = 82;
	static final int BLADKUPONUZAPKT_BRAKDANYCH = 76;
	static final int BLADKUPONUZAPKT_PRZEKROCZENIENOMINALUEMISJI = 79;
	static final int BLADINNY = 100;
	static final int BLADRABATU_ZAMALOPKT = 126;
	static final int BLADPLATNOSCI_ZAMALOPKT = 133;
	static final int BLADBONU_NIEZGODNOSCNOMINALU = 173;
	static final int BLADBONU_BRAKDANYCH = 176;
	static final int BLADBONU_BONZREALIZOWANY = 179;
	static final int BLADKLIENTA_EMAIL = 201;

	/** A loyalty card with its account. */
	public static class Card {
		public final String code;
		public int cardType;
		/** Default discount as a fraction, e.g. "0.05" for 5%. */
		public String discount = "0";
		public BigDecimal points = BigDecimal.ZERO;
		public boolean active = true;
		public String email = "";
		public String validFrom = "";
		public String validTo = "";

		Card(String code) {
			this.code = code;
		}
	}

	/** A voucher (bon) or coupon (kupon) code known to the server. */
	public static class Voucher {
		public final String code;
		public BigDecimal nom;
		public String ruleId;
		public String ruleName;
		public String cardCode = "";
		public int priority = 0;
		public boolean used = false;
		public String validFrom;
		public String validTo;

		Voucher(String code) {
			this.code = code;
		}
	}

	/** A discount rule offered for download (fields as the rule XML names them). */
	public static class Rule {
		public int regulaId;
		public int typ;
		public String nazwa = "";
		public Integer typKarty;
		public int priorytet = 1;
		public int aktywny = 1;
		public String dataCzasOd;
		public String dataCzasDo;
		public String zmiana;
		public final String[] number = new String[4];
		public final Integer[] intv = new Integer[4];
		public String str1;
		public String str2;
		/** Rows: kod, typ, ilosc, cena, param1 (null leaves the element out). */
		public final List<String[]> towary = new ArrayList<>();
		/** Rows: znaczenie, param1, param2. */
		public final List<String[]> params = new ArrayList<>();
		/** Rows: asortId, nazwa. */
		public final List<String[]> asort = new ArrayList<>();
	}

	private final SSLContext sslContext;
	private HttpServer server;

	private final Map<String, Card> cards = new LinkedHashMap<>();
	private final Map<String, Voucher> vouchers = new LinkedHashMap<>();
	private final Map<String, Voucher> coupons = new LinkedHashMap<>();
	private final List<Rule> rules = new ArrayList<>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());

	// points accrual: pointsForValue points for each full valueForPoints of the receipt amount
	private BigDecimal valueForPoints = BigDecimal.TEN;
	private BigDecimal pointsForValue = BigDecimal.ONE;
	private String pointsRuleId = "1";
	private String pointsRuleName = "Punkty za zakupy";

	// coupon for points: offered after a transaction when the balance reaches couponMinPoints
	private BigDecimal couponMinPoints;
	private BigDecimal couponNominal;
	private BigDecimal couponPointsCost;
	private boolean couponObligatory;

	private long nextCode = 200000000001L;
	private long nextCouponCode = 991000000001L;

	/**
	 * @param sslContext server key (and client trust, when clients must present a key); null for
	 *        plain HTTP
	 */
	public PcLoyaltyStandIn(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	/**
	 * @param needClientAuth with HTTPS, whether the client must present a key its trust accepts
	 */
	public synchronized void start(int port, final boolean needClientAuth) throws IOException {
		if (sslContext != null) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters p = sslContext.getDefaultSSLParameters();
					p.setNeedClientAuth(needClientAuth);
					params.setSSLParameters(p);
				}
			});
			server = https;
		} else {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		}
		server.createContext(SERVICES, this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The client's COM_Host value for this server. */
	public String getHost() {
		return (sslContext != null ? "https" : "http") + "://127.0.0.1:" + getPort() + CONTEXT;
	}

	/** Services called so far, e.g. "cardinfo", "transinfo", "GET ping". */
	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	// ------------------------------------------------------------------ held data

	public synchronized Card addCard(String code, int cardType, String discount, String points) {
		Card c = new Card(code);
		c.cardType = cardType;
		c.discount = discount;
		c.points = new BigDecimal(points);
		cards.put(code, c);
		return c;
	}

	public synchronized BigDecimal getPoints(String cardCode) {
		return cards.get(cardCode).points;
	}

	public synchronized Voucher addVoucher(String code, String nom, String ruleId, String ruleName) {
		Voucher v = new Voucher(code);
		v.nom = new BigDecimal(nom);
		v.ruleId = ruleId;
		v.ruleName = ruleName;
		v.validFrom = format(new Date(System.currentTimeMillis() - 86400000L));
		v.validTo = format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		vouchers.put(code, v);
		return v;
	}

	public synchronized Voucher getVoucher(String code) {
		return vouchers.get(code);
	}

	public synchronized Voucher getCoupon(String code) {
		return coupons.get(code);
	}

	public synchronized List<Voucher> getCoupons() {
		return new ArrayList<>(coupons.values());
	}

	public synchronized Rule addRule(int regulaId, int typ, String nazwa) {
		Rule r = new Rule();
		r.regulaId = regulaId;
		r.typ = typ;
		r.nazwa = nazwa;
		r.dataCzasOd = format(new Date(System.currentTimeMillis() - 86400000L));
		r.dataCzasDo = format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		r.zmiana = format(new Date());
		rules.add(r);
		return r;
	}

	public synchronized void setPointsRule(String valueForPoints, String pointsForValue) {
		this.valueForPoints = new BigDecimal(valueForPoints);
		this.pointsForValue = new BigDecimal(pointsForValue);
	}

	public synchronized void setCouponOffer(String minPoints, String nominal, String pointsCost, boolean obligatory) {
		this.couponMinPoints = new BigDecimal(minPoints);
		this.couponNominal = new BigDecimal(nominal);
		this.couponPointsCost = new BigDecimal(pointsCost);
		this.couponObligatory = obligatory;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String service = ex.getRequestURI().getPath().substring(SERVICES.length());
			byte[] body = ex.getRequestBody().readAllBytes();
			String answer;
			if ("GET".equals(ex.getRequestMethod())) {
				received.add("GET " + service);
				if (!service.equals("ping")) {
					send(ex, 404, "");
					return;
				}
				answer = packet("PING", "", new Result(OK, ""), pingBody());
			} else {
				received.add(service);
				Element packet = parse(body);
				answer = answer(service, packet);
				if (answer == null) {
					send(ex, 404, "");
					return;
				}
			}
			send(ex, 200, answer);
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	private static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		return doc.getDocumentElement();
	}

	/** Service name (lower case, from the URL) to packet type and answer. */
	private synchronized String answer(String service, Element packet) {
		String expectedType;
		switch (service) {
		case "ping": expectedType = "PING"; break;
		case "cardinfo": expectedType = "CARDINFO"; break;
		case "downlrule": expectedType = "DOWNLRULE"; break;
		case "transinfo": expectedType = "TRANSINFO"; break;
		case "couponem": expectedType = "COUPONEM"; break;
		case "couponcheck": expectedType = "COUPONCHECK"; break;
		case "vouchercheck": expectedType = "VOUCHERCHECK"; break;
		case "cardreg": expectedType = "CARDREG"; break;
		case "custinfo": expectedType = "CUSTINFO"; break;
		default: return null;
		}
		String requestId = packet.getAttribute("requestId");
		Result header = checkHeader(packet, expectedType);
		if (header != null) {
			return packet(expectedType, requestId, header, "");
		}
		Element body = child(packet, "body");
		StringBuilder out = new StringBuilder();
		Result result;
		switch (service) {
		case "ping":
			result = new Result(OK, "");
			out.append(pingBody());
			break;
		case "cardinfo":
			result = cardInfo(text(body, "cardCode"), out);
			break;
		case "downlrule":
			result = downloadRules(body, out);
			break;
		case "transinfo":
			result = transaction(body, out);
			break;
		case "couponem":
			result = couponEmission(body, out);
			break;
		case "couponcheck":
			result = couponCheck(body, out);
			break;
		case "vouchercheck":
			result = voucherCheck(body, out);
			break;
		case "cardreg":
			result = cardRegistration(body, out);
			break;
		default:
			result = customerInfo(body, out);
			break;
		}
		return packet(expectedType, requestId, result, result.code == OK ? out.toString() : "");
	}

	private static Result checkHeader(Element packet, String expectedType) {
		if (!packet.getTagName().equals("pcbPacket") || !expectedType.equals(packet.getAttribute("packetType"))) {
			return new Result(BLADPAKIETU_TYP, "Niewłaściwy typ otrzymanego pakietu");
		}
		if (!"REQUEST".equals(packet.getAttribute("direction"))) {
			return new Result(BLADPAKIETU_KIERUNEK, "Niewłaściwy kierunek otrzymanego pakietu");
		}
		if (packet.getAttribute("shopNo").isEmpty()) {
			return new Result(BLADPAKIETU_IDSKLEPU, "Identyfikator sklepu nie może być pusty");
		}
		if (packet.getAttribute("posNo").isEmpty()) {
			return new Result(BLADPAKIETU_IDKASY, "Identyfikator kasy nie może być pusty");
		}
		return null;
	}

	private static String packet(String type, String requestId, Result result, String body) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<pcbPacket protocolVer=\"1.0.0\" packetType=\"").append(type)
				.append("\" direction=\"RESPONSE\" requestId=\"").append(esc(requestId)).append("\">");
		sb.append("<result>");
		el(sb, "code", String.valueOf(result.code));
		el(sb, "message", result.message);
		sb.append("</result>");
		sb.append("<body>").append(body).append("</body>");
		sb.append("</pcbPacket>");
		return sb.toString();
	}

	private static String pingBody() {
		StringBuilder sb = new StringBuilder();
		el(sb, "serverVersion", "PC-Loyalty stand-in 1.0");
		el(sb, "licenseInfo", "stand-in");
		sb.append("<parameters>");
		el(sb, "UniquePhoneNo", "0");
		el(sb, "UniqueEmail", "1");
		sb.append("</parameters>");
		return sb.toString();
	}

	// ------------------------------------------------------------------ services

	private Result cardInfo(String cardCode, StringBuilder out) {
		Card card = cards.get(cardCode);
		if (card == null) {
			return new Result(BLADKARTY_KOD, "Brak karty o takim numerze");
		}
		if (!card.active) {
			return new Result(BLADKARTY_KONTONIEAKTYWNE, "Konto loj. nieaktywne");
		}
		cardElements(card, out);
		el(out, "points", card.points.toPlainString());
		return new Result(OK, "");
	}

	private static void cardElements(Card card, StringBuilder out) {
		el(out, "cardCode", card.code);
		el(out, "cardType", String.valueOf(card.cardType));
		el(out, "accountActive", card.active ? "1" : "0");
		el(out, "validFrom", card.validFrom);
		el(out, "validTo", card.validTo);
		el(out, "dflDiscount", card.discount);
	}

	private Result downloadRules(Element body, StringBuilder out) {
		List<Rule> selected = new ArrayList<>();
		String id = text(body, "id");
		if (id != null) {
			for (Rule r : rules) {
				if (String.valueOf(r.regulaId).equals(id)) {
					selected.add(r);
				}
			}
			if (selected.isEmpty()) {
				return new Result(BLADDANYCH_ZASOBNIEISTNIEJE, "Żądany zasób nie istnieje");
			}
		} else {
			Date after = parseDate(text(body, "after"));
			boolean offline = "1".equals(text(body, "inclDiscountOffline"));
			boolean semiOnline = "1".equals(text(body, "inclSemiOnline"));
			if (offline || semiOnline) {
				for (Rule r : rules) {
					if (after == null || parseDate(r.zmiana).after(after)) {
						selected.add(r);
					}
				}
			}
		}
		out.append("<items>");
		for (Rule r : selected) {
			out.append("<regula>");
			el(out, "regulaId", String.valueOf(r.regulaId));
			el(out, "typ", String.valueOf(r.typ));
			el(out, "nazwa", r.nazwa);
			opt(out, "typKarty", r.typKarty);
			opt(out, "dataCzasOd", r.dataCzasOd);
			opt(out, "dataCzasDo", r.dataCzasDo);
			opt(out, "zmiana", r.zmiana);
			el(out, "priorytet", String.valueOf(r.priorytet));
			el(out, "aktywny", String.valueOf(r.aktywny));
			for (int i = 0; i < 4; i++) {
				opt(out, "number" + (i + 1), r.number[i]);
				opt(out, "int" + (i + 1), r.intv[i]);
			}
			opt(out, "str1", r.str1);
			opt(out, "str2", r.str2);
			out.append("<regulaTowarItems>");
			for (String[] t : r.towary) {
				out.append("<towar>");
				opt(out, "kod", t[0]);
				opt(out, "typ", t[1]);
				opt(out, "ilosc", t[2]);
				opt(out, "cena", t[3]);
				opt(out, "param1", t[4]);
				out.append("</towar>");
			}
			out.append("</regulaTowarItems><regulaParamItems>");
			for (String[] p : r.params) {
				out.append("<param>");
				opt(out, "znaczenie", p[0]);
				opt(out, "param1", p[1]);
				opt(out, "param2", p[2]);
				out.append("</param>");
			}
			out.append("</regulaParamItems>");
			if (!r.asort.isEmpty()) {
				out.append("<regulaAsortItems>");
				for (String[] a : r.asort) {
					out.append("<asort>");
					opt(out, "asortId", a[0]);
					opt(out, "nazwa", a[1]);
					out.append("</asort>");
				}
				out.append("</regulaAsortItems>");
			}
			out.append("</regula>");
		}
		out.append("</items>");
		return new Result(OK, "");
	}

	/**
	 * Checks every realization first (vouchers, coupons, points for discounts and payments), then
	 * books it all: points spent and earned, realized codes marked used, emitted ones given codes.
	 */
	private Result transaction(Element body, StringBuilder out) {
		String cardCode = text(body, "cardCode");
		Card card = cards.get(cardCode);
		boolean withCard = card != null;
		if (!withCard && cardCode != null && !cardCode.isEmpty() && !cardCode.equals("null")) {
			return new Result(BLADKARTY_KOD, "Brak karty o takim numerze");
		}
		BigDecimal amount = num(text(body, "receiptAmount"));

		// points spent on discounts (less corrections) and on payments
		BigDecimal discountPoints = BigDecimal.ZERO;
		for (Element item : children(child(body, "items"), "item")) {
			for (Element d : children(child(item, "discountItems"), "discount")) {
				if ("DISCOUNT".equals(text(d, "src"))) {
					discountPoints = discountPoints.add(num(text(d, "points")));
				}
			}
		}
		for (Element c : children(child(body, "discountCorrectionItems"), "discountCorrection")) {
			if ("DISCOUNT".equals(text(c, "src"))) {
				discountPoints = discountPoints.subtract(num(text(c, "points")));
			}
		}
		BigDecimal paymentPoints = BigDecimal.ZERO;
		BigDecimal paymentValue = BigDecimal.ZERO;
		List<String[]> paymentRules = new ArrayList<>();
		for (Element p : children(child(body, "paymentItems"), "payment")) {
			paymentPoints = paymentPoints.add(num(text(p, "points")));
			paymentValue = paymentValue.add(num(text(p, "value")));
			Element ra = child(p, "ruleAppl");
			paymentRules.add(new String[] { ra == null ? "" : ra.getAttribute("name"), ra == null ? "" : ra.getAttribute("id"),
					text(p, "points") });
		}
		BigDecimal balance = withCard ? card.points : BigDecimal.ZERO;
		if (discountPoints.signum() > 0 && discountPoints.compareTo(balance) > 0) {
			return new Result(BLADRABATU_ZAMALOPKT, "Za mało punktów na koncie dla realizacji rabatu przez umorzenie pkt");
		}
		if (paymentPoints.signum() > 0 && paymentPoints.add(discountPoints).compareTo(balance) > 0) {
			return new Result(BLADPLATNOSCI_ZAMALOPKT, "Za mało punktów na koncie dla realizacji płatności przez umorzenie pkt");
		}
		List<Voucher> realizedVouchers = new ArrayList<>();
		for (Element v : children(child(body, "voucherReItems"), "voucher")) {
			Voucher held = vouchers.get(text(v, "code"));
			if (held == null) {
				return new Result(BLADBONU_BRAKDANYCH, "Brak danych o emisji kuponu");
			}
			if (held.used) {
				return new Result(BLADBONU_BONZREALIZOWANY, "Bon już zrealizowany");
			}
			if (num(text(v, "nom")).compareTo(held.nom) > 0) {
				return new Result(BLADBONU_NIEZGODNOSCNOMINALU, "Nominał bonu przy realizacji niezgodny z nominałem emisji");
			}
			realizedVouchers.add(held);
		}
		// coupons realized, and the value taken off by each: a points coupon comes only as item
		// discounts (src COUPONRE, less its corrections)
		Map<String, BigDecimal> couponValues = new LinkedHashMap<>();
		for (Element c : children(child(body, "couponReItems"), "coupon")) {
			couponValues.put(text(c, "code"), BigDecimal.ZERO);
		}
		for (Element item : children(child(body, "items"), "item")) {
			for (Element d : children(child(item, "discountItems"), "discount")) {
				if ("COUPONRE".equals(text(d, "src"))) {
					couponValues.merge(text(d, "code"), num(text(d, "value")), BigDecimal::add);
				}
			}
		}
		for (Element c : children(child(body, "discountCorrectionItems"), "discountCorrection")) {
			if ("COUPONRE".equals(text(c, "src"))) {
				couponValues.merge(text(c, "code"), num(text(c, "value")).negate(), BigDecimal::add);
			}
		}
		List<Voucher> realizedCoupons = new ArrayList<>();
		for (Map.Entry<String, BigDecimal> c : couponValues.entrySet()) {
			Voucher held = coupons.get(c.getKey());
			if (held == null || held.used) {
				return new Result(BLADKUPONUZAPKT_KUPONZREALIZOWANY, "Kupon już zrealizowany");
			}
			if (c.getValue().compareTo(held.nom) > 0) {
				return new Result(BLADKUPONUZAPKT_PRZEKROCZENIENOMINALUEMISJI, "Suma upustów z kuponu przewyższa jego nominał emisji");
			}
			realizedCoupons.add(held);
		}

		// booking
		for (Voucher v : realizedVouchers) {
			v.used = true;
		}
		for (Voucher c : realizedCoupons) {
			c.used = true;
		}
		if (withCard) {
			cardElements(card, out);
		}
		BigDecimal before = balance;
		BigDecimal afterSpending = balance.subtract(discountPoints).subtract(paymentPoints);
		BigDecimal paid = amount.subtract(paymentValue);
		BigDecimal earned = paid.signum() > 0
				? paid.divide(valueForPoints, 0, RoundingMode.DOWN).multiply(pointsForValue)
				: BigDecimal.ZERO;
		BigDecimal after = afterSpending.add(earned);
		out.append("<ruleApplItems>");
		if (withCard) {
			BigDecimal running = before;
			for (String[] pr : paymentRules) {
				BigDecimal next = running.subtract(num(pr[2]));
				ruleAppl(out, pr[0], pr[1], 2066, running, next);
				running = next;
			}
			if (discountPoints.signum() != 0) {
				BigDecimal next = running.subtract(discountPoints);
				ruleAppl(out, "Rabat za punkty", "", 2061, running, next);
				running = next;
			}
			ruleAppl(out, pointsRuleName, pointsRuleId, 2011, running, after);
			card.points = after;
		}
		out.append("</ruleApplItems>");
		if (withCard) {
			el(out, "pointsBefore", before.toPlainString());
			el(out, "pointsAfter", after.toPlainString());
			if (couponMinPoints != null && after.compareTo(couponMinPoints) >= 0) {
				out.append("<coupon>");
				el(out, "oblig", couponObligatory ? "1" : "0");
				el(out, "nom", couponNominal.toPlainString());
				el(out, "info", "Kupon za punkty");
				out.append("</coupon>");
			}
		}
		List<Element> voucherEm = children(child(body, "voucherEmItems"), "voucher");
		if (!voucherEm.isEmpty()) {
			out.append("<voucherEmItems>");
			for (Element v : voucherEm) {
				Element ra = child(v, "ruleAppl");
				Voucher issued = addVoucher(nextCode(), text(v, "nom"), ra == null ? "" : ra.getAttribute("id"),
						ra == null ? "" : ra.getAttribute("name"));
				out.append("<voucher>");
				el(out, "tmpId", text(v, "tmpId"));
				el(out, "code", issued.code);
				el(out, "nom", issued.nom.setScale(2).toPlainString());
				el(out, "validFrom", issued.validFrom);
				el(out, "validTo", issued.validTo);
				el(out, "err", "0");
				out.append("</voucher>");
			}
			out.append("</voucherEmItems>");
		}
		return new Result(OK, "");
	}

	private static void ruleAppl(StringBuilder out, String name, String id, int type, BigDecimal before, BigDecimal after) {
		out.append("<ruleAppl name=\"").append(esc(name)).append("\" id=\"").append(esc(id)).append("\" type=\"").append(type)
				.append("\" pointsBefore=\"").append(before.toPlainString()).append("\" pointsAfter=\"")
				.append(after.toPlainString()).append("\"/>");
	}

	/** A coupon for points: the offer's cost leaves the account and the coupon gets a code. */
	private Result couponEmission(Element body, StringBuilder out) {
		Card card = cards.get(text(body, "cardCode"));
		if (card == null) {
			return new Result(BLADKARTY_KOD, "Brak karty o takim numerze");
		}
		if (couponMinPoints == null || card.points.compareTo(couponMinPoints) < 0) {
			return new Result(BLADKUPONUZAPKT_STANPONIZEJMIN, "Stan konta poniżej wartości wartości minimalnej dla emisji kuponu");
		}
		card.points = card.points.subtract(couponPointsCost);
		Voucher coupon = new Voucher(String.valueOf(nextCouponCode++));
		coupon.nom = num(text(body, "nom"));
		coupon.cardCode = card.code;
		coupon.priority = 1;
		coupon.validFrom = format(new Date());
		coupon.validTo = format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		coupons.put(coupon.code, coupon);
		couponElement(coupon, out);
		el(out, "priority", String.valueOf(coupon.priority));
		return new Result(OK, "");
	}

	private static void couponElement(Voucher coupon, StringBuilder out) {
		out.append("<coupon>");
		el(out, "oblig", "1");
		el(out, "nom", coupon.nom.setScale(2).toPlainString());
		el(out, "validFrom", coupon.validFrom);
		el(out, "validTo", coupon.validTo);
		el(out, "code", coupon.code);
		el(out, "info", "Kupon za punkty");
		out.append("</coupon>");
	}

	/** A points coupon checked for the card (code, cardCode) or an online coupon (coupon/code). */
	private Result couponCheck(Element body, StringBuilder out) {
		String code = text(body, "code");
		String cardCode = text(body, "cardCode");
		if (code == null) {
			code = text(child(body, "coupon"), "code");
		}
		Voucher coupon = coupons.get(code);
		if (coupon == null) {
			return new Result(BLADKUPONUZAPKT_BRAKDANYCH, "Brak danych o emisji kuponu");
		}
		if (coupon.used) {
			return new Result(BLADKUPONUZAPKT_KUPONZREALIZOWANY, "Kupon już zrealizowany");
		}
		if (cardCode != null && !coupon.cardCode.isEmpty() && !coupon.cardCode.equals(cardCode)) {
			return new Result(80, "Nie jest spełniony warunek reguły wymagający tej samej karty przy emisji i realizacji kuponu");
		}
		couponElement(coupon, out);
		el(out, "priority", String.valueOf(coupon.priority));
		return new Result(OK, "");
	}

	private Result voucherCheck(Element body, StringBuilder out) {
		String code = text(child(body, "voucher"), "code");
		Voucher v = code == null ? null : vouchers.get(code);
		if (v == null) {
			return new Result(BLADBONU_BRAKDANYCH, "Brak danych o emisji kuponu");
		}
		if (v.used) {
			return new Result(BLADBONU_BONZREALIZOWANY, "Bon już zrealizowany");
		}
		out.append("<voucher>");
		el(out, "code", v.code);
		el(out, "nom", v.nom.setScale(2).toPlainString());
		el(out, "validFrom", v.validFrom);
		el(out, "validTo", v.validTo);
		out.append("<ruleAppl name=\"").append(esc(v.ruleName)).append("\" id=\"").append(esc(v.ruleId))
				.append("\" type=\"2071\"/>");
		out.append("</voucher>");
		return new Result(OK, "");
	}

	private Result cardRegistration(Element body, StringBuilder out) {
		String code = text(body, "cardCode");
		if (code == null || code.isEmpty()) {
			return new Result(BLADINNY, "Inny błąd zawartości pakietu");
		}
		if (cards.containsKey(code)) {
			return new Result(BLADKARTY_KARTAISTNIEJE, "Karta istnieje");
		}
		Card card = addCard(code, 1, "0", "0");
		card.email = text(child(body, "customer"), "email");
		card.validFrom = text(body, "regTime");
		cardElements(card, out);
		el(out, "points", card.points.toPlainString());
		return new Result(OK, "");
	}

	private Result customerInfo(Element body, StringBuilder out) {
		String email = text(child(body, "customer"), "email");
		if (email == null || !email.contains("@")) {
			return new Result(BLADKLIENTA_EMAIL, "Niepoprawny format adresu email");
		}
		List<Card> found = new ArrayList<>();
		for (Card c : cards.values()) {
			if (email.equalsIgnoreCase(c.email)) {
				found.add(c);
			}
		}
		if (found.isEmpty()) {
			return new Result(BLADDANYCH_ZASOBNIEISTNIEJE, "Żądany zasób nie istnieje");
		}
		out.append("<customer>");
		el(out, "email", email);
		el(out, "dflDiscount", found.get(0).discount);
		out.append("<accountItems>");
		for (Card c : found) {
			out.append("<account>");
			el(out, "points", c.points.toPlainString());
			el(out, "accountActive", c.active ? "1" : "0");
			out.append("<cardItems><card>");
			cardElements(c, out);
			out.append("</card></cardItems></account>");
		}
		out.append("</accountItems></customer>");
		return new Result(OK, "");
	}

	// ------------------------------------------------------------------ helpers

	private static final class Result {
		final int code;
		final String message;

		Result(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	private String nextCode() {
		return String.valueOf(nextCode++);
	}

	private static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	/** Text of the named child, or null when there is none. */
	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static BigDecimal num(String text) {
		return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	private static String format(Date d) {
		return new SimpleDateFormat(DATE_FORMAT).format(d);
	}

	private static Date parseDate(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Nieprawidłowa data: " + text);
		}
	}

	private static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static void opt(StringBuilder sb, String name, Object value) {
		if (value != null) {
			el(sb, name, String.valueOf(value));
		}
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
