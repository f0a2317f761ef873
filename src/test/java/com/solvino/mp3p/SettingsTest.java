/*
 * Exercises the settings screen, reached through the main screen's settings button, plus
 * ConfigActivity, which resolves for ACTION_APPLICATION_PREFERENCES. Toggles and the disc speed
 * are checked in the default SharedPreferences. The disc picture is driven through its dialog
 * list: item 0 picks a picture, item 1 takes a photo, and item 2 returns to the built-in image.
 * Picked or shot pictures then pass through the crop screen, and the result is checked as a saved
 * file and a bitmap.
 */
package com.solvino.mp3p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SettingsTest extends AppTest {

	SettingsActivity settings() {
		Mp3MainActivity main = startMain();
		main.findViewById(R.id.btn_settings).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		idle();
		return settings;
	}

	static void choose(SettingsActivity settings, int item) {
		settings.findViewById(R.id.llCDImage).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		idle();
	}

	/** The crop screen's answer, handed back to the settings screen as Android would. */
	static void crop(SettingsActivity settings) {
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		// 203 is the crop request code. The crop activity finishes during setup, so its result
		// code and intent are ready to pass back.
		assertEquals(203, request.requestCode);
		Activity cropper = Robolectric.buildActivity(com.theartofdev.edmodo.cropper.CropImageActivity.class, request.intent).setup().get();
		assertTrue(cropper.isFinishing());
		shadowOf(settings).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	static void writePicture(OutputStream out) throws Exception {
		// The picture is 80 by 40, so cropping it square leaves 40 by 40, the size the tests
		// expect to be saved.
		Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closes the stream itself, so each caller passes a freshly opened one.
		out.close();
	}

	@Test
	public void togglesAndDiscSpeedPersist() {
		SettingsActivity settings = settings();
		CheckBox headset = settings.findViewById(R.id.cbStopHeadsetOff);
		// The headset setting starts checked, and each click writes its preference straight away
		// with no separate save step.
		assertTrue(headset.isChecked());
		headset.performClick();
		((CheckBox) settings.findViewById(R.id.cbScreenOn)).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("STOP_HEADSET_PLUG_OFF", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SCREEN_ALWAYS_ON", false));

		TextView speed = settings.findViewById(R.id.tvCDSpeed);
		assertEquals("Normal", speed.getText().toString());
		settings.findViewById(R.id.llCDSpeed).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		assertEquals("Slow", speed.getText().toString());
		assertEquals("8000", PreferenceManager.getDefaultSharedPreferences(app).getString("ROTATE_SPEED", ""));
	}

	@Test
	public void pickedPictureIsCroppedSquareSavedAndShownUntilDefaultIsChosen() throws Exception {
		File picture = new File(app.getCacheDir(), "picked.png");
		writePicture(new FileOutputStream(picture));
		SettingsActivity settings = settings();
		// Item 0 asks for a picture with ACTION_PICK, and the picked file's Uri comes back as the
		// result data.
		choose(settings, 0);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(settings);

		File saved = app.getFileStreamPath("default_album_img.png");
		assertTrue(saved.exists());
		Bitmap disc = Mp3MainActivity.getDefaultAlbumImage(app);
		assertEquals(40, disc.getWidth());
		assertEquals(40, disc.getHeight());

		// Item 2 deletes the saved picture and puts back the built-in disc image, which is 95
		// pixels wide.
		choose(settings, 2);
		assertFalse(saved.exists());
		Bitmap builtIn = ((android.graphics.drawable.BitmapDrawable) ((ImageView) settings.findViewById(R.id.ivCdImage)).getDrawable()).getBitmap();
		assertEquals(95, builtIn.getWidth());
	}

	@Test
	public void cameraPhotoGoesThroughTheFileProviderToTheCrop() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent has
		// something to resolve to.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		SettingsActivity settings = settings();
		choose(settings, 1);
		ShadowActivity.IntentForResult shot = shadowOf(settings).getNextStartedActivityForResult();
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.solvino.mp3p.fileprovider", output.getAuthority());
		// The test acts as the camera: it writes the picture to the FileProvider Uri and returns
		// RESULT_OK with no data, since the photo sits only at EXTRA_OUTPUT.
		writePicture(app.getContentResolver().openOutputStream(output));
		shadowOf(settings).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(settings);
		assertEquals(40, BitmapFactory.decodeFile(app.getFileStreamPath("default_album_img.png").getPath()).getHeight());
	}

	@Test
	public void cameraWithoutPermissionShowsTheDeniedToast() {
		// Without CAMERA granted, item 1 shows a toast listing the denied permission.
		choose(settings(), 1);
		assertEquals("Permission denied\n[android.permission.CAMERA]", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void billingIsUnavailableSoTheDonateListStaysEmpty() {
		SettingsActivity settings = settings();
		// Dialogs left from opening the screen are cleared, so a null afterwards means the upgrade
		// click opened none.
		ShadowDialog.reset();
		settings.findViewById(R.id.llUpgrade).performClick();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void storedDonationsShowOneIconEach() {
		// Items are separated by spaces, and the double and trailing spaces add no icon, so two
		// entries give exactly two icons, one of them price5000.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MY_INAPP_ITEMS", "price1000,a  price5000,b ").commit();
		ViewGroup icons = settings().findViewById(R.id.wordContainer);
		assertEquals(2, icons.getChildCount());
		int price5000 = 0;
		for (int i = 0; i < 2; i++)
			if (shadowOf(((ImageView) icons.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.price5000)
				price5000++;
		assertEquals(1, price5000);
	}

	@Test
	public void configActivityShowsTheVersionAndTheChosenSpeed() {
		Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		assertEquals(ConfigActivity.class.getName(), info.activityInfo.name);
		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
		assertEquals("1.0", config.findPreference("APP_VER").getSummary());
		ListPreference speed = (ListPreference) config.findPreference("ROTATE_SPEED");
		assertEquals("Normal", speed.getSummary());
		// The change listener is called directly, so the Fast summary and the stored 4500 must
		// both come from the listener itself.
		speed.getOnPreferenceChangeListener().onPreferenceChange(speed, "4500");
		assertEquals("Fast", speed.getSummary());
		assertEquals("4500", speed.getValue());
	}
}
