/*
 * UploadAvatar stores the requested size, quality, byte limit and Lua function id in static
 * fields. It then opens the camera (index 0) or the gallery picker (any other index). The host
 * activity must route its results to onActivityResult, which decodes the returned picture, scales
 * it, writes it through write, and then calls the Lua function once on the GL thread. Only one
 * request can be pending at a time, because a second call overwrites the static fields.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the player take or pick an avatar picture, scales and compresses it, and hands the written
 * file's path to a Lua function ("" when no picture came).
 */
public class ImagePickerHelper {
	private static final String TAG = "ImagePickerHelper";
	private static final int REQUEST_CODE = 0x0a7a;
	private static final int QUALITY_STEP = 10;

	private static int sQuality;
	private static int sWidth;
	private static int sHeight;
	private static int sBytesLimit;
	private static int sLuaFunctionId;

	/**
	 * Returns the target path at once, before any picture exists; the real outcome reaches Lua
	 * later.
	 */
	public static String UploadAvatar(int index, int quality, int width, int height, int byteslimit, int luaFunctionId) {
		sQuality = quality;
		sWidth = width;
		sHeight = height;
		sBytesLimit = byteslimit;
		sLuaFunctionId = luaFunctionId;
		Cocos2dxActivity activity = Cocos2dxActivity.getInstance();
		Intent intent = index == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				: new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// No EXTRA_OUTPUT is given, so the camera returns only a small thumbnail in the "data"
		// extra, which onActivityResult reads.
		activity.startActivityForResult(intent, REQUEST_CODE);
		return avatarFile(activity).getAbsolutePath();
	}

	private static File avatarFile(Activity activity) {
		return new File(activity.getFilesDir(), "avatar.jpg");
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes belong to other callers and are left untouched.
		if (requestCode != REQUEST_CODE) {
			return;
		}
		Cocos2dxActivity activity = Cocos2dxActivity.getInstance();
		String path = "";
		if (resultCode == Activity.RESULT_OK && data != null) {
			try {
				Bitmap picture;
				// A gallery pick returns a content Uri, while the camera thumbnail arrives as a
				// Bitmap extra instead.
				if (data.getData() != null) {
					InputStream in = activity.getContentResolver().openInputStream(data.getData());
					picture = BitmapFactory.decodeStream(in);
					in.close();
				} else {
					picture = (Bitmap) data.getExtras().get("data");
				}
				if (picture != null) {
					// Scaling ignores aspect ratio: a 160x120 thumbnail asked for at 100x100 is
					// stretched into a square.
					path = write(Bitmap.createScaledBitmap(picture, sWidth, sHeight, true), avatarFile(activity));
				}
			} catch (Exception e) {
				// Any failure leaves path as "", the same value Lua gets for a cancelled pick.
				Log.e(TAG, "avatar not written", e);
			}
		}
		final String result = path;
		// The id is copied now, because a later UploadAvatar call could change sLuaFunctionId
		// before the GL thread runs.
		final int luaFunctionId = sLuaFunctionId;
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, result);
				// The function is released after its single call, so each Lua function id is
				// answered once.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
			}
		});
	}

	// JPEG at the asked quality, lowered step by step while it is over the byte limit.
	private static String write(Bitmap bitmap, File file) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		int quality = sQuality;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		// Worked example: quality 90 giving 50000 bytes against a 30000 limit retries at 80, 70
		// and so on. The loop stops at 10 even if the JPEG is still too big, so the limit is a
		// target, not a guarantee.
		while (jpeg.size() > sBytesLimit && quality > QUALITY_STEP) {
			quality -= QUALITY_STEP;
			jpeg.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			jpeg.writeTo(out);
		} finally {
			// Closing in finally releases the file even if the write throws.
			out.close();
		}
		return file.getAbsolutePath();
	}
}
