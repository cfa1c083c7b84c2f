/*
 * Runs a full-screen editor for one essay photo, where the user can rotate the image, crop it and
 * then save it, or ask for a retake or a delete. The caller passes a source path and four positive
 * size limits as extras. The source is copied into a private working file in the cache, and rotate
 * and crop act only on that copy. The working file's path and the crop bounds go into the saved
 * state, so a recreated activity reuses them instead of copying again. Each exit returns a
 * distinct result code, and a cropped save also returns the new file path under EXTRA_FILE.
 */
package com.cyrotor.secretary.ui.essay;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class EssayPhotoEditorActivity extends LockedActivity {
  public static final String EXTRA_FILE = "photoFile";
  public static final String EXTRA_MAX_UPLOAD_BYTES = "essayMaxUploadBytes";
  public static final String EXTRA_MAX_PIXELS = "essayMaxPixels";
  public static final String EXTRA_MAX_DIMENSION = "essayMaxDimension";
  public static final String EXTRA_MAX_NORMALIZED_BYTES = "essayMaxNormalizedBytes";
  /**
   * Retake and delete take codes from RESULT_FIRST_USER upward, so the caller can tell them apart
   * from RESULT_OK and RESULT_CANCELED.
   */
  public static final int RESULT_RETAKE = RESULT_FIRST_USER;
  public static final int RESULT_DELETE = RESULT_FIRST_USER + 1;

  /**
   * Built once in onCreate from the intent extras and passed to every decode, rotate and crop
   * step.
   */
  private EssayImageFiles.Limits imageLimits;
  /**
   * Private copy that the user edits; it is replaced on each rotate and deleted in onDestroy
   * unless the activity is only being recreated.
   */
  private File workingFile;
  private File resultFile;
  private EssayPhotoCropView cropView;

  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    setContentView(R.layout.activity_essay_photo_editor);
    // Edge-to-edge layout: the root view is padded by the safe insets and then consumes them, so
    // the children get no inset handling of their own.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.essayPhotoEditorRoot), (view, windowInsets) -> {
      final Insets insets = ActionUi.safeInsets(windowInsets);
      view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    final String workingPath = getIntent().getStringExtra(EXTRA_FILE);
    final long maxUpload = getIntent().getLongExtra(EXTRA_MAX_UPLOAD_BYTES, 0L);
    final long maxPixels = getIntent().getLongExtra(EXTRA_MAX_PIXELS, 0L);
    final int maxDimension = getIntent().getIntExtra(EXTRA_MAX_DIMENSION, 0);
    final int maxNormalized = getIntent().getIntExtra(EXTRA_MAX_NORMALIZED_BYTES, 0);
    // A zero default means the extra is missing, so the editor closes at once when any limit or
    // the path is absent.
    if (workingPath == null || maxUpload <= 0L || maxPixels <= 0L || maxDimension <= 0 || maxNormalized <= 0) {
      finish();
      return;
    }
    imageLimits = new EssayImageFiles.Limits(maxUpload, maxPixels, maxDimension, maxNormalized);
    try {
      final File sourceFile = new File(workingPath);
      // A saved path is trusted only if the file still exists; if the cache was cleared, a fresh
      // copy is made from the source.
      workingFile = savedInstanceState == null ? null : savedInstanceState.getString("workingFile") == null
          ? null : new File(savedInstanceState.getString("workingFile"));
      final boolean restoring = workingFile != null && workingFile.isFile();
      if (!restoring) {
        workingFile = new File(getCacheDir(), "essay/editor-" + UUID.randomUUID() + ".jpg");
        final File parent = workingFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
          throw new IOException(SecretaryApp.copy("ui_essayphotoeditor_copy_001"));
        }
        // Copying keeps the caller's source file untouched until a crop is saved; the random UUID
        // name stops two editors from sharing one working file.
        Files.copy(sourceFile.toPath(), workingFile.toPath());
      }
      cropView = new EssayPhotoCropView(this, workingFile, imageLimits);
      // Saved crop bounds are applied only when the same working file is restored, since they were
      // measured on that image.
      if (restoring) cropView.restoreCrop(savedInstanceState.getFloatArray("cropBounds"));
      ((FrameLayout) findViewById(R.id.essayCropContainer)).addView(cropView,
          new FrameLayout.LayoutParams(-1, -1));
    } catch (final IOException e) {
      AppNotice.show(this, getString(R.string.essay_review_image_invalid), true);
      finish();
      return;
    }
    findViewById(R.id.essayPhotoEditorBack).setOnClickListener(view -> finish());
    findViewById(R.id.essayPhotoRotate).setOnClickListener(view -> rotate());
    findViewById(R.id.essayPhotoCropSave).setOnClickListener(view -> saveCrop());
    findViewById(R.id.essayPhotoReset).setOnClickListener(view -> cropView.resetCrop());
    ActionUi.primary(findViewById(R.id.essayPhotoRotate));
    ActionUi.primary(findViewById(R.id.essayPhotoReset));
    ActionUi.primary(findViewById(R.id.essayPhotoCropSave));
    findViewById(R.id.essayPhotoMore).setOnClickListener(view -> ConfirmAction.menu(view,
        ConfirmAction.Action.of(
            getString(R.string.essay_review_retake), ConfirmAction.Role.SECONDARY,
            () -> finishWith(RESULT_RETAKE)
        ),
        ConfirmAction.Action.of(
            getString(R.string.essay_review_delete), ConfirmAction.Role.DESTRUCTIVE,
            () -> finishWith(RESULT_DELETE)
        )
    ));
  }

  private void rotate() {
    try {
      // The rotated image is written to a new file before the old one is deleted, so a failed
      // rotate leaves the current working file and view as they were.
      final File rotated = EssayImageFiles.rotate(this, workingFile, 90, imageLimits);
      workingFile.delete();
      workingFile = rotated;
      cropView.setBitmap(EssayImageFiles.decode(workingFile, imageLimits));
    } catch (final IOException e) {
      AppNotice.show(this, getString(R.string.essay_review_image_invalid), true);
    }
  }

  private void saveCrop() {
    try {
      // The saved crop goes to a separate result file that the caller then owns; the working file
      // is still deleted in onDestroy.
      resultFile = cropView.saveCrop(workingFile);
      setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE, resultFile.getAbsolutePath()));
      finish();
    } catch (final IOException e) {
      AppNotice.show(this, getString(R.string.essay_review_image_invalid), true);
    }
  }

  private void finishWith(final int result) {
    setResult(result);
    finish();
  }

  @Override protected void onSaveInstanceState(final Bundle outState) {
    if (workingFile != null) outState.putString("workingFile", workingFile.getAbsolutePath());
    if (cropView != null) outState.putFloatArray("cropBounds", cropView.savedCrop());
    super.onSaveInstanceState(outState);
  }

  @Override protected void onDestroy() {
    // isChangingConfigurations keeps the file through a rotation or other recreation, because
    // onSaveInstanceState has stored its path for the new instance.
    if (workingFile != null && !isChangingConfigurations()) workingFile.delete();
    super.onDestroy();
  }
}
