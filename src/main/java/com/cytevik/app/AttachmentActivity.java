/*
 * Base activity that lets a screen attach one image or video, chosen from the gallery or shot with
 * the camera, and leaves the accepted path in filePath. Gallery picks go through pickImage and
 * launchForResult with request code 1, and camera shots go through capturePhoto with request code
 * 5. Both first check the runtime permission and, when it is missing, are retried from
 * onRequestPermissionsResult once it is granted. Results are not handled in onActivityResult but
 * stored there and replayed from onPostResume into handleActivityResult. There the image is copied
 * or taken into a private folder, checked by validateSelectedFile and re-encoded upright by
 * resizeImage, which overwrites that file in place.
 */
package com.cytevik.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 添付に関するアクティビティの基底クラス.
 */
public abstract class AttachmentActivity extends BaseActivity {

    /**
     * Path the camera writes to: IMG/tmp.jpg under the app's external pictures folder. It is kept
     * across recreation through the saved instance state, so the result for request 5 can still
     * find the shot.
     */
    public String photoPath; // save file path
    /**
     * Content URI for photoPath, handed to the camera through the app's FileProvider because the
     * camera app writes the file by URI rather than by path.
     */
    private Uri photoUri;
    /**
     * Current attachment: null when none is chosen, an empty string after validateSelectedFile or
     * resizeImage rejected the file, and otherwise the path to use.
     */
    public String filePath;
    /**
     * Location of the gallery image's copy, IMG/tmp2.jpg, so resizing rewrites the copy instead of
     * the picked file.
     */
    public String resizedPath;
    /**
     * Set by launchForResult and read only for request code 1; it lives only in memory, so it is
     * lost if the system recreates the screen.
     */
    private ResultCallback resultCallback;
    /**
     * Latest result from onActivityResult waiting for onPostResume; a second result arriving
     * before then replaces the first.
     */
    private ActivityResultHolder pendingResult;

    /**
     * Opens the gallery picker when storage read access is held; otherwise it returns, and the
     * permission reply for code 2000 calls it again. The callback reads back the file_name extra
     * that handleActivityResult writes just before invoking it.
     */
    public void pickImage() {
        if (!checkStoragePermission()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        launchForResult(intent, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // 選択画像へのパス
                filePath = data.getStringExtra("file_name");
                validateSelectedFile();
            }
        });
    }

    /**
     * Clears filePath to an empty string unless its extension maps to a JPEG, GIF, PNG or MP4 MIME
     * type and the file is at most 6 MB. For example, IMG/tmp2.jpg of 2,000,000 bytes passes,
     * while clip.mov or a name without a dot is cleared. A null path is left as it is.
     */
    public void validateSelectedFile() {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        // File.length gives 0 for a file that does not exist, so a missing file passes the size
        // check and is rejected only if its extension fails.
        long fileSize = file.length();
        String fileName = file.getName();
        int lastDotIndex = fileName.lastIndexOf('.');
        String extension = null;
        if (lastDotIndex >= 0) {
            extension = fileName.substring(lastDotIndex + 1);
        }
        if (extension == null) {
            filePath = "";
            return;
        }

        // The lookup uses the lowercased extension, so PHOTO.JPG resolves the same way as
        // photo.jpg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            filePath = "";
            return;
        }
        switch (mimeType) {
            case "image/jpeg":
            case "image/JPEG":
            case "image/gif":
            case "image/GIF":
            case "image/png":
            case "image/PNG":
            case "video/mp4":
                // 許可されたMIME TYPE
                break;
            default:
                filePath = "";
                return;
        }
        // 6 * 1024 * 1024 = 6,291,456 bytes. A file of exactly that size is still accepted,
        // because only a larger one fails the comparison.
        long DEFAULT_MAX_SIZE = 6 * 1024 * 1024;
        if (DEFAULT_MAX_SIZE < fileSize) {
            filePath = "";
            return;
        }
    }

    public void clearFilePath() {
        filePath = null;
    }

    /**
     * Returns "image" when filePath's extension maps to a JPEG, GIF or PNG type, and an empty
     * string for anything else, including MP4. Videos therefore skip the copy-and-resize step in
     * handleActivityResult.
     */
    public String getMediaType() {
        String fileName = MimeTypeMap.getFileExtensionFromUrl(this.filePath);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileName.toLowerCase());
        if (mimeType == null) {
            return "";
        }
        switch (mimeType) {
            case "image/jpeg":
            case "image/JPEG":
            case "image/gif":
            case "image/GIF":
            case "image/png":
            case "image/PNG":
                return "image";
            default:
                return "";
        }
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Runs from onPostResume with the stored result. For code 1 it resolves the picked content URI
     * to a file path through the MediaStore DATA column; images are copied and the copy re-encoded
     * before the path is reported. For code 5 it takes the camera file as the selection. Cancelled
     * results and other codes are ignored.
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                Uri selectedUri = data.getData();
                String[] mediaStorePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver()
                        .query(selectedUri, mediaStorePathColumn, null, null, null);
                // The first row of the query result holds the path of the single picked item.
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndex(mediaStorePathColumn[0]));
                cursor.close();
                if (getMediaType().equals("image")) {
                    // リサイズ処理
                    File path = new File(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG");
                    path.mkdirs();
                    this.resizedPath = String.format("%s/%s.jpg", path.getPath(), "tmp2");
                    try {
                        InputStream in = new FileInputStream(this.filePath);
                        OutputStream out = new FileOutputStream(this.resizedPath);
                        // Copies in 1 KB chunks until read returns -1 at the end of the file.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        in.close();
                        // From here on the selection is the copy, and resizeImage rewrites it in
                        // place.
                        this.filePath = this.resizedPath;
                        this.resizeImage();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The concatenation turns a null path into the text "null", which has no dot and
                // so is cleared by validateSelectedFile.
                data.putExtra("file_name", "" + filePath);
                // The callback is gone when the system recreated this screen while the gallery was
                // in front; the path set above is then checked here, as pickImage's callback does.
                if (resultCallback != null) {
                    resultCallback.onResult(resultCode, data);
                } else {
                    validateSelectedFile();
                }
            }
        }
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // Camera results carry no path of their own. The image is at photoPath, which
                // onRestoreInstanceState restores if the screen was recreated while the camera was
                // open.
                filePath = photoPath;
                validateSelectedFile();
                // リサイズ処理
                this.resizeImage();
                // progressDialog belongs to BaseActivity; it is dismissed and dropped here once
                // the shot has been processed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }

    /**
     * Carries onActivityResult's three arguments until onPostResume can pass them to
     * handleActivityResult.
     */
    private class ActivityResultHolder {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        private ActivityResultHolder(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Shows the attachment panel that holds the album and camera choices.
     */
    public void onClickAttachment(View view) {
        hideKeyboard();
        LinearLayout linearLayout = findViewById(R.id.layout_root_include_attachment_file);
        linearLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Hides the panel before opening the gallery, so the panel is closed whatever the permission
     * check decides.
     */
    public void onClickAlbumExe(View view) {
        LinearLayout linearLayout = findViewById(R.id.layout_root_include_attachment_file);
        linearLayout.setVisibility(View.GONE);
        pickImage();
    }

    /**
     * Tapping the panel's root dismisses it without choosing anything.
     */
    public void onClickAttachmentFileRoot(View view) {
        LinearLayout linearLayout = findViewById(R.id.layout_root_include_attachment_file);
        linearLayout.setVisibility(View.GONE);
    }

    public void onClickCameraExe(View view) {
        LinearLayout linearLayout = findViewById(R.id.layout_root_include_attachment_file);
        linearLayout.setVisibility(View.GONE);
        capturePhoto();
    }

    public void onClickPhoto(View view) {
        LinearLayout linearLayout = findViewById(R.id.layout_root_include_attachment_file);
        linearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the IMG folder, points the camera at IMG/tmp.jpg through a FileProvider URI and
     * starts it with request code 5. Each shot reuses the same file name and overwrites the
     * previous one. Without camera permission it only requests it, and the reply for code 3000
     * calls this method again.
     */
    public void capturePhoto() {
        if (!checkCameraPermission()) {
            return;
        }
        File pictureDir = new File(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG");
        pictureDir.mkdirs();
        this.photoPath = String.format("%s/%s.jpg", pictureDir.getPath(), "tmp");
        File temporaryPhotoFile = new File(this.photoPath);
        this.photoUri = FileProvider.getUriForFile(
                this, getApplicationContext().getPackageName() + ".fileprovider",
                temporaryPhotoFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(takePictureIntent, 5);
    }

    /**
     * Returns true when the camera may be used now. Before Android 6.0 permissions are granted at
     * install time, so it returns true. Otherwise, when the permission is not yet granted, it
     * requests it with code 3000 and returns false, and the caller stops.
     */
    public boolean checkCameraPermission() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                    String[] permissions = new String[1];
                    permissions[0] = "android.permission.CAMERA";
                    ActivityCompat.requestPermissions(this, permissions, 3000);
                } else {
                    String[] permissions = new String[1];
                    permissions[0] = "android.permission.CAMERA";
                    ActivityCompat.requestPermissions(this, permissions, 3000);
                }
                return false;
            }
        } else {
            return true;
        }
    }


    /**
     * Same pattern as checkCameraPermission, but for reading external storage, with request code
     * 2000.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                    String[] permissions = new String[1];
                    permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
                    ActivityCompat.requestPermissions(this, permissions, 2000);
                } else {
                    String[] permissions = new String[1];
                    permissions[0] = "android.permission.READ_EXTERNAL_STORAGE";
                    ActivityCompat.requestPermissions(this, permissions, 2000);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Rotates the image at filePath by its EXIF orientation, decodes it scaled down when a side
     * exceeds 1000 px, and overwrites the same file as a JPEG at quality 100. An image that does
     * not decode is rejected by clearing filePath, while I/O errors are only logged.
     */
    public void resizeImage() {
        String path = this.getFilePath();
        if (path == null) {
            return;
        }
        File file = new File(path);
        try {
            // 画像の回転によるexif情報の修正
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: //画像が0°回転時の対応
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postRotate(0);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: //画像が180°回転時の対応
                    matrix.postRotate(180, 0, 0);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(0);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE: //画像が270°回転時の対応
                case ExifInterface.ORIENTATION_ROTATE_270: //画像が270°回転時の対応
                    matrix.postRotate(270, 0, 0);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90: //画像が90°回転時の対応
                case ExifInterface.ORIENTATION_TRANSVERSE: //画像が90°回転時の対応
                    matrix.postRotate(90, 0, 0);
                    break;
                default:
                    break;
            }
            // ImageSize 回転時は横幅と高さが逆になるので注意
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int width = options.outHeight;
            int height = options.outWidth;
            // If the original size is larger than 1000 px
            // calculate the inSampleSize
            int LIMIT_PIXEL = 1000;
            // Example: a 4000 x 3000 photo (outWidth 4000, outHeight 3000) gives width 3000 and
            // height 4000. Since height is larger, the smaller side is used: inSampleSize =
            // round(3000 / 1000) = 3.
            if (width > LIMIT_PIXEL || height > LIMIT_PIXEL) {
                // Calculate ratios of height and width to requested height and
                // width
                if (height > width) {
                    options.inSampleSize = Math.round((float) width / LIMIT_PIXEL);
                } else {
                    options.inSampleSize = Math.round((float) height / LIMIT_PIXEL);
                }
            } else {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            Bitmap original = BitmapFactory.decodeFile(this.getFilePath(), options);
            // A file that does not decode as an image is rejected like an unsupported one.
            if (original == null) {
                filePath = "";
                return;
            }
            // Applies the rotation chosen from the EXIF tag above; the last argument turns on
            // filtering for the transformed pixels.
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    original, 0, 0, original.getWidth(), original.getHeight(),
                    matrix, true);
            // Writes over the file that was just decoded, so the stored image is replaced by the
            // scaled and rotated JPEG.
            FileOutputStream out = new FileOutputStream(this.getFilePath());
            rotatedBitmap.compress(
                    // Bitmap Format JPEG or PNG
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out);
            out.close();
        } catch (IOException e) {
            // 入出力エラー
            e.printStackTrace();
        }
    }

    /**
     * Receives a gallery result after handleActivityResult has filled in the file_name extra.
     */
    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    /**
     * Every launch uses request code 1, so only one pending pick is tracked, and the last callback
     * set is the one called.
     */
    public void launchForResult(Intent intent, ResultCallback callback) {
        this.resultCallback = callback;
        startActivityForResult(intent, 1);
    }

    /**
     * Keeps the camera's output path while the camera app is in front, in case the system
     * recreates this screen meanwhile.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoPath = savedInstanceState.getString("photo_path");
    }

    /**
     * Only records the result. Processing waits for onPostResume, so it runs after any saved state
     * has been restored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pendingResult = new ActivityResultHolder(requestCode, resultCode, data);
    }

    /**
     * Dismisses a showing progress dialog when the configuration changes, for example on rotation.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Replays the stored result once and then clears it, so the same result is not handled again
     * on a later resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingResult != null) {
            handleActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
            pendingResult = null;
        }
    }
    /**
     * Handles replies to permission requests. A grant for codes 1000 or 2000 retries pickImage,
     * and a grant for 3000 or 4000 retries capturePhoto. A refusal, or an empty grantResults,
     * shows an alert with a matching title and finishes the screen. Unknown codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String title;
        String message = "パーミッションの許可を行なってください。";
        // Codes 1000 and 2000 break out to the alert below on refusal, while the camera case shows
        // the alert itself and returns.
        switch (requestCode) {
            case 1000:
                title = "ファイルにアクセス出来ませんでした。";
                if (0 < grantResults.length &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickImage();
                    return;
                }
                break;
            case 2000:
                title = "ギャラリーが読み込めませんでした。";
                if (0 < grantResults.length &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pickImage();
                    return;
                }
                break;
            case 3000:
            case 4000:
                title = "カメラが使用できませんでした。";
                if (0 < grantResults.length &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.capturePhoto();
                } else {
                    showAlertAndFinish(title, message);
                }
                return;
            default:
                return;
        }
        showAlertAndFinish(title, message);
    }
}
