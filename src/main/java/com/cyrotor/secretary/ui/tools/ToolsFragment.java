/*
 * Hosts one tool at a time inside a single FrameLayout: either a ToolPage built for the selected
 * Tool, or a child NotesFragment with an action bar of icons. showTool tears down the current page
 * or fragment, saves its state into a per-tool Bundle, records the new choice in SessionStore and
 * builds the replacement. Quick-entry requests that arrive before the view exists only set the
 * selected tool and a one-shot flag, which is consumed once the tool is shown. Lifecycle callbacks
 * forward resume, pause, results and saved state to the current page, and HomeActivity is notified
 * whenever the visible tool changes.
 */
package com.cyrotor.secretary.ui.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.CenteredDialog;
import com.cyrotor.secretary.ui.CenteredHeaderLayout;
import com.cyrotor.secretary.ui.archive.ArchiveActivity;
import com.cyrotor.secretary.ui.conversion.FileConversionPage;
import com.cyrotor.secretary.ui.essay.EssayReviewPage;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.life.LifeHubPage;
import com.cyrotor.secretary.ui.material.MaterialPage;
import com.cyrotor.secretary.ui.notes.NotesFragment;
import com.cyrotor.secretary.ui.notice.NoticePage;

/** Hosts the selected tool page or the embedded notes list. */
public final class ToolsFragment extends Fragment {
    /**
     * Saved UI state per tool, keyed by Tool.name(); survives switching tools and is written into
     * the instance state.
     */
    private Bundle states = new Bundle();
    /**
     * May be set before onCreate by the open* methods, which is why onCreate only restores it when
     * it is still null.
     */
    private Tool selected;
    /**
     * One-shot hints: quickLedger is passed to showTool by onViewCreated, and quickNote is read in
     * showTool's notes branch; both are cleared once used.
     */
    private boolean quickLedger;
    private boolean quickNote;
    /**
     * Null while the notes tool is shown or no view exists, so a null page means "delegate to
     * NotesFragment children".
     */
    private ToolPage page;
    private com.cyrotor.secretary.session.SessionStore session;
    /**
     * Null before onCreateView and after onDestroyView; most methods use this to tell whether a
     * view exists to draw into.
     */
    private FrameLayout content;
    private CenteredDialog toolPicker;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        session = new com.cyrotor.secretary.session.SessionStore(requireContext());
        if (selected == null) {
            // Restore the saved tool, or fall back to the persisted choice.
            selected = Tool.selected(bundle == null ? session.selectedTool() : bundle.getString("tool"));
        }
        // The existing empty Bundle is kept unless a saved one was restored.
        if (bundle != null && bundle.getBundle("toolStates") != null) states = bundle.getBundle("toolStates");
    }

    public String title() {
        // Falls back to LEDGER while no tool has been chosen yet.
        return getString((selected == null ? Tool.LEDGER : selected).label);
    }

    public Tool selectedTool() { return selected == null ? Tool.LEDGER : selected; }

    public View guideTarget() {
        return content == null ? null : content.findViewById(R.id.toolActionBar);
    }

    public String[] conversationContext() {
        // LifeHubPage covers the LEDGER, SHARED_LEDGER and LIST tools, so those modes supply their
        // own pair.
        if (page instanceof LifeHubPage hub) return hub.conversationContext();
        return switch (selected == null ? Tool.LEDGER : selected) {
            case NOTES -> new String[]{"NOTE", "COLLECTION"};
            case MATERIAL -> new String[]{"MATERIAL", "COLLECTION"};
            default -> new String[]{"", ""};
        };
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        content = new FrameLayout(requireContext());
        // The id lets other code look up this host; guideTarget searches inside it for the action
        // bar.
        content.setId(R.id.toolsContentHost);
        return content;
    }

    /**
     * Delivers a quick-ledger request that was made before the view existed.
     */
    @Override public void onViewCreated(View view, Bundle bundle) { showTool(selected, quickLedger); }

    /** Switches to the personal ledger. */
    public void openDefaultLedger() {
        // Without a view there is nothing to rebuild; the choice takes effect in onViewCreated.
        if (content == null) {
            selected = Tool.LEDGER;
        } else if (selected != Tool.LEDGER) {
            showTool(Tool.LEDGER, false);
        }
    }

    /** Open a ledger collection and immediately present a blank bookkeeping sheet. */
    public void openQuickLedger(boolean shared) {
        quickLedger = true;
        Tool target = shared ? Tool.SHARED_LEDGER : Tool.LEDGER;
        if (content == null) { selected = target; return; }
        // The right ledger is already on screen, so the entry sheet is opened on the live page
        // instead of rebuilding it, and the flag is cleared so it does not fire again later.
        if (selected == target && page instanceof LifeHubPage hub) {
            quickLedger = false;
            hub.openQuickLedgerEntry();
            return;
        }
        // newLedger=true makes showTool skip the saved state and pass newLedgerEntry to the page.
        showTool(target, true);
    }

    /** Open a blank note immediately; the hint is never persisted. */
    public void openQuickNote() {
        quickNote = true;
        if (content == null) { selected = Tool.NOTES; return; }
        // Only reuses a NotesFragment that is actually attached to the notes host.
        if (selected == Tool.NOTES
                && getChildFragmentManager().findFragmentById(R.id.toolsNotesHost)
                instanceof NotesFragment current) {
            quickNote = false;
            // 等一帧再检查编辑器是否已打开。
            content.post(() -> {
                if (current.isAdded() && !current.isEditorOpen()) current.addNew();
            });
            return;
        }
        showTool(Tool.NOTES, false);
    }

    /** Synchronize tab identity with the sheet's shared/personal switch. */
    public void onLedgerScopeResolved(LifeHubPage source, boolean shared) {
        // Ignores calls from a page that has already been replaced.
        if (page != source) return;
        Tool resolved = shared ? Tool.SHARED_LEDGER : Tool.LEDGER;
        if (selected == resolved) return;
        // Only the tab identity changes; the page is not rebuilt, and rememberPage later stores
        // its state under this new key.
        selected = resolved;
        // Persist the choice for the next launch.
        session.saveSelectedTool(resolved.name());
        if (requireActivity() instanceof HomeActivity home) home.onToolsPageChanged();
    }

    public boolean isEditorOpen() {
        if (page instanceof LifeHubPage hub && hub.isLedgerEditorOpen()) return true;
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof NotesFragment notes && notes.isEditorOpen()) return true;
        }
        // A pending quick-note request counts as an open editor.
        return quickNote;
    }

    /** Shows the tool picker while this fragment is resumed and visible. */
    public void chooseTool() {
        // The non-null toolPicker check prevents stacking a second picker while one is showing.
        if (!isResumed() || content == null || isHidden() || toolPicker != null) return;
        toolPicker = ToolPicker.show(requireContext(), selected, tool -> {
            if (tool == selected) return;
            showTool(tool, false);
        });
        toolPicker.setOnDismissListener(dialog -> toolPicker = null);
    }

    private void rememberPage() {
        // Notes state is saved separately because the notes tool has no ToolPage.
        saveNotesState();
        if (page == null) return;
        // Keep the page's saved state so it can be restored when reopened.
        Bundle bundle = new Bundle();
        page.save(bundle);
        // Must run while selected still names the outgoing tool, which is why showTool calls this
        // before reassigning selected.
        states.putBundle(selected.name(), bundle);
        page.destroy();
        page = null;
    }

    /** Stores the embedded notes UI state while its view exists. */
    private void saveNotesState() {
        // No child views means nothing is displayed, so there is no notes state to capture.
        if (content == null || content.getChildCount() == 0) return;
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof NotesFragment notes && notes.getView() != null) {
                states.putBundle(Tool.NOTES.name(), notes.uiState());
            }
        }
    }

    private void showTool(Tool tool, boolean newLedger) {
        // Committing fragment transactions after state is saved throws IllegalStateException, so
        // the switch is skipped entirely.
        if (content == null || getChildFragmentManager().isStateSaved()) return;
        rememberPage();
        // Quick-entry hints are one-shot.
        quickLedger = false;
        selected = tool;
        session.saveSelectedTool(tool.name());
        content.removeAllViews();
        FragmentManager fragments = getChildFragmentManager();
        FragmentTransaction transaction = fragments.beginTransaction();
        for (Fragment child : fragments.getFragments()) transaction.remove(child);
        // commitNow removes the old children synchronously, so a previous NotesFragment is gone
        // before the new one is added to the same host id.
        transaction.commitNow();
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (tool == Tool.NOTES) {
            LinearLayout notesRoot = new LinearLayout(activity);
            notesRoot.setOrientation(LinearLayout.VERTICAL);
            ImageButton search = notesIcon(R.drawable.ic_notes_search, "搜索笔记");
            ImageButton newFolder = notesIcon(R.drawable.ic_folder_add, "新建文件夹");
            ImageButton archive = notesIcon(R.drawable.ic_archive_ink, getString(R.string.archived_section));
            archive.setId(R.id.toolsNotesArchive);
            archive.setOnClickListener(v ->
                    ArchiveActivity.open(activity, ArchiveActivity.Collection.NOTE));
            ImageButton addNote = notesIcon(R.drawable.ic_add, getString(R.string.new_note));
            FrameLayout notesHost = new FrameLayout(activity);
            notesHost.setId(R.id.toolsNotesHost);
            notesRoot.addView(notesHost, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            ToolActionBar.append(notesRoot, addNote, java.util.List.of(
                    search, newFolder, archive));
            // The host must be in the view tree before the replace transaction below, which looks
            // up R.id.toolsNotesHost.
            content.addView(notesRoot, new FrameLayout.LayoutParams(-1, -1));
            NotesFragment notes = new NotesFragment();
            // Null on the first visit; otherwise the uiState captured by saveNotesState.
            notes.setArguments(states.getBundle(Tool.NOTES.name()));
            fragments.beginTransaction().replace(R.id.toolsNotesHost, notes).commitNow();
            addNote.setOnClickListener(v -> notes.addNew());
            if (quickNote) {
                quickNote = false;
                // Posting defers addNew until after the fragment's view has been laid out.
                notesHost.post(() -> {
                    if (notes.isAdded()) notes.addNew();
                });
            }
            newFolder.setOnClickListener(v -> notes.addFolder());
            // Syncs the button with a search state that may have been restored from arguments.
            search.setSelected(notes.searchOpen());
            search.setContentDescription(notes.searchOpen() ? "收起搜索" : "搜索笔记");
            search.setOnClickListener(v -> {
                boolean opened = notes.toggleSearch();
                search.setSelected(opened);
                search.setContentDescription(opened ? "收起搜索" : "搜索笔记");
                search.setTooltipText(opened ? "收起搜索" : "搜索笔记");
            });
        } else {
            Intent intent = new Intent().putExtra("newLedgerEntry", newLedger);
            page = switch (tool) {
                case LEDGER -> new LifeHubPage(activity, this, intent.putExtra("mode",
                        "LEDGER").putExtra("sharedLedger", false));
                case SHARED_LEDGER -> new LifeHubPage(activity, this, intent.putExtra("mode",
                        "LEDGER").putExtra("sharedLedger", true));
                case LIST -> new LifeHubPage(activity, this, intent.putExtra("mode", "LIST")
                        .putExtra("sharedLedger", false));
                case MATERIAL -> new MaterialPage(activity, this, intent);
                case NOTICE -> new NoticePage(activity, this, intent);
                case ESSAY -> new EssayReviewPage(activity, this, intent);
                case CONVERSION -> new FileConversionPage(activity, this, intent);
                // Reached by any Tool not handled above, such as one added to the enum without a
                // page here.
                default -> throw new IllegalStateException("unsupported tool");
            };
            // A new ledger entry starts from a blank page rather than the previous state.
            View child = page.create(newLedger ? null : states.getBundle(tool.name()));
            if (child != null) {
                inlineHeader(child);
                content.addView(child, new FrameLayout.LayoutParams(-1, -1));
            }
            // When not resumed or hidden, onResume or onHiddenChanged resumes the page later
            // instead.
            if (isResumed() && !isHidden()) page.resume();
        }
        // Let the home screen react to the new tool page.
        if (activity instanceof HomeActivity home) home.onToolsPageChanged();
    }

    private void inlineHeader(View child) {
        if (child instanceof LinearLayout root) {
            // The tools screen supplies the header, so hide the page's own header
            // and a thin divider row right below it.
            View first = root.getChildAt(0);
            if (first instanceof CenteredHeaderLayout inner) {
                inner.setVisibility(View.GONE);
                // For example, at density 3.0 dp(1) is 3px, so a second row whose layout height is
                // 1 or 3 pixels is hidden along with the header.
                if (root.getChildCount() > 1 && root.getChildAt(1).getLayoutParams().height
                        <= dp(1)) root.getChildAt(1).setVisibility(View.GONE);
                return;
            }
            // These two pages have a different first child, which is hidden without a type check.
            if (selected == Tool.CONVERSION || selected == Tool.NOTICE) {
                root.getChildAt(0).setVisibility(View.GONE);
            }
        }
    }

    public void reload() {
        if (!isAdded() || content == null) return;
        // With no page the notes tool is showing, so each NotesFragment child reloads instead.
        if (page != null) page.requestRefresh();
        else for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof NotesFragment notes) notes.reload();
        }
    }

    /** Refreshes the current page or notes list if its data is stale. */
    public void refreshIfStale() {
        if (!isAdded() || content == null) return;
        if (page != null) page.refreshIfStale();
        else for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof NotesFragment notes) notes.refreshIfStale();
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (page != null && !isHidden()) page.resume();
    }

    @Override public void onPause() {
        // Dismissing here keeps the picker from calling showTool once state may already be saved.
        if (toolPicker != null) toolPicker.dismiss();
        if (page != null) page.pause();
        super.onPause();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && toolPicker != null) toolPicker.dismiss();
        if (page == null) return;
        if (hidden) page.pause();
        else if (isResumed()) page.resume();
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (page != null) page.result(request, result, data);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Unlike rememberPage, this keeps the page alive and only snapshots its state.
        saveNotesState();
        if (page != null) {
            Bundle bundle = new Bundle();
            page.save(bundle);
            states.putBundle(selected.name(), bundle);
        }
        outState.putString("tool", selected.name());
        outState.putBundle("toolStates", states);
        super.onSaveInstanceState(outState);
    }

    @Override public void onDestroyView() {
        // Saves state and destroys the page before the view goes away; clearing content then makes
        // later open* calls only record the selection.
        rememberPage();
        content = null;
        super.onDestroyView();
    }

    private int dp(int value) {
        // For example, 48 at density 2.75 gives round(132.0) = 132 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private ImageButton notesIcon(int resource, String description) {
        ImageButton view = new ImageButton(requireContext());
        view.setImageResource(resource);
        view.setImageTintList(android.content.res.ColorStateList.valueOf(
                requireContext().getColor(R.color.ink)));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setContentDescription(description);
        view.setTooltipText(description);
        // A 48dp square, sized with the dp helper from the current display density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        view.setLayoutParams(params);
        ActionUi.icon(view);
        return view;
    }
}
