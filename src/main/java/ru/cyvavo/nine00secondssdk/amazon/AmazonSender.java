/*
 * Uploads HLS video segments to an S3 bucket as they are written and registers the stream and each
 * segment with the backend. startStreaming asks Backend to create the stream and, once that
 * succeeds, sends the current location. sendChunk records each segment's number and start time and
 * queues its upload on a single-thread executor, so uploads are started one at a time in write
 * order. Each completed upload registers its segment with the backend and is counted.
 * stopStreaming queues a task that marks recording complete, and the stream is finalized once the
 * written and uploaded counts match. The UUID set by setUUID names the stream and prefixes every
 * object key.
 */
package ru.cyvavo.nine00secondssdk.amazon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.services.s3.model.ProgressEvent;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.cyvavo.nine00secondssdk.Nine00SecondsSDK;
import ru.cyvavo.nine00secondssdk.backend.Backend;

public class AmazonSender {
  private final String TAG = "LiveHLSRecorder";
  private final boolean VERBOSE = true;
  private final boolean TRACE = true;
  private final boolean UPLOAD_TO_S3 = true;
  
  private Context c;
  private String uuid;

  
  public static final String INTENT_ACTION = "HLS";
  private boolean sentIsLiveBroadcast = false;

  /**
   * Counts segments passed to sendChunk and also gives the next segment's number, starting at 0.
   */
  private volatile int lastSegmentWritten = 0;
  /**
   * Running sum of durations that gives each segment its start time. For example, segments of 2.0
   * and 3.5 seconds start at 0.0 and 2.0, and the next starts at 5.5.
   */
  private float nextSegmentWrittenStartTime = 0.0f;
  
  private int lastSegmentUploaded = 0;

  public enum HLS_STATUS {OFFLINE, LIVE};

  File temp;

  private final String S3_BUCKET = "900sec";

  private S3Client s3Client;
  private final String AWS_KEY = "YOUR_AWS_ACCESS_KEY";
  private final String AWS_SECRET = "YOUR_AWS_SECRET_KEY";

  private ExecutorService uploadService;

  private boolean recordCompleted = false;

  /**
   * Keyed by S3 object key, so the upload callback can find the number, start time and duration
   * recorded when the segment was written.
   */
  private ConcurrentHashMap<String, ChunkData> chunkMap = new ConcurrentHashMap<String, ChunkData>();
  
  private class ChunkData {
    public File file;
    public float duration;
    public long size;
    public int number;
    public float startTime = 0;
    public ChunkData(File file, float duration, long size, int number, float startTime) {
      this.file = file;
      this.duration = duration;
      this.size = size;
      this.number = number;
      this.startTime = startTime;
    }
  }

  public AmazonSender(Context c) {
    s3Client = new S3Client(c, AWS_KEY, AWS_SECRET);
    s3Client.setBucket(S3_BUCKET);
    uploadService = Executors.newSingleThreadExecutor();
    lastSegmentWritten = 0;
    lastSegmentUploaded = 0;
    this.c = c;
  }

  public void startStreaming(String dirName) {
    temp = new File(dirName, "temp");
    temp.mkdirs();
    sentIsLiveBroadcast = false;

    Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback() {
        

      @Override
      public void onComplete(String response) {
        Log.w(TAG, response);
        Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback() {

          @Override
          public void onComplete(String response) {
            Log.w(TAG, response);
          }

          @Override
          public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {        

          }

        };
        // Runs only after stream creation succeeds, so the location is attached to an existing
        // stream; getLocation may return null if no fix exists.
        Backend.requestSetStreamLocation(callback, getUUID(), Nine00SecondsSDK.getLocator().getLocation());
      }

      public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {        

      }
      
    };

    Backend.requestCreateStream(callback, getUUID());    
  }

  public void sendChunk(String fileName, float duration) {
    Log.i(TAG,".ts segment written: " + fileName);
    // Size starts at 0 and is filled in by the upload callback. Number and start time are read
    // before the counters advance.
    final ChunkData cd = new ChunkData(new File(fileName), duration, 0 /*will calculate while uploading*/, lastSegmentWritten, nextSegmentWrittenStartTime);
    nextSegmentWrittenStartTime += duration;
    lastSegmentWritten++;
    if (UPLOAD_TO_S3) {
      // The entry is stored before the upload is queued because the completion callback reads it
      // back by the same key.
      chunkMap.put(getKey(cd.file), cd);
      uploadService.submit(new Runnable() {
        public void run() {
          String url = s3Client.upload(getKey(cd.file), cd.file, segmentUploadedCallback);
          Log.i(TAG,".ts segment destination url received: " + url); 
        }
      });
    }
  }


  /**
   * Sets the flag on the upload thread, after the uploads submitted so far, so that the stream is
   * finalized there if every written segment is uploaded, and otherwise by the last upload's callback.
   */
  public void stopStreaming() {
    // Runs on the same single-thread executor as the segment uploads, so it runs only after every
    // earlier-submitted upload task has run.
    uploadService.submit(new Runnable() {
      public void run() {
        recordCompleted = true;
        finalizeIfAllUploaded(getUUID());
      }
    });
  }

  S3Client.S3Callback segmentUploadedCallback = new S3Client.S3Callback() {
    @Override
    public void onProgress(ProgressEvent event, long size, int progress) { 
      Log.i(TAG,String.format(".ts segment upload progress: %d event: %d", progress, event.getEventCode()));
      if (event.getEventCode() == ProgressEvent.PART_COMPLETED_EVENT_CODE) {
        Log.i(TAG,".ts segment upload success");        
      } else if (event.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
        Log.i(TAG,".ts segment upload failed");
      }
    }

    @Override
    public void onComplete(long size, String key, File file) { 
      Nine00SecondsSDK.RequestCallback callback = new Nine00SecondsSDK.RequestCallback() {

        @Override
        public void onComplete(String response) {
          Log.w(TAG, response);
        }

        @Override
        public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {        

        }

      };
      // Keys have the form uuid_filename, so cutting at the last underscore recovers the stream
      // id. For example, key abc_seg3.ts gives abc.
      String streamId = key.substring(0,key.lastIndexOf('_'));
      ChunkData chunk = chunkMap.get(key); 
      chunk.size = size;
      Backend.requestCreateSegment(callback, streamId, chunk.size, chunk.number, 
          getKey(file), chunk.startTime, chunk.duration);
      // The count rises only after the segment is registered. The check that follows lets the last
      // upload to finish after stopStreaming trigger finalization.
      lastSegmentUploaded ++;
      finalizeIfAllUploaded(streamId);
    }
  };

  // Finalize the stream once recording stopped and every written segment is uploaded
  private void finalizeIfAllUploaded(String streamId) {
    // Both conditions are needed. For example, with 5 segments written and 4 uploaded,
    // finalization waits for the fifth upload callback even after stopStreaming.
    if (recordCompleted && (lastSegmentWritten == lastSegmentUploaded)) {
      Nine00SecondsSDK.RequestCallback finalizeCallback = new Nine00SecondsSDK.RequestCallback() {

        @Override
        public void onComplete(String response) {
          Log.w(TAG, response);
        }

        @Override
        public void onFault(Nine00SecondsSDK.RequestErrorType errorType) {  

        }

      };
      Backend.requestFinalizeStream(finalizeCallback, streamId);
    }
  }

  /**
   * Logs playlist upload progress; unlike the segment callback it tests the overall completed
   * event code, and it does nothing on completion.
   */
  S3Client.S3Callback manifestUploadedCallback = new S3Client.S3Callback() {
    @Override
    public void onProgress(ProgressEvent event, long size, int progress) { 
      Log.i(TAG,String.format(".m3u8 upload progress: %d event: %d", progress, event.getEventCode()));
      if (event.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
        Log.i(TAG,".m3u8 upload success");        
      } else if (event.getEventCode() == ProgressEvent.FAILED_EVENT_CODE) {
        Log.i(TAG,".m3u8 upload failed");
      }
    }

    @Override
    public void onComplete(long size, String key, File file) { 
      
    }
  };

  /**
   * Sends an in-process broadcast with action HLS, status LIVE and the url, reaching only
   * receivers registered through LocalBroadcastManager.
   */
  private void broadcastRecordingIsLive(String url) {
    if (VERBOSE)
      Log.d(TAG, String.format("Broadcasting Live HLS link: %s", url));

    Intent intent = new Intent(INTENT_ACTION);
    intent.putExtra("status", HLS_STATUS.LIVE);
    intent.putExtra("url", url);
    LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
  }

    public String getUUID() {
        return uuid;
    }

    /**
     * The stream UUID, an underscore, and the file name without its directory.
     */
    private String getKey(File f) {
        return getUUID()+"_"+f.getName();
    }

    public void setUUID(String UUID) {
        this.uuid = UUID;
    }

}
