/*
 * Checks that InstallReferrer.checkReferrer writes a "referrer" string into the default shared
 * preferences only once a matching service can be bound. The first run has nothing installed and
 * must leave the key unset. The second run comes after registering a package, a service with the
 * bind action, and a bound stub, and must store the stub's value.
 */
package nl.norneria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest
{
    @Test
    public void keepsTheReferrerOnlyWhenThePlayStoreAnswers()
    {
        Application context = RuntimeEnvironment.getApplication();
        new InstallReferrer().checkReferrer(context);
        // Runs the tasks queued on the main looper, so any work that checkReferrer posted there
        // finishes before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null));

        // Stands in for the Play Store.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        // The package manager can resolve the service for an intent with this action only because
        // this filter and the service added above are both registered.
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(context).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub()
        {
            @Override
            public Bundle c(Bundle request)
            {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=test");
                return answer;
            }
        });

        new InstallReferrer().checkReferrer(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", PreferenceManager.getDefaultSharedPreferences(context).getString("referrer", null));
    }
}
