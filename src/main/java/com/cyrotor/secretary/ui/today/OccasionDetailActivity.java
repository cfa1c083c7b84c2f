/*
 * Shows one occasion by id. A cached snapshot is painted first, and a fresh copy of the occasion,
 * its progress status, its reminder stages and its open assistant turn is then fetched on a single
 * background thread. Results reach the views on the UI thread, and a generation counter drops any
 * load that a newer load has replaced. Each stage is merged with any unsynced local schedule row,
 * so local edits not yet sent still show. Record, attach, skip and delete actions go through
 * assistant act calls, and PendingOperationCoordinator interprets the responses, usually by
 * reloading.
 */
package com.cyrotor.secretary.ui.today;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.SecretaryApp;
import com.cyrotor.secretary.assistant.AssistantCoordinator;
import com.cyrotor.secretary.assistant.AssistantTurnDto;
import com.cyrotor.secretary.data.LocalSchedule;
import com.cyrotor.secretary.data.SecretaryDatabase;
import com.cyrotor.secretary.network.SyncWorker;
import com.cyrotor.secretary.network.dto.MatterDto;
import com.cyrotor.secretary.network.dto.OccasionDto;
import com.cyrotor.secretary.network.dto.ScheduleDto;
import com.cyrotor.secretary.people.BirthdayDisplay;
import com.cyrotor.secretary.people.RelationshipLabels;
import com.cyrotor.secretary.reminder.LocalReminderStore;
import com.cyrotor.secretary.reminder.LocalScheduleStatus;
import com.cyrotor.secretary.session.AccountZones;
import com.cyrotor.secretary.session.LockedActivity;
import com.cyrotor.secretary.session.SessionStore;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.DetailActionButton;
import com.cyrotor.secretary.ui.WheelDateTimePicker;
import com.cyrotor.secretary.ui.home.HomeActivity;
import com.cyrotor.secretary.ui.input.InputHistoryController;
import com.cyrotor.secretary.ui.life.LifeLabels;
import com.cyrotor.secretary.ui.matter.MatterDetailActivity;
import com.cyrotor.secretary.ui.matter.MatterStatusDto;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class must be started with an EXTRA_ID extra; a missing or blank id leaves the screen in the
 * error state.
 */
public class OccasionDetailActivity extends LockedActivity {
    public static final String EXTRA_ID = "id";
    private enum DetailState { LOADING, READY, ERROR }
    /**
     * io runs one task at a time, so fetches, cache writes and reschedules from this screen run in
     * the order they were queued. onDestroy shuts it down.
     */
    private final ExecutorService io=Executors.newSingleThreadExecutor(); private SessionStore session; private AssistantCoordinator coordinator; private OccasionDto item; private AssistantTurnDto openTurn; private PendingOperationCoordinator pendingOperations;
    /**
     * "PREPARING" matches no case in progressLabel, so the status text stays hidden until a load
     * replaces it.
     */
    private String progressStatus = "PREPARING";
    /**
     * changingStages holds the ids of stages with a reschedule in flight. Set.add returns false
     * for an id already present, so a second pick for the same stage is ignored until the first
     * finishes.
     */
    private List<ScheduleDto> stages = Collections.emptyList(); private final Set<String> changingStages = new HashSet<>();
    /**
     * loadGeneration rises with every load call, and load's UI callbacks apply their results only
     * if no newer load has started.
     */
    private DetailSecretaryEntry secretaryEntry; private String requestedId = ""; private long loadGeneration; private final DetailResumeGate resumeGate = new DetailResumeGate();
    /**
     * A null context is ignored. A null id becomes "", which onCreate treats as an error.
     */
    public static void open(Context c,String id){ if(c==null) return; Intent i=new Intent(c,OccasionDetailActivity.class); i.putExtra(EXTRA_ID,id==null?"":id.trim()); c.startActivity(i); }
    /**
     * The login check runs before any layout is inflated, so a logged-out user sees nothing. The
     * insets listener pads the bottom by the larger of keyboard and system-bar insets, so the
     * action row sits above the keyboard. restoreSnapshot runs before load, so a cached occasion
     * sets item and load skips the loading spinner.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); session=new SessionStore(this); coordinator=new AssistantCoordinator(this); if(!session.isLoggedIn()){ finish(); return; } pendingOperations=new PendingOperationCoordinator(this,session.api(),io); androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(),false); setContentView(R.layout.activity_schedule_detail); secretaryEntry=DetailSecretaryEntry.inActionBar(this,session,findViewById(R.id.detailSecretaryTool)); setDetailState(DetailState.LOADING); findViewById(R.id.detailRetry).setOnClickListener(v->load()); ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detailRoot),(view,insets)->{ Insets bars=ActionUi.safeInsets(insets); Insets keyboard=insets.getInsets(WindowInsetsCompat.Type.ime()); view.setPadding(bars.left,bars.top,bars.right,Math.max(keyboard.bottom,bars.bottom)); return WindowInsetsCompat.CONSUMED; }); findViewById(R.id.backButton).setOnClickListener(v->finish()); String id=getIntent().getStringExtra(EXTRA_ID); if(id==null||id.isBlank()){ setDetailState(DetailState.ERROR); return; } requestedId=id.trim(); ((TextView)findViewById(R.id.headerTitle)).setText(R.string.occasion_title); DetailActionButton attach=findViewById(R.id.detailSecondaryAction); attach.setAction(getString(R.string.attach_to_matter),R.drawable.ic_brief_list); attach.setOnClickListener(v->requestAttachMatter()); attach.setVisibility(View.GONE); DetailActionButton record=findViewById(R.id.completeButton); record.setAction(getString(R.string.record_result),R.drawable.ic_edit); record.setOnClickListener(v->aftermath()); ((TextView)findViewById(R.id.titleText)).setText(R.string.loading); restoreSnapshot(id.trim()); load(); }
    /**
     * Reloads on every resume unless resumeGate reports a skip; onCreate has already started one
     * load.
     */
    @Override protected void onResume(){ super.onResume(); if(resumeGate.shouldSkip()) return; load(); }
    /**
     * The gate is told about the pause before the superclass handles it.
     */
    @Override protected void onPause(){ resumeGate.onPause(); super.onPause(); }
    /**
     * The action row is made INVISIBLE, keeping its space, and the more button GONE in every
     * state. Only paintObject shows the row again, so READY alone leaves the actions hidden.
     */
    private void setDetailState(DetailState s){ if(s!=DetailState.READY&&secretaryEntry!=null) secretaryEntry.hide(); boolean ready=s==DetailState.READY; findViewById(R.id.detailLoading).setVisibility(s==DetailState.LOADING?View.VISIBLE:View.GONE); findViewById(R.id.detailError).setVisibility(s==DetailState.ERROR?View.VISIBLE:View.GONE); findViewById(R.id.detailScroll).setVisibility(ready?View.VISIBLE:View.GONE); findViewById(R.id.actionRow).setVisibility(View.INVISIBLE); findViewById(R.id.moreButton).setVisibility(View.GONE); }
    /**
     * With durable false, as for a cached snapshot, the attach, record and reminder buttons stay
     * hidden until a fresh load repaints with true. The secretary entry gets time, progress and
     * detail joined by newlines. The reminder row is hidden here and may be shown again by
     * paintReminderTimes.
     */
    private void paintObject(boolean durable){ if(item==null){ setDetailState(DetailState.ERROR); status(getString(R.string.load_failed),true); return; } String occasionTitle=title(), when=timeLabel(), progressLabel=progressLabel(), occasionDetail=detail(); secretaryEntry.bind("OCCASION",occasionId(),occasionTitle,when+"\n"+progressLabel+"\n"+occasionDetail,true); secretaryEntry.setTrailingAction(R.string.delete,R.drawable.ic_trash,v->requestDeleteOccasion()); DetailHierarchy.bind(this,new DetailHierarchy.Layer(occasionTitle,when,occasionDetail,"")); TextView status=findViewById(R.id.detailStatus); status.setText(progressLabel); status.setVisibility(progressLabel.isEmpty()?View.GONE:View.VISIBLE); findViewById(R.id.reminderRow).setVisibility(View.GONE); findViewById(R.id.timeChevron).setVisibility(View.GONE); findViewById(R.id.detailNoteLabel).setVisibility(View.GONE); int visibility=durable?View.VISIBLE:View.GONE; findViewById(R.id.detailSecondaryAction).setVisibility(visibility); findViewById(R.id.completeButton).setVisibility(visibility); findViewById(R.id.reminderButton).setVisibility(visibility); if(durable) paintSkipAction(); paintReminderTimes(); PendingOperationView.bindModel(this,PendingOperationUiModel.fromTurn("OCCASION",occasionId(),openTurn),null); findViewById(R.id.actionRow).setVisibility(View.VISIBLE); }
    private void paintReminderTimes(){
        // Keeps only PENDING stages that start after now, earliest first.
        Instant now=Instant.now(); List<ScheduleDto> upcoming=stages.stream().filter(s->s.status()==LocalScheduleStatus.PENDING&&s.startAt().isAfter(now)).sorted(Comparator.comparing(ScheduleDto::startAt)).toList();
        // The row is hidden when no stage is upcoming, and no click handler is set.
        View row=findViewById(R.id.reminderRow); row.setVisibility(upcoming.isEmpty()?View.GONE:View.VISIBLE); if(upcoming.isEmpty()) return;
        // Times are shown as month, day and 24-hour time in the account's zone rather than the
        // device zone.
        ZoneId zone=AccountZones.of(session); DateTimeFormatter fmt=DateTimeFormatter.ofPattern("M月d日 HH:mm").withZone(zone);
        // With three upcoming stages the hint is the first time followed by " · 共3次"; with one it
        // is just that time.
        String summary=fmt.format(upcoming.get(0).startAt()); ((TextView)findViewById(R.id.reminderHint)).setText(upcoming.size()==1?summary:summary+" · 共"+upcoming.size()+"次");
        // The picker lists the upcoming stages captured at paint time; choosing one opens
        // editReminderTime for that stage.
        row.setOnClickListener(v->{ ConfirmAction.Action[] actions=upcoming.stream().map(s->ConfirmAction.Action.of(fmt.format(s.startAt()),ConfirmAction.Role.SECONDARY,()->editReminderTime(s))).toArray(ConfirmAction.Action[]::new); ConfirmAction.choose(this,"提醒时间",actions); });
    }
    /**
     * The picked local time is read in the account zone, and non-future times are rejected before
     * any work starts. If the local reminder store accepts the reschedule, a sync is queued and
     * the old stage is kept, and localStage then overlays the pending local time. Otherwise the
     * server reschedules and its row is synced locally. The stage is replaced by id, the list is
     * cached and a business change is announced. The guard is released on the UI thread on both
     * success and failure.
     */
    private void editReminderTime(ScheduleDto stage){ ZoneId zone=AccountZones.of(session); WheelDateTimePicker.showDateTime(this,"调整提醒时间",stage.startAt().atZone(zone).toLocalDateTime(),picked->{ Instant start=picked.atZone(zone).toInstant(); if(!start.isAfter(Instant.now())){ status("请选择未来时间",true); return; } if(!changingStages.add(stage.id())) return; io.execute(()->{ try{ LocalReminderStore reminders=new LocalReminderStore(this); ScheduleDto remote; if(reminders.reschedule(stage.id(),start.toEpochMilli())){ SyncWorker.enqueue(this); remote=stage; } else{ remote=session.api().rescheduleSchedule(stage.id(),start.toString()); reminders.syncFromRemote(remote); } ScheduleDto merged=localStage(remote); List<ScheduleDto> next=stages.stream().map(s->s.id().equals(stage.id())?merged:s).toList(); session.pageSnapshots().writeArray("occasion.stages",occasionId(),ScheduleDto.encodeList(next)); session.notifyBusinessChange(); runOnUiThread(()->{ changingStages.remove(stage.id()); stages=next; paintReminderTimes(); }); }catch(Exception ex){ runOnUiThread(()->{ changingStages.remove(stage.id()); status(SecretaryApp.failureCopy(ex),true); }); } }); }); }
    /**
     * Only an unsynced local row of the current account overrides the server's status and startAt.
     * For example, server 09:00 and unsynced local 10:00 gives a stage shown at 10:00; a synced
     * row or another account's row leaves the remote stage unchanged.
     */
    private ScheduleDto localStage(ScheduleDto remote) throws Exception{ LocalSchedule pending=SecretaryDatabase.get(this).schedules().find(remote.id()); if(pending==null||!session.accountId().equals(pending.accountId)||pending.synced) return remote; return ScheduleDto.decode(remote.encode().put("status",pending.status).put("startAt",Instant.ofEpochMilli(pending.startAtEpochMillis).toString())); }
    /**
     * The id comes from the loaded item, else requestedId, else the intent extra. A response whose
     * id differs from the request is treated as a failure. A failed cache write is only logged and
     * does not block the repaint. On failure, existing content is kept and the error state appears
     * only when nothing has been loaded.
     */
    private void load(){ long generation=++loadGeneration; boolean hasSnapshot=hasLoadedOccasion(); if(!hasSnapshot) runOnUiThread(()->setDetailState(DetailState.LOADING)); String requestId=item==null?requestedId:item.id(); if(requestId.isBlank()) requestId=getIntent().getStringExtra(EXTRA_ID); if(requestId==null||requestId.isBlank()){ setDetailState(DetailState.ERROR); return; } String id=requestId; io.execute(()->{ try{ OccasionDto next=session.api().occasion(id); String nextProgressStatus=session.api().occasionProgress(id); List<ScheduleDto> stageRows=session.api().occasionStages(id); List<ScheduleDto> localStages=new ArrayList<>(); LocalReminderStore reminders=new LocalReminderStore(this); for(ScheduleDto stage:stageRows){ reminders.syncFromRemote(stage); localStages.add(localStage(stage)); } if(next==null||!id.equals(next.id())) throw new IllegalStateException("occasion response id does not match request"); try{ session.pageSnapshots().writeObject("occasion.detail",id,next.encode()); session.pageSnapshots().writeArray("occasion.stages",id,ScheduleDto.encodeList(localStages)); }catch(Exception cacheFailure){ Log.w("OccasionDetailActivity","Could not cache occasion detail",cacheFailure); } AssistantTurnDto nextTurn=session.api().openAssistantForDto("OCCASION",id); runOnUiThread(()->{ if(generation!=loadGeneration||isFinishing()||isDestroyed()) return; item=next; progressStatus=nextProgressStatus; stages=localStages; openTurn=nextTurn; pendingOperations.acceptTurn("OCCASION",id,nextTurn); setDetailState(DetailState.READY); paintObject(true); }); }catch(Exception e){ runOnUiThread(()->{ if(generation!=loadGeneration||isFinishing()||isDestroyed()) return; if(!hasLoadedOccasion()){ item=null; openTurn=null; setDetailState(DetailState.ERROR); } }); } }); }
    /**
     * A decode failure or id mismatch removes the cached entry and leaves the screen loading.
     * Cached stages are merged on io and applied only if stages is still empty, so stages set by a
     * finished load are not overwritten. openTurn is cleared because turns are never cached.
     */
    private void restoreSnapshot(String id){ try{ JSONObject cached=session.pageSnapshots().readObject("occasion.detail",id); if(cached==null) return; OccasionDto next=OccasionDto.decode(cached); if(!id.equals(next.id())) throw new IllegalStateException("cached occasion id does not match"); item=next; JSONArray cachedStages=session.pageSnapshots().readArray("occasion.stages",id); if(cachedStages!=null){ List<ScheduleDto> rawStages=ScheduleDto.decodeList(cachedStages); io.execute(()->{ try{ ArrayList<ScheduleDto> localStages=new ArrayList<>(); for(ScheduleDto stage:rawStages) localStages.add(localStage(stage)); runOnUiThread(()->{ if(!isFinishing()&&!isDestroyed()&&stages.isEmpty()){ stages=List.copyOf(localStages); paintReminderTimes(); } }); }catch(Exception stageFailure){ Log.w("OccasionDetailActivity","Could not restore arrangement steps",stageFailure); } });
 } openTurn=null; pendingOperations.acceptTurn("OCCASION",id,null); setDetailState(DetailState.READY); paintObject(false);
 }catch(Exception e){ session.pageSnapshots().remove("occasion.detail",id); Log.w("OccasionDetailActivity","Ignoring invalid cached occasion detail",e); } }
    /**
     * True once item is set, either from the snapshot or from a fetch.
     */
    private boolean hasLoadedOccasion(){ return item!=null; }
    /**
     * Returns the trimmed string; a missing, null, non-string or blank value throws.
     */
    private static String required(JSONObject value,String name){ if(value==null||!value.has(name)||value.isNull(name)) throw new IllegalStateException("occasion response is missing "+name); Object raw=value.opt(name); if(!(raw instanceof String)||((String)raw).trim().isBlank()) throw new IllegalStateException("occasion response is missing "+name); return ((String)raw).trim(); }
    /**
     * A missing or null field gives "", while a non-string value throws rather than being
     * converted.
     */
    private static String optional(JSONObject value,String name){ if(value==null||!value.has(name)||value.isNull(name)) return ""; Object raw=value.opt(name); if(!(raw instanceof String)) throw new IllegalStateException("occasion response has invalid "+name); return ((String)raw).trim(); }
    /**
     * Accepts only integral numbers: 3 or 3.0 gives 3, while 3.5, a string or a missing field
     * throws.
     */
    private static long longValue(JSONObject value,String name){ Object raw=value==null?null:value.opt(name); if(raw instanceof Number && ((Number)raw).doubleValue()==((Number)raw).longValue()) return ((Number)raw).longValue(); throw new IllegalStateException("occasion response has invalid "+name); }
    private void aftermath(){ ConfirmAction.choose(this,getString(R.string.record_result),ConfirmAction.Action.of(getString(R.string.record_spend),ConfirmAction.Role.PRIMARY,this::askSpend),ConfirmAction.Action.of(getString(R.string.record_this_result),ConfirmAction.Role.SECONDARY,this::askResult)); }
    /**
     * Padding is 20dp converted by screen density, so density 2.0 gives 40px at the sides and 20px
     * on top. The note starts as the occasion title. The input history controller is destroyed
     * when the dialog is dismissed by any button or by cancelling.
     */
    private void askSpend(){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int pad=Math.round(getResources().getDisplayMetrics().density*20); box.setPadding(pad,pad/2,pad,0); EditText amount=new EditText(this); amount.setHint(R.string.amount_yuan); amount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); EditText note=new EditText(this); note.setHint(R.string.expense_example); note.setText(title()); box.addView(amount); box.addView(note); InputHistoryController history=InputHistoryController.attach(box); history.bind(amount); history.bind(note); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.record_expense).setView(box).setNegativeButton(R.string.cancel_sheet,null) .setPositiveButton(R.string.record_it,(d,w)->recordSpend(note.getText()==null?"":note.getText().toString().trim(),amount.getText()==null?"":amount.getText().toString().trim())).create(); dialog.setOnDismissListener(ignored->history.destroy()); dialog.show(); }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the input fills the dialog width.
     */
    private void askResult(){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); int pad=Math.round(getResources().getDisplayMetrics().density*20); box.setPadding(pad,pad/2,pad,0); EditText input=new EditText(this); input.setHint(R.string.result_example); input.setPadding(pad,0,pad,pad/2); box.addView(input,new LinearLayout.LayoutParams(-1,-2)); InputHistoryController history=InputHistoryController.attach(box); history.bind(input); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(R.string.record_result).setView(box).setNegativeButton(R.string.cancel_sheet,null) .setPositiveButton(R.string.record_it,(d,w)->recordResult(input.getText()==null?"":input.getText().toString().trim())).create(); dialog.setOnDismissListener(ignored->history.destroy()); dialog.show(); }
    /**
     * Positions are kind, target, action, note, entry type and cents; callers read them by index,
     * and null parts become "".
     */
    public static String[] spendAct(String note,String cents){ return new String[]{"LEDGER","NEW","CREATE",note==null?"":note.trim(),"EXPENSE",cents==null?"":cents.trim()}; }
    /**
     * Positions are kind, target, action, title, content and person id, with null parts as "".
     */
    public static String[] resultAct(String title,String content,String personId){ return new String[]{"EVENT_RESULT","NEW","CREATE",title==null?"":title.trim(),content==null?"":content.trim(),personId==null?"":personId.trim()}; }
    /**
     * The amount is checked before the note, so an invalid amount is reported even when the note
     * is blank. The cents string is parsed back to a long for amountCents. If handleResult returns
     * false, the failure notice is shown; load is passed to it as the follow-up.
     */
    private void recordSpend(String note,String amountText){ long cents=yuanToCents(amountText); if(cents<=0){ status(getString(R.string.invalid_amount),true); return; } String[] a=spendAct(note,cents>0?String.valueOf(cents):""); if(a[3].isBlank()){ status(getString(R.string.please_fill),true); return; } status(getString(R.string.loading),false); io.execute(()->{ try{ JSONObject argumentsJson=new JSONObject().put("entryType",a[4]).put("note",a[3]); if(!a[5].isBlank()) argumentsJson.put("amountCents",Long.parseLong(a[5])); AssistantTurnDto response=session.api().prepareAssistantActDto(a[0],a[1],a[2],argumentsJson); runOnUiThread(()->{ if(PendingOperationCoordinator.handleResult(this,response,this::load)) return; status(getString(R.string.operation_failed),true); }); }catch(Exception e){ runOnUiThread(()->status(getString(R.string.operation_failed),true)); } }); }
    /**
     * The title comes from the occasion, so the request is rejected only when both title and
     * content are blank. personId is sent only when the occasion has one.
     */
    private void recordResult(String content){ String[] a=resultAct(title(),content,item==null||item.personId()==null?"":item.personId()); if(a[3].isBlank()&&a[4].isBlank()){ status(getString(R.string.please_fill),true); return; } status(getString(R.string.loading),false); io.execute(()->{ try{ JSONObject argumentsJson=new JSONObject().put("title",a[3]).put("content",a[4]); if(!a[5].isBlank()) argumentsJson.put("personId",a[5]); AssistantTurnDto response=session.api().prepareAssistantActDto(a[0],a[1],a[2],argumentsJson); runOnUiThread(()->{ if(PendingOperationCoordinator.handleResult(this,response,this::load)) return; status(getString(R.string.operation_failed),true); }); }catch(Exception e){ runOnUiThread(()->status(getString(R.string.operation_failed),true)); } }); }
    /**
     * "12.5" gives 1250. Blank, unparsable, zero and negative input give 0, and "0.004" rounds to
     * 0, all of which recordSpend rejects.
     */
    static long yuanToCents(String yuan){ if(yuan==null||yuan.isBlank()) return 0; try{ double value=Double.parseDouble(yuan.trim()); return value<=0?0:Math.round(value*100d); }catch(Exception e){ return 0; } }
    /**
     * If guardAction returns true, it has taken the request with loadMattersForAttach as the
     * continuation; otherwise the list loads at once.
     */
    private void requestAttachMatter(){ if(pendingOperations.guardAction("OCCASION","ATTACH",this::loadMattersForAttach)) return; loadMattersForAttach(); }
    /**
     * The label and icon show the current state, and a tap sends the opposite: a skipped occasion
     * offers restore, any other state offers ignore.
     */
    private void paintSkipAction(){ boolean off="SKIPPED".equals(progressStatus); DetailActionButton reminder=findViewById(R.id.reminderButton); reminder.setAction(getString(off?R.string.occasion_restore_reminder:R.string.occasion_ignore),off?R.drawable.ic_reminder_switch_on:R.drawable.ic_reminder_switch_off); reminder.setOnClickListener(v->setRemindersSkipped(!off)); }
    /**
     * After success the screen reloads, which refreshes progressStatus and so this button.
     */
    private void setRemindersSkipped(boolean skipped){ if(item==null) return; String id=occasionId(); io.execute(()->{ try{ session.api().setOccasionRemindersSkipped(id,skipped); runOnUiThread(this::load); }catch(Exception e){ runOnUiThread(()->status(SecretaryApp.failureCopy(e),true)); } }); }
    /**
     * Same guard pattern as attach, with the confirmation dialog as the continuation.
     */
    private void requestDeleteOccasion(){ if(pendingOperations.guardAction("OCCASION","DELETE",this::confirmDeleteOccasion)) return; confirmDeleteOccasion(); }
    private void confirmDeleteOccasion(){ ConfirmAction.ask(this,getString(R.string.remove_occasion_q,title()),getString(R.string.remove_occasion),ConfirmAction.Role.DESTRUCTIVE,this::deleteOccasion); }
    /**
     * Positions are kind, occasion id and action.
     */
    public static String[] deleteAct(String occasionId){ return new String[]{"OCCASION",occasionId==null?"":occasionId.trim(),"DELETE"}; }
    /**
     * A handled response closes the screen, since the occasion no longer exists.
     */
    private void deleteOccasion(){ status(getString(R.string.loading),false); io.execute(()->{ try{ String[] a=deleteAct(occasionId()); AssistantTurnDto response=session.api().commitAssistantActDto(a[0],a[1],a[2],null); runOnUiThread(()->{ if(PendingOperationCoordinator.handleResult(this,response,()->finish())) return; status(getString(R.string.delete_failed),true); }); }catch(Exception e){ runOnUiThread(()->status(getString(R.string.delete_failed),true)); } }); }
    /**
     * The loop variable item shadows the occasion field within the loop. Completed, cancelled and
     * archived matters, and any with the archived flag, are left out. The create-plan choice is
     * always added last, so the picker is never empty.
     */
    private void loadMattersForAttach(){ io.execute(()->{ try{ List<MatterDto> matters=session.api().matters(false); runOnUiThread(()->{ ArrayList<ConfirmAction.Action> actions=new ArrayList<>(); for(MatterDto item:matters){ MatterStatusDto status=item.status(); if(status==MatterStatusDto.COMPLETED||status==MatterStatusDto.CANCELLED||status==MatterStatusDto.ARCHIVED||item.archived()) continue; String matterId=item.id(), matterTitle=item.title(); actions.add(ConfirmAction.Action.of(matterTitle,ConfirmAction.Role.SECONDARY,()->attachMatter(matterId,matterTitle))); } actions.add(ConfirmAction.Action.of(getString(R.string.occasion_create_plan),ConfirmAction.Role.PRIMARY,this::createMatterForAttach)); ConfirmAction.choose(this,getString(R.string.choose_matter_for_occasion),actions.toArray(new ConfirmAction.Action[0])); }); }catch(Exception e){ runOnUiThread(()->status(getString(R.string.matters_load_list_failed),true)); } }); }
    /**
     * Hands off to the home screen's secretary with this occasion as context, instead of creating
     * the matter here.
     */
    private void createMatterForAttach(){ HomeActivity.openSecretary(this,getString(R.string.matter_create_from_occasion),"OCCASION",occasionId()); }
    /**
     * After a handled response the screen reloads and a notice offers to open the attached matter.
     */
    private void attachMatter(String matterId,String matterName){ status(getString(R.string.loading),false); io.execute(()->{ try{ JSONObject argumentsJson=new JSONObject().put("matterId",matterId); AssistantTurnDto response=session.api().commitAssistantActDto("OCCASION",occasionId(),"ATTACH",argumentsJson); runOnUiThread(()->{ if(PendingOperationCoordinator.handleResult(this,response,()->{ load(); AppNotice.action(this,getString(R.string.attached_to_matter,matterName),getString(R.string.view_linked_matter),()->MatterDetailActivity.open(this,matterId)); })) return; status(getString(R.string.attach_failed),true); }); }catch(Exception e){ runOnUiThread(()->status(SecretaryApp.failureCopy(e),true)); } }); }
    /**
     * Throws when nothing is loaded. title, timeLabel and detail dereference item without any
     * check, so they too need a loaded occasion.
     */
    private String occasionId(){ if(item==null) throw new IllegalStateException("occasion is not loaded"); return item.id(); }
    /**
     * Person "小王" with label "生日" gives "小王的生日"; a blank person gives the label alone.
     */
    private String title(){ String label=item.label(); String person=item.personName()==null?"":item.personName(); return person.isBlank()?label:person+"的"+label; }
    /**
     * Birthday wording is preferred; otherwise the date is labelled against today in the account
     * zone. Either way, the relative day count is joined on.
     */
    private String timeLabel(){ long days=item.daysUntil(); String birthdayPrimary=BirthdayDisplay.occasion(this,item); String primary=birthdayPrimary.isBlank()?LifeLabels.onDate(this,AccountZones.of(session),AccountZones.today(session,Clock.systemUTC()),item.date().toString()):birthdayPrimary; return LifeLabels.join(this,primary,LifeLabels.relativeDays(this,days)); }
    /**
     * Any status other than these three, including the initial "PREPARING", gives "", and
     * paintObject then hides the status text.
     */
    private String progressLabel(){ switch(progressStatus){ case "READY":return "仅当天提醒"; case "COMPLETED":return "本次已办完"; case "SKIPPED":return getString(R.string.occasion_ignored); default:return "";} }
    /**
     * Empty when no person is named; otherwise the person, plus the separator and relationship
     * label when the label is not blank.
     */
    private String detail(){ String relationship=item.relationship()==null?"":item.relationship(), person=item.personName()==null?"":item.personName(); if(person.isBlank()) return ""; String label=RelationshipLabels.label(this,relationship); return person+(label.isBlank()?"":getString(R.string.label_sep)+label); }
    /**
     * Posting defers the scroll until pending layout has run, so it reaches the real bottom.
     */
    private void scrollDown(){ ScrollView s=findViewById(R.id.detailScroll); s.post(()->s.fullScroll(View.FOCUS_DOWN)); }
    /**
     * warning marks the notice as an error rather than progress.
     */
    private void status(String message,boolean warning){ AppNotice.show(this,message,warning); }
    /**
     * shutdown refuses new tasks but lets queued ones finish; load's callbacks check isFinishing
     * and isDestroyed before touching views.
     */
    @Override protected void onDestroy(){ io.shutdown(); super.onDestroy(); }
}
