/*
 * Carries one push payload and converts it to and from Bundle or Intent extras, using the keys
 * message, title, ok, cancel, url and forceFlag. The getters never return null, because absent or
 * empty fields read as "".
 */
package com.norvevan.bijunityplugin.gcm;

import android.content.Intent;
import android.os.Bundle;

public class GCMMessage {
	private String message; // message
	private String title; // title
	private String ok; // ok
	private String cancel; // cancel
	private boolean forceFlag; // force
	private String url; // url

	/**
	 * コンストラクタ.
	 */
	protected GCMMessage() {
		super();
	}

	/**
	 * Any object whose toString is "" counts as empty, the same as null.
	 */
	private static boolean isEmpty(final Object obj) {
		return ((obj == null) ? true : "".equals(obj.toString()));
	}

	private static String toSS(final Object obj) {
		return isEmpty(obj) ? "" : obj.toString();
	}

	public String getMessage() {
		return toSS(this.message);
	}

	public String getTitle() {
		return toSS(this.title);
	}

	public String getOk() {
		return toSS(this.ok);
	}

	public String getCancel() {
		return toSS(this.cancel);
	}

	public String getUrl() {
		return toSS(this.url);
	}

	public boolean isForce() {
		return this.forceFlag;
	}

	/**
	 * The default is used only when the key is absent; a present key holding null reads as "".
	 */
	private static String getBundleValue(final Bundle extras, final String name, final String value) {
		String ret = value;
		try {
			if (extras.containsKey(name)) {
				ret = toSS(extras.getCharSequence(name));
			}
		} catch (Exception e) {
			// 何もしない
		}
		return ret;
	}

	private static void setBundleValue(final Bundle extras, final String name, final String value) {
		try {
			extras.putCharSequence(name, toSS(value));
		} catch (Exception e) {
			// 何もしない
		}
	}

	/**
	 * デシリアライズ.
	 *
	 * @param extras
	 *            Bundle.
	 * @return GCMMessage.
	 */
	public static GCMMessage deserialize(final Bundle extras) {
		final GCMMessage m = new GCMMessage();
		if ((extras != null) && !extras.isEmpty()) { // has effect of
														// unparcelling Bundle
			m.message = getBundleValue(extras, "message", null);
			m.title = getBundleValue(extras, "title", null);
			m.ok = getBundleValue(extras, "ok", null);
			m.cancel = getBundleValue(extras, "cancel", null);
			m.url = getBundleValue(extras, "url", null);

			// Only the text "true" in any letter case sets the flag: "TRUE" gives true, while "1"
			// or a missing key (read as "") gives false.
			m.forceFlag = 0 == ("true".compareToIgnoreCase(getBundleValue(extras, "forceFlag", "")));
		}

		return m;
	}

	/**
	 * デシリアライズ.
	 *
	 * @param intent
	 *            Intent.
	 * @return GCMMessage.
	 */
	public static GCMMessage deserialize(final Intent intent) {
		// A null extras bundle reaches the Bundle overload, which returns an empty message.
		return deserialize(intent.getExtras());
	}

	/**
	 * シリアライズ.
	 *
	 * @param extras
	 *            Bundle.
	 */
	public void serialize(final Bundle extras) {
		// Writes all six keys every time, with null fields stored as "", so deserialize reads back
		// the same getter values.
		if (extras != null) {
			setBundleValue(extras, "message", this.message);
			setBundleValue(extras, "title", this.title);
			setBundleValue(extras, "ok", this.ok);
			setBundleValue(extras, "cancel", this.cancel);
			setBundleValue(extras, "url", this.url);
			setBundleValue(extras, "forceFlag", this.forceFlag ? "true" : "false");
		}
	}

	/**
	 * シリアライズ.
	 *
	 * @param intent
	 *            Intent.
	 */
	public void serialize(final Intent intent) {
		// Goes through a fresh Bundle that putExtras then merges into the intent's existing
		// extras.
		final Bundle extras = new Bundle();
		this.serialize(extras);
		intent.putExtras(extras);
	}
}
