package com.mimelor.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.SDatabaseHandler;
import com.mimelor.device.DeviceUtility;
import com.mimelor.model.SGeoLocation;
import com.mimelor.model.SLocation;
import com.mimelor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the client: dates, JSON, hashing, HTTP and resources.
 */
public class Utility {

	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Shared instance, not thread safe; the helpers below make their own formatter.
	 */
	public static final DateFormat SERVER_DATE_FORMATTER = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);

	/**
	 * Weighted random pick: an entry is returned with a chance proportional to its weight.
	 */
	public static class RandomCollection<E> {
		private final NavigableMap<Double, E> map = new TreeMap<Double, E>();
		private final Random random;
		private double total = 0;

		public RandomCollection(Random random) {
			this.random = random;
		}

		/**
		 * Entries with a weight of zero or less are never picked.
		 */
		public void add(double weight, E result) {
			if (weight <= 0) {
				return;
			}
			total += weight;
			map.put(total, result);
		}

		/**
		 * Returns null when nothing was added.
		 */
		public E next() {
			if (map.isEmpty()) {
				return null;
			}
			return map.higherEntry(random.nextDouble() * total).getValue();
		}
	}

	public static class Security {
		/**
		 * AES/ECB/PKCS5Padding keyed with the MD5 of key, as Base64 without line wraps. Null on
		 * failure.
		 */
		public static String encrypt(String plain, String key) {
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key), "AES"));
				return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// ----------------------------------- Dates ------------------------------------------ //

	/**
	 * Server date format; null for a null date.
	 */
	public static String getDateAsString(Date date) {
		return getDateAsString(date, SERVER_DATE_FORMAT);
	}

	public static String getDateAsString(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Parses a server date; null when missing or malformed.
	 */
	public static Date getDate(String date) {
		try {
			return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Dates are stored as epoch milliseconds; a NULL column gives null.
	 */
	public static Date getDate(Cursor cursor, int index) {
		if (cursor.isNull(index)) {
			return null;
		}
		return new Date(cursor.getLong(index));
	}

	public static void setDate(ContentValues values, String key, Date date) {
		if (date == null) {
			values.putNull(key);
		} else {
			values.put(key, date.getTime());
		}
	}

	// ----------------------------------- JSON ------------------------------------------ //

	/**
	 * Null when serializing fails.
	 */
	public static String getJson(Object object) {
		try {
			return new Gson().toJson(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads a column written by getJson; null when NULL or malformed.
	 */
	public static String[] getStringArray(Cursor cursor, int index) {
		try {
			return new Gson().fromJson(cursor.getString(index), String[].class);
		} catch (Exception e) {}
		return null;
	}

	public static Integer[] getIntegerArray(Cursor cursor, int index) {
		try {
			return new Gson().fromJson(cursor.getString(index), Integer[].class);
		} catch (Exception e) {}
		return null;
	}

	public static String getCommaSepratedString(Integer[] ids) {
		return SDatabaseHandler.getCommaSepratedString(ids);
	}

	// ----------------------------------- Hashing ------------------------------------------ //

	private static byte[] md5(String string) throws Exception {
		return MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; null on failure.
	 */
	public static String getMD5String(String string) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : md5(string)) {
				hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {}
		return null;
	}

	// ----------------------------------- Network ------------------------------------------ //

	public static boolean isConnectedToInternet(Context context) {
		return Utils.isNetworkAvailable(context);
	}

	public static String makeHttpsPOSTRequest(Context context, String url, String body, String time, String publicKey, int timeout) throws SocketTimeoutException, UnknownHostException {
		return makePOSTRequest(url, body, time, publicKey, timeout);
	}

	public static String makePOSTRequest(String url, String body, int timeout) throws SocketTimeoutException, UnknownHostException {
		return makePOSTRequest(url, body, null, null, timeout);
	}

	/**
	 * POSTs body as JSON, with time and publicKey as X-Time and X-Public-Key headers when given,
	 * and returns the answer as text. Other I/O failures give null.
	 */
	public static String makePOSTRequest(String url, String body, String time, String publicKey, int timeout) throws SocketTimeoutException, UnknownHostException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (time != null) {
				connection.setRequestProperty("X-Time", time);
			}
			if (publicKey != null) {
				connection.setRequestProperty("X-Public-Key", publicKey);
			}
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			copy(in, answer);
			return answer.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (UnknownHostException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	// ----------------------------------- Device ------------------------------------------ //

	public static String getUniqueID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The app's string resource of that name, or null when there is none.
	 */
	public static String getStringResourceByName(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0) {
			return null;
		}
		return context.getString(id);
	}

	public static String getAppName(Context context) {
		return Utils.getAppName(context);
	}

	public static Float distance(Double startLatitude, Double startLongitude, Double endLatitude, Double endLongitude) {
		return Utils.distance(startLatitude, startLongitude, endLatitude, endLongitude);
	}

	/**
	 * Sorts nearest first from the current position; locations without coordinates go last.
	 * Returns false, leaving the list as is, when there is no position.
	 */
	public static boolean sortLocationsByDistance(Context context, ArrayList<SLocation> locations) {
		final Double lat = SClientManager.getInstance().getLatitude();
		final Double lng = SClientManager.getInstance().getLongitude();
		if (locations == null || lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
			return false;
		}
		Collections.sort(locations, new Comparator<SLocation>() {
			@Override
			public int compare(SLocation lhs, SLocation rhs) {
				return Float.compare(distanceTo(lhs), distanceTo(rhs));
			}

			private float distanceTo(SLocation location) {
				SGeoLocation coordinates = location.getCoordinates();
				float d = coordinates == null ? -1 : distance(lat, lng, coordinates.getLatitude(), coordinates.getLongitude());
				return d < 0 ? Float.MAX_VALUE : d;
			}
		});
		return true;
	}

	/**
	 * Shows msg as a notification, only in debugging mode.
	 */
	public static void debugNotification(Context context, String msg) {
		if (SClientManager.getInstance().isDebuggingMode(context)) {
			DeviceUtility.showNotification(context, null, msg, null, false, false);
		}
	}

	// ----------------------------------- Storage ------------------------------------------ //

	public static void savePreference(Context context, String prefsName, String key, String value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Null when the key is absent.
	 */
	public static String getPreference(Context context, String prefsName, String key) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * True when the whole file was copied.
	 */
	public static boolean copyFile(String source, String destination) {
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = null;
			try {
				out = new FileOutputStream(destination);
				copy(in, out);
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
