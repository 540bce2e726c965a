// Stand-in for the AWS SDK's AmazonS3Client: nothing to sign, the transfers go to the backend stand-in.
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3Client {
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
    }
}
