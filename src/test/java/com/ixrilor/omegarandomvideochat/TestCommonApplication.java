/*
 * Resets two process-wide static caches by reflection, then creates, attaches and registers every
 * content provider the package declares. It does all this before handing over to
 * CommonApplication.onCreate, so each test's new Application starts with its providers already
 * initialized.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's providers (the
 * lifecycle-process and Picasso initializers, the file provider) before Application.onCreate.
 */
public class TestCommonApplication extends CommonApplication {
    @Override
    public void onCreate() {
        try {
            // Each test has a new Application, while the lifecycle dispatcher registers itself once
            // per process: let it register on this one too.
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            // Both fields are private statics, hence setAccessible. If either field is missing,
            // getDeclaredField throws, and the catch below turns that into a RuntimeException that
            // fails the test.
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
            // FileProvider keeps its folders per authority for the process; each test has new ones.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // GET_PROVIDERS fills the providers array, and GET_META_DATA adds each provider's
            // meta-data entries to its ProviderInfo.
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            for (ProviderInfo info : providers) {
                // info.name holds the provider's full class name, and the class needs a
                // no-argument constructor.
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                // attachInfo also calls the provider's onCreate, so the initializers run here,
                // ahead of the application's own setup.
                provider.attachInfo(this, info);
                // From now on, content resolver calls for this authority reach this instance.
                ShadowContentResolver.registerProviderInternal(info.authority, provider);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Runs last, so the application's code finds every provider already created and
        // registered.
        super.onCreate();
    }
}
