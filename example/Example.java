/*
 * The SDK's example: an app's calls, hosted by Robolectric (the device stand-in) against the
 * stand-in servers of stubs/, which it starts itself. Run it with `mvn -B -q test-compile exec:exec`.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cyvavo.location.LocationServiceErrorMessages;
import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK;
import ru.cyvavo.nine00secondssdk.amazon.AmazonSender;
import ru.cyvavo.nine00secondssdk.backend.Backend;
import ru.cyvavo.nine00secondssdk.data.StreamData;
import ru.cyvavo.nine00secondssdk.utils.UniqueDeviceId;
import stub.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Runs this class's one test through JUnitCore so the example starts as a plain program. The
     * exit status is 0 only when the test passed, so the build's exec step fails otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Every callback answer lands here, both response strings and RequestErrorType values. The
     * test thread then blocks for each answer in the order the requests were made.
     */
    private final LinkedBlockingQueue<Object> replies = new LinkedBlockingQueue<Object>();

    private final Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback() {
        public void onComplete(String response) {
            replies.add(response);
        }

        public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {
            replies.add(errorType);
        }
    };

    /**
     * Waits at most 20 seconds. A timeout yields null, and the next cast or contains call on it
     * throws, which fails the run.
     */
    private Object reply() throws InterruptedException {
        return replies.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // The server listens on loopback port 1337 and must be up before the first request. It is
        // stopped only after finish.
        StreamServer server = StreamServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // init has to come first, because getOutputdir and getLocator throw before it has run.
        Nine00SecondsSDK.init(context, "example-app", Nine00SecondsSDK.StorageType.AMAZON_S3);
        System.out.println("init: device id " + UniqueDeviceId.getDeviceId());
        File dir = Nine00SecondsSDK.getOutputdir();
        System.out.println("getOutputdir: " + dir);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        // Runs what is queued on the main looper, which includes the location client's connection.
        // The simulated fix below is then there for getLatLng to read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        System.out.println("getLatLng: " + Nine00SecondsSDK.getLocator().getLatLng());
        System.out.println("getErrorString(NETWORK_ERROR): "
                + LocationServiceErrorMessages.getErrorString(context, ConnectionResult.NETWORK_ERROR));

        AmazonSender sender = new AmazonSender(context);
        // The stream id prefixes the remote name of every chunk, as stream id, underscore, file
        // name.
        sender.setUUID("example-stream");
        sender.startStreaming(dir.getPath());
        // Writes two chunks of zeros, 1024 and 2048 bytes, and announces each as 2.0 seconds long.
        for (int i = 0; i < 2; i++) {
            File chunk = new File(dir, "chunk" + i + ".ts");
            try (FileOutputStream out = new FileOutputStream(chunk)) {
                out.write(new byte[1024 * (i + 1)]);
            }
            sender.sendChunk(chunk.getPath(), 2.0f);
        }
        sender.stopStreaming();
        String recent;
        // Uploads, the location and the stop reach the backend asynchronously. So this polls every
        // 200 ms until this device's recent streams show both stoppedAt and location.
        do {
            Thread.sleep(200);
            Backend.requestRecentStreams(callback, UniqueDeviceId.getDeviceId());
            recent = (String) reply();
        } while (!recent.contains("stoppedAt") || !recent.contains("location"));
        System.out.println("broadcast, then requestRecentStreams: " + recent);

        // Asks for streams within 5000 metres of the current fix, created since 0, that is at any
        // time. The answer is either the list or an error type.
        Nine00SecondsSDK.requestStreamsList(new Nine00SecondsSDK.RequestStreamsListCallback() {
            public void onComplete(ArrayList<StreamData> list) {
                replies.add(list);
            }

            public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {
                replies.add(errorType);
            }
        }, Nine00SecondsSDK.getLocator().getLatLng(), 5000, 0);
        // A fault would put a RequestErrorType in the queue, and this cast would then throw.
        for (Object stream : (ArrayList<?>) reply())
            System.out.println("requestStreamsList: " + ((StreamData) stream).getId() + " at "
                    + ((StreamData) stream).getLocation() + ", stopped at " + ((StreamData) stream).getStoppedAt());
        Nine00SecondsSDK.notifyStreamWatched(callback, "example-stream");
        System.out.println("notifyStreamWatched: " + reply());
        Backend.requestStreamViewers(callback, "example-stream");
        System.out.println("requestStreamViewers: " + reply());

        // Releases the SDK while the server is still up.
        Nine00SecondsSDK.finish();
        System.out.println("finish: done");
        server.stop();
    }
}
