// Stand-in for the AWS SDK's AWSCredentialsProvider: no AWS here, the transfers go to the backend stand-in.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
