package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.norvevan.bijunityplugin.BIJUnity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

//------------------------------------------------------------------------------------------------
// Instagram 対応モジュール
//------------------------------------------------------------------------------------------------
public class InstagramPlugin implements SocialPlugin {
	private static final String LOG_TAG = "InstagramPlugin";
	/**
	 * Both canvas sides: the scale factor maps the longer image side to this length, and
	 * createScaledImage builds its output at exactly this width and height.
	 */
	private static final float INSTAGRAM_PHOTO_MAX_W = 612.0f;
	private static final float INSTAGRAM_PHOTO_MAX_H = 612.0f;
	/**
	 * preview checks that this package is installed, opens its store page when it is missing, and
	 * createInstagramIntent sends to it.
	 */
	private static final String PACKAGE_INSTAGRAM = "com.instagram.android";

	//------------------------------------------------------------------------------------------------
	// Activityクラス
	//------------------------------------------------------------------------------------------------
	private Activity mActivity = null;
	
	//------------------------------------------------------------------------------------------------
	// 初期化済み
	//------------------------------------------------------------------------------------------------
	private boolean mInitialized = false;
	
	//------------------------------------------------------------------------------------------------
	// Unity - GameObject
	//------------------------------------------------------------------------------------------------
	private String mGameObject = null;

	//------------------------------------------------------------------------------------------------
	// Socialのアプリケーションキー / 共通秘密鍵
	//------------------------------------------------------------------------------------------------
	private String mKey = null;
	private String mSecret = null;

	/**
	 * Set true only after preview has started the share activity; isCanceled logs it but returns
	 * true either way.
	 */
	private boolean mAppInvoked = false;


	//------------------------------------------------------------------------------------------------
	// singleton
	//------------------------------------------------------------------------------------------------
	private InstagramPlugin(Activity currentActivity) {
		// Only getInstance calls this; the activity kept here serves the package checks, the
		// store, the package name in the save path and startActivity.
		mActivity = currentActivity;
		mInitialized = false;		
	}
	/**
	 * Created once, on the first getInstance call, and never replaced.
	 */
	private static InstagramPlugin mInstance = null;

	/**
	 * シングルトンインスタンスを取得します。
	 * 
	 * @param currentActivity
	 *            アクテビティ
	 * @return インスタンス
	 */
	public synchronized static InstagramPlugin getInstance(
			Activity currentActivity) {
		debugLog("InstagramPlugin.getInstance currentActivity="
				+ (currentActivity == null ? "(null)" : currentActivity
				.toString()));
		// Later calls only log their activity; the instance keeps the one from the first call,
		// even if that was null.
		if (mInstance == null) {
			mInstance = new InstagramPlugin(currentActivity);
		}
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}


	@Override
	public void onDestroy() {
	}


	@Override
	public void onStart() {
	}


	@Override
	public void onStop() {
	}


	@Override
	public void onPause() {
	}


	@Override
	public void onResume() {
	}


	@Override
	public void onBackPressed() {
	}

	/**
	 * Only logs the codes through onPreviewResult; nothing is stored and nothing is sent to Unity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		debugLog("InstagramPlugin [" + requestCode + "] [" + resultCode + "]");
		onPreviewResult(requestCode, resultCode, data);		
	}

	//------------------------------------------------------------------------------------------------
	// ユーティリティー
	//------------------------------------------------------------------------------------------------

	/**
	 * オブジェクトを文字列に変換します。 nullの場合は空文字を返します。
	 * 
	 * @param o
	 *            オブジェクト
	 * @return 文字列
	 */
	private static String toSS(Object o) {
		return o == null ? "" : o.toString();
	}

	/**
	 * 空かどうか調べます。 nullの場合はtrue
	 * 
	 * @param o
	 *            オブジェクト
	 * @return true / false
	 */
	private static boolean isEmpty(Object o) {
		// True for null and for any object whose toString is the empty string, so a string of
		// spaces counts as not empty.
		return "".equals(toSS(o));
	}

	//------------------------------------------------------------------------------------------------
	// デバッグ用
	//------------------------------------------------------------------------------------------------
	private static boolean enableLog = true;
	/**
	 * Static, so enableLogging on the singleton changes these for every debugLog call; verbose
	 * adds stack traces only in the two-argument form.
	 */
	private static boolean enableVerbose = true;

	private static void debugLog(String message) {
		// Any Throwable from logging is swallowed, so a logging failure never reaches the caller.
		if (enableLog) {
			try {
				Log.i(LOG_TAG, message);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * デバッグ用ログ出力します。
	 * 
	 * @param message
	 *            メッセージ
	 * @param error
	 *            例外
	 */
	private static void debugLog(String message, Throwable error) {
		if (enableLog) {
			try {
				StringBuffer msg = new StringBuffer();
				msg.append(message);
				// A stack trace is appended after a newline only when verbose is on and an error
				// is given; otherwise only the message is logged.
				if (enableVerbose && error != null) {
					StringWriter sw = null;
					PrintWriter pw = null;
					try {
						sw = new StringWriter(1024);
						pw = new PrintWriter(sw);
						error.printStackTrace(pw);
						msg.append("\n").append(sw.toString());
					} catch (Exception e) {
					} finally {
						if (pw != null) {
							try {
								pw.close();
							} catch (Exception e) {
							}
						}
						if (sw != null) {
							try {
								sw.close();
							} catch (Exception e) {
							}
						}
					}
				}
				Log.i(LOG_TAG, msg.toString());
			} catch (Throwable e) {
			}
		}
	}


	/**
	 * ログの出力制御を指定します。
	 * @param enableLog_ ログ出力可否
	 * @param enableVerbose_ 詳細情報出力可否
	 */
	public void enableLogging(boolean enableLog_, boolean enableVerbose_) {
		enableLog = enableLog_;
		enableVerbose = enableVerbose_;
	}

	//------------------------------------------------------------------------------------------------
	// Unity Communication
	//------------------------------------------------------------------------------------------------

	/**
	 * Unityにレスポンスを返します。
	 * 
	 * @param cb
	 *            コールバック名
	 * @param message
	 *            パラメータ
	 */
	private void UnityCallback(String cb, String message)
	{
		debugLog("UnityCallback cb[" + cb + "] message[" + message + "]");
		// mGameObject comes from setup; cb names the method Unity invokes on that object, with
		// message as its argument.
		UnityPlayer.UnitySendMessage(mGameObject, cb, message);
	}

	/**
	 * 初期化済みであることを確認します。
	 * 
	 * @return true / false
	 */
	private boolean isInitialized() {
		return mInitialized;
	}



	//------------------------------------------------------------------------------------------------
	// Socialライブラリアクセス
	//------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------
	// パブリック
	//------------------------------------------------------------------------------------------------
	/**
	 * 初期化します。 この関数が呼ばれるまで、他のAPIは無効です。
	 * 
	 * @param gameObject
	 *            GameObject名
	 * @param key
	 *            アプリケーションキー
	 * @param secret
	 *            秘密鍵
	 * @param autoConnect
	 *            自動的に接続するか (未使用)
	 */
	public void setup(String gameObject, String key, String secret,
			boolean autoConnect) {
		// 秘密鍵はログに出力しない
		debugLog("setup gameObject[" + gameObject + "] key[" + key + "]  secret["
				+ (secret == null ? "null" : "***") + "]  auto[" + autoConnect + "]");
		
		// Values are stored as given, with no null or empty check; calling setup again overwrites
		// them.
		mGameObject = gameObject;
		mKey = key;
		mSecret = secret;
		// preview refuses to run while this is false, and nothing after this point sets it back to
		// false.
		mInitialized = true;
	}

	/**
	 * アプリケーションがインストールされているかどうかを確認します。
	 * 
	 * @param packageName
	 *            パッケージ名
	 * @return true / false
	 */
	public boolean checkInstalledPackage(String packageName) {
		// Delegates to the BIJUnity instance for the stored activity; preview calls this with
		// PACKAGE_INSTAGRAM.
		BIJUnity bijUnity = BIJUnity.getInstance(mActivity);
		return bijUnity.checkInstalledPackage(packageName);
	}

	/**
	 * ストアでアプリのページを開きます。
	 * 
	 * @param packageName
	 *            パッケージ
	 * @return 成功/失敗
	 */
	public boolean invokeStore(String packageName) {
		BIJUnity bijUnity = BIJUnity.getInstance(mActivity);
		return bijUnity.invokeStore(packageName);
	}
	
	/**
	 * プレビューがキャンセルされたか判定します。
	 * @return 常に true
	 */
	public boolean isCanceled() {
		// The method returns true whatever mAppInvoked holds; here the flag only decides whether a
		// log line is written.
		if (mAppInvoked) {
			debugLog("$IGM$ the Instagram app is invoked.");
			mAppInvoked = true;
		}
		return true;
	}
	
	
	/**
	 * Instagramの共有用Intentを作成します。
	 * @return Instagramのインテント
	 */
	public Intent createInstagramIntent() {
		// create intent 
		Intent share = new Intent(Intent.ACTION_SEND);
		// Restricting the intent to one package sends it straight to that app; preview adds the
		// type, text and stream later.
		share.setPackage(PACKAGE_INSTAGRAM);
		return share;
	}
	
	
	/**
	 * 縮小率に適したサンプルサイズを計算します。
	 * @param scaleFactor 縮小率
	 * @return サンプルサイズ (2以上の2の累乗)
	 */
	public int getSampleSize(final float scaleFactor) {
		int sampleSize;
		// r is the shrink ratio rounded up, e.g. scale 0.3 gives 1/0.3 = 3.33, so r = 4; a zero or
		// negative scale falls back to r = 1.
		float r = scaleFactor > 0.0f ? (float)Math.ceil(1.0f / scaleFactor) : 1.0f;
		// Doubles from 2 until it reaches r: for r = 4 the steps are 2 then 4, returning 4; for r
		// = 1 or 2 the loop does not run and 2 is returned, so the result is never below 2, even
		// for images smaller than the canvas.
		for (sampleSize = 2; sampleSize < r; sampleSize *= 2) {
		}
		return sampleSize;
	}
	
	/**
	 * Instagramの縮小率に適した画像を作成します。
	 * @param path 画像のローカルパス
	 * @return 612x612のキャンバス中央に縮小画像を配置したビットマップ
	 */
	public Bitmap createScaledImage(String path) {
		
		// The first pass reads only the image size into outWidth and outHeight, without allocating
		// pixels.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);	
		
		// 縮小率を算出し、サンプルサイズを計算
		float scale = opt.outWidth > opt.outHeight ? INSTAGRAM_PHOTO_MAX_W / opt.outWidth : INSTAGRAM_PHOTO_MAX_H / opt.outHeight;
		// The scale maps the longer side to 612, e.g. 2000x1500 gives 612/2000 = 0.306 and a
		// sample size of 4; a square image takes the height branch, which yields the same value.
		int sampleSize = getSampleSize(scale);
		
		// 縮小後のサイズを算出
		int w = (int)(opt.outWidth * scale);
		int h = (int)(opt.outHeight * scale);
		debugLog("$IGM$ image size scaled to " + scale + " [" + sampleSize + "] (" + opt.outWidth + "," + opt.outHeight + ") => (" + w + "," + h + ")");
		
		// 縮小してビットマップを生成
		opt.inJustDecodeBounds = false;
		// The second pass decodes for real, downsampled by sampleSize, so the 2000x1500 example
		// comes out about 500x375, smaller than the canvas.
		opt.inSampleSize = sampleSize;
		opt.inPurgeable = true;
 		// decodeFile returns null for an unreadable file, which makes getConfig throw; when called
 		// from preview, that ends in false.
 		Bitmap resized = BitmapFactory.decodeFile(path, opt);
 		Bitmap.Config config = resized.getConfig();
 		// getConfig can return null for some decoded formats, and createBitmap needs a config, so
 		// ARGB_8888 is used in that case.
 		if (config == null) {
 			config = Bitmap.Config.ARGB_8888;
 		}
 		debugLog("$IGM$ bitamp config: " + config);

 		// リサイザーを作成
 		Bitmap image = Bitmap.createBitmap((int)INSTAGRAM_PHOTO_MAX_W, (int)INSTAGRAM_PHOTO_MAX_H, config);
 		Canvas canvas = new Canvas(image);
 		// Clearing to transparent leaves the area around the drawn image transparent in the saved
 		// PNG.
 		canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
 		
 		Paint paint = new Paint();
 		// Filtering smooths the bitmap if drawBitmap has to resample it.
 		paint.setFilterBitmap(true);
 		
		// 原寸サイズ (すでに縮小されている)
		int dw = resized.getWidth();
		int dh = resized.getHeight();
		// Centers the decoded image: 1224x816 gives scale 0.5 and sample 2, about 612x408, so dx =
		// 0 and dy = (612 - 408) / 2 = 102.
		int dx = (int)((INSTAGRAM_PHOTO_MAX_W - dw) / 2.0f); // 中央
		int dy = (int)((INSTAGRAM_PHOTO_MAX_H - dh) / 2.0f); // 中央
		// dst matches the decoded bitmap's size, so drawing copies it 1:1 instead of stretching it
		// to the canvas.
		Rect dst = new Rect(dx, dy, dx + dw, dy + dh);
    	debugLog("$IGM$ draw to: " + dst.toString());
		
		// A null source rectangle means the whole decoded bitmap is drawn.
		canvas.drawBitmap(resized, null, dst, paint);
    	
		return image;		

	}
	
	/**
	 * Instagramを呼び出します。
	 * @param title タイトル
	 * @param message メッセージ
	 * @param link リンク (未使用)
	 * @param attachUrl 画像パス (file:// を含むAbsolute URL)
	 * @param attachMime 画像のMIMEタイプ
	 * @return 成功/失敗
	 */
	public boolean preview(String title, String message, String link, String attachUrl, String attachMime) {
		
		debugLog("preview : title:[" + title + "] message:[" + message + "]  link:[" + link + "] attachUrl:[" + attachUrl + "] attachMime:[" + attachMime + "]");
		
		// Returns false, with no checks or file work, until setup has run.
		if (!isInitialized()) {
			debugLog("preview: not initialized.");
			return false;
		}
		
		// アプリのインストール有無をチェック
		if (!checkInstalledPackage(PACKAGE_INSTAGRAM)) {
			// Returns the result of opening the store page, so true here does not mean anything
			// was shared.
			debugLog("Instagram is not installed!");
			// 導入を促す
			return invokeStore(PACKAGE_INSTAGRAM);
		}
		
		Intent share = null;

		// 画像URLが指定されていたらそのファイルを612x612に加工した成果物を作成する
		String imgurl = null;
		if (!isEmpty(attachUrl)) {
			if (attachUrl.startsWith("file://")) {
			Bitmap image = null;
			try {
			
				// インスタグラム用に画像を縮小
				image = createScaledImage(attachUrl.substring("file://".length()));
				

				// SDカード上の共通の格納場所(/[pkgname]/public.png)へ保存=>上書き
				File outFile = new File(Environment.getExternalStorageDirectory(),"/" + mActivity.getPackageName() + "/public.png");
				// The path is fixed per app package, so each call overwrites the previous
				// public.png.
				debugLog("$IGM$ save file to: " + outFile.getAbsolutePath());
				
				OutputStream os = null; 
				try {
					// 親ディレクトリを作成
			        File dir = outFile.getParentFile();
	                // mkdirs creates the package folder on first use; its result is not checked,
	                // so a failure shows up when the stream is opened.
	                if (!dir.exists()) {
	                    dir.mkdirs();
	                }
					os = new FileOutputStream(outFile);
					// PNG keeps the transparent border from the canvas.
					image.compress(Bitmap.CompressFormat.PNG, 100, os);
				} finally{
					// The stream is closed in finally even when compress throws; errors from close
					// are ignored.
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
				// URL書き換え
				imgurl = "file://" + outFile.getAbsolutePath();
				// imgurl now points at the new PNG, not the caller's file; from here on attachUrl
				// appears only in log messages.
				debugLog("$IGM$ content of : " + imgurl);
				
			} catch (Exception e) {
				// Any failure while scaling, creating the folder or writing ends the attempt with
				// false.
				debugLog("$IGM$ convert file failed: " + attachUrl);
				return false;
			}
		}
		}
		
		// 画像が用意できなかった場合は失敗
		if (imgurl == null) {
			debugLog("$IGM$ no file: " + attachUrl);
			return false;
		}

		try {
			// Intentを作成
			share = createInstagramIntent();
			
			// メッセージを追加
			if (!isEmpty(message)) {
				share.putExtra(Intent.EXTRA_TEXT, message);
			}
			
			// イメージを追加
			if (!isEmpty(imgurl) && imgurl.startsWith("file://")) {
				share.setType(isEmpty(attachMime) ? "image/*" : attachMime);
				// generate uri
				String mediaPath = imgurl.substring("file://".length());
				debugLog("$IGM$ read from: " + mediaPath);
				File media = new File(mediaPath);
				// The stream extra is a file Uri for the saved PNG, so the receiving app reads it
				// from external storage.
				Uri uri = Uri.fromFile(media);
				// add image as stream
				share.putExtra(Intent.EXTRA_STREAM, uri);
			}
			
			// 起動 (フック無し)
			mActivity.startActivity(share);
			// Set only after startActivity returned without throwing; preview does not learn
			// whether the user finished sharing.
			mAppInvoked = true;
			return true;
		} catch(Exception e) {
			// Any exception, such as no activity being found for the intent, is logged with its
			// stack trace and reported as false.
			debugLog("$IGM$ could not invoke the Instagram app: " + attachUrl, e);
			return false;
		}

	}
	
	private void onPreviewResult(int requestCode, int resultCode, Intent data) {
		// Logging is the only effect of a result.
		debugLog("$IGM$ onPreviewResult: requestCode:[" + requestCode + "] resultCode:[" + resultCode + "]");
	}

	

}
