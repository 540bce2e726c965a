// Stand-in for the AWS SDK's AWSStartupResult: the app reads nothing from it.
package com.amazonaws.mobile.client;

public class AWSStartupResult {
    AWSStartupResult() {
    }
}
