/*
 * Runs a Camera2 preview of the chosen device camera, takes JPEG stills and rewrites each one with
 * user-set overlays before adding it to the media library. The overlays are a pattern, two images,
 * a timestamp and three texts. A camera grant chains to a storage grant and then to
 * initializeAndStart, which starts a repeating ticker; each tick in pulseUiAlpha opens the camera
 * once the texture is ready, re-fits the preview after rotation and pulses the controls. A shot
 * goes through takePicture, captureStillPicture, the ImageReader listener and SaveImageTask on the
 * background thread, then saveCapturedPicture on the UI thread. Overlay settings live in
 * AppState.currentSettings as an array indexed 0 to 6, which the settings panel snapshots so a
 * cancel can roll them back. Templates are zip archives of the current directory plus its settings
 * file.
 */
package com.oblazo.wandcam;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblazo.wandcam.app.AppState;
import com.oblazo.wandcam.app.LaunchTracker;
import com.oblazo.wandcam.util.BitmapUtils;
import com.oblazo.wandcam.util.FadeAnimator;
import com.oblazo.wandcam.util.FileUtils;
import com.oblazo.wandcam.util.FontStyle;
import com.oblazo.wandcam.util.InterstitialAds;
import com.oblazo.wandcam.util.JsonArrayWrapper;
import com.oblazo.wandcam.util.JsonObjectWrapper;
import com.oblazo.wandcam.util.MediaFiles;
import com.oblazo.wandcam.util.ProgressTask;
import com.oblazo.wandcam.util.RemoteConfigHelper;
import com.oblazo.wandcam.util.RepeatingTask;
import com.oblazo.wandcam.util.TextDrawer;
import com.oblazo.wandcam.util.ViewUtils;
import com.oblazo.wandcam.util.ZipUtils;
import com.oblazo.wandcam.view.AboutScreen;
import com.oblazo.wandcam.view.FontManager;
import com.oblazo.wandcam.view.FontPickerDialog;
import com.oblazo.wandcam.view.InputTextDialog;
import com.oblazo.wandcam.view.RadioListDialog;
import com.oblazo.wandcam.view.Screen;
import com.oblazo.wandcam.view.TemplateListDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends Screen {

    /**
     * Maps display rotation to degrees for the back-camera branch of the JPEG orientation formula
     * in captureStillPicture. It is not used for front cameras.
     */
    private static final SparseIntArray DISPLAY_TO_DEGREES = new SparseIntArray();
    /**
     * Divisor that turns overlay offsets into a share of the target's shorter side:
     * drawTextOverlay and drawImageOverlay move by min(w, h) / 100 * offset, so an offset of 10 on
     * a 1080-pixel-wide portrait bitmap moves 108 pixels.
     */
    static int OVERLAY_SCALE = 100;
    /**
     * Added in front of an overlay image's name in the current directory when onImagePicked
     * replaces it. This lets closeSettings(false) rename the file back, and closeSettings deletes
     * any name still carrying the prefix once the change is kept.
     */
    public static String DELETED_FILE_PREFIX = "___deleted___";

    static {
        // With the back camera at ROTATION_0 and a sensor at 90, captureStillPicture gets (90 + 90
        // + 270) % 360 = 90 from this entry.
        DISPLAY_TO_DEGREES.append(Surface.ROTATION_0, 90);
        DISPLAY_TO_DEGREES.append(Surface.ROTATION_90, 0);
        DISPLAY_TO_DEGREES.append(Surface.ROTATION_180, 270);
        DISPLAY_TO_DEGREES.append(Surface.ROTATION_270, 180);
    }

    /**
     * Created in startOverlayTicker and null until then, which is why onPause and onResume check
     * it. It is stopped while the camera is reopened for a new resolution, so pulseUiAlpha cannot
     * start a second open at the same time.
     */
    public RepeatingTask overlayTicker;
    DrawerLayout drawerLayout;
    MediaActionSound shutterSound;
    /**
     * Live view of the overlays_list array, fetched by loadOverlayList. The setup* listeners edit
     * its entries in place, and saveOverlays writes it back into currentSettings.
     */
    JsonArrayWrapper overlays;
    /**
     * Preview target. pulseUiAlpha opens the camera only once its SurfaceTexture is available,
     * either directly or through textureListener.
     */
    private AutoFitTextureView textureView;
    private MyImageView overlayView;
    private CameraCaptureSession captureSession;
    private CameraDevice cameraDevice;
    /**
     * Picked by chooseOptimalSize in setUpCameraOutputs. configureTransform and reTransformPreview
     * return early while it is still null.
     */
    private Size previewSize;
    private HandlerThread backgroundThread;
    /**
     * Looper for the camera device callbacks, the repeating preview results, the image listener
     * and SaveImageTask. It is created in onResume and dropped in onPause after the thread
     * finishes its queue.
     */
    private Handler backgroundHandler;
    /**
     * Holds at most one JPEG, at the saved capture resolution. closeCamera nulls it, so the next
     * setUpCameraOutputs builds a reader with the current resolution instead of reusing the old
     * one.
     */
    private ImageReader imageReader;
    /**
     * The same fixed pic.jpg that getPhotoFile returns. SaveImageTask writes the raw capture here
     * and the save pipeline reads it back.
     */
    private File photoFile;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    /**
     * Set from FLASH_INFO_AVAILABLE; a missing key counts as false. When false, applyFlashMode and
     * toggleFlashMode do nothing and the flash button is drawn dimmed.
     */
    private boolean flashAvailable;
    /**
     * Sensor rotation in degrees from CameraCharacteristics. It decides the width/height swap in
     * setUpCameraOutputs and feeds the JPEG orientation.
     */
    private int sensorOrientation;

    //Codigos internos de flash (ver applyFlashMode): 0 apagado, 3 automatico, 1 encendido
    int[] flashModes = {0, 3, 1};
    /**
     * The stored flashModeIndex picks both a code from flashModes and the icon at the same
     * position here, so both arrays must keep the same order. With codes {0, 3, 1}, index 0, 1 and
     * 2 mean off, auto and on.
     */
    int[] flashIcons = {R.drawable.ic_flash_off,
            R.drawable.ic_flash_auto,
            R.drawable.ic_flash_on};
    /**
     * Becomes true only after the second request (storage) is granted, which is also when
     * initializeAndStart runs. Until then pulseUiAlpha never opens the camera.
     */
    boolean permissionsGranted = false;
    /**
     * Set once the open request has been issued, not when the device reports onOpened. closeCamera
     * clears it, which lets pulseUiAlpha open the camera again after a pause.
     */
    boolean cameraOpened = false;
    private int captureState = STATE_PREVIEW;
    /**
     * Single permit. openCamera takes it before the open request, and one of the three state
     * callbacks hands it back. closeCamera has to wait for it, so tearing down cannot overlap an
     * open that is still in flight.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private String[] cameraIdList = null;
    private String cameraId = "";
    /**
     * Shutter guard. takePicture sets it; it is cleared when the save finishes or when a capture
     * request throws. While it is set, pulseUiAlpha hides the controls.
     */
    private boolean capturePending = false;
    /**
     * Epoch milliseconds of the last redraw triggered by a minute change. 119,999 and 120,000 fall
     * in minutes 1 and 2, so the second one triggers a redraw that keeps the timestamp overlay
     * current.
     */
    long lastMinuteCheck = 0;
    long lastTapTime = 0;
    /**
     * In milliseconds: two releases on the overlay closer together than this count as a double tap
     * and open the template list.
     */
    long doubleTapWindow = 400;
    /**
     * True while a finger is down on the eye or overlay view. The settings panel is then hidden,
     * and pulseUiAlpha drops the controls to zero alpha so the preview can be seen clearly.
     */
    boolean settingsPeeking = false;

    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // The size is stored so that pulseUiAlpha's first comparison uses the size the camera
            // was opened with, rather than seeing it as a rotation.
            lastWidth = width;
            lastHeight = height;
            // If permissions come later or the camera is already open, the open is left to
            // pulseUiAlpha.
            if (permissionsGranted && !cameraOpened) {
                openCamera(lastWidth, lastHeight);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    };
    /**
     * Display rotation and texture size seen on the previous tick. pulseUiAlpha compares against
     * them to decide whether the preview must be re-fitted.
     */
    int lastRotation = 0;
    int lastWidth = 0;
    int lastHeight = 0;

    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Every one of the three callbacks returns the permit taken in openCamera, so a failed
            // open cannot leave closeCamera blocked.
            cameraLock.release();
            CameraActivity.this.cameraDevice = cameraDevice;
            // The session can only be built once the device is stored, since createPreviewSession
            // reads cameraDevice.
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraLock.release();
            cameraDevice.close();
            CameraActivity.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraLock.release();
            cameraDevice.close();
            CameraActivity.this.cameraDevice = null;
        }

    };
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            // The background looper runs posts in order, so the second runnable queued below fires
            // only after SaveImageTask has written pic.jpg and closed the image. Closing the image
            // matters because the reader holds only one.
            backgroundHandler.post(new SaveImageTask(reader.acquireNextImage(), photoFile));
            // The save pipeline starts once the JPEG is in photoFile; the capture's completion
            // may come before the image, so it does not start it.
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // saveCapturedPicture touches views and starts a ProgressTask, so it runs on
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveCapturedPicture();
                        }
                    });
                }
            });
        }

    };
    /**
     * Values of captureState. process switches on them for every preview result to step through
     * autofocus lock, exposure precapture and the final still capture.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;
    private CameraCaptureSession.CaptureCallback cameraCaptureSessionCapture = new CameraCaptureSession.CaptureCallback() {

        // In WAITING_LOCK it waits until autofocus reports locked, whether focused or not, then
        // takes the still directly if exposure has converged or has no state, and otherwise starts
        // a precapture. WAITING_PRECAPTURE waits for exposure to enter precapture or
        // flash-required; WAITING_NON_PRECAPTURE then waits for it to leave precapture. Moving to
        // PICTURE_TAKEN before capturing keeps later results from firing another capture.
        private void process(CaptureResult result) {
            Integer afState;
            switch (captureState) {
                case STATE_PREVIEW: {
                    break;
                }
                case STATE_WAITING_LOCK: {
                    afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (null != afState) {
                        if (
                                (CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED == afState)
                                        || (CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)
                        ) {
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (
                                    (null != aeState)
                                            && (CaptureResult.CONTROL_AE_STATE_CONVERGED != aeState)
                            ) {
                                runPrecaptureSequence();
                            } else {
                                captureState = STATE_PICTURE_TAKEN;
                                captureStillPicture();
                            }
                        }
                    } else {
                        // A missing autofocus state, as on a fixed-focus lens, means there is no
                        // lock to wait for.
                        captureStillPicture();
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (
                            (null == aeState)
                                    || (CaptureResult.CONTROL_AE_STATE_PRECAPTURE == aeState)
                                    || (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState)
                    ) {
                        captureState = STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (
                            (null == aeState)
                                    || (CaptureResult.CONTROL_AE_STATE_PRECAPTURE != aeState)
                    ) {
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
            }
        }

        // Partial results are fed to process as well, so the state can advance as soon as the
        // autofocus or exposure fields arrive.
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            process(result);
        }

    };
    /**
     * Keeps only sizes within the max bounds whose height equals width * h / w in integer math,
     * then splits them by whether they cover the view. It returns the smallest covering size, or
     * else the largest non-covering one. For example, with aspect 4000x3000, view 1280x960 and max
     * 1920x1080, 1440x1080 and 1280x960 both cover, so 1280x960 is returned, while 1920x1080 is
     * rejected because 1920 * 3000 / 4000 = 1440.
     */
    private static Size chooseOptimalSize(Size[] choices, int viewWidth, int viewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if ((option.getWidth() <= maxWidth)
                    && (option.getHeight() <= maxHeight)
                    && (option.getHeight() == option.getWidth() * h / w)) {
                if ((option.getWidth() >= viewWidth)
                        && (option.getHeight() >= viewHeight)) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (0 < bigEnough.size()) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else {
            if (0 < notBigEnough.size()) {
                return Collections.max(notBigEnough, new SizeAreaComparator());
            } else {
                Log.e("WandCam", "Couldn't find any suitable preview size");
                // When nothing matches the bounds and ratio, the first size the device lists is
                // used whatever its shape.
                return choices[0];
            }
        }
    }
    /**
     * Set in setUpCameraOutputs for the current camera. It selects which JPEG orientation formula
     * captureStillPicture uses.
     */
    boolean isFrontFacing = false;

    /**
     * Called on the UI thread once pic.jpg holds the new capture. The background half decodes it,
     * crops it square if asked, resizes it, draws the overlays and writes a JPEG, with an optional
     * untouched copy. The UI half shows a thumbnail, scans the files, resumes the preview, updates
     * the counters and may show an interstitial. capturePending is released on both the success
     * and the failure path.
     */
    private void saveCapturedPicture() {
        try {
            // A sound that fails to play is ignored so that saving still goes ahead.
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
        }

        showProgress(getString(R.string.saving));
        new ProgressTask() {
            // Fields of the anonymous task carry results from doInBackground to onPostExecute. The
            // output name is fixed when the task is created.
            String fileName = MediaFiles.newImagePath(AppState.appName);
            Bitmap bitmap = null;
            String cleanCopyName = null;
            @Override
            protected void onPostExecute(Integer result) {
                // doInBackground returns null for any failed step: decoding, resizing, overlays,
                // the JPEG write or the clean copy.
                if (result == null) {
                    showToast("Error!");
                    // A failed save still resumes the preview and frees the shutter.
                    unlockFocusAndResume();
                    hideProgress();
                    capturePending = false;
                    return;
                }
                try {
                    AppState.state.putString("last_picture_taken", fileName);
                    ImageView v = findViewById(R.id.ivLastPictureTaken);
                    v.setImageBitmap(BitmapUtils.scaleToFit(bitmap, 128));
                    v.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
                // Scanning makes the new JPEG, and the clean copy when there is one, visible to
                // gallery apps.
                MediaFiles.scanFile(AppState.getScreen(), fileName);
                if (cleanCopyName != null) {
                    MediaFiles.scanFile(AppState.getScreen(), cleanCopyName);
                }
                unlockFocusAndResume();
                AppState.resetDailyPicCount();
                AppState.state.addInt("today_pic_count", 1);
                AppState.state.addInt("total_pic_count", 1);
                AppState.state.putLong("last_picture_datetime", System.currentTimeMillis());
                // today_pic_count has already been raised above. With a cycle of 5, the ad is due
                // when the count % 5 == 4, that is on the 4th, 9th and 14th picture of the day,
                // and never for premium users.
                long interstitialCycle = RemoteConfigHelper.getLongValue("interstitial_every_X_pictures");
                boolean showInterstitial = !AppState.isPremium()
                        && AppState.state.getInt("today_pic_count") % interstitialCycle == (interstitialCycle-1);
                boolean hasShownInterstitial = showInterstitial && InterstitialAds.showAd();
                // The progress overlay is hidden here only when no interstitial was shown.
                if (!hasShownInterstitial) {
                    hideProgress();
                }
                // Cleared last, so the shutter stays blocked until the preview has been resumed
                // and the counters updated.
                capturePending = false;
            }

            @Override
            protected Integer doInBackground(String... pic) {
                String originalFullPath = getPhotoFile().getAbsolutePath();

                //Conseguir bitmap escalado 1/X
                for (int reductorIndex = 1; reductorIndex < 8; reductorIndex++) {
                    // Tries the full largest side first (divisor 1), then 1/2 up to 1/7 of it,
                    // until a decode succeeds. For a 4000-pixel side that is 4000, 2000, 1333,
                    // 1000 and so on. If all seven attempts fail, bitmap stays null.
                    int maxDim = BitmapUtils.getMaxDimension(originalFullPath);
                    int targetResolution = maxDim / reductorIndex;
                    bitmap = BitmapUtils.loadDownsampled(originalFullPath, targetResolution);
                    if (bitmap != null) {
                        if (AppState.state.getBoolean("square_on")) {
                            int anchoViejo = bitmap.getWidth();
                            int altoViejo = bitmap.getHeight();
                            int minDimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
                            Bitmap cuadrado = BitmapUtils.createBlankBitmap(minDimension, minDimension);
                            if (cuadrado != null) {
                                //Copiar imagen en recuadro
                                Canvas canvas = new Canvas(cuadrado);
                                Paint paint = new Paint();
                                // Centres the crop on the longer side. For 4000x3000, minDimension
                                // is 3000 and the x shift is -(1000)/2 = -500, so columns 500 to
                                // 3499 fill the square. If the blank square cannot be created, the
                                // uncropped bitmap is kept.
                                int desplazamientoX = anchoViejo > altoViejo ? -(anchoViejo - minDimension) / 2 : 0;
                                int desplazamientoY = anchoViejo <= altoViejo ? -(altoViejo - minDimension) / 2 : 0;
                                canvas.drawBitmap(bitmap, desplazamientoX, desplazamientoY, paint);
                                bitmap = cuadrado;
                            }
                        }
                        break;
                    }
                }

                if (bitmap == null) {
                    return null;
                }

                // 0 keeps the decoded size; a positive value scales the largest side to it and
                // keeps the ratio. For 4000x3000 with 1280 the ratio is 1.333, giving 1280x960;
                // for a 3000x4000 portrait it gives 960x1280.
                int resolution = AppState.currentSettings.getInt("save_resolution");
                if (resolution > 0) {
                    float w = bitmap.getWidth();
                    float h = bitmap.getHeight();
                    float ratio = w / h;
                    float finalW, finalH;
                    if (w >= h) {
                        finalW = resolution;
                        finalH = resolution / ratio;
                    } else {
                        finalH = resolution;
                        finalW = resolution * ratio;
                    }
                    bitmap = BitmapUtils.scaleBitmap(bitmap, (int) finalW, (int) finalH);
                    if (bitmap == null) return null;
                }

                // Overlays are drawn straight into the scaled bitmap; a failure in any layer
                // aborts the save.
                if (!applyOverlays(bitmap, AppState.isPremium())) return null;
                if (!BitmapUtils.saveAsJpeg(bitmap, fileName, 100)) return null;

                if (AppState.currentSettings.getBoolean("also_save_clean_picture")) {
                    // The clean copy is the raw camera JPEG copied unchanged, without square crop,
                    // resize or overlays. A name ending in .jpg gets _org.jpg in its place.
                    cleanCopyName = fileName.replace(".jpg", "_org.jpg");
                    if (!FileUtils.copyFile(originalFullPath, cleanCopyName)) return null;
                }

                return 1;
            }

        }.start(context);
    }
    /**
     * Builds a single still request aimed only at the ImageReader, with continuous autofocus, the
     * chosen flash mode and a JPEG orientation. It then replaces the preview repeat with that one
     * capture. The image reaches the save pipeline through imageAvailableListener, and
     * unlockFocusAndResume later restarts the preview.
     */
    private void captureStillPicture() {
        try {
            // The device can already be closed by onPause or a disconnect; in that case no request
            // is sent.
            if (cameraDevice == null) {
                return;
            }
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashMode(captureBuilder);

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // The front camera uses rotation index * 90 plus the sensor angle: at ROTATION_90 with
            // a 270 sensor that gives (90 + 270) % 360 = 0. The back camera uses the table plus
            // 270: at ROTATION_90 with a 90 sensor, (0 + 90 + 270) % 360 = 0.
            int jpegOrientation = isFrontFacing
                    ? (rotation * 90 + sensorOrientation) % 360
                    : (DISPLAY_TO_DEGREES.get(rotation) + sensorOrientation + 270) % 360;
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);

            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    // The JPEG reaches photoFile through imageAvailableListener and
                    // SaveImageTask, which then starts the save pipeline.
                    Log.d("WandCam", photoFile.toString());
                }
            };

            // Stopping the repeating preview freezes the preview until unlockFocusAndResume sets
            // it again. A null handler delivers the callback on the calling thread's looper.
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            showShortToast("Error on captureStillPicture()");
            e.printStackTrace();
            capturePending = false;
        }
    }
    /**
     * Takes the permit, so it waits up to the end of any open still in progress. It then closes
     * the session, the device and the reader in that order and marks the camera as not opened. An
     * interrupt becomes a RuntimeException; the finally block still returns the permit.
     */
    private void closeCamera() {
        try {
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            cameraOpened = false;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
    }
    /**
     * Sizes the texture buffer to previewSize, so the TextureView receives frames of the chosen
     * preview size. It then opens a session with two outputs, the preview surface and the JPEG
     * reader, so still captures can target the reader without rebuilding the session. Once
     * configured, it starts the repeating preview whose results go to cameraCaptureSessionCapture.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed between the open and the session being
                    // configured; then the session is not used.
                    if (null == cameraDevice) {
                        return;
                    }
                    captureSession = session;
                    try {
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        applyFlashMode(previewRequestBuilder);
                        // previewRequest is kept so unlockFocusAndResume can restart exactly this
                        // repeating request later.
                        previewRequest = previewRequestBuilder.build();
                        captureSession.setRepeatingRequest(previewRequest, cameraCaptureSessionCapture, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    showToast("Failed");
                }

            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds the exposure precapture trigger to the preview builder and sends it once, setting the
     * state first so process starts watching the exposure state as results arrive.
     */
    private void runPrecaptureSequence() {
        try {

            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(previewRequestBuilder.build(), cameraCaptureSessionCapture,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            showShortToast("Error on runPrecaptureSequence()");
            e.printStackTrace();
            capturePending = false;
        }
    }
    /**
     * Lists every JPEG output size of the current camera as width x height, with its reduced ratio
     * and megapixels; for example 4000x3000 shows "(4:3)" and "12.0MP". The preselected row is the
     * one equal to the saved capture size, or -1 when none matches. Choosing a row saves it and
     * reopens the camera with the ticker paused.
     */
    private void showResolutionPicker() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return;
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

            ArrayList<String> radioTexts = new ArrayList<>();
            ArrayList<String> descriptions = new ArrayList<>();
            int actual = -1;
            for (int X = 0; X < sizes.length; X++) {
                Size size = sizes[X];
                if (size.getWidth() == getPreviewResolution().getWidth() && size.getHeight() == getPreviewResolution().getHeight()) {
                    actual = X;
                }
                String s = size.getWidth() + "x" + size.getHeight();
                radioTexts.add(s);
                descriptions.add("(" + aspectRatioText(size.getWidth(), size.getHeight()) + ")         " + formatMegapixels(size.getWidth(), size.getHeight()));
            }
            new RadioListDialog(getString(R.string.resolution), radioTexts, descriptions, actual) {
                @Override
                public void onItemSelected(int index) {
                    overlayTicker.stop();
                    saveResolution(sizes[index]);
                    reopenCamera();
                    overlayTicker.start();
                }

                @Override
                public void onCancelled() {
                }
            };
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }
    /**
     * Gives camera callbacks and JPEG writes their own looper, off the UI thread.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    /**
     * quitSafely lets posts already queued, such as a pending SaveImageTask, finish before the
     * looper stops, and join waits for that. If the wait is interrupted, the fields keep their old
     * values.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Steps to the next id in cameraIdList and wraps to 0: with two cameras the index goes 0, 1,
     * 0. The flash index returns to 0 (off) because the new camera may have no flash. The reopen
     * then rebuilds the outputs for the new id.
     */
    private void switchCamera() {
        int cameraIndex = getCameraIndex() + 1;
        if (cameraIndex >= cameraIdList.length) {
            cameraIndex = 0;
        }
        saveCameraIndex(cameraIndex);
        saveResolution(getPreviewResolution());
        AppState.cameraProperties.putInt("flashModeIndex", 0);
        reopenCamera();
    }
    private void takePicture() {
        // A second tap while a shot is still being captured or saved is ignored.
        if (capturePending) return;
        capturePending = true;
        captureStillPicture();

    }
    /**
     * Sends one request that cancels the autofocus trigger with the current flash mode, returns
     * the state machine to STATE_PREVIEW, and restarts the stored repeating preview request.
     */
    private void unlockFocusAndResume() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            applyFlashMode(previewRequestBuilder);
            captureSession.capture(previewRequestBuilder.build(), cameraCaptureSessionCapture,
                    backgroundHandler);
            captureState = STATE_PREVIEW;
            captureSession.setRepeatingRequest(previewRequest, cameraCaptureSessionCapture,
                    backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Moves the stored index on by one modulo the three modes (off, auto, on, then off again),
     * applies it to the preview builder and redraws the icon.
     */
    void toggleFlashMode() {
        if (!flashAvailable) return;
        int flashModeIndex = (AppState.cameraProperties.getInt("flashModeIndex") + 1) % flashModes.length;
        AppState.cameraProperties.putInt("flashModeIndex", flashModeIndex);
        applyFlashMode(previewRequestBuilder);
        updateFlashButton();
    }
    /**
     * Builds the same file in the app's external files directory on each call; SaveImageTask and
     * the save pipeline both rely on this path.
     */
    File getPhotoFile() {
        return new File(getExternalFilesDir(null), "pic.jpg");
    }
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ivMenu:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;

            case R.id.ivLastPictureTaken:
                ViewUtils.setVisible(findViewById(R.id.ivLastPictureTaken), false);
                String fileName = AppState.state.getString("last_picture_taken");

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse("file://" + fileName), "image/*");

                startActivity(intent);
                break;

            case R.id.ivSettings:
                openSettingsPanel();
                break;

            case R.id.ivDone:
                closeSettings(true);
                break;

            case R.id.ivLoad:
                showTemplateList(true);
                break;

            case R.id.ivSave:
                showSaveTemplateDialog();
                break;

            case R.id.rlResolution:
                showResolutionPicker();
                break;

            case R.id.llBuyPremium:
                // Purchase flow starts only when billing is set up and the user is not premium.
                // The offer product is used while a promotion runs, the normal premium product
                // otherwise.
                if (resultHandler == null || AppState.isPremium()) return;
                if (AppState.shouldShowPromotion()) {
                    resultHandler.launchPurchase(resultHandler.getOfferSku(), resultHandler.requestCodeOffer);
                } else {
                    resultHandler.launchPurchase(resultHandler.getPremiumSku(), resultHandler.requestCodePremium);
                }
                break;

            case R.id.llShare:
                LaunchTracker.shareApp(this);
                break;

            case R.id.llRate:
                LaunchTracker.openStore(this);
                break;

            case R.id.llAbout:
                Intent i = new Intent(context, AboutScreen.class);
                startActivity(i);
                break;

            case R.id.tvSaveTransparentTemplate:
                saveTransparentTemplate();
                break;

            case R.id.rlTips:
                AppState.state.putBoolean("hide_tips", true);
                updateTipsVisibility();
                break;

            // The flag is persisted at once and the overlay is redrawn so the side or top bars
            // appear. The save pipeline reads the same flag to crop the photo.
            case R.id.ivSquare:
                AppState.state.putBoolean("square_on", !AppState.state.getBoolean("square_on"));
                AppState.savePrefs(this);
                refreshOverlay();
                break;

            case R.id.ivTakePicture:
                takePicture();
                break;

            case R.id.ivSwitchCamera:
                switchCamera();
                break;

            case R.id.ivSwitchFlashMode:
                toggleFlashMode();
                break;
        }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    /**
     * Loads the layout, finds the main views and hides the debug-only views. The permission chain
     * is posted 10 ms later so that it starts after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        photoFile = getPhotoFile();
        textureView = findViewById(R.id.texture);
        overlayView = findViewById(R.id.ivOverlay);
        drawerLayout = findViewById(R.id.drawer_layout);

        //Ocultar lo debug
        ViewUtils.setVisible(findViewById(R.id.llDebugOnlyOptions), false);
        ViewUtils.setVisible(findViewById(R.id.tvDebugOnlyInfo), false);

        textureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestPermissionFor(1);
            }
        }, 10);
    }
    /**
     * The camera is closed before the background thread stops, so its close work runs while the
     * looper is still alive. The ticker is stopped so pulseUiAlpha cannot reopen the camera while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        onSaveState("onPause");
        closeCamera();
        stopBackgroundThread();
        if (overlayTicker != null) {
            overlayTicker.stop();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as a denial. A
        // denial shows a toast and ends the chain, so the camera is never opened.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            onPermissionGranted(requestCode);
        } else {
            switch (requestCode) {
                case 1:
                    showShortToast(getString(R.string.sorry_need_permission__camera));
                    break;
                case 2:
                    showShortToast(getString(R.string.sorry_need_permission__write_files));
                    break;
            }
        }
    }
    /**
     * The background thread is started before the ticker resumes, so an open triggered by
     * pulseUiAlpha has a handler. The open itself happens on a later tick, because closeCamera
     * left cameraOpened false.
     */
    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        if (overlayTicker != null) {
            overlayTicker.start();
        }
    }
    /**
     * Preview sizes are landscape, width over height, so the ratio given to the TextureView is
     * flipped in portrait.
     */
    void adjustAspectRatio() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
    }
    /**
     * Fills the save-resolution row. 0 means keep the selected capture size, fixed entries cap the
     * largest side, and -1 asks for a custom value. A stored value that is not in the list, such
     * as 900, selects the last row. After any choice the method calls itself again to refresh the
     * label and the listener.
     */
    void refreshSaveResolution() {
        int actual = AppState.currentSettings.getInt("save_resolution");

        int[] entries = {0, 256, 512, 640, 720, 800, 1024, 1280, 1600, 1920, 2048, -1};
        ArrayList<String> items = new ArrayList<>();
        int actualItem = -1;
        int X = 0;
        for (int entry : entries) {
            String desc;
            if (actual == entry) actualItem = X;
            if (entry == 0) {
                desc = getString(R.string.save_resolution__selected);
            } else if (entry == -1) {
                desc = getString(R.string.save_resolution__resized_to_other);
            } else {
                desc = getString(R.string.save_resolution__resized, "" + entry) + " pixels";
            }
            items.add(desc);
            X++;
        }
        View view = AppState.getScreen().findViewById(R.id.rlSettings);

        final TextView tv = view.findViewById(R.id.tvGeneralSaveResolution);
        tv.setTypeface(null, Typeface.BOLD);

        String title;
        if (actual == 0) {
            title = getString(R.string.save_resolution__selected);
        } else {
            title = getString(R.string.save_resolution__resized, "" + actual) + " pixels " + "(" + getString(R.string.largest_side) + ")";
        }
        tv.setText(title);

        if (actualItem == -1) actualItem = entries.length - 1;

        final int finalActualItem = actualItem;
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RadioListDialog(getString(R.string.save_resolution), items, null, finalActualItem) {
                    @Override
                    public void onItemSelected(int index) {
                        int selected = entries[index];
                        if (selected == -1) {
                            String defaultValue = "" + AppState.currentSettings.getInt("save_resolution");
                            new InputTextDialog(AppState.getContext(), getString(R.string.save_resolution__resized_to_other), "", defaultValue) {
                                @Override
                                public void onConfirmed(String text) {
                                    // Text that does not parse as an integer stores 0, meaning the
                                    // capture size is kept.
                                    int correctValue = 0;
                                    try {
                                        correctValue = Integer.valueOf(text);
                                    } catch (Exception e) {
                                    }
                                    AppState.currentSettings.putInt("save_resolution", correctValue);
                                    refreshSaveResolution();
                                }

                                @Override
                                public void onCancelled() {
                                }
                            };
                        } else {
                            AppState.currentSettings.putInt("save_resolution", selected);
                            refreshSaveResolution();
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                };
            }

        });
    }
    /**
     * The button is drawn at a third of full alpha when the camera has no flash. The icon follows
     * the stored flash index.
     */
    void updateFlashButton() {
        AppCompatImageView ivFlashButton = findViewById(R.id.ivSwitchFlashMode);
        ivFlashButton.setAlpha(flashAvailable ? 1f : .33f);
        int flashModeIndex = AppState.cameraProperties.getInt("flashModeIndex");
        ivFlashButton.setImageResource(flashIcons[flashModeIndex]);
    }
    /**
     * Reloads the overlay array and binds each fixed index to its panel: 0 the pattern, 1 and 2
     * the images, 3 the timestamp, 4 to 6 the texts. These indexes must match the ones
     * applyOverlays reads. It is called again after a template load or an image pick so the
     * controls show the new values.
     */
    void bindSettingsViews() {
        View rlSettings = findViewById(R.id.rlSettings);

        loadOverlayList();

        refreshSaveResolution();
        setupCheckBox(AppState.currentSettings, "also_save_clean_picture", rlSettings, R.id.cbGeneralAlsoSaveCleanPicture);

        JsonObjectWrapper pattern = overlays.get(0);
        setupToggleVisibility(pattern, "visible", rlSettings, R.id.cbPattern, R.id.llPatternSettings);
        View patternView = findViewById(R.id.llPatternSettings);
        setupPatternList(pattern, patternView, R.id.llPatternList);
        setupColorPicker(pattern, "color", patternView, R.id.tvColor);
        setupColorPicker(pattern, "color2", patternView, R.id.tvColor2);

        setupSeekBar(pattern, "size", patternView, R.id.sbSize);
        setupSeekBar(pattern, "size2", patternView, R.id.sbSize2);
        setupSeekBar(pattern, "transparency", patternView, R.id.sbTransparency);
        setupSeekBar(pattern, "transparency2", patternView, R.id.sbTransparency2);


        JsonObjectWrapper overlay = overlays.get(1);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbImage1, R.id.llImage1Settings);
        View panel = findViewById(R.id.llImage1Settings);
        setupImagePicker(overlay, panel, 1);
        setupPositionPicker(overlay, panel);

        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);

        overlay = overlays.get(2);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbImage2, R.id.llImage2Settings);
        panel = findViewById(R.id.llImage2Settings);
        setupImagePicker(overlay, panel, 2);
        setupPositionPicker(overlay, panel);

        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);

        overlay = overlays.get(3);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbTimestamp, R.id.llTimestampSettings);
        panel = findViewById(R.id.llTimestampSettings);
        setupDateFormat(overlay, panel);
        setupFontPicker(overlay, "font_", panel, R.id.tvFont);
        setupColorPicker(overlay, "color", panel, R.id.tvColor);
        setupCheckBox(overlay, "shadow", panel, R.id.cbShadow);
        setupPositionPicker(overlay, panel);

        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);

        overlay = overlays.get(4);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbText1, R.id.llText1Settings);
        panel = findViewById(R.id.llText1Settings);
        setupTextField(overlay, "text", panel, R.id.tvText);
        setupFontPicker(overlay, "font_", panel, R.id.tvFont);
        setupColorPicker(overlay, "color", panel, R.id.tvColor);
        setupCheckBox(overlay, "shadow", panel, R.id.cbShadow);
        setupPositionPicker(overlay, panel);
        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);

        overlay = overlays.get(5);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbText2, R.id.llText2Settings);
        panel = findViewById(R.id.llText2Settings);
        setupTextField(overlay, "text", panel, R.id.tvText);
        setupFontPicker(overlay, "font_", panel, R.id.tvFont);
        setupColorPicker(overlay, "color", panel, R.id.tvColor);
        setupCheckBox(overlay, "shadow", panel, R.id.cbShadow);
        setupPositionPicker(overlay, panel);
        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);

        overlay = overlays.get(6);
        setupToggleVisibility(overlay, "visible", rlSettings, R.id.cbText3, R.id.llText3Settings);
        panel = findViewById(R.id.llText3Settings);
        setupTextField(overlay, "text", panel, R.id.tvText);
        setupFontPicker(overlay, "font_", panel, R.id.tvFont);
        setupColorPicker(overlay, "color", panel, R.id.tvColor);
        setupCheckBox(overlay, "shadow", panel, R.id.cbShadow);
        setupPositionPicker(overlay, panel);
        setupSeekBar(overlay, "size", panel, R.id.sbSize);
        setupSeekBar(overlay, "transparency", panel, R.id.sbTransparency);
    }
    /**
     * Puts the shutter at the bottom centre in portrait and at the right centre in landscape. The
     * opposite rules are removed first so the rules of the previous orientation do not stay on the
     * button.
     */
    void updateShutterLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.findViewById(R.id.ivTakePicture).getLayoutParams();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }

    }
    void updateTipsVisibility() {
        View tipsView = findViewById(R.id.rlTips);
        ViewUtils.setVisible(tipsView, !AppState.state.getBoolean("hide_tips"));
    }
    void updateResolutionLabel() {
        int w = getPreviewResolution().getWidth();
        int h = getPreviewResolution().getHeight();
        TextView tvResolution = this.findViewById(R.id.tvResolution);
        tvResolution.setText(formatMegapixels(w, h));
    }
    /**
     * A cancel restores every image file renamed away during the session and deletes image files
     * added during it, then reloads the settings snapshot. Either way it saves the preferences and
     * deletes every file still carrying the deleted prefix, so with keepChanges true a replaced
     * image is dropped for good. It then fades the panel out and the camera controls in.
     */
    void closeSettings(boolean keepChanges) {
        if (!keepChanges) {
            JsonObjectWrapper saved = new JsonObjectWrapper(AppState.state.getString("savedSettings"));

            JsonArrayWrapper savedOverlays = saved.getArray("overlays_list");
            String whiteListImages = "";
            for (int X = 0; X < savedOverlays.size(); X++) {
                JsonObjectWrapper o = savedOverlays.get(X);
                if (o.getString("type").equals("image")) {
                    String filename = o.getString("filename");
                    if (!filename.equals("")) {
                        // The snapshot's image names are collected into one string joined by
                        // "***", for example "***img_a***img_b". The loop below checks current
                        // names against it.
                        whiteListImages += "***" + filename;
                        if (FileUtils.fileExists(FileUtils.getCurrentDir() + "/" + DELETED_FILE_PREFIX + filename)) {
                            FileUtils.renameFile(FileUtils.getCurrentDir(), DELETED_FILE_PREFIX + filename, filename);
                        }
                    }
                }
            }

            JsonArrayWrapper currentOverlays = AppState.currentSettings.getArray("overlays_list");
            for (int X = 0; X < currentOverlays.size(); X++) {
                JsonObjectWrapper o = currentOverlays.get(X);
                if (o.getString("type").equals("image")) {
                    String filename = o.getString("filename");
                    if (!filename.equals("")) {
                        // A current image whose name is not in the snapshot was added during this
                        // session, so a cancel deletes its file.
                        if (!whiteListImages.contains(filename)) {
                            FileUtils.deleteFile(FileUtils.getCurrentDir() + "/" + filename);
                        }
                    }
                }
            }
            restoreSettingsSnapshot();
            refreshOverlay();
        }

        AppState.savePrefs(this);
        FileUtils.deleteMatching(FileUtils.getCurrentDir(), DELETED_FILE_PREFIX);

        FadeAnimator.fadeOut(findViewById(R.id.rlSettings), 250, new Runnable() {
            @Override
            public void run() {
                // settings_on is cleared only when the fade ends. Until then pulseUiAlpha keeps
                // pulsing the eye rather than the camera controls.
                AppState.state.putBoolean("settings_on", false);
            }
        });

        FadeAnimator.fadeOut(findViewById(R.id.ivEye), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeIn(findViewById(R.id.llCameraOptionsLeft), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeIn(findViewById(R.id.llCameraOptionsRight), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeIn(findViewById(R.id.ivTakePicture), 250, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Runs on each ticker tick with its tick count. If AppState.enabled is set, it is cleared and
     * the activity finishes. Otherwise the method opens the camera the first time, re-fits the
     * preview after a rotation, and fades the controls in a wave. While a capture is pending or
     * the user peeks, the controls go fully transparent. Once per minute it also redraws the
     * overlay.
     */
    void pulseUiAlpha(int time) {
        if (AppState.enabled) {
            AppState.enabled = false;
            finish();
        }

        //Ajustar tamano de preview y overlay si rota el device.
        int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
        int currentWidth = findViewById(R.id.texture).getWidth();
        int currentHeight = findViewById(R.id.texture).getHeight();

        // A change of 2 in the rotation index (0 to 2, or 1 to 3) is a half-turn flip, where width
        // and height stay the same but the preview must still be re-transformed.
        boolean rotated = (currentWidth != lastWidth || currentHeight != lastHeight) || (Math.abs(currentRotation - lastRotation) == 2);

        lastRotation = currentRotation;
        lastWidth = currentWidth;
        lastHeight = currentHeight;

        if (permissionsGranted) {
            if (cameraOpened) {
                if (rotated) {
                    reTransformPreview();
                }
            } else {
                //Abrir la camara por primera vez
                if (textureView.isAvailable()) {
                    // Each tick re-checks the texture: if it is not ready yet, the listener opens
                    // the camera as soon as the surface exists.
                    openCamera(lastWidth, lastHeight);
                } else {
                    textureView.setSurfaceTextureListener(textureListener);
                }
            }
        }

        if (settingsPeeking || capturePending) {
            findViewById(R.id.ivEye).setAlpha(0);
            findViewById(R.id.ivTakePicture).setAlpha(0);
            findViewById(R.id.llCameraOptionsLeft).setAlpha(0);
            findViewById(R.id.llCameraOptionsRight).setAlpha(0);

            final View lastPic = findViewById(R.id.ivLastPictureTaken);
            if (lastPic.getVisibility() == View.VISIBLE) {
                lastPic.setAlpha(0);
            }

        } else {
            // The alpha follows half a sine wave every 50 ticks: tick 0 gives 0.1, tick 25 gives
            // sin(pi/2) * 0.9 + 0.1 = 1.0, and tick 50 is back at 0.1.
            float alpha = (float) Math.sin(time % 50 * Math.PI / 50) * 0.9f + 0.1f;
            if (AppState.state.getBoolean("settings_on")) {
                findViewById(R.id.ivEye).setAlpha(alpha);
            } else {
                findViewById(R.id.ivTakePicture).setAlpha(alpha);
                findViewById(R.id.llCameraOptionsLeft).setAlpha(alpha);
                findViewById(R.id.llCameraOptionsRight).setAlpha(alpha);

                final View lastPic = findViewById(R.id.ivLastPictureTaken);
                if (lastPic.getVisibility() == View.VISIBLE) {
                    lastPic.setAlpha(alpha);
                }
            }

            long minuteNow = System.currentTimeMillis();
            if (minuteNow / 60000 > lastMinuteCheck / 60000) {
                lastMinuteCheck = minuteNow;
                updateOverlayBitmap(false);

            }


        }
    }
    /**
     * Stored per app, not per camera; the resolution keys below include it.
     */
    void saveCameraIndex(int index) {
        AppState.cameraProperties.putInt("current_camera_index", index);
    }
    /**
     * Uses the container's size, not the texture's, as the view size for the new open.
     */
    void reopenCamera() {
        closeCamera();
        openCamera(findViewById(R.id.container).getWidth(), findViewById(R.id.container).getHeight());
    }
    int getCameraIndex() {
        return AppState.cameraProperties.getInt("current_camera_index");
    }
    /**
     * Reads the capture size saved for the current camera under
     * camera_<index>_current_resolution_width/height. setUpCameraOutputs treats a width of 0 as no
     * saved size.
     */
    Size getPreviewResolution() {
        return new Size(AppState.cameraProperties.getInt("camera_" + getCameraIndex() + "_current_resolution_width"),
                AppState.cameraProperties.getInt("camera_" + getCameraIndex() + "_current_resolution_height"));
    }
    /**
     * Posts to the UI thread, so it can be called from any thread; a layout without the wait view
     * is ignored.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.rlPleaseWait);
                if (v == null) return;
                v.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Wires the drawer, the eye and the overlay touches. It also preloads the shutter sound, sets
     * up ads and billing, may show the about screen, and after a process restore reopens the
     * settings panel for a pending action. It runs after initializeAndStart, once any sample
     * templates are copied.
     */
    void setupViews() {

        AppState.resetDailyPicCount();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Sliding the drawer ends a peek, puts the settings panel back in step with
                // settings_on and refreshes the two picture counters shown in the drawer.
                settingsPeeking = false;
                ViewUtils.setVisible(findViewById(R.id.rlSettings), AppState.state.getBoolean("settings_on"));
                ((TextView) findViewById(R.id.tvPicturesTaken)).setText("" + AppState.state.getInt("total_pic_count"));
                ((TextView) findViewById(R.id.tvPicturesTakenToday)).setText("" + AppState.state.getInt("today_pic_count"));
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                settingsPeeking = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        findViewById(R.id.ivEye).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The eye does nothing while the drawer is open, so a touch there cannot
                        // hide the settings behind the drawer.
                        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            return true;
                        }

                        settingsPeeking = true;
                        ViewUtils.setVisible(findViewById(R.id.rlSettings), false);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        settingsPeeking = false;
                        ViewUtils.setVisible(findViewById(R.id.rlSettings), true);
                        return true;
                }

                return false;
            }

        });
        overlayView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        settingsPeeking = true;
                        ViewUtils.setVisible(findViewById(R.id.rlSettings), false);

                        if (!AppState.state.getBoolean("hide_tips")) {
                            AppState.state.putBoolean("hide_tips", true);
                            updateTipsVisibility();
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                        ViewUtils.setVisible(findViewById(R.id.rlSettings), AppState.state.getBoolean("settings_on"));

                        settingsPeeking = false;
                        // The check uses the previous release time, then stores the current one.
                        // Releases 300 ms apart count as a double tap; 500 ms apart do not.
                        boolean doubleTap = (System.currentTimeMillis() - lastTapTime) < doubleTapWindow;

                        lastTapTime = System.currentTimeMillis();
                        if (doubleTap && !AppState.state.getBoolean("settings_on")) {
                            showTemplateList(false);
                        }

                        return true;
                }
                // Every overlay event is consumed, including moves, so the view keeps receiving
                // the gesture until release.
                return true;
            }

        });

        try {
            shutterSound = new MediaActionSound();
            shutterSound.load(MediaActionSound.SHUTTER_CLICK);
        } catch (Exception e) {
        }

        if (!AppState.isPremium()) {
            InterstitialAds.loadAd();
        }
        if (AppState.isPremium()) {
            findViewById(R.id.llBuyPremium).setVisibility(View.GONE);
        } else {
            resultHandler.setupBilling();
            if (!AppState.shouldShowPromotion()) {
                findViewById(R.id.ivPrecioPromocion).setVisibility(View.GONE);
            }
        }

        updateTipsVisibility();

        if (!restored) {
            // Shown on a fresh start only, and once per new version, because the flag is cleared
            // and saved before the screen opens.
            if (AppState.state.getBoolean("is_new_version")) {
                AppState.state.putBoolean("is_new_version", false);
                AppState.savePrefs();
                Intent i = new Intent(context, AboutScreen.class);
                startActivity(i);
            }
        }

        if (restored && !AppState.state.getString("current_action").equals("")) {

            // openSettingsPanel runs backupSettings, which would replace the snapshot with
            // settings edited before the restore. Putting the saved copy back afterwards keeps a
            // cancel able to return to the state before editing began.
            JsonObjectWrapper tempSavedSettings = new JsonObjectWrapper(AppState.state.getString("savedSettings"));
            onSaveState("savedSettings salvado antes de ir a openSettings()");
            if (AppState.state.getString("current_action").equals("pick_picture_for_image_overlay")) {
                onSaveState("currentSettings antes de inicio()-->openSettings(): " + AppState.currentSettings.toJsonString());
                openSettingsPanel();
                refreshOverlay();
            } else if (AppState.state.getString("current_action").equals("font_manager")) {
                openSettingsPanel();
            } else if (AppState.state.getBoolean("settings_on")) {
                openSettingsPanel();
            }
            AppState.state.putString("savedSettings", tempSavedSettings.toJsonString());
            onSaveState("savedSettings restaurado:" + tempSavedSettings.toJsonString());
            AppState.state.putString("current_action", "");
        }

        // Cleared here, so later image picks and launches take the normal, non-restored paths.
        restored = false;
    }
    void loadOverlayList() {
        overlays = AppState.currentSettings.getArray("overlays_list");
    }
    /**
     * Records the launch unless the activity was restored, and loads the pattern catalogue that
     * PatternRenderer and the pattern list read into appSettings. It then starts the ticker. On
     * the very first launch the nine sample templates are copied and "Sample 1" is loaded before
     * setupViews runs; otherwise setupViews runs directly.
     */
    void initializeAndStart() {
        if (!restored) {
            AppState.enabled = false;
            LaunchTracker.onAppLaunch();
        }

        AppState.appSettings.fromJson(FileUtils.readRawResource(AppState.getContext(), R.raw.pattern_list));
        startOverlayTicker();

        textureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!restored && AppState.state.getInt("launch_count") == 1) {
                    showProgress(getString(R.string.initializing));
                    new ProgressTask() {
                        @Override
                        protected Integer doInBackground(String... path) {
                            copySamples();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            TemplateStore.loadTemplate("Sample 1");
                            hideProgress();
                            setupViews();
                        }

                    }.start(context);
                } else {
                    setupViews();
                }
            }
        }, 10);

    }
    /**
     * Snapshots the settings before binding the controls, so every later edit can be discarded by
     * closeSettings(false). It hides the last-picture thumbnail and swaps the camera controls for
     * the panel and the eye.
     */
    void openSettingsPanel() {
        backupSettings();
        bindSettingsViews();

        ViewUtils.setVisible(findViewById(R.id.ivLastPictureTaken), false);

        AppState.state.putBoolean("settings_on", true);
        FadeAnimator.fadeIn(findViewById(R.id.rlSettings), 250, new Runnable() {
            @Override
            public void run() {
            }
        });
        FadeAnimator.fadeIn(findViewById(R.id.ivEye), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeOut(findViewById(R.id.llCameraOptionsLeft), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeOut(findViewById(R.id.llCameraOptionsRight), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

        FadeAnimator.fadeOut(findViewById(R.id.ivTakePicture), 250, new Runnable() {
            @Override
            public void run() {
            }
        });

    }
    /**
     * Hides the preview and overlay, which updateOverlayBitmap shows again, while the preview is
     * re-fitted after a rotation. The preview size is flipped for portrait, fitted into the
     * container, and the outputs and transform are redone with that size. The existing reader is
     * kept because it is not null.
     */
    void reTransformPreview() {
        if (previewSize == null) return;
        onSaveState("reTransformPreview");
        textureView.setAlpha(0);
        ViewUtils.setVisible(overlayView, false);

        final View view = findViewById(R.id.container);
        int width;
        int height;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = previewSize.getWidth();
            height = previewSize.getHeight();
        } else {
            width = previewSize.getHeight();
            height = previewSize.getWidth();
        }

        Size correctSize = AutoFitTextureView.computeFitSize(view.getWidth(), view.getHeight(), width, height);
        setUpCameraOutputs(correctSize.getWidth(), correctSize.getHeight());
        configureTransform(correctSize.getWidth(), correctSize.getHeight());
        updateShutterLayout();
    }
    /**
     * Redraws with a fade. pulseUiAlpha's once-a-minute redraw calls updateOverlayBitmap(false)
     * instead and skips the fade.
     */
    public void refreshOverlay() {
        updateOverlayBitmap(true);
    }

    /**
     * Reverses backupSettings: the settings and the current template name both go back to the
     * snapshot.
     */
    void restoreSettingsSnapshot() {
        AppState.currentSettings.parseJson(AppState.state.getString("savedSettings"));
        AppState.state.putString("current_template", AppState.state.getString("current_template__previous"));
    }
    /**
     * The template name is saved too, so a cancel also restores the template shown as current.
     */
    void backupSettings() {
        AppState.state.putString("savedSettings", AppState.currentSettings.toJsonString());
        AppState.state.putString("current_template__previous", AppState.state.getString("current_template"));
    }
    /**
     * Trims the name and checks it. An invalid name shows a toast and reopens the dialog. An
     * existing name asks before overwriting, and "no" reopens the dialog so another name can be
     * entered.
     */
    void showSaveTemplateDialog() {
        new InputTextDialog(AppState.getContext(), getString(R.string.save_template), "", AppState.state.getString("current_template")) {

            @Override
            public void onConfirmed(final String name) {
                String finalName = name.trim();
                boolean validName = TemplateStore.isValidTemplateName(finalName);
                if (!validName) {
                    showShortToast(getString(R.string.filename_is_invalid));
                    showSaveTemplateDialog();
                    return;
                }

                if (TemplateStore.templateExists(finalName)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppState.getScreen());
                    builder.setTitle(getString(R.string.overwrite_q));
                    builder.setMessage(getString(R.string.file_already_exists));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            boolean result = TemplateStore.saveTemplate(finalName);
                            showShortToast(getString(result ? R.string.file_saved_successfully : R.string.generic_error));
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showSaveTemplateDialog();
                        }
                    });
                    builder.show();
                } else {
                    boolean result = TemplateStore.saveTemplate(finalName);
                    showShortToast(getString(result ? R.string.file_saved_successfully : R.string.generic_error));
                }
            }

            @Override
            public void onCancelled() {
            }
        };
    }
    /**
     * Draws the overlays alone on a blank bitmap of the capture size, squared when square mode is
     * on: 4000x3000 becomes 3000x3000. The result is written as PNG under the next image name, so
     * areas without an overlay stay transparent.
     */
    void saveTransparentTemplate() {
        int w = getPreviewResolution().getWidth();
        int h = getPreviewResolution().getHeight();
        if (AppState.state.getBoolean("square_on")) {
            w = Math.min(w, h);
            h = w;
        }
        Bitmap finalBitmap = BitmapUtils.createBlankBitmap(w, h);
        applyOverlays(finalBitmap, true);
        String fileName = MediaFiles.newImagePath(AppState.appName);
        fileName = fileName.replace(".jpg", ".png");
        BitmapUtils.saveAsPng(finalBitmap, fileName);
        MediaFiles.scanFile(AppState.getScreen(), fileName);
        showShortToast("Saved: " + fileName);
    }

    /**
     * Resolves the camera id and facing for the stored index, and saves the largest JPEG size when
     * none is stored. It creates the reader and decides whether the view size must be swapped to
     * match the sensor. The preview size is then chosen with the capture size's ratio, so the
     * preview frames the photo the same way. Finally it reads the flash capability. A
     * NullPointerException, as from a missing characteristic, ends the setup with no message.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameraIdList == null) cameraIdList = manager.getCameraIdList();
            cameraId = cameraIdList[getCameraIndex()];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            isFrontFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (null == map) {
                return;
            }

            //Si no hay resolucion guardada, usar la mayor disponible
            if (getPreviewResolution().getWidth() == 0) {
                // Areas are compared with SizeAreaComparator, so 4000x3000 wins over 3840x2160.
                saveResolution(Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new SizeAreaComparator()));
            }
            updateResolutionLabel();

            if (imageReader == null) {
                imageReader = ImageReader.newInstance(getPreviewResolution().getWidth(), getPreviewResolution().getHeight(),
                        ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
            }

            //Ver si hay que intercambiar ancho y alto segun la rotacion del display y del sensor
            int displayRotation = this.getWindowManager().getDefaultDisplay().getRotation();
            // Portrait (ROTATION_0 or 180) with a 90 or 270 sensor is swapped, as is landscape
            // with a 0 or 180 sensor. For example, a 1080x1920 view is matched as 1920x1080
            // against the landscape sizes.
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimensions = false;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if ((sensorOrientation == 90) || (sensorOrientation == 270)) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if ((sensorOrientation == 0) || (sensorOrientation == 180)) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e("WandCam", "Display rotation is invalid: " + displayRotation);
            }
            Point displaySize = new Point();
            this.getWindowManager().getDefaultDisplay().getSize(displaySize);
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            if (swappedDimensions) {
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }

            // The preview is capped at 1920x1080, whatever the display size.
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }
            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080;
            }

            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight,
                    maxPreviewWidth, maxPreviewHeight,
                    getPreviewResolution());

            adjustAspectRatio();

            //Flash
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE counts as no flash.
            flashAvailable = available == null ? false : available;
            updateFlashButton();

        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        }
    }
    /**
     * Copies the nine bundled sample templates into the templates directory, skipping any file
     * that already exists so a user's changes to a sample are kept. Any error stops the copy with
     * no message.
     */
    void copySamples() {
        try {
            String[] names = new String[]{
                    "Sample 1", "Sample 2", "Sample 3", "Sample 4", "Sample 5",
                    "Sample 6", "Sample 7", "Sample 8", "Sample 9"};
            int[] ids = new int[]{R.raw.sample1, R.raw.sample2, R.raw.sample3, R.raw.sample4, R.raw.sample5,
                    R.raw.sample6, R.raw.sample7, R.raw.sample8, R.raw.sample9};
            for (int X = 0; X < names.length; X++) {
                String fileName = FileUtils.getTemplatesDir() + "/" + names[X] + ".wandcam";
                if (!FileUtils.fileExists(fileName)) {
                    FileUtils.copyRawResource(context, ids[X], fileName);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Posts to the UI thread because the session callbacks and the save pipeline call it from
     * other threads.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CameraActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Outputs and transform are prepared before the open because the open needs cameraId and the
     * reader. The permit wait is capped at 2.5 seconds; a timeout or a failed open is printed, and
     * cameraOpened stays false so a later tick can try again.
     */
    private void openCamera(int width, int height) {
        setUpCameraOutputs(width, height);
        configureTransform(width, height);
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (Exception e) {
                // No state callback comes for an open that throws, so the permit is given back here.
                cameraLock.release();
                throw e;
            }
            cameraOpened = true;
            updateShutterLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each tick passes its count to pulseUiAlpha, which uses it both as the animation phase and as
     * the point where opening, rotation and minute checks happen.
     */
    void startOverlayTicker() {
        overlayTicker = new RepeatingTask(50) {
            @Override
            public void onTick() {
                pulseUiAlpha(tickCount);
            }
        };
        overlayTicker.start();
    }
    /**
     * Builds the overlay image at the texture's size on a worker, then shows it on the UI thread
     * and makes the preview visible again. In square mode the parts outside the centred square are
     * painted with the container colour. The overlays and grid are drawn into that square: for
     * 1080x1920, bars cover y 0 to 420 and 1500 to 1920, and the square starts at (0, 420). On an
     * exception or Error the task returns 0 and the old overlay image stays.
     */
    public void updateOverlayBitmap(boolean withAnimation) {
        int w = textureView.getWidth();
        int h = textureView.getHeight();
        int minDimension = Math.min(w, h);
        // The container's background must be a plain colour for this cast to succeed.
        final int colorFondo = ((ColorDrawable) findViewById(R.id.container).getBackground()).getColor();
        new ProgressTask() {

            Bitmap overlayBitmap;
            @Override
            protected void onPostExecute(Integer result) {
                try {
                    updateShutterLayout();
                    updateResolutionLabel();

                    if (overlayView != null) {
                        // Only a successful build replaces the image, but the texture and overlay
                        // view are shown again in either case.
                        if (result == 1) {
                            overlayView.setImageBitmap(overlayBitmap);
                        }
                    }
                    textureView.setAlpha(1f);
                    if (withAnimation) {
                        FadeAnimator.fadeIn(overlayView, 600, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        ViewUtils.setVisible(overlayView, true);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            protected Integer doInBackground(String... path) {
                try {
                    overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(overlayBitmap);
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);
                    Rect puntoInicial;

                    if (AppState.state.getBoolean("square_on")) {
                        paint.setColor(colorFondo);

                        //Si la imagen es MAS ANCHA que ALTA, se pinta en las lados
                        if (w > minDimension) {
                            int extraDimensionHalf = (w - minDimension) / 2;
                            Rect puntoFinalIzquierda = new Rect(0, 0, 0 + extraDimensionHalf, h);
                            cv.drawRect(puntoFinalIzquierda, paint);
                            Rect puntoFinalDerecha = new Rect(minDimension + extraDimensionHalf, 0, w, h);
                            cv.drawRect(puntoFinalDerecha, paint);
                            puntoInicial = new Rect(extraDimensionHalf, 0, minDimension + extraDimensionHalf, minDimension);
                        } else { //Si la imagen es MAS ALTA que ANCHA, se pinta en arriba/abajo
                            int extraDimensionHalf = (h - minDimension) / 2;
                            Rect puntoFinalArriba = new Rect(0, 0, w, 0 + extraDimensionHalf);
                            cv.drawRect(puntoFinalArriba, paint);
                            Rect puntoFinalAbajo = new Rect(0, minDimension + extraDimensionHalf, w, h);
                            cv.drawRect(puntoFinalAbajo, paint);
                            puntoInicial = new Rect(0, extraDimensionHalf, minDimension, minDimension + extraDimensionHalf);
                        }
                    } else {
                        puntoInicial = new Rect(0, 0, w, h);
                    }

                    Bitmap tempBitmap = Bitmap.createBitmap(puntoInicial.width(), puntoInicial.height(), Bitmap.Config.ARGB_8888);

                    applyOverlays(tempBitmap, AppState.isPremium());
                    drawGridLines(tempBitmap);

                    cv.drawBitmap(tempBitmap, puntoInicial.left, puntoInicial.top, paint);
                } catch (Exception e) {
                    return 0;
                } catch (Error e) {
                    return 0;
                }
                return 1;
            }

        }.start(this);
    }

    /**
     * Stored under the current camera index, so each camera keeps its own capture size.
     */
    void saveResolution(Size resolution) {
        AppState.cameraProperties.putInt("camera_" + getCameraIndex() + "_current_resolution_width", resolution.getWidth());
        AppState.cameraProperties.putInt("camera_" + getCameraIndex() + "_current_resolution_height", resolution.getHeight());
    }
    /**
     * With the settings panel open, back cancels the panel and discards its edits instead of
     * leaving the screen.
     */
    @Override
    public void close() {
        onSaveState("back");
        if (AppState.state.getBoolean("settings_on")) {
            closeSettings(false);
        } else {
            super.close();
        }
    }

    /**
     * At ROTATION_90 or 270 it maps the view onto the preview buffer with width and height
     * swapped, scales up until the preview covers the view, and turns by 90 * (rotation - 2). That
     * is -90 for ROTATION_90 and 90 for ROTATION_270. ROTATION_180 is turned a half turn and
     * ROTATION_0 keeps the identity matrix. The overlay is redrawn afterwards.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (null == textureView || null == previewSize) {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if ((Surface.ROTATION_90 == rotation) || (Surface.ROTATION_270 == rotation)) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            onSaveState("ROTATION_90/270");
        } else {
            if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
                onSaveState("ROTATION_180");
            } else {
                onSaveState("ROTATION_0");
            }
        }
        textureView.setTransform(matrix);
        refreshOverlay();
    }
    /**
     * The value is committed only when the drag ends, so a drag triggers one redraw rather than
     * one per step. Calling it again for the same bar replaces the listener, which
     * setupPatternList relies on after a pattern change.
     */
    void setupSeekBar(final JsonObjectWrapper object, final String key, View v, int viewId) {
        final int actualProgress = object.getInt(key);
        SeekBar seekBar = v.findViewById(viewId);
        seekBar.setProgress(actualProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newProgress = seekBar.getProgress();
                object.putInt(key, newProgress);
                saveOverlays();
                refreshOverlay();
            }
        });
    }
    /**
     * Draws onto the bitmap in place, always reading the overlay list fresh from currentSettings.
     * Layers go in a fixed order, pattern first, then images 1 and 2, then texts 3 to 6, so later
     * layers cover earlier ones. Any Exception or Error, such as running out of memory, makes it
     * return false.
     */
    boolean applyOverlays(Bitmap bitmap, boolean applyTimestamps) {
        try {
            JsonArrayWrapper overlays = AppState.currentSettings.getArray("overlays_list");
            JsonObjectWrapper pattern = overlays.get(0);
            if (pattern.getBoolean("visible")) {
                JsonObjectWrapper patternConfig = PatternRenderer.findPatternById(pattern.getInt("pattern_id"));

                if (patternConfig != null) {
                    Bitmap patternOverlay = PatternRenderer.renderPattern(patternConfig, bitmap.getWidth(), bitmap.getHeight(), pattern);
                    BitmapUtils.drawScaledInto(patternOverlay, bitmap);
                }
            }

            for (int Y = 1; Y <= 2; Y++) {
                JsonObjectWrapper overlayImage = overlays.get(Y);
                if (overlayImage.getBoolean("visible")) {
                    String fileName = overlayImage.getString("filename");
                    int size = overlayImage.getInt("size");
                    int invertedTransparency = overlayImage.getInt("transparency");
                    int currentPosition = overlayImage.getInt("position");
                    boolean offsetXIsNegative = overlayImage.getBoolean("offset_x_is_negative");
                    int offsetXValue = overlayImage.getInt("offset_x_value");
                    boolean offsetYIsNegative = overlayImage.getBoolean("offset_y_is_negative");
                    int offsetYValue = overlayImage.getInt("offset_y_value");

                    drawImageOverlay(bitmap, fileName, size, invertedTransparency, currentPosition, offsetXIsNegative, offsetXValue, offsetYIsNegative, offsetYValue);
                }
            }

            for (int Y = 3; Y <= 6; Y++) {
                JsonObjectWrapper textOverlay = overlays.get(Y);
                if (textOverlay.getBoolean("visible")) {
                    String text;
                    if (Y == 3) { //timestamp
                        // The timestamp is formatted at draw time with the stored pattern, so
                        // every redraw and every saved photo shows the current time.
                        SimpleDateFormat format = new SimpleDateFormat(textOverlay.getString("format"));
                        text = format.format(new Date());
                    } else {
                        text = textOverlay.getString("text");
                    }

                    int font_id = textOverlay.getInt("font_id");
                    String font_filename = textOverlay.getString("font_filename");
                    int size = textOverlay.getInt("size");
                    int color = textOverlay.getInt("color");
                    boolean shadow = textOverlay.getBoolean("shadow");
                    int transparency = textOverlay.getInt("transparency");
                    int position = textOverlay.getInt("position");
                    boolean offsetXIsNegative = textOverlay.getBoolean("offset_x_is_negative");
                    int offsetXValue = textOverlay.getInt("offset_x_value");
                    boolean offsetYIsNegative = textOverlay.getBoolean("offset_y_is_negative");
                    int offsetYValue = textOverlay.getInt("offset_y_value");
                    drawTextOverlay(bitmap, text, font_id, font_filename, size, color, shadow, transparency, position, offsetXIsNegative, offsetXValue, offsetYIsNegative, offsetYValue);

                }

            }
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
        return true;
    }
    /**
     * Euclid's algorithm: gcd(4000, 3000) becomes gcd(3000, 1000), then gcd(1000, 0) = 1000.
     */
    public int gcd(int a, int b) {
        if (b == 0) return a;
        else return gcd(b, a % b);
    }
    /**
     * Adds one row per pattern in appSettings and ticks the row whose id matches the overlay's
     * pattern_id. Thumbnails are drawn later, delayed X * 10 ms each, so the rows appear before
     * all the drawing is done. Each thumbnail uses the pattern's own defaults as the overlay
     * values.
     */
    void setupPatternList(final JsonObjectWrapper object, final View view, int linearLayoutId) {
        final LinearLayout ll = view.findViewById(linearLayoutId);
        ll.removeAllViews();

        for (int X = 0; X < AppState.appSettings.size(); X++) {
            final View item = ViewUtils.inflateLayout(AppState.getContext(), R.layout.image_list_item);
            ll.addView(item);
            final JsonObjectWrapper pattern = AppState.appSettings.get(X);
            final int index = X;

            item.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_thumb);
                    baseBitmap = BitmapUtils.scaleBitmap(baseBitmap, 128, 128);
                    Bitmap imageBitmap = PatternRenderer.renderPattern(pattern, 128, 128, pattern);
                    BitmapUtils.drawScaledInto(imageBitmap, baseBitmap);
                    ImageView ivImage = null;
                    if (item != null) {
                        ivImage = item.findViewById(R.id.ivImage);
                    }
                    if (ivImage != null) {
                        ivImage.setImageBitmap(baseBitmap);
                    }
                }
            }, X * 10);

            View ivCheck = item.findViewById(R.id.ivCheck);
            boolean isActual = pattern.getInt("id") == object.getInt("pattern_id");
            ViewUtils.setVisible(ivCheck, isActual);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int X = 0; X < AppState.appSettings.size(); X++) {
                        View currentView = ll.getChildAt(X);
                        View viewCheck = currentView.findViewById(R.id.ivCheck);
                        ViewUtils.setVisible(viewCheck, false);
                    }
                    View viewCheck = v.findViewById(R.id.ivCheck);
                    ViewUtils.setVisible(viewCheck, true);

                    // The index is captured per row, so the id comes from the tapped row's
                    // pattern.
                    int selectedId = AppState.appSettings.get(index).getInt("id");
                    object.putInt("pattern_id", selectedId);

                    int previousColor1 = object.getInt("color");
                    int previousColor2 = object.getInt("color2");
                    // Defaults replace size and transparency but the user's colours are put back,
                    // so changing pattern keeps the chosen colours.
                    PatternRenderer.applyPatternDefaults(selectedId, object); //los valores estan en pattern_list.json

                    //Restaurar colores
                    object.putInt("color", previousColor1);
                    object.putInt("color2", previousColor2);
                    // The visible controls are updated and all six controls are rebound, so they
                    // show the values just copied in.
                    PatternRenderer.updatePatternControls(selectedId, view);
                    setupColorPicker(object, "color", view, R.id.tvColor);
                    setupColorPicker(object, "color2", view, R.id.tvColor2);
                    setupSeekBar(object, "size", view, R.id.sbSize);
                    setupSeekBar(object, "size2", view, R.id.sbSize2);
                    setupSeekBar(object, "transparency", view, R.id.sbTransparency);
                    setupSeekBar(object, "transparency2", view, R.id.sbTransparency2);

                    saveOverlays();
                    refreshOverlay();
                }
            });
        }
        int id = object.getInt("pattern_id");
        PatternRenderer.updatePatternControls(id, view);

    }
    /**
     * Posts to the UI thread, so the save pipeline and other worker code can call it.
     */
    public void showProgress(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.rlPleaseWait);
                if (v == null) return;
                TextView tv = v.findViewById(R.id.tvPleaseWait);
                tv.setText(text);
                v.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Uses three keys built from the prefix: with "font_" they are font_id, font_filename and
     * font_title, and applyOverlays reads the first two. Managing fonts saves the preferences and
     * records font_manager as the current action, so setupViews can reopen the settings panel if
     * the process is restored on return.
     */
    void setupFontPicker(final JsonObjectWrapper object, final String prefix, final View view, int textViewId) {
        final TextView tv = view.findViewById(textViewId);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(object.getString(prefix + "title"));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FontPickerDialog(context, object.getInt(prefix + "id"), object.getString(prefix + "filename")) {
                    @Override
                    public void onFontSelected(int id, String value, String title) {
                        object.putInt(prefix + "id", id);
                        object.putString(prefix + "filename", value);
                        object.putString(prefix + "title", title);
                        saveOverlays();
                        tv.setText(title);
                        refreshOverlay();
                    }

                    @Override
                    public void onManageFonts() {
                        AppState.savePrefs(CameraActivity.this.context);
                        AppState.state.putString("current_action", "font_manager");
                        CameraActivity.this.startActivityForResult(new Intent(AppState.getContext(), FontManager.class), 2);
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
            }
        });

    }
    void setupTextField(final JsonObjectWrapper object, final String key, final View view, int textViewId) {
        final TextView tv = view.findViewById(textViewId);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(object.getString(key));
        tv.setOnClickListener(new TextEntryClickListener(this, object, key, tv));

    }
    /**
     * Megapixels with one decimal in the default locale: 4000x3000 gives "12.0MP".
     */
    String formatMegapixels(final int w, final int h) {
        float mega = (float) w * h / 1000000;
        return String.format("%.1f", mega) + "MP";
    }
    /**
     * Offers seven date patterns, each previewed with the current time. A stored pattern not in
     * the list leaves the index at -1, so no row is preselected.
     */
    void setupDateFormat(final JsonObjectWrapper object, final View view) {
        final String actual = object.getString("format");
        String[] formats = new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm", "HH:mm", "dd/MM/yyyy", "dd/MM/yyyy HH:mm", "MM/dd/yyyy", "MM/dd/yyyy HH:mm"};
        ArrayList<String> previews = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        int actualIndex = -1;
        for (int X = 0; X < formats.length; X++) {
            String format = formats[X];
            previews.add(format);
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            descriptions.add(dateFormat.format(new Date()));
            if (format.equals(actual)) actualIndex = X;
        }

        final TextView tv = view.findViewById(R.id.tvFormat);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(actual);
        tv.setOnClickListener(new TimestampFormatListener(this, previews, descriptions, actualIndex, object, tv));
    }
    /**
     * The selected index is looked up in a fresh listing of names. When the list was opened from
     * the settings panel, the controls are rebound after loading so they show the template's
     * values.
     */
    void showTemplateList(final boolean reapplySettings) {
        ArrayList<String> templateList = TemplateStore.listTemplateNames();
        new TemplateListDialog(templateList) {
            @Override
            public void onTemplateSelected(int index) {
                TemplateStore.loadTemplate(TemplateStore.listTemplateNames().get(index));
                refreshOverlay();
                if (reapplySettings) {
                    bindSettingsViews();
                }
            }

            @Override
            public void onCancelled() {

            }

        };
    }
    /**
     * The label is drawn in the stored colour, so the colour shows without opening the picker.
     */
    void setupColorPicker(final JsonObjectWrapper object, final String key, final View view, int textViewId) {
        final TextView tvColor = view.findViewById(textViewId);
        tvColor.setTypeface(null, Typeface.BOLD);
        tvColor.setTextColor(object.getInt(key));
        tvColor.setOnClickListener(new ColorClickListener(this, object, key, tvColor));
    }
    /**
     * Text is scaled by size + 1, so size 0 draws at scale 1. The first draw call gets textBounds,
     * whose height the vertical placement below reads. Centre and right columns move the anchor to
     * w / 2 or w and change the alignment to match. The offsets move by min(w, h) / 100 per step,
     * and the final draw gets transparency * 12.
     */
    public void drawTextOverlay(Bitmap imageTemplate, String text, int font_id, String font_filename, int size, int color, boolean shadow, int transparency, int position,
                                boolean offsetXIsNegative, int offsetXValue, boolean offsetYIsNegative, int offsetYValue) {

        int w = imageTemplate.getWidth();
        int h = imageTemplate.getHeight();
        int newSize = Math.min(w, h);
        TextDrawer textDrawer = new TextDrawer(AppState.getContext(), imageTemplate);
        FontStyle style = new FontStyle();
        style.setStyle(font_id, font_filename, color,
                shadow ? FontStyle.SHADOW_DARK : 800,
                0, 0, FontStyle.ALIGN_LEFT);

        RectF textBounds = new RectF();
        Matrix matrix = new Matrix();
        matrix.postScale(size + 1, size + 1);

        Canvas canvas = new Canvas(imageTemplate);
        textDrawer.draw(textBounds, text, style, 0, canvas, matrix, false);

        //Posiciones 0..8: fila (arriba, centro, abajo) x columna (izquierda, centro, derecha)
        if (position == 1 || position == 4 || position == 7) {
            // Column 1 (positions 1, 4, 7) anchors at the middle; column 2 (positions 2, 5, 8)
            // anchors at the right edge.
            matrix.postTranslate(w / 2, 0);
            style.align = FontStyle.ALIGN_CENTER;
        }
        if (position == 2 || position == 5 || position == 8) {
            matrix.postTranslate(w, 0);
            style.align = FontStyle.ALIGN_RIGHT;
        }
        if (position == 3 || position == 4 || position == 5) {
            // The middle row centres the measured text height: on a height of 1000 with 100-pixel
            // text, it moves down 450.
            matrix.postTranslate(0, (h - textBounds.height()) / 2);
        }

        if (position == 6 || position == 7 || position == 8) {
            matrix.postTranslate(0, h - textBounds.height());
        }

        float ratio = (float) newSize / OVERLAY_SCALE;
        matrix.postTranslate((offsetXIsNegative ? -1 : 1) * ratio * offsetXValue,
                (offsetYIsNegative ? -1 : 1) * ratio * offsetYValue);
        canvas = new Canvas(imageTemplate);
        textDrawer.draw(null, text, style, transparency * 12, canvas, matrix, false);


    }
    /**
     * The old listener is removed before setChecked, so rebinding does not write the value back
     * and redraw.
     */
    void setupCheckBox(final JsonObjectWrapper object, final String key, final View view, int checkBoxId) {
        final boolean actualValue = object.getBoolean(key);
        final CheckBox cb = view.findViewById(checkBoxId);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(actualValue);
        cb.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        object.putBoolean(key, isChecked);
                        saveOverlays();
                        refreshOverlay();
                    }
                });
    }

    /**
     * Works like setupCheckBox, and also shows or hides the overlay's settings panel to match the
     * flag.
     */
    void setupToggleVisibility(final JsonObjectWrapper object, final String key, final View parentView, int checkBoxId, final int secondaryViewsId) {

        final boolean actualValue = object.getBoolean(key);
        View view = parentView.findViewById(secondaryViewsId);
        ViewUtils.setVisible(view, actualValue);

        final CheckBox cb = parentView.findViewById(checkBoxId);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(actualValue);
        cb.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        object.putBoolean(key, isChecked);
                        saveOverlays();
                        View view = parentView.findViewById(secondaryViewsId);
                        ViewUtils.setVisible(view, isChecked);
                        refreshOverlay();
                    }
                });
    }

    /**
     * The nine labels are in row-major order, so index n matches the position codes 0 to 8 that
     * the drawing methods read: 4 is centre-centre, 8 is bottom-right. The signs and sizes of both
     * offsets are bound as well.
     */
    void setupPositionPicker(final JsonObjectWrapper j, final View v) {

        final String[] positionText = {
                getString(R.string.position_top) + "-" + getString(R.string.position_left),
                getString(R.string.position_top) + "-" + getString(R.string.position_center),
                getString(R.string.position_top) + "-" + getString(R.string.position_right),

                getString(R.string.position_center) + "-" + getString(R.string.position_left),
                getString(R.string.position_center) + "-" + getString(R.string.position_center),
                getString(R.string.position_center) + "-" + getString(R.string.position_right),

                getString(R.string.position_bottom) + "-" + getString(R.string.position_left),
                getString(R.string.position_bottom) + "-" + getString(R.string.position_center),
                getString(R.string.position_bottom) + "-" + getString(R.string.position_right),

        };

        TextView tv = v.findViewById(R.id.tvPosition);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(positionText[j.getInt("position")]);
        tv.setOnClickListener(new PositionClickListener(this, positionText, j, v, tv));
        setupPlusMinusButton(j, "offset_x_is_negative", v, R.id.ivOffsetXSign);
        setupSeekBar(j, "offset_x_value", v, R.id.sbOffsetXvalue);
        setupPlusMinusButton(j, "offset_y_is_negative", v, R.id.ivOffsetYSign);
        setupSeekBar(j, "offset_y_value", v, R.id.sbOffsetYvalue);

    }
    /**
     * Flips the stored sign flag on each tap. The minus icon shows while the offset is negative.
     */
    void setupPlusMinusButton(final JsonObjectWrapper j, final String key, final View v, int categoryId) {
        final AppCompatImageView button = v.findViewById(categoryId);
        boolean isNegative = j.getBoolean(key);
        button.setImageResource(isNegative ? R.drawable.ic_minus : R.drawable.ic_plus);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNegative = !j.getBoolean(key);
                j.putBoolean(key, isNegative);
                saveOverlays();
                button.setImageResource(isNegative ? R.drawable.ic_minus : R.drawable.ic_plus);
                refreshOverlay();
            }
        });
    }

    /**
     * Shows a 128-pixel thumbnail of the layer's image from the current directory, or the launcher
     * icon when there is none or it cannot be decoded. A tap records the action and layer index in
     * the persisted state, so onImagePicked knows which layer to change even after a restore.
     */
    void setupImagePicker(final JsonObjectWrapper object, final View view, final int layerIndex) {
        String filename = object.getString("filename");
        String fullPath;
        if (filename.equals("")) {
            fullPath = "";
        } else {
            fullPath = FileUtils.getCurrentDir() + "/" + filename;
        }

        final ImageView iv = view.findViewById(R.id.ivImage);
        Bitmap bitmap = null;
        if (!fullPath.equals("")) {
            bitmap = BitmapUtils.loadDownsampled(fullPath, 128);
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        iv.setImageBitmap(bitmap);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.state.putString("current_action", "pick_picture_for_image_overlay");
                AppState.state.putInt("int_param_1", layerIndex);

                pickImage();
            }
        });
    }
    /**
     * Acts only when an image pick for an overlay is pending. The old file is renamed with the
     * deleted prefix so a cancel can restore it, and the new image is copied in as img_ plus a
     * timestamp to the second. On success the layer points at the new file, and the screen is
     * refreshed only when not restoring; setupViews handles the restored case.
     */
    public void onImagePicked(Uri uri) {
        if (AppState.state.getString("current_action").equals("pick_picture_for_image_overlay")) {
            int index = AppState.state.getInt("int_param_1");

            loadOverlayList();
            JsonObjectWrapper objectImage = overlays.get(index);

            String currentFileName = objectImage.getString("filename");

            if (!currentFileName.equals("")) { //Marcamos la imagen vieja como borrada
                FileUtils.renameFile(FileUtils.getCurrentDir(), currentFileName, DELETED_FILE_PREFIX + currentFileName);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileName = "img_" + dateFormat.format(new Date());

            onSaveState("filename: " + fileName);
            boolean copiedModified = false;
            String fullFileName = FileUtils.getCurrentDir() + "/" + fileName;
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                copiedModified = FileUtils.copyStream(is, fullFileName);
            } catch (Exception e) {
            }

            if (copiedModified) {
                objectImage.putString("filename",
                        fileName);
                saveOverlays();

                if (!restored) {
                    bindSettingsViews();
                    refreshOverlay();
                    onSaveState("receiveImageFromIntent acaba Ok -- SÍ se refresca pantalla");
                } else {
                    onSaveState("receiveImageFromIntent acaba Ok -- NO se refresca pantalla");
                    onSaveState("currentSettings tras receiveImageFromIntent(): " + AppState.currentSettings.toJsonString());
                }


            } else if (!currentFileName.equals("")) {
                // The copy failed, so the settings still use the old image: it gets its name back.
                FileUtils.renameFile(FileUtils.getCurrentDir(), DELETED_FILE_PREFIX + currentFileName, currentFileName);
            }

        }
    }
    /**
     * Request 1 (camera) and request 2 (storage) run as a chain through onPermissionGranted. Below
     * Android M, permissions are granted at install, so the chain continues at once.
     */
    public void requestPermissionFor(int requestId) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            switch (requestId) {
                case 1:
                    if (sdk >= Build.VERSION_CODES.N) {
                        //Permite abrir la foto con una URI file://
                        try {
                            // The method is looked up by reflection; if the call fails, the
                            // relaxation is simply not applied.
                            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                        } catch (Exception e) {
                        }
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestId);
                    } else {
                        onPermissionGranted(requestId);
                    }
                    break;

                case 2:
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
                    } else {
                        onPermissionGranted(requestId);
                    }
                    break;
            }
        } else {
            onPermissionGranted(requestId);
        }
    }
    /**
     * A camera grant asks for storage next; only the storage grant starts the app.
     */
    void onPermissionGranted(int requestId) {
        switch (requestId) {
            case 1:
                requestPermissionFor(2);
                break;

            case 2:
                permissionsGranted = true;
                initializeAndStart();
                break;
        }
    }
    /**
     * Every settings listener calls this after editing an entry, so currentSettings holds the
     * change before applyOverlays reads it on redraw.
     */
    void saveOverlays() {
        AppState.currentSettings.putArray("overlays_list", overlays);
    }
    /**
     * The layer's longest side becomes (size + 1) / 21 of the target's shorter side, after
     * swapping dimensions for an EXIF rotation of 90 or 270. It is placed in one of nine grid
     * cells, offset, and drawn with alpha 255 - transparency * 25, so a transparency of 10 gives
     * 5. With no file, the launcher icon is drawn instead.
     */
    public void drawImageOverlay(Bitmap imageTemplate, String fileName, int overlaySize, int invertedTransparency,
                                 int currentPosition, boolean offsetXIsNegative, int offsetXValue, boolean offsetYIsNegative, int offsetYValue) {

        String fullPath;
        if (fileName.equals("")) {
            fullPath = "";
        } else {
            fullPath = FileUtils.getCurrentDir() + "/" + fileName;
        }

        Bitmap overlay = null;
        if (fullPath.equals("")) {
            overlay = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        }

        int w = imageTemplate.getWidth();
        int h = imageTemplate.getHeight();
        int newSize = Math.min(w, h);

        // dimensionWidth y dimensionHeight serán del tamano original de la imagen overlay
        int dimensionWidth, dimensionHeight;
        if (!fullPath.equals("")) {
            dimensionWidth = BitmapUtils.getImageWidth(fullPath);
            dimensionHeight = BitmapUtils.getImageHeight(fullPath);

            //CORRECCION de rotacion:
            int degrees = BitmapUtils.getExifRotation(fullPath);
            if (degrees == 90 || degrees == 270) {
                int temp = dimensionWidth;
                dimensionWidth = dimensionHeight;
                dimensionHeight = temp;
            }
        } else {
            dimensionWidth = overlay.getWidth();
            dimensionHeight = overlay.getHeight();
        }

        int maxOverlayDimension0 = Math.max(dimensionWidth, dimensionHeight);

        float ratio = (float) newSize / maxOverlayDimension0;
        float factor1 = .04761905f; //para que en 20 sea 1 (1/21)
        float factor2 = (overlaySize + 1) * factor1;
        float factor3 = factor2 * ratio;
        // For a 1080x1920 target and a 2000x1000 image at size 9: the ratio is 1080 / 2000 = 0.54
        // and factor2 is 10 / 21 = 0.476, so factor3 = 0.257 and the rectangle is 514x257.
        int maxOverlayDimension = (int) (maxOverlayDimension0 * factor3);


        Rect overlayRect = new Rect
                (0, 0,
                (int) (dimensionWidth * factor3),
                (int) (dimensionHeight * factor3));


        //Border:
        int borde = 0;

        //Offset
        overlayRect.offset(borde, borde);

        // Horizontal
        if (currentPosition == 1 || currentPosition == 4 || currentPosition == 7) {
            // The image's own width is subtracted, so the centre column centres the image and the
            // right column puts its right edge on the target edge.
            overlayRect.offset((w + borde - overlayRect.width()) / 2, 0);
        }
        if (currentPosition == 2 || currentPosition == 5 || currentPosition == 8) {
            overlayRect.offset(w - borde - overlayRect.width(), 0);
        }

        // Vertical
        if (currentPosition == 3 || currentPosition == 4 || currentPosition == 5) {
            overlayRect.offset(0, (h + borde - overlayRect.height()) / 2);
        }
        if (currentPosition == 6 || currentPosition == 7 || currentPosition == 8) {
            overlayRect.offset(0, h - borde - overlayRect.height());
        }

        //Offset
        float ratioOffsetX = (float) newSize / OVERLAY_SCALE;
        // Offsets use the same min(w, h) / 100 step as text: 10 steps on a 1080-pixel shorter side
        // is 108 pixels.
        overlayRect.offset(
                (int) ((offsetXIsNegative ? -1 : 1) * ratioOffsetX * offsetXValue),
                (int) ((offsetYIsNegative ? -1 : 1) * ratioOffsetX * offsetYValue));

        if (!fullPath.equals("")) {
            // The file is decoded only now, downsampled to about the final size, so a large photo
            // is not loaded at full resolution.
            overlay = BitmapUtils.loadDownsampled(fullPath, maxOverlayDimension);
        }

        Canvas canvas = new Canvas(imageTemplate);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setAlpha(255 - invertedTransparency * 25);
        Rect overlayDimensions = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());
        canvas.drawBitmap(overlay, overlayDimensions, overlayRect, paint);

    }
    /**
     * Draws rule-of-thirds lines and a centred circle with an 8-on, 4-off dash. Each line is drawn
     * first in translucent black one pixel off, then in translucent white, so it stays visible on
     * both light and dark frames.
     */
    void drawGridLines(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashPath = new DashPathEffect(new float[]{8, 4}, 0);
        paint.setPathEffect(dashPath);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float[] pos = new float[4];

        for (int X = 1; X < 3; X++) {
            pos[0] = 0;
            pos[1] = h / 3f * X;
            pos[2] = w - 1;
            pos[3] = pos[1];

            paint.setColor(0x40000000);
            canvas.drawLine(pos[0], pos[1] + 1, pos[2], pos[3] + 1, paint);
            paint.setColor(0x40ffffff);
            canvas.drawLine(pos[0], pos[1], pos[2], pos[3], paint);
        }

        for (int X = 1; X < 3; X++) {
            pos[0] = w / 3f * X;
            pos[1] = 0;
            pos[2] = pos[0];
            pos[3] = h - 1;

            paint.setColor(0x40000000);
            canvas.drawLine(pos[0] + 1, pos[1], pos[2] + 1, pos[3], paint);
            paint.setColor(0x40ffffff);
            canvas.drawLine(pos[0], pos[1], pos[2], pos[3], paint);
        }

        int x = w / 2;
        int y = h / 2;
        int r = Math.min(w, h) / 2;
        paint.setColor(0x40000000);
        canvas.drawCircle(x + 1, y + 1, r - 1, paint);
        paint.setColor(0x40ffffff);
        canvas.drawCircle(x, y, r - 1, paint);

    }
    /**
     * Reduces by the gcd: 1920x1080 has gcd 120, so it gives "16:9".
     */
    String aspectRatioText(int w, int h) {
        int gcd = gcd(w, h);
        return (w / gcd) + ":" + (h / gcd);
    }
    /**
     * Translates the internal code into exposure and flash settings on the builder: 0 exposure on
     * with flash off, 1 always flash, 2 torch, 3 auto flash, 4 auto flash with red-eye reduction.
     * Without a flash unit it leaves the builder unchanged.
     */
    private void applyFlashMode(CaptureRequest.Builder builder) {
        if (!flashAvailable) return;
        int flashMode = flashModes[AppState.cameraProperties.getInt("flashModeIndex")];
        switch (flashMode) {
            case 0:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            case 2:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            case 3:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case 4:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                break;
        }
    }
    /**
     * Renders a pattern definition from pattern_list with the overlay's colours, sizes and
     * transparencies. Several patterns build a thin strip or a small tile rather than a full-size
     * bitmap, and the callers draw the result into their target with BitmapUtils.drawScaledInto.
     * An unknown id returns null.
     */
    static class PatternRenderer {

        public static Bitmap renderPattern(JsonObjectWrapper pattern, int w, int h, JsonObjectWrapper overlay) {
            Bitmap bitmap1 = null;
            int minDim = Math.min(w, h);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            switch (pattern.getInt("id")) {
                case 1: {
                    // A 3x3 fill of the chosen colour with alpha transparency * 12, so
                    // transparency 10 gives 120.
                    bitmap1 = BitmapUtils.createFilledBitmap(3, 3, overlay.getInt("color"));
                    int alpha = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha);
                    break;
                }
                case 2: {
                    Bitmap vignette = BitmapFactory.decodeResource(AppState.getContext().getResources(), R.drawable.overlay_vignete1);
                    bitmap1 = BitmapUtils.brighten(vignette, overlay.getInt("color"));
                    int alpha1 = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha1);
                    break;
                }
                case 3: {
                    Bitmap vignette = BitmapFactory.decodeResource(AppState.getContext().getResources(), R.drawable.overlay_vignete2);
                    bitmap1 = BitmapUtils.brighten(vignette, overlay.getInt("color"));
                    int alpha1 = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha1);
                    break;
                }
                case 4: {
                    Bitmap vignette = BitmapFactory.decodeResource(AppState.getContext().getResources(), R.drawable.overlay_vignete3);
                    bitmap1 = BitmapUtils.brighten(vignette, overlay.getInt("color"));
                    int alpha1 = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha1);
                    break;
                }
                case 5: {
                    // The bottom gradient takes size / 20 of the height: with h = 1920 and size 5
                    // it is 481 rows, with blank rows above it.
                    int z = overlay.getInt("size") * h / 20 + 1;
                    bitmap1 = BitmapUtils.createGradient(2, z, stripAlpha(overlay.getInt("color")),
                            overlay.getInt("color"), true, false);
                    if (h > z) {
                        bitmap1 = BitmapUtils.stackVertically(BitmapUtils.createBlankBitmap(2, h - z), bitmap1);
                    }
                    int alpha2 = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha2);
                    break;
                }
                case 6: {
                    // The same gradient as pattern 5, placed at the top with blank rows below.
                    int z = overlay.getInt("size") * h / 20 + 1;
                    bitmap1 = BitmapUtils.createGradient(2, z, stripAlpha(overlay.getInt("color")),
                            overlay.getInt("color"), true, true);
                    if (h > z) {
                        bitmap1 = BitmapUtils.stackVertically(bitmap1, BitmapUtils.createBlankBitmap(2, h - z));
                    }
                    int alpha2 = overlay.getInt("transparency") * 12;
                    BitmapUtils.applyAlpha(bitmap1, alpha2);
                    break;
                }
                case 7: {
                    // Two gradients, each sized in 42nds of the height, with their own colour and
                    // transparency: one at the top, one at the bottom, and blank rows on each half
                    // between them.
                    int z = overlay.getInt("size") * h / 42 + 1;
                    int z2 = overlay.getInt("size2") * h / 42 + 1;
                    Bitmap bFirst = BitmapUtils.createGradient(2, z, stripAlpha(overlay.getInt("color")),
                            overlay.getInt("color"), true, true);
                    BitmapUtils.applyAlpha(bFirst, overlay.getInt("transparency") * 12);

                    int half = h / 2;
                    if (half > z) {
                        bFirst = BitmapUtils.stackVertically(bFirst, BitmapUtils.createBlankBitmap(2, half - z));
                    }
                    Bitmap bStacked = half > z2
                            ? BitmapUtils.stackVertically(bFirst, BitmapUtils.createBlankBitmap(2, half - z2))
                            : bFirst;

                    Bitmap bSecond = BitmapUtils.createGradient(2, z2, stripAlpha(overlay.getInt("color2")),
                            overlay.getInt("color2"), true, false);
                    BitmapUtils.applyAlpha(bSecond, overlay.getInt("transparency2") * 12);
                    bitmap1 = BitmapUtils.stackVertically(bStacked, bSecond);
                    break;
                }
                //Marcos
                case 8:
                // Patterns 8 to 12 fill the whole target with color2 and draw an outline inset by
                // size percent of the shorter side. The outline's pieces are a fifth of the inner
                // square's side long. Pattern 8 draws a full rectangle, 9 leaves a gap in the
                // middle of the top edge, 10 in the middle of the bottom edge, 11 in both, and 12
                // keeps only the four corners.
                case 9:
                case 10:
                case 11:
                case 12: {
                    // The alpha is placed in the top byte over color2's RGB: transparency2 of 10
                    // gives 255 - 120 = 135.
                    int alpha1 = 255 - overlay.getInt("transparency2") * 12;
                    bitmap1 = BitmapUtils.createFilledBitmap(w, h,
                            overlay.getInt("color2") & 0xffffff | alpha1 * 256 * 256 * 256);

                    int offset = overlay.getInt("size") * minDim / 100;

                    Rect interiorRect = new Rect(offset, offset, w - offset, h - offset);

                    paint.setColor(overlay.getInt("color"));
                    paint.setAlpha(0xff);
                    paint.setStyle(Paint.Style.STROKE);
                    // The stroke is a 250th of the shorter side: 4 pixels for 1080.
                    int strokeWidth = (int) (minDim / 250f);
                    paint.setStrokeWidth(strokeWidth);
                    Canvas c1 = new Canvas(bitmap1);
                    int tileSize = Math.min(interiorRect.width(), interiorRect.height());

                    float left = interiorRect.left;
                    float leftM = interiorRect.left + tileSize / 5f;
                    float right = interiorRect.right;
                    float rightM = interiorRect.right - tileSize / 5f;

                    float top = interiorRect.top;
                    float topM = interiorRect.top + tileSize / 5f;
                    float bottom = interiorRect.bottom;
                    float bottomM = interiorRect.bottom - tileSize / 5f;

                    Path p = new Path();
                    p.moveTo(left, top);

                    if (pattern.getInt("id") == 8) {
                        p.lineTo(right, top);
                        p.lineTo(right, bottom);
                        p.lineTo(left, bottom);
                        p.lineTo(left, top);

                    } else if (pattern.getInt("id") == 9) {
                        p.lineTo(leftM, top);
                        p.moveTo(rightM, top);
                        p.lineTo(right, top);
                        p.lineTo(right, bottom);
                        p.lineTo(left, bottom);
                        p.lineTo(left, top);

                    } else if (pattern.getInt("id") == 10) {
                        p.lineTo(right, top);
                        p.lineTo(right, bottom);
                        p.lineTo(rightM, bottom);

                        p.moveTo(leftM, bottom);
                        p.lineTo(left, bottom);
                        p.lineTo(left, top);

                    } else if (pattern.getInt("id") == 11) {
                        p.lineTo(leftM, top);
                        p.moveTo(rightM, top);
                        p.lineTo(right, top);
                        p.lineTo(right, bottom);
                        p.lineTo(rightM, bottom);

                        p.moveTo(leftM, bottom);
                        p.lineTo(left, bottom);
                        p.lineTo(left, top);

                    } else {
                        p.lineTo(leftM, top);
                        p.moveTo(rightM, top);
                        p.lineTo(right, top);
                        p.lineTo(right, topM);

                        p.moveTo(right, bottomM);
                        p.lineTo(right, bottom);
                        p.lineTo(rightM, bottom);

                        p.moveTo(leftM, bottom);
                        p.lineTo(left, bottom);
                        p.lineTo(left, bottomM);

                        p.moveTo(left, topM);
                        p.lineTo(left, top);
                    }

                    // Extends the path one stroke width along the top edge from the top-left
                    // corner, so the stroke meets itself at that corner.
                    p.lineTo(left + strokeWidth, top); //cerrar el trazo en la esquina superior izquierda
                    c1.drawPath(p, paint);

                    break;
                }
                case 13: {
                    bitmap1 = BitmapUtils.createBlankBitmap(w, h);
                    Canvas c = new Canvas(bitmap1);

                    paint.setStyle(Paint.Style.STROKE);

                    // Stroke widths are measured in 150ths of the shorter side. The outer
                    // rectangle is inset by half its stroke so it stays inside the edges, and the
                    // inner one sits just inside the outer stroke.
                    float factorBase = minDim / 150f;

                    paint.setColor(overlay.getInt("color"));
                    int grosor1 = (int) (overlay.getInt("size") * factorBase);
                    paint.setStrokeWidth(grosor1);
                    int alpha4 = overlay.getInt("transparency") * 12;
                    paint.setAlpha(0xff - alpha4);
                    c.drawRect(new Rect(
                            grosor1 / 2,
                            grosor1 / 2,
                            w - grosor1 / 2,
                            h - grosor1 / 2), paint);

                    paint.setColor(overlay.getInt("color2"));
                    int grosor2 = (int) (factorBase * overlay.getInt("size2"));
                    paint.setStrokeWidth(grosor2);
                    int alpha5 = overlay.getInt("transparency2") * 12;
                    paint.setAlpha(0xff - alpha5);
                    c.drawRect(new Rect(
                            grosor1 + grosor2 / 2,
                            grosor1 + grosor2 / 2,
                            w - grosor1 - grosor2 / 2,
                            h - grosor1 - grosor2 / 2), paint);

                    break;
                }
                case 14: {
                    // Two solid lines stacked at the bottom: color2 above color, with blank rows
                    // filling the rest of the height.
                    int grosor1 = overlay.getInt("size") * minDim / 150 + 1;
                    Bitmap linea1 = BitmapUtils.createFilledBitmap(2, grosor1, overlay.getInt("color"));
                    BitmapUtils.applyAlpha(linea1, overlay.getInt("transparency") * 12);

                    int grosor2 = overlay.getInt("size2") * minDim / 150 + 1;
                    Bitmap linea2 = BitmapUtils.createFilledBitmap(2, grosor2, overlay.getInt("color2"));
                    BitmapUtils.applyAlpha(linea2, overlay.getInt("transparency2") * 12);

                    bitmap1 = BitmapUtils.stackVertically(BitmapUtils.createBlankBitmap(2, h - grosor1 - grosor2),
                            BitmapUtils.stackVertically(linea2, linea1));
                    break;
                }
                case 15: {
                    // The same two lines as pattern 14, placed at the top: color first, then
                    // color2.
                    int grosor1 = overlay.getInt("size") * minDim / 150 + 1;
                    Bitmap linea1 = BitmapUtils.createFilledBitmap(2, grosor1, overlay.getInt("color"));
                    BitmapUtils.applyAlpha(linea1, overlay.getInt("transparency") * 12);

                    int grosor2 = overlay.getInt("size2") * minDim / 150 + 1;
                    Bitmap linea2 = BitmapUtils.createFilledBitmap(2, grosor2, overlay.getInt("color2"));
                    BitmapUtils.applyAlpha(linea2, overlay.getInt("transparency2") * 12);

                    bitmap1 = BitmapUtils.stackVertically(BitmapUtils.stackVertically(linea1, linea2),
                            BitmapUtils.createBlankBitmap(2, h - grosor1 - grosor2));
                    break;
                }
                case 16: {
                    // The top and bottom pairs mirror each other, so color lies at both outer
                    // edges and color2 just inside it.
                    int grosor1 = overlay.getInt("size") * minDim / 150 + 1;
                    Bitmap linea1 = BitmapUtils.createFilledBitmap(2, grosor1, overlay.getInt("color"));
                    BitmapUtils.applyAlpha(linea1, overlay.getInt("transparency") * 12);

                    int grosor2 = overlay.getInt("size2") * minDim / 150 + 1;
                    Bitmap linea2 = BitmapUtils.createFilledBitmap(2, grosor2, overlay.getInt("color2"));
                    BitmapUtils.applyAlpha(linea2, overlay.getInt("transparency2") * 12);

                    Bitmap relleno = BitmapUtils.createBlankBitmap(2, h - (grosor1 + grosor2) * 2);
                    bitmap1 = BitmapUtils.stackVertically(BitmapUtils.stackVertically(linea1, linea2),
                            BitmapUtils.stackVertically(BitmapUtils.stackVertically(relleno, linea2), linea1));
                    break;
                }
                case 17: {
                    // Lines sized in 125ths of the shorter side: color at the top edge, color2 at
                    // the bottom edge.
                    int grosor1 = overlay.getInt("size") * minDim / 125 + 1;
                    int grosor2 = overlay.getInt("size2") * minDim / 125 + 1;

                    Bitmap linea1 = BitmapUtils.createFilledBitmap(2, grosor1, overlay.getInt("color"));
                    BitmapUtils.applyAlpha(linea1, overlay.getInt("transparency") * 12);

                    Bitmap linea2 = BitmapUtils.createFilledBitmap(2, grosor2, overlay.getInt("color2"));
                    BitmapUtils.applyAlpha(linea2, overlay.getInt("transparency2") * 12);

                    bitmap1 = BitmapUtils.stackVertically(
                            BitmapUtils.stackVertically(linea1, BitmapUtils.createBlankBitmap(2, h - grosor1 - grosor2)),
                            linea2);
                    break;
                }
                default:
                    bitmap1 = null;
                    break;
            }
            return bitmap1;
        }

        /**
         * Linear search of the catalogue by id; returns null when no pattern has it.
         */
        public static JsonObjectWrapper findPatternById(int id) {
            for (int X = 0; X < AppState.appSettings.size(); X++) {
                JsonObjectWrapper pattern = AppState.appSettings.get(X);
                if (pattern.getInt("id") == id) return pattern;
            }
            return null;
        }

        /**
         * Shows only the controls whose keys exist in the pattern's definition, so a pattern with
         * one colour hides the second colour row.
         */
        public static void updatePatternControls(int id, View view) {
            JsonObjectWrapper object = findPatternById(id);
            ViewUtils.setVisible(view.findViewById(R.id.llColor), object.hasKey("color"));
            ViewUtils.setVisible(view.findViewById(R.id.llColor2), object.hasKey("color2"));
            ViewUtils.setVisible(view.findViewById(R.id.llSize), object.hasKey("size"));
            ViewUtils.setVisible(view.findViewById(R.id.llSize2), object.hasKey("size2"));
            ViewUtils.setVisible(view.findViewById(R.id.llTransparency), object.hasKey("transparency"));
            ViewUtils.setVisible(view.findViewById(R.id.llTransparency2), object.hasKey("transparency2"));
        }

        /**
         * Copies only the keys that the definition contains; other values in the overlay stay as
         * they were.
         */
        public static void applyPatternDefaults(int id, JsonObjectWrapper object) {
            JsonObjectWrapper j = findPatternById(id);
            if (j.hasKey("color")) object.putInt("color", j.getInt("color"));
            if (j.hasKey("color2")) object.putInt("color2", j.getInt("color2"));
            if (j.hasKey("size")) object.putInt("size", j.getInt("size"));
            if (j.hasKey("size2")) object.putInt("size2", j.getInt("size2"));
            if (j.hasKey("transparency")) object.putInt("transparency", j.getInt("transparency"));
            if (j.hasKey("transparency2")) object.putInt("transparency2", j.getInt("transparency2"));
        }


        /**
         * Keeps the RGB and sets alpha to 0, so a gradient starts fully transparent in the same
         * hue it ends in.
         */
        private static int stripAlpha(int color) {
            return color & 0xffffff;
        }
    }
    /**
     * Orders sizes by area computed in long, so large products cannot wrap the way an int product
     * would.
     */
    static class SizeAreaComparator implements Comparator<Size> {

        @Override
        public int compare(Size s1, Size s2) {
            long area1 = (long) s1.getWidth() * s1.getHeight();
            long area2 = (long) s2.getWidth() * s2.getHeight();
            return Long.signum(area1 - area2);
        }

    }
    /**
     * A template is a zip of the current directory, including a settings file holding the JSON of
     * currentSettings, stored as <name>.wandcam in the templates directory. Loading and saving
     * both record the template as current and save the preferences.
     */
    public static class TemplateStore {

        public static String TEMPLATE_EXTENSION = ".wandcam";

        /**
         * Lists every plain file in the templates directory, with its extension removed.
         */
        public static ArrayList<String> listTemplateNames() {
            ArrayList<String> templates = new ArrayList<>();
            File directory = new File(FileUtils.getTemplatesDir());
            String[] files = directory.list();
            for (int Y = 0; Y < files.length; Y++) {
                String name = files[Y];

                File fileAux = new File(directory, name);
                if (fileAux.isDirectory()) continue;
                templates.add(FileUtils.stripExtension(name));
            }
            return templates;
        }

        public static boolean templateExists(String templateName) {
            return FileUtils.fileExists(FileUtils.getTemplatesDir() + "/" + templateName + TEMPLATE_EXTENSION);
        }

        /**
         * Empty or null names are rejected; otherwise the name is valid if FileUtils.canCreateFile
         * accepts the full path for it.
         */
        public static boolean isValidTemplateName(String templateName) {
            if (templateName == null || templateName.equals("")) return false;
            return FileUtils.canCreateFile(FileUtils.getTemplatesDir() + "/" + templateName + TEMPLATE_EXTENSION);
        }

        /**
         * Empties the current directory before unzipping, so images from the previous template do
         * not remain. Any exception returns false, and the current template is then not changed.
         */
        public static boolean loadTemplate(String templateName) {
            try {
                FileUtils.clearDir(FileUtils.getCurrentDir());

                ZipUtils.unzip(new File(FileUtils.getTemplatesDir(), templateName + TEMPLATE_EXTENSION), new File(FileUtils.getCurrentDir()));
                AppState.currentSettings.parseJson(FileUtils.readFile(FileUtils.getCurrentDir() + "/settings"));

                AppState.state.putString("current_template", templateName);
                AppState.savePrefs(AppState.getContext());

                return true;
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * The settings are written into the current directory first, so the zip carries them along
         * with the overlay images.
         */
        public static boolean saveTemplate(String templateName) {
            try {
                FileUtils.writeFile(AppState.currentSettings.toJsonString(), FileUtils.getCurrentDir() + "/settings");
                ZipUtils.zipDirectory(new File(FileUtils.getCurrentDir()), new File(FileUtils.getTemplatesDir(), templateName + TEMPLATE_EXTENSION));
                AppState.state.putString("current_template", templateName);
                AppState.savePrefs(AppState.getContext());
                return true;

            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Clears the current template name when it is the one being deleted, so no deleted
         * template stays marked as current.
         */
        public static void deleteTemplate(String templateName) {
            if (AppState.state.getString("current_template").equals(templateName)) {
                AppState.state.putString("current_template", "");
            }
            FileUtils.deleteFile(FileUtils.getTemplatesDir() + "/" + templateName + TEMPLATE_EXTENSION);
        }
    }
    /**
     * Writes the JPEG bytes of one captured image to the given file on the background looper.
     */
    private static class SaveImageTask implements Runnable {

        private final Image image;
        private final File file;

        public SaveImageTask(Image image, File file) {
            this.image = image;
            this.file = file;
        }

        @Override
        public void run() {
            // A JPEG image carries its data in one plane; all remaining bytes are copied out
            // before writing.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                output.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The image is closed even when the write fails, freeing the reader's single slot
                // for the next shot.
                image.close();
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
