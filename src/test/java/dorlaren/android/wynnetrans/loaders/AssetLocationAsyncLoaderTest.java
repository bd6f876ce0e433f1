package dorlaren.android.wynnetrans.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.wynnetrans.data.AssetData;
import dorlaren.android.wynnetrans.remote.ServerConnectionException;
import dorlaren.android.wynnetrans.shared.AssetLocation;

/** The loader over AssetData against a server that answers what each test sets. */
@RunWith(RobolectricTestRunner.class)
public class AssetLocationAsyncLoaderTest {
    private HttpServer server;
    private int status;
    private String body;
    private String query;
    private AssetLocation[] result;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(AssetData.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AssetLocationAsyncLoader load(AssetLocationAsyncLoader loader, int status, String body) {
        this.status = status;
        this.body = body;
        result = loader.loadInBackground();
        return loader;
    }

    private AssetLocationAsyncLoader load(int status, String body) {
        return load(new AssetLocationAsyncLoader(RuntimeEnvironment.getApplication(), "k 1", "Blue Line"),
                status, body);
    }

    @Test
    public void readsTheCharterVehicles() {
        load(200, "[{\"assetId\":7,\"shortName\":\"Van\",\"charterId\":\"Blue Line\","
                + "\"lat\":1.5,\"lon\":-2.5,\"course\":190,\"speed\":3.5,\"driverName\":null}]");
        assertEquals("key=k+1&charter=Blue+Line", query);
        AssetLocation v = result[0];
        assertArrayEquals(new Object[] {7L, "Van", "Blue Line", 1.5, -2.5, 190, 3.5, null},
                new Object[] {v.getAssetId(), v.getShortName(), v.getCharterId(), v.getLat(), v.getLon(),
                        v.getCourse().intValue(), v.getSpeed(), v.getDriverName()});
    }

    @Test
    public void anUnknownCharterGivesNoVehiclesAndNoError() {
        assertNull(load(404, "unknown").getError());
        assertNull(result);
    }

    @Test
    public void aRefusedKeyIsAnAuthorizationFailure() {
        AssetLocationAsyncLoader loader = load(403, "no");
        assertTrue(loader.hasAuthorizationException());
        assertFalse(loader.hasFatalException());
    }

    @Test
    public void anotherErrorIsAConnectionFailureThatTheNextGoodLoadClears() {
        AssetLocationAsyncLoader loader = load(500, "oops");
        assertTrue(loader.getError() instanceof ServerConnectionException);
        assertFalse(loader.hasFatalException() || loader.hasAuthorizationException());
        assertNull(load(loader, 200, "[]").getError());
    }

    @Test
    public void noServerIsAConnectionFailure() {
        server.stop(0);
        assertTrue(load(200, "[]").getError() instanceof ServerConnectionException);
    }

    @Test
    public void aBodyThatIsNotJsonIsFatal() {
        assertTrue(load(200, "<html>").hasFatalException());
    }
}
