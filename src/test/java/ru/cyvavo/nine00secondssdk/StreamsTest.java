/*
 * Robolectric tests of Backend requests, stream listing, view notices and AmazonSender
 * broadcasting against the local StreamServer. setUp starts the server, runs init and simulates a
 * fix at 55.75, 37.62 so the locator has a location; tearDown stops both. Both callbacks feed one
 * queue, and reply takes answers from it in request order. stream instead watches the server's own
 * map, for uploads that finish later.
 */
package ru.cyvavo.nine00secondssdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK.RequestErrorType;
import ru.cyvavo.nine00secondssdk.amazon.AmazonSender;
import ru.cyvavo.nine00secondssdk.backend.Backend;
import ru.cyvavo.nine00secondssdk.data.StreamData;
import ru.cyvavo.nine00secondssdk.utils.UniqueDeviceId;
import stub.StreamServer;

/** Jobs that talk to the stream backend and S3, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by both callbacks. The tests read answers in the order the requests were made,
     * sometimes only to wait for them.
     */
    private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();
    private final Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback() {
        public void onComplete(String response) {
            replies.add(response);
        }

        public void onFault(RequestErrorType errorType) {
            replies.add(errorType);
        }
    };
    private final Nine00SecondsSDK.RequestStreamsListCallback listCallback = new Nine00SecondsSDK.RequestStreamsListCallback() {
        public void onComplete(ArrayList<StreamData> list) {
            replies.add(list);
        }

        public void onFault(RequestErrorType errorType) {
            replies.add(errorType);
        }
    };
    private StreamServer server;

    @Before
    public void setUp() throws IOException {
        server = StreamServer.start();
        Nine00SecondsSDK.init(context, "app", Nine00SecondsSDK.StorageType.AMAZON_S3);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(SdkTest.fix(55.75, 37.62, 1000));
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        Nine00SecondsSDK.finish();
    }

    /**
     * Unlike a plain poll, this fails the test on a 20-second timeout instead of returning null.
     */
    private Object reply() throws InterruptedException {
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull(reply);
        return reply;
    }

    /** Waits until the stand-in holds the stream with its location, that many segments and stopped or not. */
    private JSONObject stream(String id, int segments, boolean stopped) throws Exception {
        // Makes up to 200 checks 100 ms apart, about 20 seconds in all. It locks the server
        // because handle is synchronized on it, so the map is never read mid-request. It returns a
        // copy parsed from the JSON text, so later requests cannot change what the test inspects.
        for (int i = 0; i < 200; i++, Thread.sleep(100))
            synchronized (server) {
                JSONObject stream = server.streams.get(id);
                if (stream != null && stream.getJSONArray("segments").length() == segments && stream.has("location")
                        && stream.has("stoppedAt") == stopped)
                    return new JSONObject(stream.toString());
            }
        throw new AssertionError("stream " + id + " never had " + segments + " segments, stopped " + stopped);
    }

    @Test
    public void mapListsTheStreamsNearAPoint() throws Exception {
        Backend.requestCreateStream(callback, "near");
        Backend.requestSetStreamLocation(callback, "near", SdkTest.fix(55.751, 37.621, 0));
        Backend.requestCreateStream(callback, "far");
        Backend.requestSetStreamLocation(callback, "far", SdkTest.fix(59.93, 30.31, 0));
        // Takes the four answers only to wait until both streams exist and have locations.
        for (int i = 0; i < 4; i++)
            reply();
        // With a 1000 m radius, "near" at 55.751, 37.621 is about 127 m away (111 m north, 63 m
        // east). "far" is hundreds of kilometres off and is left out.
        Nine00SecondsSDK.requestStreamsList(listCallback, new LatLng(55.75, 37.62), 1000, 0);
        @SuppressWarnings("unchecked")
        ArrayList<StreamData> list = (ArrayList<StreamData>) reply();
        assertEquals(1, list.size());
        assertEquals("near", list.get(0).getId());
        assertEquals(55.751, list.get(0).getLocation().latitude, 0);
        assertEquals(37.621, list.get(0).getLocation().longitude, 0);

        // Both streams were created by this device, so its id lists two; another author id lists
        // none.
        Backend.requestRecentStreams(callback, UniqueDeviceId.getDeviceId());
        assertEquals(2, new JSONArray((String) reply()).length());
        Backend.requestRecentStreams(callback, "someone else");
        assertEquals("[]", reply());
    }

    @Test
    public void listRequestsReportParseAndIoFaults() throws Exception {
        // A list request with no point is reported as PARSE.
        Nine00SecondsSDK.requestStreamsList(listCallback, null, 0, 0);
        assertEquals(RequestErrorType.PARSE, reply());
        // With nothing listening on the port, the refused connection is reported as IO.
        server.stop();
        server = null;
        Nine00SecondsSDK.requestStreamsList(listCallback, new LatLng(55.75, 37.62), 1000, 0);
        assertEquals(RequestErrorType.IO, reply());
        // A bare socket takes over the freed port. It reads the request up to the blank line that
        // ends the headers, then announces 100 body bytes and sends two before closing. The
        // expected result is IO, not PARSE.
        try (ServerSocket backend = new ServerSocket(StreamServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            Backend.requestRecentStreams(callback, null);
            try (Socket connection = backend.accept()) { // the connection drops halfway through the body
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (!request.readLine().isEmpty());
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[{".getBytes());
            }
            assertEquals(RequestErrorType.IO, reply());
        }
    }

    @Test
    public void watchesAreListedAsViewers() throws Exception {
        Backend.requestCreateStream(callback, "watched");
        reply();
        // A fresh init leaves a location client whose connection is only reported once the main
        // looper runs. The first watch is therefore sent without a location, and the second, after
        // idling, with one.
        Nine00SecondsSDK.finish();
        Nine00SecondsSDK.init(context, "app", Nine00SecondsSDK.StorageType.AMAZON_S3); // still connecting
        Nine00SecondsSDK.notifyStreamWatched(callback, "watched");
        reply();
        shadowOf(Looper.getMainLooper()).idle();
        Nine00SecondsSDK.notifyStreamWatched(callback, "watched");
        reply();
        Backend.requestStreamViewers(callback, "watched");
        JSONArray views = new JSONArray((String) reply());
        // Views keep the order in which they were sent.
        assertFalse(views.getJSONObject(0).has("location"));
        JSONObject view = views.getJSONObject(1);
        assertEquals(UniqueDeviceId.getDeviceId(), view.getString("viewerID"));
        // The view's location is written as longitude,latitude from setUp's fix.
        assertEquals("37.62,55.75", view.getString("location"));
    }

    @Test
    public void broadcastRegistersEachChunkAndStopsOnceAllAreUploaded() throws Exception {
        File dir = Nine00SecondsSDK.getOutputdir();
        AmazonSender sender = new AmazonSender(context);
        sender.setUUID("rec");
        sender.startStreaming(dir.getPath());
        File first = new File(dir, "seg0.ts"), second = new File(dir, "seg1.ts");
        for (File file : new File[] {first, second})
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("data of " + file.getName()).getBytes());
            }
        // Durations of 2.0 and 1.5 seconds give start times 0 and 2.0: each start is the sum of
        // the durations before it.
        sender.sendChunk(first.getPath(), 2.0f);
        sender.sendChunk(second.getPath(), 1.5f);
        // Waits until both segments are registered and the location is set, with the stream not
        // yet stopped.
        stream("rec", 2, false);
        Backend.requestRecentStreams(callback, null); // queued behind any request that stops the stream
        assertFalse(new JSONArray((String) reply()).getJSONObject(0).has("stoppedAt"));
        sender.stopStreaming(); // after every chunk is uploaded
        JSONObject stream = stream("rec", 2, true);
        JSONArray segments = stream.getJSONArray("segments");
        for (int i = 0; i < 2; i++) {
            JSONObject segment = segments.getJSONObject(i);
            assertEquals(i, segment.getInt("number"));
            assertEquals(i * 2.0, segment.getDouble("startTime"), 0);
            // The remote name is the stream id, an underscore and the file name, stored under
            // bucket 900sec.
            assertEquals("rec_seg" + i + ".ts", segment.getString("remoteFilename"));
            assertArrayEquals(("data of seg" + i + ".ts").getBytes(), server.objects.get("900sec/rec_seg" + i + ".ts"));
        }
        // Reads the location back through StreamData's GeoJSON parsing.
        assertEquals(55.75, new StreamData(stream).getLocation().latitude, 0);
    }
}
