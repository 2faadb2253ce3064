/*
 * Robolectric tests drive the Instagram plugin from BaseActivity through setup and then preview,
 * and judge the outcome by the activity's next started intent and by the PNG written to external
 * storage. Each test starts the main activity before taking the plugin. Whether
 * "com.instagram.android" is registered as installed decides between opening the store page and
 * sharing. writePng supplies the image argument as a file URI string.
 */
package com.norvevan.bijunityplugin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.norvevan.bijunityplugin.BaseActivity;
import com.norvevan.bijunityplugin.MainActivity;
import com.norvevan.bijunityplugin.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InstagramPluginTest {
    private static String writePng(int w, int h) throws Exception {
        File file = File.createTempFile("shot", ".png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return "file://" + file.getAbsolutePath();
    }

    @Test
    public void notInstalledOpensTheStorePage() throws Exception {
        MainActivity main = TestSupport.startMain();
        InstagramPlugin plugin = BaseActivity.getInstagramPlugin();
        // preview returns false until setup has run, as the last test shows.
        plugin.setup("Game", "key", "secret", false);

        // With the package absent, preview still returns true, and the started activity views the
        // Instagram store page.
        assertTrue(plugin.preview("t", "hello", "", writePng(10, 10), "image/png"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), store.getData());
    }

    @Test
    public void installedSharesA612SquarePngWithTheMessage() throws Exception {
        MainActivity main = TestSupport.startMain();
        TestSupport.install("com.instagram.android");
        InstagramPlugin plugin = BaseActivity.getInstagramPlugin();
        plugin.setup("Game", "key", "secret", false);

        // A 1000×800 source is expected to come out as a 612×612 square at <package
        // name>/public.png on external storage.
        assertTrue(plugin.preview("t", "hello", "", writePng(1000, 800), "image/png"));
        File out = new File(Environment.getExternalStorageDirectory(), main.getPackageName() + "/public.png");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, so the size is
        // checked without loading pixels.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), opt);
        assertEquals(612, opt.outWidth);
        assertEquals(612, opt.outHeight);

        // The share is addressed straight to the Instagram package, with the message as text and
        // the written square file as the stream.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(out), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusesBeforeSetupAndWithoutAnImage() throws Exception {
        MainActivity main = TestSupport.startMain();
        TestSupport.install("com.instagram.android");
        InstagramPlugin plugin = BaseActivity.getInstagramPlugin();

        // Even with Instagram installed, a call before setup is refused.
        assertFalse(plugin.preview("t", "hello", "", writePng(10, 10), "image/png"));
        plugin.setup("Game", "key", "secret", false);
        // An empty image URI is refused after setup too.
        assertFalse(plugin.preview("t", "hello", "", "", "image/png"));
        // Neither refused call started any activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
