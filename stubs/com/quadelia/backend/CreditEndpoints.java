package com.quadelia.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in API server (see StandInBackend): credits. The top-up items and their
 * prices (getskus.php, the SKU page topupskus.php and the payment logos), top-up transactions
 * (gettopuptransactiondetails.php, executetopuptransaction.php, gettopuptransaction.php), the
 * country list (getcountries.php) and sending credits to another user (transfercredits.php), as
 * BuyCreditsActivity, BuyNewCreditsActivity, SKUWebViewActivity, TopUpActivity,
 * ConfirmPaymentActivity, PayPalTopUpActivity, PaypalLandingActivity and the PasaTxt screens call
 * them.
 *
 * The payment provider is a billing service and is not rebuilt: a top-up transaction stays
 * pending ("P"), and its ConfirmationURL is the app's own return link; only a test's own call to
 * CreditData.markPaid finalizes one and adds its credits.
 */
public class CreditEndpoints implements StandInBackend.EndpointGroup {

	/** ErrorCode of a transfer larger than the sender's balance. */
	public static final String NOT_ENOUGH_CREDITS = "20";

	public static class Currency {
		public String code;
		public String name;
		public int decimalPlaces;
		/** Price of one credit in this currency. */
		public BigDecimal perCredit;

		Currency(String code, String name, int decimalPlaces, String perCredit) {
			this.code = code;
			this.name = name;
			this.decimalPlaces = decimalPlaces;
			this.perCredit = new BigDecimal(perCredit);
		}

		/** The price of the credits, with this currency's decimal places, e.g. "50.00". */
		public String price(int credits) {
			return perCredit.multiply(BigDecimal.valueOf(credits)).setScale(decimalPlaces, RoundingMode.HALF_UP).toPlainString();
		}
	}

	public static class Country {
		public String code;
		public String name;
		public String dialingCode;
		public String currencyCode;

		Country(String code, String name, String dialingCode, String currencyCode) {
			this.code = code;
			this.name = name;
			this.dialingCode = dialingCode;
			this.currencyCode = currencyCode;
		}
	}

	public static class Method {
		public String code;
		public String name;
		public List<String> currencies = new ArrayList<String>();

		Method(String code, String name, String... currencies) {
			this.code = code;
			this.name = name;
			for (String currency : currencies) {
				this.currencies.add(currency);
			}
		}
	}

	/** A top-up item: a number of credits, paid by any of the methods. */
	public static class Sku {
		public String code;
		public String name;
		public int credits;

		Sku(String code, String name, int credits) {
			this.code = code;
			this.name = name;
			this.credits = credits;
		}
	}

	public static class Transaction {
		public String referenceNo;
		public String usercode;
		public String skucode;
		public int credits;
		public String topupcode;
		public String currencycode;
		public String amount;
		/** P pending, C cancelled, A approved, F finalized (credits added). */
		public String status = "P";
	}

	/** The credit area's data: balances, what can be bought, and the top-up transactions. */
	public static class CreditData {
		public final Map<String, Currency> currencies = new LinkedHashMap<String, Currency>();
		public final List<Country> countries = new ArrayList<Country>();
		public final List<Method> methods = new ArrayList<Method>();
		public final List<Sku> skus = new ArrayList<Sku>();
		/** usercode -> OMT credits */
		public final Map<String, Integer> balances = new LinkedHashMap<String, Integer>();
		/** reference number -> transaction */
		public final Map<String, Transaction> transactions = new LinkedHashMap<String, Transaction>();

		public CreditData() {
			addCurrency(new Currency("PHP", "Philippine Peso", 2, "0.50"));
			addCurrency(new Currency("USD", "US Dollar", 2, "0.01"));
			addCurrency(new Currency("SGD", "Singapore Dollar", 2, "0.014"));
			addCurrency(new Currency("HKD", "Hong Kong Dollar", 2, "0.08"));
			addCurrency(new Currency("AED", "UAE Dirham", 2, "0.037"));
			countries.add(new Country("PHL", "Philippines", "+63", "PHP"));
			countries.add(new Country("USA", "United States", "+1", "USD"));
			countries.add(new Country("SGP", "Singapore", "+65", "SGD"));
			countries.add(new Country("HKG", "Hong Kong", "+852", "HKD"));
			countries.add(new Country("ARE", "United Arab Emirates", "+971", "AED"));
			methods.add(new Method("payp", "PayPal", "PHP", "USD", "SGD", "HKD", "AED"));
			methods.add(new Method("bank", "Online Bank Transfer", "PHP"));
			skus.add(new Sku("TXT100", "100 OMT Credits", 100));
			skus.add(new Sku("TXT250", "250 OMT Credits", 250));
			skus.add(new Sku("TXT500", "500 OMT Credits", 500));
			skus.add(new Sku("TXT1500", "1500 OMT Credits", 1500));
		}

		private void addCurrency(Currency currency) {
			currencies.put(currency.code, currency);
		}

		public synchronized int balance(String usercode) {
			Integer credits = balances.get(usercode);
			return credits == null ? 0 : credits;
		}

		public synchronized void setBalance(String usercode, int credits) {
			balances.put(usercode, credits);
		}

		public synchronized Transaction transaction(String referenceNo) {
			return transactions.get(referenceNo);
		}

		/** What the billing service would report once paid: the transaction is finalized and credited. */
		public synchronized void markPaid(String referenceNo) {
			Transaction transaction = transactions.get(referenceNo);
			if (!"F".equals(transaction.status)) {
				transaction.status = "F";
				setBalance(transaction.usercode, balance(transaction.usercode) + transaction.credits);
			}
		}

		Sku sku(String code) {
			for (Sku sku : skus) {
				if (sku.code.equals(code)) {
					return sku;
				}
			}
			return null;
		}

		Method method(String code) {
			for (Method method : methods) {
				if (method.code.equalsIgnoreCase(code)) {
					return method;
				}
			}
			return null;
		}

		Country country(String code) {
			for (Country country : countries) {
				if (country.code.equalsIgnoreCase(code)) {
					return country;
				}
			}
			return null;
		}
	}

	@Override
	public void register(StandInBackend backend) {
		backend.on("/getskus.php", this::getSkus);
		backend.on("/topupskus.php", this::skuPage);
		backend.on("/gettopuptransactiondetails.php", this::transactionDetails);
		backend.on("/executetopuptransaction.php", this::executeTransaction);
		backend.on("/gettopuptransaction.php", this::getTransaction);
		backend.on("/getcountries.php", this::getCountries);
		backend.on("/transfercredits.php", this::transferCredits);
		backend.on("/logos/", this::image);
		backend.on("/flags/", this::image);
	}

	/** sessionid (countrycode) → OMTCredits (the balance) and TopupSKUs with methods, currencies and costs. */
	Reply getSkus(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		CreditData data = s.area(CreditData.class);
		JSONArray skus = new JSONArray();
		for (Sku sku : data.skus) {
			JSONArray methods = new JSONArray();
			JSONArray costs = new JSONArray();
			for (Method method : data.methods) {
				JSONArray currencies = new JSONArray();
				for (String code : method.currencies) {
					Currency currency = data.currencies.get(code);
					currencies.put(new JSONObject().put("CurrencyName", currency.name).put("CurrencyCode", currency.code)
							.put("DecimalPlaces", String.valueOf(currency.decimalPlaces)));
					costs.put(new JSONObject().put("TopupMethodCode", method.code).put("CurrencyCode", currency.code)
							.put("Amount", currency.price(sku.credits)));
				}
				methods.put(new JSONObject().put("TopupMethodName", method.name).put("TopupMethodCode", method.code)
						.put("LogoURL", r.baseUrl + "logos/" + method.code + ".png").put("Currencies", currencies));
			}
			skus.put(new JSONObject().put("TopupSKUName", sku.name).put("TopupSKUCode", sku.code)
					.put("OMTCredits", String.valueOf(sku.credits)).put("TopupMethods", methods).put("TopupMethodSKUCosts", costs));
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("OMTCredits", String.valueOf(data.balance(user.usercode)));
		json.put("TopupSKUs", skus);
		return Reply.json(json);
	}

	/**
	 * GET sessionid, currencycode, countrycode, costpermessage → the SKU page: each item with its
	 * PayPal price, linking to quadelia://topup/skucode/<sku>/<base64 name>/<base64 cost>/payp.
	 * With no currency given it prices in the user's country's currency (the network of the
	 * user's number).
	 */
	Reply skuPage(Request r, State s) {
		CreditData data = s.area(CreditData.class);
		State.User user = s.userBySession(r.get("sessionid"));
		StringBuilder html = new StringBuilder("<html><body>");
		if (user == null) {
			html.append("<p>").append(Reply.SESSION_FAILED).append("</p>");
		} else {
			Currency currency = data.currencies.get(r.get("currencycode", "").toUpperCase());
			Country country = data.country(r.get("countrycode", ""));
			if (country == null) {
				country = data.country(networkCountry(s, user.login));
			}
			if (currency == null) {
				currency = data.currencies.get(country == null ? "PHP" : country.currencyCode);
			}
			int costPerMessage;
			try {
				costPerMessage = Integer.parseInt(r.get("costpermessage", ""));
			} catch (NumberFormatException e) {
				costPerMessage = 10;
			}
			html.append("<h3>Your balance: ").append(data.balance(user.usercode)).append(" OMT Credits</h3><ul>");
			for (Sku sku : data.skus) {
				String messages = (sku.credits / Math.max(costPerMessage, 1)) + " Messages";
				String cost = currency.code + " " + currency.price(sku.credits);
				html.append("<li><a href=\"quadelia://topup/skucode/").append(sku.code).append('/').append(base64(messages))
						.append('/').append(base64(cost)).append("/payp\">").append(messages).append(" - ").append(cost)
						.append("</a></li>");
			}
			html.append("</ul>");
		}
		html.append("<script>if (window.JSInterface) { JSInterface.cancelDialog(''); }</script></body></html>");
		return Reply.bytes(html.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/** sessionid, skucode, currencycode, topupcode → Description and TopupChargeItems of that charge. */
	Reply transactionDetails(Request r, State s) throws JSONException {
		JSONObject refused = refuseCharge(r, s);
		if (refused != null) {
			return Reply.json(refused);
		}
		CreditData data = s.area(CreditData.class);
		Sku sku = data.sku(r.get("skucode"));
		Currency currency = data.currencies.get(r.get("currencycode").toUpperCase());
		String amount = currency.code + " " + currency.price(sku.credits);
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Description", "You will be charged " + amount + " via " + data.method(r.get("topupcode")).name + ".");
		json.put("TopupChargeItems", new JSONArray().put(new JSONObject().put("Description", sku.name).put("Amount", amount)));
		return Reply.json(json);
	}

	/** Same parameters → a new pending transaction; CheckoutAction Message, ConfirmationURL, ReferenceNo. */
	Reply executeTransaction(Request r, State s) throws JSONException {
		JSONObject refused = refuseCharge(r, s);
		if (refused != null) {
			return Reply.json(refused);
		}
		CreditData data = s.area(CreditData.class);
		Sku sku = data.sku(r.get("skucode"));
		Currency currency = data.currencies.get(r.get("currencycode").toUpperCase());
		Transaction transaction = new Transaction();
		transaction.referenceNo = s.letters(10);
		transaction.usercode = s.userBySession(r.get("sessionid")).usercode;
		transaction.skucode = sku.code;
		transaction.credits = sku.credits;
		transaction.topupcode = data.method(r.get("topupcode")).code;
		transaction.currencycode = currency.code;
		transaction.amount = currency.code + " " + currency.price(sku.credits);
		synchronized (data) {
			data.transactions.put(transaction.referenceNo, transaction);
		}
		JSONObject checkout = new JSONObject();
		checkout.put("Message", "<b>" + sku.name + "</b> for <b>" + transaction.amount + "</b> via "
				+ data.method(transaction.topupcode).name + ".<br>Reference No.: " + transaction.referenceNo);
		checkout.put("ConfirmationURL", "quadelia://paypal/return/" + transaction.referenceNo);
		checkout.put("ReferenceNo", transaction.referenceNo);
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("CheckoutAction", checkout);
		return Reply.json(json);
	}

	/** sessionid, referenceno → TopupTransction (sic) Status, ReferenceNo, Amount, OMTCredits. */
	Reply getTransaction(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		Transaction transaction = s.area(CreditData.class).transaction(r.get("referenceno", ""));
		if (transaction == null || !transaction.usercode.equals(user.usercode)) {
			return Reply.json(Reply.result(false, "Transaction not found.", Reply.NOT_FOUND));
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("TopupTransction", new JSONObject().put("Status", transaction.status).put("ReferenceNo", transaction.referenceNo)
				.put("Amount", transaction.amount).put("OMTCredits", String.valueOf(transaction.credits)));
		return Reply.json(json);
	}

	/** devicecode, appcode, secrethash, majorapiversion, minorapiversion → Countries. */
	Reply getCountries(Request r, State s) throws JSONException {
		if (!r.appSigned()) {
			return Reply.json(Reply.result(false, "Application not recognized.", Reply.APP_NOT_SIGNED));
		}
		JSONArray countries = new JSONArray();
		for (Country country : s.area(CreditData.class).countries) {
			countries.put(new JSONObject().put("CountryCode", country.code).put("CountryName", country.name)
					.put("DialingCode", country.dialingCode).put("PrimaryCurrencyCode", country.currencyCode)
					.put("FlagURL", r.baseUrl + "flags/" + country.code.toLowerCase() + ".png"));
		}
		JSONObject json = Reply.result(true, "", Reply.OK);
		json.put("Countries", countries);
		return Reply.json(json);
	}

	/** sessionid, toomtusercode, credits, userremarks → moves the credits; Result, OMTCredits (the sender's balance). */
	Reply transferCredits(Request r, State s) throws JSONException {
		State.User user = s.userBySession(r.get("sessionid"));
		if (user == null) {
			return Reply.json(Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID));
		}
		State.User to = s.users.get(r.get("toomtusercode", ""));
		if (to == null) {
			return Reply.json(Reply.result(false, "Recipient not found.", Reply.NOT_FOUND));
		}
		int credits;
		try {
			credits = Integer.parseInt(r.get("credits", ""));
		} catch (NumberFormatException e) {
			credits = 0;
		}
		if (credits <= 0) {
			return Reply.json(Reply.result(false, "Invalid number of credits.", Reply.MISSING));
		}
		CreditData data = s.area(CreditData.class);
		synchronized (data) {
			int balance = data.balance(user.usercode);
			if (credits > balance) {
				return Reply.json(Reply.result(false, "Insufficient credits. Your balance is " + balance + " OMT Credits.", NOT_ENOUGH_CREDITS));
			}
			data.setBalance(user.usercode, balance - credits);
			data.setBalance(to.usercode, data.balance(to.usercode) + credits);
		}
		JSONObject json = Reply.result(true, credits + " OMT Credits sent to " + to.username + ".", Reply.OK);
		json.put("OMTCredits", String.valueOf(data.balance(user.usercode)));
		return Reply.json(json);
	}

	/** GET logos/<method code>.png, flags/<country code>.png → a plain image, one colour per name. */
	Reply image(Request r, State s) throws IOException {
		String name = r.rest.endsWith(".png") ? r.rest.substring(0, r.rest.length() - 4) : "";
		CreditData data = s.area(CreditData.class);
		if (r.path.startsWith("/logos/") ? data.method(name) == null : data.country(name) == null) {
			return Reply.text(404, "No image " + r.path);
		}
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
		BufferedImage image = new BufferedImage(96, 56, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Reply.bytes(out.toByteArray(), "image/png");
	}

	/** Why a charge cannot be made (session, item, method, currency), or null when it can. */
	private JSONObject refuseCharge(Request r, State s) throws JSONException {
		if (s.userBySession(r.get("sessionid")) == null) {
			return Reply.result(false, Reply.SESSION_FAILED, Reply.SESSION_INVALID);
		}
		CreditData data = s.area(CreditData.class);
		if (data.sku(r.get("skucode", "")) == null) {
			return Reply.result(false, "Unknown top-up item.", Reply.NOT_FOUND);
		}
		Method method = data.method(r.get("topupcode", ""));
		if (method == null) {
			return Reply.result(false, "Unknown payment method.", Reply.NOT_FOUND);
		}
		if (!method.currencies.contains(r.get("currencycode", "").toUpperCase())) {
			return Reply.result(false, method.name + " does not take this currency.", Reply.MISSING);
		}
		return null;
	}

	/** Country code of the mobile network whose prefix the login starts with, or "". */
	private static String networkCountry(State s, String login) {
		for (State.MobileNetwork network : s.networks) {
			for (String prefix : network.prefixes) {
				if (login.startsWith(prefix)) {
					return network.countryCode;
				}
			}
		}
		return "";
	}

	private static String base64(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
