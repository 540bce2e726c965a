// Stand-in for the AWS SDK's AWSStartupHandler.
package com.amazonaws.mobile.client;

public interface AWSStartupHandler {
    void onComplete(AWSStartupResult awsStartupResult);
}
