/*
 * Shows one material, chosen by the id in the launching intent, with its text for a chosen
 * version, a version history list, and actions to process, download or delete it, or to retry a
 * failed review. onCreate checks the session and id, wires the controls and calls load. load runs
 * on a single background executor: when nothing is shown yet it first renders a local-only read,
 * then fetches from the network and hands the results to render and renderVersions on the UI
 * thread. The loadVersion counter is shared by load and the version picker so that superseded
 * responses are dropped. While the material is pending review or reviewing, render schedules
 * another load every three seconds through the main-thread handler, and onDestroy clears that
 * handler and shuts the executor down.
 */
package com.cyrotor.secretary.ui.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.MaterialDto;
import com.cyrotor.secretary.network.dto.MaterialReadDto;
import com.cyrotor.secretary.network.dto.MaterialVersionDto;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.session.ToolLocalStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DisplayText;
import com.cyrotor.secretary.ui.home.HomeActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MaterialDetailActivity extends LockedActivity {
	/**
	 * A single thread, so background requests run one at a time in the order they were submitted.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * Main-thread handler used only to schedule review polling; load removes its pending callbacks
	 * before each request.
	 */
	private final Handler refresh = new Handler(Looper.getMainLooper());
	private SessionStore session;
	private MaterialDto material;
	private List<MaterialVersionDto> materialVersions = List.of();
	private String materialId;
	/**
	 * Stays null until the first render or a restored state; render then sets it to the version
	 * actually read, or to the latest version.
	 */
	private Integer selectedVersion;
	/**
	 * A request counter, not a material version: each load or loadVersion call increments it, and
	 * a response is applied only if the counter still matches.
	 */
	private int loadVersion;
	private boolean deleting;
	private boolean reviewing;
	private boolean versionsExpanded;

	public static void open(Context context, String materialId) {
		context.startActivity(intent(context, materialId));
	}

	public static Intent intent(Context context, String materialId) {
		// The extra key must match the one onCreate reads.
		return new Intent(context, MaterialDetailActivity.class).putExtra("materialId", materialId);
	}

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		session = new SessionStore(this);
		materialId = getIntent().getStringExtra("materialId");
		// Finishing before setContentView means no views exist and no load starts for a logged-out
		// session or a missing or blank id.
		if (!session.isLoggedIn() || materialId == null || materialId.isBlank()) {
			finish();
			return;
		}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		setContentView(R.layout.activity_material_detail);
		// With decor fitting turned off, the root pads itself by the safe insets and consumes them
		// so that child views do not apply them a second time.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.materialDetailRoot), (v, insets) -> {
			Insets bars = ActionUi.safeInsets(insets);
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		versionsExpanded = state != null && state.getBoolean("versionsExpanded");
		// The key is checked because onSaveInstanceState writes selectedVersion only when it is
		// non-null.
		if (state != null && state.containsKey("selectedVersion")) selectedVersion = state.getInt("selectedVersion");
		findViewById(R.id.versionsHead).setOnClickListener(v -> {
			// Uses the same condition under which renderVersions shows and enables the header, so
			// the list cannot be opened without a history to show.
			if (material == null || !material.status().usable() || materialVersions.size() < 2) return;
			versionsExpanded = !versionsExpanded;
			findViewById(R.id.versionList).setVisibility(versionsExpanded ? View.VISIBLE : View.GONE);
			((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, versionsExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down, 0);
		});
		ActionUi.icon(findViewById(R.id.backButton)); ActionUi.icon(findViewById(R.id.moreButton));
		findViewById(R.id.backButton).setOnClickListener(v -> finish());
		// The material name for the delete prompt is read when the button is clicked; before
		// anything is loaded it is empty.
		findViewById(R.id.moreButton).setOnClickListener(v -> ConfirmAction.choose(this, getString(R.string.more),
				ConfirmAction.Action.of(getString(R.string.material_download), ConfirmAction.Role.SECONDARY, this::download),
				ConfirmAction.Action.of(getString(R.string.material_delete), ConfirmAction.Role.DESTRUCTIVE, getString(R.string.material_delete_q, material == null ? "" : material.sourceName()), this::deleteMaterial)));
		ActionUi.primary(findViewById(R.id.retryButton));
		findViewById(R.id.retryButton).setOnClickListener(v -> load());
		findViewById(R.id.editButton).setOnClickListener(v -> processMaterial());
		load();
	}

	private void load() {
		// Captured on the UI thread so that a later change to selectedVersion does not alter this
		// request.
		Integer version = selectedVersion;
		// For example, load takes request 5, then the user taps a version row, which takes 6; the
		// result of request 5 then fails the equality check and is discarded.
		int request = ++loadVersion;
		boolean restore = material == null;
		refresh.removeCallbacksAndMessages(null);
		// The spinner replaces the content only when nothing is shown; a poll or refresh of
		// visible content updates it in place.
		if (restore || findViewById(R.id.detailScroll).getVisibility() != View.VISIBLE) {
			findViewById(R.id.detailProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.detailScroll).setVisibility(View.GONE);
		}
		findViewById(R.id.detailError).setVisibility(View.GONE);
		io.execute(() -> {
			// Runs synchronously on the executor before the network calls, so cached content can
			// appear while the fetch is still in progress.
			if (restore) restoreDetail(request, version);
			try { var api = session.api();
				MaterialDto value = api.material(materialId);
				// Text is requested only for usable materials; otherwise read stays null and
				// render shows the status reason instead.
				MaterialReadDto read = value.status().usable() ? api.readMaterial(materialId, version) : null;
				// Passes the versions already held, so the list is not emptied while fresh history
				// is still being fetched.
				runOnUiThread(() -> { if (request == loadVersion) render(value, read, materialVersions); });
				if (!value.status().usable()) return;
				try {
					// A failure to fetch the history is only logged, leaving the rendered detail
					// in place.
					List<MaterialVersionDto> versions = api.materialVersions(materialId);
					runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && request == loadVersion) renderVersions(versions); });
				} catch (Exception error) {
					Log.w("MaterialDetail", "Could not refresh version history", error);
				}
			} catch (Exception error) { boolean unavailable = error instanceof ApiClient.ApiErrorException api && Set.of(403, 404, 410).contains(api.httpStatus());
				runOnUiThread(() -> { if (isFinishing() || isDestroyed() || request != loadVersion) return; findViewById(R.id.detailProgress).setVisibility(View.GONE); if (material != null && !unavailable) { pollWhileInReview(material); return; } findViewById(R.id.detailError).setVisibility(View.VISIBLE); findViewById(R.id.detailScroll).setVisibility(View.GONE); findViewById(R.id.materialActionBar).setVisibility(View.GONE); }); }
		});
	}

	/**
	 * Uses the API in local-reads-only mode, and each secondary read degrades on failure: missing
	 * text becomes null and missing history becomes an empty list; if the material itself cannot
	 * be read, nothing is rendered. It renders only while nothing is shown and the request is
	 * current, so a network result that arrives first is kept.
	 */
	private void restoreDetail(int request, Integer version) { try { var api = session.api().localReadsOnly();
			MaterialDto value = api.material(materialId); MaterialReadDto read = null; try { if (value.status().usable()) read = api.readMaterial(materialId, version); } catch (Exception ignored) { }
			List<MaterialVersionDto> versions; try { versions = api.materialVersions(materialId); } catch (Exception ignored) { versions = List.of(); }
			// Final copies that the lambda can capture.
			MaterialReadDto cachedRead = read; List<MaterialVersionDto> cachedVersions = versions;
			runOnUiThread(() -> { if (request == loadVersion && material == null) render(value, cachedRead, cachedVersions); }); } catch (Exception ignored) { } }

	private void render(MaterialDto value, MaterialReadDto read, List<MaterialVersionDto> versions) {
		if (isFinishing() || isDestroyed()) return;
		// The selected version follows what was actually read; without a read it falls back to the
		// latest version.
		material = value; selectedVersion = read == null ? value.latestVersion() : read.version();
		((TextView) findViewById(R.id.headerTitle)).setText(R.string.material_detail_title);
		((TextView) findViewById(R.id.titleText)).setText(DisplayText.cleanTechnical(value.sourceName()));
		((TextView) findViewById(R.id.metaText)).setText(meta(value));
		String content = read == null ? value.statusReason() : read.text();
		TextView body = findViewById(R.id.contentText);
		body.setText(content.isBlank() ? getString(R.string.material_no_content) : content);
		body.setTextColor(getColor(content.isBlank() ? R.color.muted : R.color.ink));
		styleActions(); renderVersions(versions);
		// A one-shot request to go straight to processing: the extra is removed so later renders
		// do not repeat it, and this screen closes instead of showing the detail.
		if (value.status().usable() && getIntent().getBooleanExtra("editMaterial", false)) { getIntent().removeExtra("editMaterial"); processMaterial(); finish(); return; }
		findViewById(R.id.detailProgress).setVisibility(View.GONE); findViewById(R.id.detailError).setVisibility(View.GONE); findViewById(R.id.detailScroll).setVisibility(View.VISIBLE);
		pollWhileInReview(value);
	}

	private void pollWhileInReview(MaterialDto value) {
		// Skipped when the tool store reports offline; load itself clears earlier pending polls
		// before it runs.
		if (!new ToolLocalStore(session).offline() && (value.status() == MaterialDto.Status.PENDING_REVIEW || value.status() == MaterialDto.Status.REVIEWING)) refresh.postDelayed(this::load, 3_000);
	}

	private void styleActions() {
		ActionUi.primary(findViewById(R.id.editButton));
		// For an unusable material the action bar appears only for REVIEW_FAILED, the button turns
		// into a review retry, and it stays disabled while a review request is in flight.
		if (!material.status().usable()) { boolean retry = material.status() == MaterialDto.Status.REVIEW_FAILED; findViewById(R.id.materialActionBar).setVisibility(retry ? View.VISIBLE : View.GONE); ((TextView) findViewById(R.id.editButton)).setText(R.string.material_review_retry); findViewById(R.id.editButton).setEnabled(retry && !reviewing); return; }
		findViewById(R.id.materialActionBar).setVisibility(View.VISIBLE); findViewById(R.id.editButton).setEnabled(true); ((TextView) findViewById(R.id.editButton)).setText(R.string.material_process);
	}

	private void processMaterial() {
		if (material == null) return;
		// The reviewing flag blocks a second submission; on success, load re-reads the material to
		// pick up its new status.
		if (!material.status().usable()) { if (material.status() == MaterialDto.Status.REVIEW_FAILED && !reviewing) {
			reviewing = true;
			findViewById(R.id.editButton).setEnabled(false);
			io.execute(() -> {
				try {
					session.api().reviewMaterial(materialId);
					runOnUiThread(() -> {
						reviewing = false;
						load();
					});
				} catch (Exception ignored) {
					runOnUiThread(() -> {
						reviewing = false;
						findViewById(R.id.editButton).setEnabled(true);
						AppNotice.show(this, getString(R.string.material_review_request_failed), true);
					});
				}
			});
		} return; }
		// When the shown version differs from the latest, the draft asks about that version; on
		// the latest version, TXT, MARKDOWN and DOCX formats get an edit prompt, and any other
		// format gets an empty draft.
		String draft = selectedVersion != material.latestVersion() ? getString(R.string.material_version_request, DisplayText.materialVersion(this, selectedVersion))
				: editable(material.format()) ? getString(R.string.material_edit_prompt) : "";
		HomeActivity.openSecretaryDraft(this, "MATERIAL", materialId, material.sourceName(), draft);
	}

	private void renderVersions(List<MaterialVersionDto> versions) {
		// Holds its own copy, so later reads of the field (the toggle check, version re-renders)
		// see a fixed list.
		materialVersions = List.copyOf(versions);
		// History is offered only for a usable material with more than one version; otherwise the
		// header is styled as a status and disabled.
		boolean historyAvailable = material.status().usable() && versions.size() > 1;
		TextView head = findViewById(R.id.versionsHead); head.setVisibility(historyAvailable ? View.VISIBLE : View.GONE); head.setText(DisplayText.materialVersion(this, selectedVersion)); head.setContentDescription(historyAvailable ? getString(R.string.material_version_selector, head.getText()) : head.getText());
		if (historyAvailable) ActionUi.row(head); else ActionUi.status(head); head.setEnabled(historyAvailable);
		LinearLayout list = findViewById(R.id.versionList); list.removeAllViews(); list.setVisibility(historyAvailable && versionsExpanded ? View.VISIBLE : View.GONE);
		head.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, historyAvailable ? (versionsExpanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down) : 0, 0);
		// Version 0 is labelled as the original and the others as generated with their number; the
		// selected row is bold, in ink colour, checked, and given a selected state description for
		// accessibility.
		for (int i = 0; i < versions.size(); i++) { MaterialVersionDto value = versions.get(i); int version = value.version(); TextView row = new TextView(this);
			row.setText(version == 0 ? getString(R.string.material_version_original) : getString(R.string.material_version_generated) + " · " + DisplayText.materialVersion(this, version)); row.setTextColor(getColor(version == selectedVersion ? R.color.ink : R.color.muted)); row.setTypeface(row.getTypeface(), version == selectedVersion ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL); row.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, version == selectedVersion ? R.drawable.ic_check : 0, 0); row.setCompoundDrawablePadding(dp(12)); ViewCompat.setStateDescription(row, version == selectedVersion ? getString(R.string.action_selected) : null);
			row.setTextSize(15); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinHeight(dp(52)); row.setPadding(0, dp(8), 0, dp(8)); ActionUi.row(row); row.setOnClickListener(v -> loadVersion(version)); list.addView(row);
			// A divider goes between rows only, so none follows the last row.
			if (i + 1 < versions.size()) { View divider = new View(this); divider.setBackgroundResource(R.drawable.row_divider); list.addView(divider, new LinearLayout.LayoutParams(-1, 1)); } }
	}

	/**
	 * Incrementing the counter makes any pending load result stale. Success re-renders with the
	 * current material and history, and render takes the new selectedVersion from the read;
	 * failure shows a notice and leaves the current text in place.
	 */
	private void loadVersion(int version) { int request = ++loadVersion; io.execute(() -> { try { MaterialReadDto read = session.api().readMaterial(materialId, version); runOnUiThread(() -> { if (isFinishing() || isDestroyed() || request != loadVersion) return; render(material, read, materialVersions); }); } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && request == loadVersion) AppNotice.show(this, getString(R.string.material_load_failed), true); }); } }); }

	private void download() {
		// Downloads are refused until a usable material is loaded, and the notice shows the status
		// reason when there is one.
		if (material == null || !material.status().usable()) { AppNotice.show(this, material == null ? getString(R.string.material_review_status) : material.statusReason(), true); return; }
		Integer version = selectedVersion;
		// Writes to the app-specific external files directory under "materials", named after the
		// version and the cleaned file name; for example, version 2 of "a/b.txt" becomes
		// "v2-a_b.txt". Files.write replaces any existing file with that name, and a missing or
		// uncreatable directory ends in the failure notice.
		io.execute(() -> { try { byte[] bytes = session.api().downloadMaterial(materialId, version); String filename = material != null && material.originalFilename() != null ? material.originalFilename() : "material"; File root = getExternalFilesDir(null); if (root == null) throw new IllegalStateException("download directory unavailable"); File dir = new File(root, "materials"); if (dir.isDirectory() || dir.mkdirs()) { File file = new File(dir, "v" + version + "-" + safeName(filename)); Files.write(file.toPath(), bytes);
			runOnUiThread(() -> AppNotice.action(this, getString(R.string.material_downloaded), getString(R.string.open_original), () -> openFile(file))); } else throw new IllegalStateException("download directory unavailable"); }
			catch (Exception e) { runOnUiThread(() -> AppNotice.show(this, getString(R.string.material_download_failed), true)); } });
	}

	/**
	 * The authority must match a FileProvider declared as package name plus ".files". A blank or
	 * missing MIME type falls back to application/octet-stream, and the read grant lets the viewer
	 * open the content URI; any failure, such as no matching viewer, shows a notice.
	 */
	private void openFile(File file) { try { String mime = material != null && material.mimeType() != null ? material.mimeType() : ""; if (mime.isBlank()) mime = "application/octet-stream"; Intent open = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this, getPackageName() + ".files", file)); open.setDataAndType(open.getData(), mime); open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(open); } catch (Exception e) { AppNotice.show(this, getString(R.string.open_original_failed), true); } }

	/**
	 * The flag and the disabled menu button prevent duplicate deletes. Success returns the deleted
	 * id to the caller and closes the screen; failure re-enables the menu unless the screen is
	 * already closing.
	 */
	private void deleteMaterial() {
		if (deleting) return;
		deleting = true;
		findViewById(R.id.moreButton).setEnabled(false);
		io.execute(() -> { try { session.api().deleteMaterial(materialId); runOnUiThread(() -> { setResult(RESULT_OK, new Intent().putExtra("deletedMaterialId", materialId));
			finish(); }); } catch (Exception error) { runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return;
				deleting = false; findViewById(R.id.moreButton).setEnabled(true); AppNotice.show(this, getString(R.string.delete_failed), true); }); } });
	}

	/**
	 * Produces "format · size" on one line, and appends the status label only when the material is
	 * not usable.
	 */
	private String meta(MaterialDto value) {
		String format = value.format().name();
		MaterialDto.Status status = value.status();
		String label = switch (status) {
			case READY -> getString(R.string.material_status_ready);
			case READ_ONLY -> getString(R.string.material_status_read_only);
			case PENDING_REVIEW -> getString(R.string.material_status_pending_review);
			case REVIEWING -> getString(R.string.material_status_reviewing);
			case REJECTED -> getString(R.string.material_status_rejected);
			case BLOCKED -> getString(R.string.material_status_blocked);
			case REVIEW_FAILED -> getString(R.string.material_status_review_failed);
		};
		return DisplayText.oneLine(format + " · " + DisplayText.fileSize(value.sizeBytes()) + (status.usable() ? "" : " · " + label));
	}
	private boolean editable(MaterialDto.Format format) { return format == MaterialDto.Format.TXT || format == MaterialDto.Format.MARKDOWN || format == MaterialDto.Format.DOCX; }
	/**
	 * Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe, CR
	 * and LF with "_", and a null or blank name becomes "material"; for example, "a:b?.txt"
	 * becomes "a_b_.txt".
	 */
	private static String safeName(String value) { String safe = (value == null || value.isBlank() ? "material" : value).replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_"); return safe; }
	/**
	 * Converts dp to pixels; at density 2.0, the 52 dp minimum row height becomes 104 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	@Override protected void onSaveInstanceState(Bundle outState) { outState.putBoolean("versionsExpanded", versionsExpanded); if (selectedVersion != null) outState.putInt("selectedVersion", selectedVersion); super.onSaveInstanceState(outState); }
	/**
	 * Stops pending polls and interrupts the executor, so no reload is scheduled after the screen
	 * is gone.
	 */
	@Override protected void onDestroy() { refresh.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
