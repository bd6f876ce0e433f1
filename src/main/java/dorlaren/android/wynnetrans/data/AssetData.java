package dorlaren.android.wynnetrans.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import dorlaren.android.wynnetrans.remote.HTTPForbiddenAccessException;
import dorlaren.android.wynnetrans.remote.ServerConnectionException;
import dorlaren.android.wynnetrans.shared.AssetLocation;

/**
 * Fetches a charter's vehicle locations from the fleet server. The server's address is read from
 * the system property {@value #SERVER_PROPERTY} and defaults to this machine.
 */
public class AssetData {

	public static final String SERVER_PROPERTY = "wynnetrans.server";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8765";

	/**
	 * Returns the charter's vehicles, or null when the server does not know the charter (HTTP
	 * 404). A refused key (HTTP 403) throws HTTPForbiddenAccessException; a server that can't be
	 * reached or answers another error throws ServerConnectionException; a body that is not the
	 * expected JSON throws JSONException.
	 */
	public static AssetLocation[] getAssetLocations(String key, String charter)
			throws HTTPForbiddenAccessException, ServerConnectionException, JSONException {
		String body;
		try {
			// A null key or charter is sent as the text "null"; both are URL-encoded, so "Blue
			// Line" goes as "Blue+Line".
			URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)
					+ "/assetLocations?key=" + URLEncoder.encode(String.valueOf(key), "UTF-8")
					+ "&charter=" + URLEncoder.encode(String.valueOf(charter), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// The status is checked before the body, since getInputStream throws for error
				// statuses.
				int status = connection.getResponseCode();
				if (status == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new HTTPForbiddenAccessException();
				}
				if (status == HttpURLConnection.HTTP_NOT_FOUND) {
					// Null means an unknown charter; a known charter without vehicles gives an
					// empty array instead.
					return null;
				}
				if (status != HttpURLConnection.HTTP_OK) {
					throw new ServerConnectionException("Fleet server answered HTTP " + status);
				}
				body = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also covers a malformed server property and a failed encoding, both IOExceptions.
			throw new ServerConnectionException(e);
		}

		JSONArray array = new JSONArray(body);
		AssetLocation[] locations = new AssetLocation[array.length()];
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			AssetLocation al = new AssetLocation();
			al.setAssetId(o.getLong("assetId"));
			al.setShortName(o.getString("shortName"));
			al.setCharterId(o.getString("charterId"));
			al.setLat(o.getDouble("lat"));
			al.setLon(o.getDouble("lon"));
			al.setCourse(o.getDouble("course"));
			al.setSpeed(o.getDouble("speed"));
			// isNull is also true for a missing key, so driverName may be absent; every other
			// field is required and throws when missing.
			al.setDriverName(o.isNull("driverName") ? null : o.getString("driverName"));
			locations[i] = al;
		}
		return locations;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
