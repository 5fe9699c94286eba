/*
 * Keeps process-wide SDK state in static fields: the context, application id, storage type,
 * storage directory names and one shared Locator. init must run first, because getOutputdir and
 * getLocator throw until it has. finish clears the locator and context, so those checks fail
 * again. Stream-list and view-tracking requests go through Backend. For view tracking this class
 * adds the device id and current position. For stream lists it turns the JSON reply into
 * StreamData objects before calling back.
 */
package ru.cyvavo.nine00secondssdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.cyvavo.location.Locator;
import ru.cyvavo.nine00secondssdk.backend.Backend;
import ru.cyvavo.nine00secondssdk.data.StreamData;
import ru.cyvavo.nine00secondssdk.utils.FileUtils;
import ru.cyvavo.nine00secondssdk.utils.UniqueDeviceId;

public class Nine00SecondsSDK {
    private static final String APP_DIR = "/nine900";
    private static final String TS_DIR = "/ts";
    
    private static String applicationId;
    private static StorageType storageType;
    private static String applicationDir;
    private static String temporaryDir;
    
    private static Locator locator;
    
    private static Context context;
    
    public interface RequestCallback {
        public void onComplete(String response);
        public void onFault(RequestErrorType errorType);
    }
    
    public interface RequestStreamsListCallback {
        public void onComplete(ArrayList<StreamData> list);
        public void onFault(RequestErrorType errorType);
    }
    
    public enum RequestErrorType {
        UNKNOWN,
        IO,
        PARSE,
        PARAMS
    }
    /*
     * use init before play and record videos in application onCreate();
     * */
    public static void init(Context context, String applicationId, StorageType storageType) {
        // Only the context is validated; applicationId and storageType are stored as given, even
        // when null.
        if (context == null) {
            throw new RuntimeException("Nine00SDK not had been inited. context == null");
        }
        Nine00SecondsSDK.context = context;
        Nine00SecondsSDK.applicationId = applicationId;
        Nine00SecondsSDK.storageType = storageType;
        
        UniqueDeviceId.init(context);
        // Building the Locator starts connecting its Google API client right away, so every init
        // call creates and connects a new client.
        locator = new Locator(context);
        
        // init always resets both directories to the defaults, so a setApplicationDir call made
        // before init is lost; call it afterwards.
        applicationDir = APP_DIR;
        temporaryDir = TS_DIR;
    }
    
    /* Sets the root application directory and the temporary directory inside it
     * where the SDK stores its files.
     * */
    public static void setApplicationDir(String applicationDir, String temporaryDir) {
        Nine00SecondsSDK.applicationDir = applicationDir;
        Nine00SecondsSDK.temporaryDir = temporaryDir;
    }
    
    public static File getOutputdir() {
        if (context == null) {
            throw new RuntimeException("Nine00SecondsSDK not inited. Please use Nine00SecondsSDK.init() first.");
        }
        
        // Resolves the root directory named by applicationDir, then the temporary subdirectory
        // inside it.
        File root = FileUtils.getRootStorageDirectory(context, applicationDir);
        return FileUtils.getStorageDirectory(root, temporaryDir);
    }
    
    public static Locator getLocator() {
        if (locator == null) {
            throw new RuntimeException("Nine00SecondsSDK not inited. Please use Nine00SecondsSDK.init() first.");
        }
        
        return locator;
    }
    
    /**
     * Stops location updates before the references are dropped; after this, getLocator and
     * getOutputdir throw until init runs again.
     */
    public static void finish() {
        locator.stopUpdates();
        locator = null;
        context = null;
    }        
        
    public static void notifyStreamWatched(RequestCallback callback, String streamId) {
        // getLatLng returns null while the Locator has no fix yet, so the view may be reported
        // without a position.
        Backend.requestTrackStreamView(callback, getLocator().getLatLng(), streamId, UniqueDeviceId.getDeviceId());
    }
    
    /**
     * Wraps the caller's callback so Backend's raw string reply is parsed as a JSON array and
     * delivered as one list of StreamData, one per element.
     */
    public static void requestStreamsList(final RequestStreamsListCallback callback, LatLng location, int distance, int since) {
        RequestCallback requestCallback = new RequestCallback() {
            
            @Override
            public void onFault(RequestErrorType errorType) {
                Log.w("MapActivity", "Request streams list failed");
                // Backend failures reach the caller with their error type unchanged.
                callback.onFault(errorType);
            }
            
            @Override
            public void onComplete(String response) {
                try {
                    final ArrayList<StreamData> streams = new ArrayList<StreamData>();
                    // A reply that is not a JSON array raises JSONException, which is reported as
                    // PARSE. An empty array reaches onComplete as an empty list.
                    JSONArray jsonObjects = new JSONArray(response);
                    for (int i = 0; i < jsonObjects.length(); i++) {
                        final StreamData streamData = new StreamData((JSONObject) jsonObjects.get(i));
                        streams.add(streamData);
                    }
                    
                    callback.onComplete(streams);
                } catch (JSONException e) {
                    Log.e("MapActivity", Log.getStackTraceString(e));
                    callback.onFault(RequestErrorType.PARSE);
                }
            }
        };
        
        Backend.requestStreamsList(requestCallback, location, distance, since);
    }
    
    public enum StorageType {
        /*
         * Defined that all files must be uploaded to Amazon S3 storage using SDK internal features.
         * */
        AMAZON_S3
    }
}
