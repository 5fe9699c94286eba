/*
 * Uploads one file to a single bucket through the AWS SDK's S3 client, blocking the caller. It
 * reports progress and completion through S3Callback and returns the object's URL. The endpoint
 * property is read only in the constructor, so it must be set before the client is made. setBucket
 * must run before upload, because each request takes whatever bucket is set at that moment.
 */
package ru.cyvavo.nine00secondssdk.amazon;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;

/**
 * Uploads files to one S3 bucket. The system property nine00seconds.s3.endpoint, when set, points
 * the client at another S3 server, addressed path-style.
 */
public class S3Client {
  public static final String ENDPOINT_PROPERTY = "nine00seconds.s3.endpoint";

  public interface S3Callback {
    public void onProgress(ProgressEvent event, long size, int progress);
    public void onComplete(long size, String key, File file);
  }

  private AmazonS3Client s3;
  private String bucket;

  public S3Client(Context c, String key, String secret) {
    s3 = new AmazonS3Client(new BasicAWSCredentials(key, secret));
    String endpoint = System.getProperty(ENDPOINT_PROPERTY);
    if (endpoint != null) {
      s3.setEndpoint(endpoint);
      s3.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
    }
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  /**
   * Blocks until the upload ends. Reports each progress event with the percentage sent so far and
   * returns the object's URL, or null when the upload failed.
   */
  public String upload(final String key, final File file, final S3Callback callback) {
    final long size = file.length();
    PutObjectRequest request = new PutObjectRequest(bucket, key, file).withProgressListener(new ProgressListener() {
      private long sent = 0;

      @Override
      public void progressChanged(ProgressEvent event) {
        sent += event.getBytesTransferred();
        // Progress is cumulative: for a 2048-byte file, two events of 1024 bytes give 50 and then
        // 100. An empty file reports 100 instead of dividing by zero.
        callback.onProgress(event, size, size == 0 ? 100 : (int) (sent * 100 / size));
      }
    });
    try {
      s3.putObject(request);
    } catch (AmazonClientException e) {
      Log.e("S3Client", Log.getStackTraceString(e));
      return null;
    }
    callback.onComplete(size, key, file);
    return s3.getUrl(bucket, key).toString();
  }
}
