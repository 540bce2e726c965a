/*
 * Moves a profile JPEG between a local file and an S3 object, using a TransferUtility built from
 * AWSMobileClient's shared configuration and credentials. Outcomes reach the caller only through
 * ResultCallback codes, either from transfer state changes or, when setup throws, straight from a
 * catch block. An upload draws a fresh key from createRandomKey, stores it in preferences once the
 * transfer completes, then sends it to the server through saveProfileImage.
 */
package app.profile.goal;

import android.content.Context;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zenlafen.gre.helpers.AppConfig;

import app.net.callback.ApiCallback;
import app.network.NetworkCaller;
import data.local.prefs.PreferenceStore;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a JPEG to "public/<key>.jpg", or downloads one from there, and reports progress through
 * ResultCallback codes.
 */
public class S3Uploader {

    /**
     * Object keys are publicPrefix + key + jpgExtension; uploads and downloads build them the same
     * way so that a stored key finds its object.
     */
    private static String publicPrefix = "public/";
    private static String jpgExtension = ".jpg";
    /**
     * Codes passed to ResultCallback.onResult; the numbers carry no ranking, for example
     * RESULT_FAILED is 0 and RESULT_SUCCESS is 1.
     */
    public static int RESULT_SUCCESS = 1;
    public static int RESULT_FAILED = 0;
    public static int RESULT_PAUSED = 2;
    public static int RESULT_SAVED = 3;
    public static int RESULT_ERROR = 4;

    /**
     * Posts the key under "profile_img" with NetworkCaller request 8; on success it writes the key
     * to preferences again and reports RESULT_SAVED, and on failure it reports RESULT_ERROR,
     * leaving preferences as they were.
     */
    private void saveProfileImage(final String imagePath, Context context, final ResultCallback callback) {
        NetworkCaller networkCaller = new NetworkCaller(context);
        JSONObject postData = new JSONObject();
        try {
            postData.put("profile_img", imagePath);
        } catch (JSONException e) {
            // A put failure is only logged; the request is still sent with whatever body was
            // built.
            e.printStackTrace();
        }
        networkCaller.sendRequest(8, new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                PreferenceStore preferenceStore = new PreferenceStore(context);
                preferenceStore.putString(AppConfig.PROFILE_IMAGE_KEY, imagePath);
                callback.onResult(RESULT_SAVED);
            }

            @Override
            public void onFailure(String error) {
                callback.onResult(RESULT_ERROR);
            }
        }, postData.toString());
    }

    /**
     * Downloads "public/<key>.jpg" into fileName. Uses the caller's key and stores it locally on
     * completion, without notifying the server.
     */
    public void downloadFile(final String fileName, Context context, final String randomKey, final ResultCallback callback) {

        try {

            TransferUtility transferUtility = TransferUtility.builder().context(context).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider())).build();

            // Reads the same key layout uploadProfileImage writes, so randomKey must be a bare
            // key, without prefix or extension.
            TransferObserver downloadObserver = transferUtility.download(publicPrefix + randomKey + jpgExtension, new File(fileName));

            downloadObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only these four states report; FAILED and CANCELED share RESULT_FAILED, and
                    // states such as IN_PROGRESS produce no callback.
                    if (TransferState.COMPLETED == state) {
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        preferenceStore.putString(AppConfig.PROFILE_IMAGE_KEY, randomKey);
                        callback.onResult(RESULT_SUCCESS);
                    } else if (TransferState.FAILED == state) {
                        callback.onResult(RESULT_FAILED);
                    } else if (TransferState.PAUSED == state) {
                        callback.onResult(RESULT_PAUSED);
                    } else if (TransferState.CANCELED == state) {
                        callback.onResult(RESULT_FAILED);
                    }

                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    // Errors are only logged; this method sends nothing to the callback.
                    ex.printStackTrace();
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            // Setup failures report synchronously, before downloadFile returns.
            callback.onResult(RESULT_FAILED);

        }

    }

    public String createRandomKey() {
        // Concatenates four random UUIDs and strips the hyphens: each 36-character UUID string
        // loses its 4 hyphens, so the key is 4 × 32 = 128 hex characters.
        String randomKey = "";
        for (int i = 0; i < 4; i++) {
            randomKey = randomKey + UUID.randomUUID().toString();
        }
        return randomKey.replace("-", "");
    }

    public void uploadProfileImage(final String fileName, final Context context, final ResultCallback callback) {

        try {

            // A new key for each upload, so each upload targets its own object name instead of
            // reusing an earlier one.
            final String randomKey = createRandomKey();

            TransferUtility transferUtility = TransferUtility.builder().context(context).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(new AmazonS3Client(AWSMobileClient.getInstance().getCredentialsProvider())).build();

            TransferObserver uploadObserver = transferUtility.upload(publicPrefix + randomKey + jpgExtension, new File(fileName));

            uploadObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // The key is saved locally as soon as the transfer completes, before the
                    // server hears of it, so a later server failure still leaves the key in
                    // preferences.
                    if (TransferState.COMPLETED == state) {
                        PreferenceStore preferenceStore = new PreferenceStore(context);
                        preferenceStore.putString(AppConfig.PROFILE_IMAGE_KEY, randomKey);
                        saveProfileImage(randomKey,context,callback);
                        // One completed upload can therefore yield two results: RESULT_SUCCESS
                        // here, and RESULT_SAVED or RESULT_ERROR from saveProfileImage, whose
                        // timing depends on NetworkCaller.
                        callback.onResult(RESULT_SUCCESS);
                    } else if (TransferState.FAILED == state) {
                        callback.onResult(RESULT_FAILED);
                    } else if (TransferState.PAUSED == state) {
                        callback.onResult(RESULT_PAUSED);
                    } else if (TransferState.CANCELED == state) {
                        callback.onResult(RESULT_FAILED);
                    }

                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                }

                @Override
                public void onError(int id, Exception ex) {
                    // Only logged, as in downloadFile; a result reaches the callback through
                    // onStateChanged.
                    ex.printStackTrace();
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            // Covers failures while building the key, the utility or the upload; as in
            // downloadFile, this report arrives before uploadProfileImage returns.
            callback.onResult(RESULT_FAILED);

        }

    }

}
