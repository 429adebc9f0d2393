/*
 * Stand-in for Play Services' push client (a push service, not rebuilt here).
 * register() hands out a fresh opaque device token; getMessageType() reads the
 * intent's "message_type" extra, and a plain message has none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
