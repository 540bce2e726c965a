// Stand-in for the AWS SDK's AWSConfiguration: the backend stand-in's file store needs no settings.
package com.amazonaws.mobile.config;

import android.content.Context;

public class AWSConfiguration {
    /**
     * The context is ignored in this stub, while the SDK's constructor reads the app's
     * awsconfiguration resource.
     */
    public AWSConfiguration(Context context) {
    }
}
