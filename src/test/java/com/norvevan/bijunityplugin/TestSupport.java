package com.norvevan.bijunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.GooglePlusPlugin;
import com.norvevan.bijunityplugin.social.InstagramPlugin;
import com.norvevan.bijunityplugin.social.TwitterPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import standin.ApiServer;

/** Starts the game's activity as Android does, with fresh plugins, and reads what Unity received. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Starts the local API stand-in (TwitterPlugin and GooglePlayGameServicesPlugin read its address when they load),
     * drops the plugin singletons (they keep the first activity), then creates, starts and resumes MainActivity.
     */
    public static MainActivity startMain() throws Exception {
        ApiServer.start();
        for (Class<?> c : new Class<?>[] {GooglePlusPlugin.class, TwitterPlugin.class, InstagramPlugin.class,
                GooglePlayGameServicesPlugin.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowLog.clear();
        return Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    }

    /** Installs an app of that package on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The messages Unity received, as "object.method(message)". */
    public static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds, for at most 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits until Unity received a message that starts with the prefix, and returns it. */
    public static String awaitUnity(String prefix) throws Exception {
        idleUntil(() -> unity().stream().anyMatch(m -> m.startsWith(prefix)));
        return unity().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
    }
}
