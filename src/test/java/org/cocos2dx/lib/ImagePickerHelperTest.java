/*
 * Checks the avatar flow end to end: UploadAvatar starts an activity for a result and returns a
 * file path at once; a picked image then ends up at that path as a small JPEG, and Lua function 21
 * gets the path. The test feeds the result back through Robolectric's shadows and reads Lua calls
 * from the log. A cancelled second request gives Lua function 22 an empty value.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zendaren.expedition.syzg.apken.Game;
import com.zendaren.expedition.syzg.apken.clientapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerHelperTest {

	@Test
	public void galleryPickBecomesASmallJpegAndCancelGivesNothing() throws Exception {
		clientapp game = Game.start();
		// Mode 1 starts an ACTION_PICK; 64×48 and 3000 are the expected output size and byte bound
		// checked below, and 21 is the Lua function id.
		String path = clientapp.UploadAvatar(1, 95, 64, 48, 3000, 21);
		Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// OR-ing each random int with 0xff000000 makes every pixel opaque; noise compresses
		// poorly, so the size bound is a real constraint.
		int[] noise = new Random(7).ints(200 * 150).map(c -> c | 0xff000000).toArray();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(noise, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// The content resolver will now serve the PNG bytes for this URI, standing in for the
		// gallery image.
		shadowOf(game.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

		assertEquals("21:" + path, Game.awaitLua("21:"));
		assertTrue(Game.lua().contains("release:21"));
		File avatar = new File(path);
		assertTrue(avatar.length() + " bytes", avatar.length() <= 3000);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, size);
		byte[] jpeg = Files.readAllBytes(avatar.toPath());
		// The first two bytes must be the JPEG start-of-image marker: jpeg[0] = 0xff and jpeg[1] =
		// 0xd8 combine to (0xd8 << 8) | 0xff = 0xd8ff.
		assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | jpeg[0] & 0xff);
		assertEquals(64, size.outWidth);
		assertEquals(48, size.outHeight);

		// Clearing the log means later lookups see only messages from the cancelled request.
		ShadowLog.clear();
		clientapp.UploadAvatar(0, 95, 64, 48, 3000, 22);
		Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("22:", Game.awaitLua("22:"));
	}
}
