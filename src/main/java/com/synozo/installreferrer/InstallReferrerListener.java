/*
 * Fetches the install referrer once and publishes the result through static fields on
 * InstallReferrerService. ConnectToService builds a client and starts an asynchronous connection
 * with this object as listener. The library later calls onInstallReferrerSetupFinished, which on
 * success copies the referrer link and the click and install-begin times, sets IsDone and ends the
 * connection; otherwise it records a FailReason. The client is kept in a static field, so a second
 * ConnectToService replaces the client the callback reads.
 */
package com.synozo.installreferrer;

import android.app.Activity;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerListener extends Activity implements InstallReferrerStateListener {

    private static InstallReferrerClient mReferrerClient;

    /**
     * Only starts the connection; results arrive later in the setup callback, not when this
     * returns.
     */
    public void ConnectToService(Context context) {
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int response) {
        switch (response) {
            case InstallReferrerResponse.OK:
                // Connection established.
                Log.d ("UNITY","Connected");
                ReferrerDetails details = null;
                // Stays the reason when getInstallReferrer returns null without throwing; replaced
                // by the exception message when it throws.
                String failReason = "Response is null.";
                try {
                    details = mReferrerClient.getInstallReferrer();
                } catch (RemoteException e) {
                    Log.d("UNITY","Exception while getting referrer.");
                    Log.e ("UNITY",e.toString());
                    failReason = e.getMessage();
                }

                // IsDone is set only when details were read; a null result leaves IsDone unchanged
                // and records only FailReason.
                if (details!=null){
                    InstallReferrerService.ReferrerLink = details.getInstallReferrer();
                    // Both timestamps are in seconds, as the method names state.
                    InstallReferrerService.ReferrerClickTime = details.getReferrerClickTimestampSeconds();
                    InstallReferrerService.ReferrerInstallTime = details.getInstallBeginTimestampSeconds();
                    InstallReferrerService.IsDone = true;

                    // show log
                    String text = "";
                    text += "ReferrerLink:  " + InstallReferrerService.ReferrerLink + "\n";
                    text += "ReferrerClickTime:  " + InstallReferrerService.ReferrerClickTime + "\n";
                    text += "ReferrerInstallTime:  " + InstallReferrerService.ReferrerInstallTime + "\n";
                    Log.d ("UNITY", text);
                    // end log
                }
                else
                {
                    Log.d ("UNITY","response is null.");
                    InstallReferrerService.FailReason = failReason;
                }

                // The connection is ended only on the OK path, after the details were copied.
                mReferrerClient.endConnection();
                break;
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                // API not available on the current Play Store app.
                InstallReferrerService.IsDone = false;
                Log.d ("UNITY","FEATURE_NOT_SUPPORTED");
                InstallReferrerService.FailReason = "not supported";
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                // Connection couldn't be established.
                InstallReferrerService.IsDone = false;
                Log.d ("UNITY","UNAVAILABLE");
                InstallReferrerService.FailReason = "unavailable";
                break;
            default:
                // Any other response (developer error, service disconnected): no referrer.
                InstallReferrerService.IsDone = false;
                Log.d ("UNITY","RESPONSE " + response);
                InstallReferrerService.FailReason = "response " + response;
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Only logged; no reconnect is attempted, and the service fields keep whatever the setup
        // callback stored.
        Log.d("UNITY","onInstallReferrerServiceDisconnected");
    }
}
