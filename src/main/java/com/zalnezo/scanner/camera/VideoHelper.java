/*
 * Records MP4 video with sound by adding a MediaRecorder's input surface to a CameraHelper session
 * next to the preview. startRecording prepares a recorder, stores it in mediaRecorder and restarts
 * the session with its surface; the recorder starts from the session's onStarted callback on the
 * camera background thread. stopRecording switches back to a preview-only session, then
 * finishRecording stops, releases and reports the take. mediaRecorder also identifies the current
 * take: listeners and callbacks holding an older recorder compare against it and do nothing.
 */
package com.zalnezo.scanner.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Video mode helper.
 * Previews through a CameraHelper and records MP4 video with sound through MediaRecorder into the
 * app's movies folder. A recording stops by itself after MAX_DURATION_MS.
 */
public class VideoHelper {

    private static final String TAG = "VideoHelper";
    /**
     * After this much recording the info listener below notifies the callback and calls
     * stopRecording.
     */
    private static final int MAX_DURATION_MS = 60_000;
    private static final int VIDEO_BIT_RATE = 8_000_000;
    private static final int VIDEO_FRAME_RATE = 30;

    public interface VideoStateCallback {
        void onCameraReady();
        void onRecordingStarted(File file);
        void onRecordingStopped(File file, long durationMs);
        void onRecordingError(String error);
        void onMaxDurationReached(File file);
    }

    private final Context context;
    private final CameraHelper camera;
    private VideoStateCallback stateCallback;

    /**
     * Non-null from startRecording until finishRecording, including the wait before
     * recorder.start(); recording turns true only after start succeeds.
     */
    private volatile MediaRecorder mediaRecorder;
    private File videoFile;
    private volatile boolean recording = false;
    private long recordingStartMs;

    public VideoHelper(Context context) {
        this.context = context;
        this.camera = new CameraHelper(context);
        camera.setStateCallback(new CameraHelper.CameraStateCallback() {
            @Override
            public void onCameraOpened() {
                if (stateCallback != null) stateCallback.onCameraReady();
            }

            @Override
            public void onCameraClosed() {}

            @Override
            public void onCameraError(String error) {
                // A camera error ends any take first, so its file is kept or deleted before the
                // error is passed on.
                finishRecording();
                reportError(error);
            }
        });
    }

    public void setStateCallback(VideoStateCallback callback) {
        this.stateCallback = callback;
    }

    public void startBackgroundThread() {
        camera.startBackgroundThread();
    }

    public void stopBackgroundThread() {
        camera.stopBackgroundThread();
    }

    public void initialize(TextureView view) {
        camera.initialize(view);
    }

    public boolean isRecording() {
        return recording;
    }

    public long getRecordingDurationMs() {
        // Example: started at elapsedRealtime 100000 and read at 112500, the result is 12500 ms; 0
        // while not recording.
        return recording ? SystemClock.elapsedRealtime() - recordingStartMs : 0;
    }

    /**
     * Prepares the recorder and restarts the session with its surface; onRecordingStarted follows
     * once frames reach it.
     */
    public void startRecording() {
        // Checking mediaRecorder, not recording, also blocks a second call while the first waits
        // for its session.
        if (mediaRecorder != null) return; // already recording or starting
        File file = CameraHelper.newMediaFile(context, Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
        try {
            MediaRecorder recorder = createRecorder(file);
            mediaRecorder = recorder;
            videoFile = file;
            camera.startSession(recorder.getSurface(), () -> {
                // closeCamera or a camera error may have finished this take before the session
                // came up; the recorder is then already released.
                if (recorder != mediaRecorder) return; // stopped meanwhile
                try {
                    recorder.start();
                } catch (RuntimeException e) {
                    finishRecording();
                    reportError("Recorder failed to start");
                    return;
                }
                // Set only after start succeeds, so stopRecording and the duration treat a pending
                // start as not recording.
                recordingStartMs = SystemClock.elapsedRealtime();
                recording = true;
                Log.i(TAG, "Recording started: " + file.getAbsolutePath());
                if (stateCallback != null) stateCallback.onRecordingStarted(file);
            });
        } catch (IOException | CameraAccessException | RuntimeException e) {
            // If createRecorder threw, mediaRecorder is still null and finishRecording does
            // nothing, hence the explicit delete; after a startSession failure finishRecording
            // already deleted the file.
            finishRecording();
            file.delete();
            reportError(e.getMessage());
        }
    }

    public void stopRecording() {
        // A pending start is not stopped here; closeCamera or an error ends it.
        if (!recording) return;
        try {
            // Back to preview only, so no more frames go to the recorder
            camera.startSession(null, null);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, "Could not restart preview", e);
        }
        finishRecording();
    }

    /**
     * Stops any recording (its file is kept and reported) and closes the camera. Safe to call
     * when nothing was started.
     */
    public void closeCamera() {
        camera.closeCamera();
        finishRecording();
    }

    private MediaRecorder createRecorder(File file) throws IOException, CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = CameraHelper.findCamera(manager);
        if (cameraId == null) throw new IOException("No camera found");
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        // Sizes are taken from MediaRecorder's supported outputs, so the video size can differ
        // from the preview size.
        Size size = CameraHelper.chooseSize(characteristics, MediaRecorder.class);
        Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs sources, then output format, then encoding settings, then output
            // file and prepare; out of order it throws IllegalStateException, which the catch
            // handles.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            recorder.setVideoSize(size.getWidth(), size.getHeight());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The sensor's mounting angle, 0 if unknown, becomes the file's rotation hint.
            recorder.setOrientationHint(sensorOrientation != null ? sensorOrientation : 0);
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setOnInfoListener((mr, what, extra) -> {
                // Events from a recorder that is no longer current are ignored.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mr == mediaRecorder) {
                    Log.i(TAG, "Maximum duration reached");
                    if (stateCallback != null) stateCallback.onMaxDurationReached(videoFile);
                    stopRecording();
                }
            });
            recorder.setOnErrorListener((mr, what, extra) -> {
                Log.e(TAG, "Recorder error " + what + "/" + extra);
                if (mr == mediaRecorder) stopRecording();
            });
            // The file is opened here and handed over as a descriptor, which the recorder keeps
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                recorder.setOutputFile(out.getFD());
                recorder.prepare();
            }
            return recorder;
        } catch (IOException | RuntimeException e) {
            // Any setup failure releases the recorder before the exception reaches startRecording.
            recorder.release();
            throw e;
        }
    }

    /**
     * Stops and releases the recorder. A finished recording is reported with its duration; a
     * failed or never started one has its file deleted.
     */
    private synchronized void finishRecording() {
        // Reached from the caller's thread and from the camera background thread, so both enter
        // one at a time and a second call finds mediaRecorder null.
        MediaRecorder recorder = mediaRecorder;
        if (recorder == null) return;
        File file = videoFile;
        boolean wasRecording = recording;
        boolean saved = wasRecording;
        // Read before recording is cleared, since getRecordingDurationMs returns 0 once it is
        // false.
        long durationMs = getRecordingDurationMs();
        mediaRecorder = null;
        videoFile = null;
        recording = false;

        // stop runs only on a started recorder; if stop throws, the take counts as unsaved and its
        // file is deleted.
        if (saved) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Recorder stop failed", e);
                saved = false;
            }
        }
        recorder.release();
        if (saved) {
            Log.i(TAG, "Recording saved: " + file.getAbsolutePath() + " (" + durationMs + " ms)");
            if (stateCallback != null) stateCallback.onRecordingStopped(file, durationMs);
        } else {
            // A take that never started is deleted without an error; only a started take whose
            // stop failed reports "Recording failed".
            file.delete();
            if (wasRecording) reportError("Recording failed");
        }
    }

    private void reportError(String error) {
        Log.e(TAG, "Video error: " + error);
        if (stateCallback != null) stateCallback.onRecordingError(error);
    }
}
