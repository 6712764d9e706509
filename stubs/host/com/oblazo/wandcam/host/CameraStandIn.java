// Stand-in for the camera device, for the Robolectric host (the start and the tests).
// It registers a back camera with flash and a front one without, and completes each still capture
// as a camera would: the capture callback's onCaptureCompleted runs, then, once the JPEG is encoded,
// the target ImageReader's listener gets a JPEG frame of the reader's size, with the request's JPEG
// orientation in its EXIF header. Robolectric's own camera shadows never deliver either.
package com.oblazo.wandcam.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CameraStandIn {

    /** The camera HAL's format code for JPEG (BLOB); StreamConfigurationMap maps it to ImageFormat.JPEG. */
    static final int HAL_JPEG = 0x21;
    /** How long after a capture's completion its JPEG reaches the reader. */
    static final long JPEG_ENCODING_MILLIS = 200;

    static final Map<Surface, ImageReader> readers = new HashMap<>();
    static final Map<ImageReader, Image> frames = new HashMap<>();

    /** Registers camera "0" (back, flash) and camera "1" (front, no flash), once. */
    public static void install(Context context) throws Exception {
        CameraManager cameras = context.getSystemService(CameraManager.class);
        if (cameras.getCameraIdList().length > 0) return;
        ShadowCameraManager manager = Shadow.extract(cameras);
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90, true,
                new Size(1600, 1200), new Size(1280, 720), new Size(640, 480)));
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270, false,
                new Size(1280, 960), new Size(640, 360)));
    }

    static CameraCharacteristics characteristics(int facing, int orientation, boolean flash, Size... jpegSizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : jpegSizes) {
            map.addOutputSize(HAL_JPEG, size);
        }
        for (Size size : new Size[]{new Size(1440, 1080), new Size(1280, 960), new Size(1280, 720),
                new Size(640, 480), new Size(640, 360)}) {
            map.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    /**
     * A plain picture: a sky-blue frame with a darker square in the middle. The requested JPEG
     * orientation goes into the EXIF header, as cameras that do not turn the pixels do.
     */
    static byte[] jpegFrame(int width, int height, int degrees) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 170, 220));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 80, 120));
        int side = Math.min(width, height) / 2;
        new Canvas(bitmap).drawRect((width - side) / 2f, (height - side) / 2f, (width + side) / 2f, (height + side) / 2f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (degrees == 0) return out.toByteArray();
        try {
            File file = File.createTempFile("frame", ".jpg");
            Files.write(file.toPath(), out.toByteArray());
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(
                    degrees == 90 ? ExifInterface.ORIENTATION_ROTATE_90
                    : degrees == 180 ? ExifInterface.ORIENTATION_ROTATE_180 : ExifInterface.ORIENTATION_ROTATE_270));
            exif.saveAttributes();
            byte[] jpeg = Files.readAllBytes(file.toPath());
            file.delete();
            return jpeg;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces Robolectric's ImageReader natives: each reader gets a plain surface, kept so that a
     * capture can find the reader it targets, and acquireNextImage hands out the captured frame.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class ReaderShadow {
        @RealObject ImageReader reader;

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = new Surface();
            synchronized (readers) {
                readers.put(surface, reader);
            }
            return surface;
        }

        @Implementation
        protected Image acquireNextImage() {
            synchronized (readers) {
                Image frame = frames.remove(reader);
                // Unlike Android's ImageReader, which returns null when no new image is available,
                // this throws, and it never limits how many images are held at once.
                if (frame == null) throw new IllegalStateException("No frame is waiting");
                return frame;
            }
        }
    }

    /** A session's callbacks go to the caller's looper when no handler is given, as on a device. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class DeviceShadow extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        @RealObject CameraCaptureSession session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler callbackHandler = handler != null ? handler : new Handler(Looper.myLooper());
            // Only onCaptureCompleted runs, never onCaptureStarted, and its result holds empty
            // metadata, so result keys read as null where a device would report them.
            Runnable complete = () -> callbackHandler.post(() -> callback.onCaptureCompleted(
                    session, request, new TotalCaptureResult(new CameraMetadataNative(), 0)));
            ImageReader target = null;
            synchronized (readers) {
                for (Surface surface : request.getTargets()) {
                    if (readers.containsKey(surface)) target = readers.get(surface);
                }
            }
            if (target == null) {
                complete.run();
                return 0;
            }
            ImageReader reader = target;
            synchronized (readers) {
                Integer degrees = request.get(CaptureRequest.JPEG_ORIENTATION);
                // One frame is kept per reader, so a second capture before the first is acquired
                // replaces it, whereas ImageReader queues several images up to its maximum.
                frames.put(reader, new JpegImage(reader.getWidth(), reader.getHeight(), degrees == null ? 0 : degrees));
            }
            // A camera reports the capture before its JPEG is encoded: the listener gets the image
            // on its own executor a little later.
            Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            complete.run();
            callbackHandler.postDelayed(() -> executor.execute(() -> listener.onImageAvailable(reader)), JPEG_ENCODING_MILLIS);
            // Always 0, where a device returns a distinct capture sequence ID for each call.
            return 0;
        }
    }

    static class JpegImage extends Image {
        final int width, height;
        final ByteBuffer jpeg;

        JpegImage(int width, int height, int degrees) {
            this.width = width;
            this.height = height;
            this.jpeg = ByteBuffer.wrap(jpegFrame(width, height, degrees));
        }

        @Override public int getFormat() { return android.graphics.ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * Always 0, where a camera image carries its capture timestamp.
         */
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * Does nothing, so the buffer stays readable, whereas Android's Image throws
         * IllegalStateException on use after close.
         */
        @Override public void close() {}

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return jpeg; }
            }};
        }
    }
}
