/*
 * Fetches the install referrer string and saves it in the default shared preferences under
 * "referrer". checkReferrer opens an asynchronous connection with this object as listener, and the
 * setup callback reads the referrer on success or logs the other response codes. Both fields are
 * set in checkReferrer and read in the callback, so checkReferrer must run first.
 */
package nl.norneria.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class InstallReferrer implements InstallReferrerStateListener
{
    protected static final String LOG_TAG = "InstallReferrer";

    private InstallReferrerClient referrerClient;
    private Context context;

    public void checkReferrer(Context context)
    {
        // Kept so the callback can reach shared preferences.
        this.context = context;
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerServiceDisconnected()
    {
        Log.w(LOG_TAG, "InstallReferrer onInstallReferrerServiceDisconnected()");
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode)
    {
        // Codes follow the library's response constants; any code not listed is ignored without a
        // log.
        switch (responseCode)
        {
            case -1:
                Log.w(LOG_TAG, "InstallReferrer Response.SERVICE_DISCONNECTED");
                break;

            case 0:
                Log.d(LOG_TAG, "InstallReferrer Response.OK");
                try
                {
                    // If this throws RemoteException, nothing is stored.
                    String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                    Log.d(LOG_TAG, "Referrer: " + referrer);

                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    settings.putString("referrer", referrer);
                    // apply writes in the background; each success replaces the earlier value.
                    settings.apply();

                    referrerClient.endConnection();
                }
                catch (RemoteException e)
                {
                    Log.e(LOG_TAG, "" + e.getMessage());
                }
                break;

            case 2:
                Log.w(LOG_TAG, "InstallReferrer Response.FEATURE_NOT_SUPPORTED");
                break;

            case 3:
                Log.w(LOG_TAG, "InstallReferrer Response.DEVELOPER_ERROR");
                break;

            case 1:
                Log.w(LOG_TAG, "InstallReferrer Response.SERVICE_UNAVAILABLE");
                break;
        }
        // Runs for every response code, so the connection is released after any outcome.
        referrerClient.endConnection();
    }
}
