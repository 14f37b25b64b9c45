/*
 * Robolectric tests for the talk screen's attachment flow: choosing the gallery or the camera from
 * the attachment icon, taking the result back, checking the file, turning it by its EXIF
 * orientation, shrinking it, sending it and clearing it. setUp starts and resets the backend stub,
 * signs in and grants storage and camera permissions. Each scenario then opens a talk with
 * "pk1007" through TalkActivityTest.talk. The helpers write real JPEGs at media-store paths or at
 * the activity's photoPath, so the activity reads them as it would a phone's files. Results come
 * back through TalkActivityTest.back, once after controller.recreate() to cover a rebuilt
 * activity, and sizes are read back by decoding only the bounds.
 */
package com.cytevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.test.core.app.ApplicationProvider;

import com.cytevik.app.Talk.TalkActivity;
import com.cytevik.stub.AppRunner;
import com.cytevik.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Attachments (AttachmentActivity, here through the talk screen). */
@RunWith(RobolectricTestRunner.class)
public class AttachmentActivityTest {
    /**
     * The application context; the helpers use it for the content resolver and the cache
     * directory.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // The stub is started and then reset before sign-in, so the sign-in and each test run
        // against the reset data.
        BackendStub.start();
        BackendStub.reset();
        LoginActivityTest.signIn(context);
        // Both permissions are granted before any talk opens, so every flow here runs with the
        // permission already held.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A JPEG of that size with that EXIF orientation, as a camera writes it. */
    private static void jpeg(String path, int width, int height, int orientation) throws IOException {
        // The media-store path or the IMG folder may not exist yet, and FileOutputStream cannot
        // create missing parent folders.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A blank bitmap is enough: the assertions compare only pixel dimensions, never
            // content.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The orientation tag is added after the JPEG is written, and saveAttributes rewrites the
        // file in place.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** A new entry of the phone's media store; its file is then written at {@link #pathOf}. */
    private Uri galleryEntry(Uri collection, String name, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // Only the row is inserted; the caller then writes the image bytes at the path that pathOf
        // reads from this Uri.
        return context.getContentResolver().insert(collection, values);
    }

    /**
     * Reads the DATA column of the row; the result of moveToFirst is not checked, so this is
     * called only with Uris from galleryEntry.
     */
    private String pathOf(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /**
     * Returns "WIDTHxHEIGHT" from the file header alone; inJustDecodeBounds fills outWidth and
     * outHeight without decoding pixels.
     */
    private static String size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "x" + options.outHeight;
    }

    /**
     * Opens the attachment chooser and presses the gallery or camera button. It returns the intent
     * the activity started for a result, which the test later feeds back through
     * TalkActivityTest.back.
     */
    private static ShadowActivity.IntentForResult choose(TalkActivity talk, int button) {
        AppRunner.click(talk, R.id.image_view_talk_attachment);
        AppRunner.click(talk, button);
        return shadowOf(talk).getNextStartedActivityForResult();
    }

    /**
     * Robolectric records the resource a drawable came from; talk_camera_on means an attachment is
     * held and talk_camera means none is.
     */
    private static int attachIcon(Activity talk) {
        return shadowOf(((ImageView) talk.findViewById(R.id.image_view_talk_attachment)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void galleryImageIsRotatedScaledAttachedAndSent() throws IOException {
        ActivityController<TalkActivity> controller = TalkActivityTest.talk(context, "pk1007");
        TalkActivity talk = controller.get();
        Uri picked = galleryEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DSC_0001.jpg", "image/jpeg");
        // A landscape 2400x1800 picture tagged for a quarter turn, so both the rotation and the
        // downscaling show in the result.
        jpeg(pathOf(picked), 2400, 1800, ExifInterface.ORIENTATION_ROTATE_90);

        ShadowActivity.IntentForResult started = choose(talk, R.id.button_album_exe);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Gallery picks use request code 1; the camera test below expects 5.
        assertEquals(1, started.requestCode);
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked file is processed as a copy under IMG/tmp2.jpg. Its 900x1200 size comes from
        // the quarter turn (2400x1800 to 1800x2400) followed by halving each side.
        assertTrue(talk.getFilePath().endsWith("/IMG/tmp2.jpg"));
        assertEquals("900x1200", size(talk.getFilePath()));
        // The gallery's own file keeps its size, so the turning and scaling touched only the copy.
        assertEquals("2400x1800", size(pathOf(picked)));
        assertEquals(R.drawable.talk_camera_on, attachIcon(talk));

        ((EditText) talk.findViewById(R.id.edit_text_message)).setText("写真を送ります");
        AppRunner.click(talk, R.id.send);
        // The third stored message of this talk must carry a photo value; only its "up" prefix is
        // checked.
        String photo = BackendStub.messages("pk1007").get(2).get("photo");
        assertTrue(photo.startsWith("up"));
        // A successful send clears the held path and resets the icon.
        assertNull(talk.getFilePath());
        assertEquals(R.drawable.talk_camera, attachIcon(talk));

        // The pick reaches a talk that the system recreated while the gallery was in front.
        started = choose(talk, R.id.button_album_exe);
        // The activity is rebuilt after the picker was launched and before its result arrives.
        // From here on the new instance is read through controller.get(), not the old talk.
        controller.recreate();
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(controller.get().getFilePath().endsWith("/IMG/tmp2.jpg"));
        assertEquals(R.drawable.talk_camera_on, attachIcon(controller.get()));
    }

    @Test
    public void cameraCaptureIsCheckedRotatedAndScaled() throws IOException {
        ActivityController<TalkActivity> controller = TalkActivityTest.talk(context, "pk1007");
        TalkActivity talk = controller.get();
        ShadowActivity.IntentForResult started = choose(talk, R.id.button_camera_exe);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(5, started.requestCode);
        // The camera is told to write through a FileProvider content Uri that points at
        // IMG/tmp.jpg.
        assertEquals("content://com.cytevik.app.fileprovider/images/IMG/tmp.jpg",
                started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        // The test plays the camera: the capture is written at photoPath before the result is
        // delivered.
        jpeg(talk.photoPath, 3000, 2000, ExifInterface.ORIENTATION_ROTATE_270);
        // No data intent comes back, as with a capture written through EXTRA_OUTPUT, so the
        // activity reads the file at photoPath.
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, null);
        // Unlike a gallery pick, a capture is attached in place at photoPath, without a copy.
        assertEquals(talk.photoPath, talk.getFilePath());
        // 3000x2000 turned for ROTATE_270 becomes 2000x3000, and halving gives 1000x1500.
        assertEquals("1000x1500", size(talk.photoPath));
        assertEquals(R.drawable.talk_camera_on, attachIcon(talk));

        // A capture above 6 MiB is dropped with the unsupported-file alert.
        started = choose(talk, R.id.button_camera_exe);
        try (RandomAccessFile file = new RandomAccessFile(talk.photoPath, "rw")) {
            // 6 MiB is 6291456 bytes; one byte more puts the capture just over the limit, and
            // setLength pads the file.
            file.setLength(6 * 1024 * 1024 + 1);
        }
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, null);
        assertNull(talk.getFilePath());
        assertEquals("このファイル形式には対応していません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The capture reaches a talk that the system recreated while the camera was in front.
        started = choose(talk, R.id.button_camera_exe);
        // A small upright picture is written before the rebuild, so only the rebuild itself is
        // under test.
        jpeg(talk.photoPath, 400, 300, ExifInterface.ORIENTATION_NORMAL);
        controller.recreate();
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, null);
        // The old instance's photoPath still names the file the rebuilt instance attaches, so the
        // path is the same across instances.
        assertEquals(talk.photoPath, controller.get().getFilePath());
        assertEquals(R.drawable.talk_camera_on, attachIcon(controller.get()));
    }

    @Test
    public void pickedMovieOrBrokenImageIsDroppedByTheTalk() throws IOException {
        ActivityController<TalkActivity> controller = TalkActivityTest.talk(context, "pk1007");
        TalkActivity talk = controller.get();
        // A movie from the video collection, picked through the same gallery button.
        Uri picked = galleryEntry(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "MOV_0001.mp4", "video/mp4");
        ShadowActivity.IntentForResult started = choose(talk, R.id.button_album_exe);
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The movie is rejected: nothing is held, the alert shows and the icon stays plain.
        assertNull(talk.getFilePath());
        assertEquals("このファイル形式には対応していません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.talk_camera, attachIcon(talk));

        // A .jpg whose bytes are no picture (a broken download), which a phone's decoder refuses,
        // is dropped the same way.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        picked = galleryEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DSC_0002.jpg", "image/jpeg");
        new File(pathOf(picked)).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pathOf(picked))) {
            // The .jpg name and image MIME type are kept; only the bytes are not a picture.
            out.write("broken download".getBytes());
        }
        started = choose(talk, R.id.button_album_exe);
        TalkActivityTest.back(controller, started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(talk.getFilePath());
        assertEquals("このファイル形式には対応していません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(R.drawable.talk_camera, attachIcon(talk));
    }

    @Test
    public void validateSelectedFileAcceptsImagesAndMoviesUpTo6MiB() throws IOException {
        TalkActivity talk = TalkActivityTest.talk(context, "pk1007").get();
        File dir = context.getCacheDir();
        // The names cover accepted and refused extensions, an upper-case extension, a name with no
        // extension and two size-boundary files.
        for (String name : new String[]{"a.jpg", "b.JPEG", "c.png", "d.gif", "e.mp4", "f.txt", "g.webp", "h", "i.jpg", "j.jpg"}) {
            try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw")) {
                // i.jpg is exactly 6 MiB (6291456 bytes) and j.jpg is one byte over; every other
                // file holds 10 bytes.
                file.setLength(name.equals("i.jpg") ? 6 * 1024 * 1024 : name.equals("j.jpg") ? 6 * 1024 * 1024 + 1 : 10);
            }
            // filePath is set directly, so validateSelectedFile is tested without a pick.
            talk.filePath = new File(dir, name).getPath();
            talk.validateSelectedFile();
            // Accepted: a.jpg, b.JPEG, c.png, d.gif, e.mp4 and i.jpg at the limit. Refused: f.txt,
            // g.webp, the bare name h and j.jpg over the limit.
            boolean accepted = "abcdei".indexOf(name.charAt(0)) >= 0;
            // A refused file leaves filePath as an empty string, not null.
            assertEquals(name, accepted ? new File(dir, name).getPath() : "", talk.filePath);
        }
        // With no file held, validation keeps filePath null rather than turning it into "".
        talk.filePath = null;
        talk.validateSelectedFile();
        assertNull(talk.filePath);
    }

    @Test
    public void resizeImageTurnsByExifOrientationAndDownsamples() throws IOException {
        TalkActivity talk = TalkActivityTest.talk(context, "pk1007").get();
        String path = new File(context.getCacheDir(), "r.jpg").getPath();
        // Indexed by EXIF orientation, so slot 0 is unused. Orientations 1 to 4 (none, the flips,
        // the half turn) keep 400x300, and 5 to 8 (the quarter turns and transposes) swap it to
        // 300x400.
        String[] expected = {"", "400x300", "400x300", "400x300", "400x300", "300x400", "300x400", "300x400", "300x400"};
        for (int orientation = 1; orientation <= 8; orientation++) {
            // The file is rewritten each round, because resizeImage overwrites the file at
            // filePath, as size(path) shows.
            jpeg(path, 400, 300, orientation);
            talk.filePath = path;
            talk.resizeImage();
            assertEquals("orientation " + orientation, expected[orientation], size(path));
        }
        // filePath still names r.jpg from the loop. 2400x2200 comes out halved to 1200x1100, while
        // 400x300 above was not scaled.
        jpeg(path, 2400, 2200, ExifInterface.ORIENTATION_NORMAL);
        talk.resizeImage();
        assertEquals("1200x1100", size(path));
    }
}
