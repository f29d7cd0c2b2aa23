// Stands in for the service logic of the app's web service: users, sessions, catalogue sync,
// coupons, billing (unpaid unless a test approves it), wallets, follows and records.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Services {

	static final String DATA_FILE = "stubs/server/backend/data.json";
	static final String KEY_FILE = "res/values/mimelor.xml";
	static final String DEFAULT_PRIVATE_KEY = "eys-private-key";
	static final long SESSION_TTL = 24L * 60 * 60 * 1000;
	static final String[] DATE_KEYS = {"startTime", "endTime", "couponExpirationTime", "couponStartTime",
			"campaignStartTime", "campaignEndTime", "startDate", "endDate", "dateCreated"};
	static final String[] USER_CALLS = {"GetUserDetails", "UpdateUserDetails", "UpdateUserPreference",
			"CheckUserCredentials", "UploadImage", "SetUserFollow", "GetUserFollowList", "GetWallets",
			"GetWalletTransactions", "GetCoupons", "CreateCoupon", "MakePaypalPayment", "ConfirmPaypalPayment",
			"RevokeCouponPurchase"};
	static final String[] DAY_KEYS = {"expirydate", "pointsexpiringdate"};

	static class User {
		int id;
		String email, password, givenName, familyName, phoneNo, membershipId, dob, gender, accountType, image;
		JsonObject preferences = new JsonObject();
		JsonObject member;
		JsonArray follows = new JsonArray();
		List<JsonObject> wallets = new ArrayList<JsonObject>();
		List<JsonObject> transactions = new ArrayList<JsonObject>();
	}

	static String privateKey;
	static JsonObject data;
	static long loadTime;
	static int nextId;
	static Map<Integer, User> users;
	static Map<String, Object[]> sessions;
	static Map<String, Integer> resetTokens;
	static List<JsonObject> coupons, payments;
	static Map<String, byte[]> uploads;
	static Map<String, String> pushTokens;
	static List<JsonObject> activities, contacts;
	static List<String> requests;
	static String lastResetToken;
	static final SecureRandom random = new SecureRandom();

	static synchronized void load() throws Exception {
		privateKey = DEFAULT_PRIVATE_KEY;
		File keyFile = new File(KEY_FILE);
		if (keyFile.exists()) {
			Matcher m = Pattern.compile("<string name=\"private_key\">([^<]*)</string>")
					.matcher(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8));
			if (m.find()) {
				privateKey = m.group(1);
			}
		}
		data = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA_FILE).toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		toDates(data, today.getTimeInMillis());
		loadTime = System.currentTimeMillis();
		nextId = 1000;
		users = new HashMap<Integer, User>();
		sessions = new HashMap<String, Object[]>();
		resetTokens = new HashMap<String, Integer>();
		coupons = new ArrayList<JsonObject>();
		payments = new ArrayList<JsonObject>();
		uploads = new HashMap<String, byte[]>();
		pushTokens = new HashMap<String, String>();
		activities = new ArrayList<JsonObject>();
		contacts = new ArrayList<JsonObject>();
		requests = new ArrayList<String>();
		lastResetToken = null;
	}

	/** Turns day offsets (from today's midnight) in date fields into server date strings. */
	static void toDates(JsonElement e, long base) {
		if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				toDates(c, base);
			}
		} else if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (Entry<String, JsonElement> en : o.entrySet()) {
				JsonElement v = en.getValue();
				boolean number = v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber();
				long t = number ? base + (long) (v.getAsDouble() * 86400000L) : 0;
				if (number && contains(DATE_KEYS, en.getKey())) {
					en.setValue(new JsonPrimitive(fmt(t)));
				} else if (number && contains(DAY_KEYS, en.getKey())) {
					en.setValue(new JsonPrimitive(fmt(t).substring(0, 10)));
				} else {
					toDates(v, base);
				}
			}
		}
	}

	static boolean contains(String[] a, String s) {
		for (String x : a) {
			if (x.equals(s)) {
				return true;
			}
		}
		return false;
	}

	static String fmt(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static long time(JsonObject o, String key) {
		return parse(str(o, key));
	}

	static long parse(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
		} catch (Exception e) {
			return -1;
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte x : d) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	/** Reverses Utility.Security.encrypt: AES/ECB/PKCS5Padding keyed by MD5(private key), Base64. */
	static String decrypt(String s) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
					MessageDigest.getInstance("MD5").digest(privateKey.getBytes(StandardCharsets.UTF_8)), "AES"));
			return new String(c.doFinal(Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static JsonObject reply(String sessid, JsonElement payload) {
		JsonObject r = new JsonObject();
		r.addProperty("result", "OK");
		if (sessid != null) {
			r.addProperty("sessid", sessid);
		}
		r.add("data", payload);
		return r;
	}

	static JsonObject error(int code, String message) {
		JsonObject r = new JsonObject();
		r.addProperty("result", "NOK");
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		r.add("error", e);
		return r;
	}

	static List<JsonObject> list(String key) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray(key)) {
			l.add(e.getAsJsonObject());
		}
		return l;
	}

	static JsonObject find(String key, int id) {
		for (JsonObject o : list(key)) {
			if (num(o, "id") == id) {
				return o;
			}
		}
		return null;
	}

	/** Copy for the wire without the server's own "_" fields. */
	static JsonObject out(JsonObject o) {
		JsonObject c = o.deepCopy();
		for (String k : o.keySet()) {
			if (k.startsWith("_")) {
				c.remove(k);
			}
		}
		return c;
	}

	static void touch(JsonObject o) {
		o.addProperty("_stamp", System.currentTimeMillis());
	}

	static boolean changedSince(JsonObject o, long since) {
		return since < 0 || (o.has("_stamp") ? o.get("_stamp").getAsLong() : loadTime) >= since;
	}

	/** Items changed since the sync time go to the list; items whose endTime passed go to the expired ids. */
	static void sync(JsonObject payload, String listKey, String expiredKey, List<JsonObject> items, long since) {
		JsonArray l = new JsonArray(), x = new JsonArray();
		long now = System.currentTimeMillis();
		for (JsonObject o : items) {
			long end = time(o, o.has("campaignEndTime") ? "campaignEndTime" : "endTime");
			if (end >= 0 && end <= now) {
				if (since < 0 || end >= since) {
					x.add(num(o, "id"));
				}
			} else if (changedSince(o, since)) {
				l.add(out(o));
			}
		}
		payload.add(listKey, l);
		if (expiredKey != null) {
			payload.add(expiredKey, x);
		}
	}

	static JsonObject userJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("email", u.email);
		o.addProperty("password", u.password);
		o.addProperty("givenName", u.givenName);
		o.addProperty("familyName", u.familyName);
		o.addProperty("phoneNo", u.phoneNo);
		o.addProperty("membershipId", u.membershipId);
		o.addProperty("dob", u.dob);
		o.addProperty("gender", u.gender);
		o.addProperty("accountType", u.accountType);
		o.addProperty("image", u.image);
		o.addProperty("deviceType", "ANDROID");
		JsonArray prefs = new JsonArray();
		prefs.add(u.preferences);
		o.add("preferences", prefs);
		if (u.member != null) {
			JsonObject m = u.member.deepCopy();
			m.remove("password");
			JsonArray ms = new JsonArray();
			ms.add(m);
			o.add("membership", ms);
		}
		o.add("followList", u.follows);
		return o;
	}

	static User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email == null ? "" : email)) {
				return u;
			}
		}
		return null;
	}

	static JsonObject member(String access, String password) {
		for (JsonObject m : list("members")) {
			if (str(m, "access").equalsIgnoreCase(access == null ? "" : access) && str(m, "password").equals(password)) {
				return m;
			}
		}
		return null;
	}

	/** Club membership from params membership[0] {access, password}; false when given but wrong. */
	static boolean attachMembership(User u, JsonObject p) {
		JsonArray ms = p.getAsJsonArray("membership");
		if (ms == null || ms.size() == 0) {
			return true;
		}
		JsonObject m = member(str(ms.get(0).getAsJsonObject(), "access"), str(ms.get(0).getAsJsonObject(), "password"));
		if (m == null) {
			return false;
		}
		link(u, m);
		return true;
	}

	static void link(User u, JsonObject m) {
		u.member = m.deepCopy();
		u.member.addProperty("linked", true);
		u.membershipId = str(m, "access");
	}

	static void addTransaction(User u, JsonObject wallet, double amount, String description) {
		double balance = wallet.get("balance").getAsDouble() + amount;
		wallet.addProperty("balance", balance);
		JsonObject t = new JsonObject();
		t.addProperty("id", ++nextId);
		t.addProperty("dateCreated", fmt(System.currentTimeMillis()));
		t.addProperty("amount", amount);
		t.addProperty("balance", balance);
		t.addProperty("description", description);
		t.addProperty("currency", str(wallet, "code"));
		t.addProperty("currencyId", num(wallet, "currencyId"));
		u.transactions.add(t);
	}

	static String openSession(User u) {
		String s = token(16);
		sessions.put(s, new Object[] {u.id, System.currentTimeMillis()});
		return s;
	}

	static User sessionUser(String sessId) {
		Object[] s = sessId == null ? null : sessions.get(sessId);
		if (s == null || System.currentTimeMillis() - (Long) s[1] > SESSION_TTL) {
			sessions.remove(sessId);
			return null;
		}
		s[1] = System.currentTimeMillis();
		return users.get(s[0]);
	}

	static void store(User u, JsonObject p) {
		if (p.has("givenName")) {
			u.givenName = str(p, "givenName");
		}
		if (p.has("familyName")) {
			u.familyName = str(p, "familyName");
		}
		if (p.has("phoneno")) {
			u.phoneNo = str(p, "phoneno");
		}
		if (p.has("dob")) {
			u.dob = str(p, "dob");
		}
		if (p.has("gender")) {
			u.gender = str(p, "gender");
		}
		if (p.has("membershipId")) {
			u.membershipId = str(p, "membershipId");
		}
		JsonArray prefs = p.getAsJsonArray("preferences");
		if (prefs != null) {
			for (JsonElement e : prefs) {
				for (Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
					u.preferences.add(en.getKey(), en.getValue());
				}
			}
		}
	}

	static JsonObject coupon(User u, int id) {
		for (JsonObject c : coupons) {
			if (num(c, "id") == id && num(c, "_user") == u.id) {
				return c;
			}
		}
		return null;
	}

	static JsonObject newCoupon(User u, JsonObject campaign) {
		long now = System.currentTimeMillis();
		long exp = time(campaign, campaign.has("couponExpirationTime") ? "couponExpirationTime" : "endTime");
		JsonObject c = new JsonObject();
		c.addProperty("id", ++nextId);
		c.addProperty("campaignId", num(campaign, "id"));
		c.addProperty("status", "NEW");
		c.addProperty("type", str(campaign, "type") == null ? "CAMPAIGN" : str(campaign, "type"));
		c.addProperty("downloadedTime", fmt(now));
		c.addProperty("couponStartTime", fmt(now));
		c.addProperty("couponExpirationTime", fmt(exp));
		c.addProperty("_user", u.id);
		touch(c);
		coupons.add(c);
		return c;
	}

	static JsonObject payment(User u, int id) {
		for (JsonObject t : payments) {
			if (num(t, "id") == id && num(t, "user") == u.id) {
				return t;
			}
		}
		return null;
	}

	static void changeAvailable(JsonObject campaign, int delta) {
		campaign.addProperty("couponsAvailable", num(campaign, "couponsAvailable") + delta);
		touch(campaign);
	}

	static synchronized JsonObject call(JsonObject req) throws Exception {
		String name = str(req, "request");
		requests.add(name);
		String sess = str(req, "sessId");
		JsonObject p = req.has("params") && req.get("params").isJsonObject() ? req.getAsJsonObject("params") : new JsonObject();
		long since = parse(str(p, "lastSyncTime"));
		String now = fmt(System.currentTimeMillis());
		JsonObject d = new JsonObject();
		User u = sessionUser(sess);
		if (name == null) {
			return error(100, "Unknown request");
		}
		if (u == null) {
			sess = null;
		}
		switch (name) {
		case "GetActiveCampaigns": {
			List<JsonObject> items = new ArrayList<JsonObject>();
			String type = "REWARD".equals(str(p, "type")) ? "REWARD" : "CAMPAIGN";
			for (JsonObject c : list("campaigns")) {
				if (type.equals(str(c, "type") == null ? "CAMPAIGN" : str(c, "type"))) {
					items.add(c);
				}
			}
			sync(d, "list", "expiredIds", items, since);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		}
		case "GetCategories":
		case "GetActiveFeaturedCampaigns":
		case "GetMerchants":
			sync(d, "list", "expiredIds", list(name.equals("GetCategories") ? "categories"
					: name.equals("GetMerchants") ? "merchants" : "featured"), since);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		case "GetActiveEventCampaigns":
			sync(d, "list", "expiredIds", list("events"), since);
			sync(d, "organisers", null, list("organisers"), since);
			sync(d, "venues", null, list("venues"), since);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		case "GetLocations":
			sync(d, "locationList", "expiredLocationIds", list("locations"), since);
			sync(d, "outletList", "expiredOutletIds", list("outlets"), since);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		case "GetAddressMetaData":
			return reply(sess, data.getAsJsonObject("addressMetaData"));
		case "GetConfigurations": {
			JsonObject conf = new JsonObject();
			if (since < 0 || loadTime >= since) {
				for (Entry<String, JsonElement> en : data.getAsJsonObject("configurations").entrySet()) {
					JsonElement v = en.getValue();
					conf.addProperty(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
			}
			d.add("configurations", conf);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		}
		case "TrackActivity": {
			JsonObject a = p.deepCopy();
			a.addProperty("endUserId", u == null ? null : u.id);
			a.addProperty("time", now);
			activities.add(a);
			return reply(sess, d);
		}
		case "ContactUs":
			contacts.add(p.deepCopy());
			return reply(sess, d);
		case "AddUserDevice":
			pushTokens.put(str(req, "deviceId"), str(p, "token"));
			return reply(sess, d);
		case "SignIn": {
			User f = userByEmail(str(p, "userEmail"));
			String pw = decrypt(str(p, "password"));
			if (f == null || pw == null || !pw.equals(f.password)) {
				return error(101, "The email or password is not correct.");
			}
			return reply(openSession(f), userJson(f));
		}
		case "CreateUser": {
			String email = str(p, "userEmail");
			String pw = decrypt(str(p, "password"));
			if (email == null || email.indexOf('@') < 1 || pw == null || pw.length() == 0) {
				return error(102, "Please enter a valid email and password.");
			}
			User f = userByEmail(email);
			if (f != null) {
				if (!"FB".equals(str(p, "accountType")) || !"FB".equals(f.accountType)) {
					return error(103, "An account with this email already exists.");
				}
				return reply(openSession(f), userJson(f));
			}
			f = new User();
			f.email = email;
			f.password = pw;
			f.accountType = str(p, "accountType") == null ? "EMAIL" : str(p, "accountType");
			store(f, p);
			if (!attachMembership(f, p)) {
				return error(104, "The membership number or password is not correct.");
			}
			f.id = ++nextId;
			for (JsonObject w : list("wallets")) {
				JsonObject wallet = w.deepCopy();
				wallet.addProperty("id", f.id * 10 + num(w, "id"));
				wallet.addProperty("balance", 0);
				f.wallets.add(wallet);
				addTransaction(f, wallet, w.get("balance").getAsDouble(), "Welcome bonus");
			}
			users.put(f.id, f);
			if (str(p, "token") != null) {
				pushTokens.put(str(req, "deviceId"), str(p, "token"));
			}
			return reply(openSession(f), userJson(f));
		}
		case "ForgotPassword": {
			User f = userByEmail(str(p, "userEmail"));
			if (f == null) {
				return error(105, "There is no account with this email.");
			}
			lastResetToken = token(12);
			resetTokens.put(lastResetToken, f.id);
			System.out.println("Password reset link for " + f.email + ": eys://com.mimelor.eys.forgotPassword/" + lastResetToken);
			return reply(sess, d);
		}
		case "ResetPassword": {
			Integer id = resetTokens.remove(str(p, "token") == null ? "" : str(p, "token"));
			String pw = decrypt(str(p, "newPassword"));
			if (id == null || pw == null || pw.length() == 0) {
				return error(106, "This password reset link is not valid any more.");
			}
			users.get(id).password = pw;
			return reply(sess, d);
		}
		case "RedeemCoupon":
			if (u == null && str(p, "userEmail") != null) {
				User f = userByEmail(str(p, "userEmail"));
				if (f != null && md5(f.password).equals(str(p, "password"))) {
					u = f;
				}
			}
			break;
		default:
			if (!contains(USER_CALLS, name)) {
				return error(100, "Unknown request " + name);
			}
		}
		if (u == null) {
			return error(108, "Your session has expired. Please sign in again.");
		}
		switch (name) {
		case "GetUserDetails":
			return reply(sess, userJson(u));
		case "UpdateUserDetails": {
			store(u, p);
			if (!attachMembership(u, p)) {
				return error(104, "The membership number or password is not correct.");
			}
			String pw = p.has("newPassword") ? decrypt(str(p, "newPassword")) : null;
			if (pw != null && pw.length() > 0) {
				u.password = pw;
			}
			return reply(sess, userJson(u));
		}
		case "UpdateUserPreference":
			store(u, p);
			if (str(p, "token") != null) {
				pushTokens.put(str(req, "deviceId"), str(p, "token"));
			}
			return reply(sess, d);
		case "CheckUserCredentials": {
			JsonObject m = member(str(p, "userEmail"), str(p, "password"));
			if (m == null) {
				return error(104, "The membership number or password is not correct.");
			}
			link(u, m);
			return reply(sess, userJson(u));
		}
		case "UploadImage": {
			byte[] img;
			try {
				img = Base64.getMimeDecoder().decode(str(p, "image"));
			} catch (Exception e) {
				img = new byte[0];
			}
			if (img.length == 0) {
				return error(107, "The picture could not be read.");
			}
			String file = (++nextId) + ".png";
			uploads.put(file, img);
			String url = BackendServer.BASE + "uploads/" + file;
			if ("MEMBER_PROFILE".equals(str(p, "type")) && u.member != null) {
				u.member.addProperty("image", url);
			} else {
				u.image = url;
			}
			d.addProperty("image", url);
			return reply(sess, d);
		}
		case "SetUserFollow": {
			JsonArray l = p.getAsJsonArray("followUpdateList");
			for (JsonElement e : l == null ? new JsonArray() : l) {
				JsonObject f = e.getAsJsonObject();
				JsonArray kept = new JsonArray();
				for (JsonElement g : u.follows) {
					if (num(g.getAsJsonObject(), "objectId") != num(f, "objectId")
							|| !String.valueOf(str(g.getAsJsonObject(), "type")).equals(str(f, "type"))) {
						kept.add(g);
					}
				}
				if ("FOLLOW".equals(str(f, "status"))) {
					kept.add(f);
				}
				u.follows = kept;
			}
			return reply(sess, d);
		}
		case "GetUserFollowList":
			d.add("list", u.follows);
			return reply(sess, d);
		case "GetWallets": {
			JsonArray ws = new JsonArray();
			for (JsonObject w : u.wallets) {
				JsonObject c = w.deepCopy();
				c.addProperty("lastSyncTime", now);
				ws.add(c);
			}
			d.add("wallets", ws);
			return reply(sess, d);
		}
		case "GetWalletTransactions": {
			JsonArray ts = new JsonArray();
			for (JsonObject t : u.transactions) {
				if (since < 0 || time(t, "dateCreated") >= since) {
					ts.add(t);
				}
			}
			d.add("transactions", ts);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		}
		case "GetCoupons": {
			JsonArray l = new JsonArray(), ended = new JsonArray();
			List<Integer> endedIds = new ArrayList<Integer>();
			for (JsonObject c : coupons) {
				if (num(c, "_user") != u.id) {
					continue;
				}
				if ("NEW".equals(str(c, "status")) && time(c, "couponExpirationTime") <= System.currentTimeMillis()) {
					c.addProperty("status", "EXPIRED");
					touch(c);
				}
				if (changedSince(c, since)) {
					l.add(out(c));
				}
				JsonObject camp = find("campaigns", num(c, "campaignId"));
				long end = time(camp, "endTime");
				if (end <= System.currentTimeMillis() && (since < 0 || end >= since) && !endedIds.contains(num(camp, "id"))) {
					endedIds.add(num(camp, "id"));
					JsonObject o = out(camp);
					o.addProperty("status", "ENDED");
					ended.add(o);
				}
			}
			d.add("list", l);
			d.add("expiredIds", new JsonArray());
			d.add("expiredCampaigns", ended);
			d.addProperty("lastSyncTime", now);
			return reply(sess, d);
		}
		case "CreateCoupon": {
			JsonObject camp = find("campaigns", num(p, "campaignId"));
			long t = System.currentTimeMillis();
			if (camp == null || !"ACTIVE".equals(str(camp, "status")) || time(camp, "startTime") > t || time(camp, "endTime") <= t) {
				return error(110, "This offer is not available any more.");
			}
			if (num(camp, "couponsAvailable") <= 0) {
				return error(111, "This offer is sold out.");
			}
			String sub = str(camp, "subType");
			if ("REWARD".equals(str(camp, "type"))) {
				if (u.member == null) {
					return error(112, "Rewards are for club members. Please link your member card.");
				}
				if ("POINT".equals(sub) || "STAMP".equals(sub)) {
					JsonObject wallet = null;
					for (JsonObject w : u.wallets) {
						if (num(w, "currencyId") == num(camp, "currencyId")) {
							wallet = w;
						}
					}
					double cost = camp.get("campaignValue").getAsDouble();
					if (wallet == null || wallet.get("balance").getAsDouble() < cost) {
						return error(113, "You do not have enough points for this reward.");
					}
					addTransaction(u, wallet, -cost, str(camp, "name"));
				}
			}
			changeAvailable(camp, -1);
			JsonObject pay = new JsonObject();
			pay.addProperty("id", ++nextId);
			pay.addProperty("user", u.id);
			pay.addProperty("campaignId", num(camp, "id"));
			pay.addProperty("paymentMethod", str(p, "paymentMethod"));
			payments.add(pay);
			d.addProperty("transactionId", num(pay, "id"));
			d.addProperty("paymentMethod", str(p, "paymentMethod"));
			if ("TRANSACTIONAL".equals(sub)) {
				pay.addProperty("state", "PENDING");
			} else {
				pay.addProperty("state", "DONE");
				d.addProperty("couponId", num(newCoupon(u, camp), "id"));
			}
			return reply(sess, d);
		}
		case "MakePaypalPayment": {
			JsonObject pay = payment(u, num(p, "transactionId"));
			if (pay == null || !"PENDING".equals(str(pay, "state"))) {
				return error(114, "This purchase cannot be paid.");
			}
			pay.addProperty("token", "EC-" + token(8).toUpperCase());
			d.addProperty("paymentMethod", str(pay, "paymentMethod") == null ? "PP" : str(pay, "paymentMethod"));
			d.addProperty("token", str(pay, "token"));
			d.addProperty("paypalAccount", "SANDBOX");
			return reply(sess, d);
		}
		case "ConfirmPaypalPayment": {
			JsonObject pay = payment(u, num(p, "transactionId"));
			if (pay == null || !"PENDING".equals(str(pay, "state")) || !String.valueOf(str(pay, "token")).equals(str(p, "token"))) {
				return error(114, "This purchase cannot be paid.");
			}
			if (!BackendServer.paymentsApproved) {
				// An unpaid checkout releases the coupon it held.
				pay.addProperty("state", "REVOKED");
				changeAvailable(find("campaigns", num(pay, "campaignId")), 1);
				return error(115, "The payment has not been completed.");
			}
			pay.addProperty("state", "DONE");
			d.addProperty("campaignId", num(pay, "campaignId"));
			d.addProperty("couponId", num(newCoupon(u, find("campaigns", num(pay, "campaignId"))), "id"));
			return reply(sess, d);
		}
		case "RevokeCouponPurchase":
			for (JsonObject pay : payments) {
				if (num(pay, "user") == u.id && num(pay, "campaignId") == num(p, "campaignId") && "PENDING".equals(str(pay, "state"))) {
					pay.addProperty("state", "REVOKED");
					changeAvailable(find("campaigns", num(pay, "campaignId")), 1);
				}
			}
			return reply(sess, d);
		case "RedeemCoupon": {
			JsonObject c = coupon(u, num(p, "couponId"));
			if (c == null) {
				return error(116, "This coupon was not found.");
			}
			if ("REDEEMED".equals(str(c, "status"))) {
				return error(117, "This coupon has already been redeemed.");
			}
			if (!"NEW".equals(str(c, "status")) || time(c, "couponExpirationTime") <= System.currentTimeMillis()) {
				return error(118, "This coupon has expired.");
			}
			boolean valid = false;
			String code = str(p, "redemptionCode") == null ? "" : str(p, "redemptionCode").trim();
			for (String s : String.valueOf(str(find("campaigns", num(c, "campaignId")), "merchantRedemptionCode")).split(",")) {
				valid |= s.trim().length() > 0 && s.trim().equalsIgnoreCase(code);
			}
			if (!valid) {
				return error(119, "The redemption code is not correct.");
			}
			c.addProperty("status", "REDEEMED");
			c.addProperty("time", str(p, "timestamp") != null ? str(p, "timestamp") : now);
			touch(c);
			return reply(sess, d);
		}
		default:
			return error(100, "Unknown request " + name);
		}
	}

	static String toJson(JsonObject o) {
		return new Gson().toJson(o);
	}
}
