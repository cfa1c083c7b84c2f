/*
 * Builds the essay camera screen and runs its CameraX preview and still capture. The owning
 * activity wires click handlers through onClick, pushes its state into render and renderPhotos,
 * and calls start and stop around use of the camera. start binds a preview and an ImageCapture to
 * the activity's lifecycle, after which takePhoto writes images to files. The batch flag switches
 * between a multi-page mode with next, end and a photo strip and a single-capture mode that hides
 * those controls. A request counter lets stop cancel a start whose camera provider has not arrived
 * yet.
 */
package com.cyrotor.secretary.ui.essay;

import android.Manifest;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CameraAccess;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class EssayCaptureView {

    final View root;

    private final LockedActivity activity;
    private final boolean batch;
    private final PreviewView finder;
    /**
     * Set by start and cleared by stop; a non-null capture means the camera is bound and ready for
     * takePhoto.
     */
    private ProcessCameraProvider provider;
    private Preview preview;
    private ImageCapture capture;
    /**
     * Incremented by each start and stop; a provider callback whose captured value no longer
     * matches is ignored.
     */
    private int request;

    EssayCaptureView(LockedActivity activity, boolean batch) {
        this.activity = activity;
        this.batch = batch;
        root = LayoutInflater.from(activity).inflate(R.layout.view_essay_capture, null, false);
        finder = root.findViewById(R.id.essayCapturePreview);
        finder.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        finder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        for (int action : new int[]{R.id.essayCaptureGrade, R.id.essayCaptureGallery, R.id.essayCaptureEnd}) {
            ActionUi.text(root.findViewById(action));
        }
        ((TextView) root.findViewById(R.id.essayCaptureTitle)).setText(
                batch ? R.string.essay_review_new : R.string.essay_review_camera);
        // INVISIBLE rather than GONE keeps the button's layout space in single-capture mode.
        root.findViewById(R.id.essayCaptureEnd).setVisibility(batch ? View.VISIBLE : View.INVISIBLE);
        View next = root.findViewById(R.id.essayCaptureNext);
        ActionUi.primary(next);
        next.setVisibility(batch ? View.VISIBLE : View.INVISIBLE);
        View shutter = root.findViewById(R.id.essayCaptureShutter);
        ActionUi.icon(shutter);
        shutter.setBackgroundResource(R.drawable.bg_tool_create);
        ActionUi.card(shutter);
        shutter.setClipToOutline(true);
    }

    void onClick(int id, View.OnClickListener action) {
        root.findViewById(id).setOnClickListener(action);
    }

    void requestCameraAccess(
            ActivityResultLauncher<String> camera, ActivityResultLauncher<Intent> settings) {
        // When CameraAccess reports that the runtime prompt can no longer help, the confirm button
        // opens the settings screen instead of requesting CAMERA.
        boolean settingsOnly = CameraAccess.requiresSettings(activity);
        ConfirmAction.ask(
                activity, activity.getString(R.string.essay_camera_permission_title),
                activity.getString(R.string.essay_camera_permission_message),
                activity.getString(settingsOnly
                        ? R.string.permission_open_settings : R.string.essay_camera_permission_request),
                ConfirmAction.Role.PRIMARY, () -> ExternalActivity.launch(
                        activity, R.string.camera_unavailable, () -> {
                            if (settingsOnly) settings.launch(CameraAccess.settingsIntent(activity));
                            else camera.launch(Manifest.permission.CAMERA);
                        }));
    }

    void render(boolean locked, boolean permission, boolean empty, boolean hasGrade, boolean hasPhotos,
                boolean adding, String grade, String counter) {
        View shutter = root.findViewById(R.id.essayCaptureShutter);
        // With permission, the shutter also waits until the camera is bound; without it, the
        // shutter stays enabled and its description names the permission request.
        shutter.setEnabled(!locked && empty && (!permission || capture != null));
        shutter.setAlpha(shutter.isEnabled() ? 1f : .45f);
        shutter.setContentDescription(activity.getString(
                permission ? R.string.essay_review_camera : R.string.essay_camera_permission_request));
        TextView grade_ = root.findViewById(R.id.essayCaptureGrade);
        grade_.setText(grade);
        grade_.setEnabled(!locked && !adding);
        View next_ = root.findViewById(R.id.essayCaptureNext);
        next_.setEnabled(!locked && !adding && hasGrade);
        next_.setAlpha(next_.isEnabled() ? 1f : .45f);
        View end = root.findViewById(R.id.essayCaptureEnd);
        // End is allowed with no photos, or with photos once a grade is chosen.
        end.setEnabled(!locked && !adding && (!hasPhotos || hasGrade));
        end.setContentDescription(hasPhotos
                ? activity.getString(R.string.essay_review_capture_end_description) : null);
        root.findViewById(R.id.essayCaptureGallery)
                .setEnabled(!locked && !adding && (!batch || empty));
        LinearLayout photos = root.findViewById(R.id.essayCapturePhotos);
        for (int index = 0; index < photos.getChildCount(); index++) {
            photos.getChildAt(index).setEnabled(!locked && !adding);
        }
        ((TextView) root.findViewById(R.id.essayCaptureStatus)).setText(counter);
    }

    void renderPhotos(
            int size, BiConsumer<Integer, ImageView> bind, IntConsumer edit) {
        if (!batch) return;
        HorizontalScrollView scroll = root.findViewById(R.id.essayCapturePhotoStrip);
        LinearLayout photos = root.findViewById(R.id.essayCapturePhotos);
        // Compared before EssayPhotoStrip.render changes the child count, so an added page is
        // detected and, once laid out, the strip scrolls to its end.
        boolean added = size > photos.getChildCount();
        EssayPhotoStrip.render(scroll, size, bind, edit,
                index -> activity.getString(R.string.essay_review_capture_edit_page, index + 1),
                index -> false);
        if (added) scroll.post(() -> scroll.smoothScrollTo(photos.getWidth(), 0));
    }

    void start(Runnable ready, Runnable failed) {
        // Already bound, so repeated calls do not rebind.
        if (capture != null) return;
        int current = ++request;
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(activity);
        providerFuture.addListener(() -> {
            // Drops a callback superseded by stop or a later start, or one that arrives while the
            // activity is going away.
            if (current != request || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                provider = providerFuture.get();
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(finder.getSurfaceProvider());
                ImageCapture image = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();
                provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, image);
                // capture is set only after binding succeeds, so render and takePhoto never see a
                // half-started camera.
                capture = image;
                ready.run();
            } catch (Exception issue) {
                Log.w("EssayCapture", "Camera initialization failed", issue);
                // stop clears the partly set state and unbinds the preview if the provider was
                // obtained.
                stop();
                failed.run();
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    void takePhoto(File destination, Consumer<File> saved, Runnable failed) {
        // Fails at once when the camera is not bound or the preview has no display, because the
        // target rotation is read from that display.
        if (capture == null || finder.getDisplay() == null) {
            failed.run();
            return;
        }
        capture.setTargetRotation(finder.getDisplay().getRotation());
        capture.takePicture(
                new ImageCapture.OutputFileOptions.Builder(destination).build(),
                ContextCompat.getMainExecutor(activity),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults output) {
                        saved.accept(destination);
                    }

                    @Override
                    public void onError(ImageCaptureException issue) {
                        Log.w("EssayCapture", "Photo capture failed", issue);
                        failed.run();
                    }
                });
    }

    void stop() {
        // Incremented first so a start still waiting for its provider is discarded.
        request++;
        if (provider != null && preview != null) {
            ImageCapture image = capture;
            // The capture use case is unbound as well when it was bound.
            if (image == null) provider.unbind(preview);
            else provider.unbind(preview, capture);
        }
        preview = null;
        capture = null;
    }
}
