/*
 * Receives one integer result code, such as S3Uploader's RESULT_ constants.
 */
package app.profile.goal;

public interface ResultCallback {
    void onResult(int result);
}
