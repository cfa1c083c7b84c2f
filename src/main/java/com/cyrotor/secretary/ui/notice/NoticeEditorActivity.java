/*
 * Runs a form screen that creates a new notice or edits an existing one, with a title, a body, an
 * optional PNG/JPEG screenshot and, for new notices only, a hold-to-record voice message.
 * Screenshot and recording files live in a per-account cache folder, tracked by the image and
 * audio fields. They are restored from saved state only if they still sit in that folder, and
 * deleted when replaced, removed or when the screen finishes. When editing, the existing notice is
 * loaded first and its request id kept as expectedRequestId. Submit then sends a create,
 * voice-create or update call through the session API, reusing the request id while the content is
 * unchanged.
 */
package com.cyrotor.secretary.ui.notice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.network.dto.NoticeDto;
import com.cyrotor.secretary.shared.ProductDefaults;
import com.cyrotor.secretary.speech.RealtimeVoiceController;
import com.cyrotor.secretary.ui.ActionUi;
import com.cyrotor.secretary.ui.AppNotice;
import com.cyrotor.secretary.ui.ConfirmAction;
import com.cyrotor.secretary.ui.ExternalActivity;
import com.cyrotor.secretary.ui.FailureRow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public final class NoticeEditorActivity extends NoticeActivity {
    /**
     * Request code that onActivityResult matches to recognise the screenshot picker's result.
     */
    private static final int PICK=845;
    private EditText name,body; private TextView imageLabel,voiceStatus,voiceHold,submit; private View loadFailure;
    private File image,audio; private RealtimeVoiceController voice;
    /**
     * editingId is empty when creating. While editing, an empty expectedRequestId means the
     * existing notice has not loaded yet. submittedHash holds the fingerprint of the last submit
     * attempt, and speechSession holds the value passed to onAudioComplete.
     */
    private String requestId=UUID.randomUUID().toString(),submittedHash="",editingId="",expectedRequestId="",speechSession="";
    /**
     * Pairs the fetched notice with its downloaded screenshot file, or null when the notice has no
     * image.
     */
    private record Existing(NoticeDto notice,File image) {}
    @Override protected void onCreate(Bundle state) {
        // Builds nothing when the parent left rows null.
        super.onCreate(state); if(rows==null) return; editingId=Objects.requireNonNullElse(getIntent().getStringExtra("id"),"");
        title(editingId.isEmpty()?"新建通知":"编辑通知");
        // Saved ids and the screenshot path are reused only for the same account. The path must
        // still name an existing file directly inside this account's cache folder; otherwise it is
        // ignored.
        if(state!=null&&account.equals(state.getString("account"))){requestId=state.getString("request",requestId);submittedHash=state.getString("hash","");expectedRequestId=state.getString("expected","");String path=state.getString("image","");if(!path.isEmpty()){File file=new File(path);if(file.getParentFile().equals(cache())&&file.isFile()) image=file;}}
        LinearLayout form=section();form.setBackgroundResource(R.drawable.bg_today_card);form.setPadding(dp(16),dp(8),dp(16),dp(16));LinearLayout heading=new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);heading.addView(text("通知内容",16,R.color.ink),new LinearLayout.LayoutParams(0,dp(44),1));((TextView)heading.getChildAt(0)).setGravity(Gravity.CENTER_VERTICAL);NoticeHelp.add(this,heading);form.addView(heading);
        form.addView(text("标题（可选）",13,R.color.muted));name=field("可不填写",false);name.setContentDescription("通知标题输入");body=field("填写通知正文",true);body.setContentDescription("通知正文输入");LinearLayout.LayoutParams nameParams=
            new LinearLayout.LayoutParams(-1,dp(48));nameParams.topMargin=dp(8);nameParams.bottomMargin=dp(16);form.addView(name,nameParams);
        form.addView(text("正文",13,R.color.muted));LinearLayout.LayoutParams bodyParams=new LinearLayout.LayoutParams(-1,dp(164));bodyParams.topMargin=dp(8);
        bodyParams.bottomMargin=dp(16);form.addView(body,bodyParams);if(state!=null){name.setText(state.getString("title",""));body.setText(state.getString("body",""));}
        // Title input is capped at 60 characters and the body at ProductDefaults.NOTICE_MAX_BODY.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ProductDefaults.NOTICE_MAX_BODY)});
        LinearLayout screenshot=new LinearLayout(this);screenshot.setGravity(Gravity.CENTER_VERTICAL);screenshot.addView(text("截图",13,R.color.muted));
        imageLabel=text(image==null?"未添加（可选）":"已添加1张截图",14,R.color.muted);imageLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);
        screenshot.addView(imageLabel,new LinearLayout.LayoutParams(0,dp(48),1));TextView add=new TextView(this);ActionUi.headerIcon(add,R.drawable.ic_image,R.string.notice_add_screenshot);
        screenshot.addView(add,new LinearLayout.LayoutParams(dp(44),dp(48)));form.addView(screenshot);
        // Ignored while a request is running. The picker offers only PNG and JPEG documents, and
        // the unavailable-picker message is passed along in case no app can handle the intent.
        add.setOnClickListener(v->{if(loading)return;Intent pick=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg"});ExternalActivity.launch(this,R.string.photo_picker_unavailable,()->startActivityForResult(pick,PICK));});
        // Tapping the label removes an attached screenshot after confirmation, deleting its cache
        // file.
        imageLabel.setOnClickListener(v->{if(image!=null&&!loading) ConfirmAction.ask(this,"移除这张截图？","移除",()->{image.delete();image=null;imageLabel.setText("未添加（可选）");});});
        // Voice controls exist only when creating, so voice, voiceHold and voiceStatus stay null
        // while editing; enabled, submit and onDestroy check for that.
        if(editingId.isEmpty()){LinearLayout recording=section();voiceStatus=text("",13,R.color.muted);voiceHold=text("按住录制语音通知",16,R.color.ink);ActionUi.primary(voiceHold);recording.addView(voiceHold,new LinearLayout.LayoutParams(-1,dp(48)));recording.addView(voiceStatus);voice=new RealtimeVoiceController(this,session);voice.bind(voiceHold,(EditText)null,null,"NOTICE_AUDIO","notice",new RealtimeVoiceController.Callback(){public void onState(String value){voiceStatus.setText(value);}public void onError(String value){AppNotice.show(NoticeEditorActivity.this,value,true);}public void onAudioComplete(String value,byte[] pcm){
            // Each finished recording replaces the previous .pcm file, and its session value is
            // stored with it; if writing fails, both are cleared. A transcript is applied only
            // when a recording was saved, and the body is then locked so it matches the audio. An
            // edit request drops the recording and turns the transcript into editable text.
            try{if(audio!=null)audio.delete();audio=new File(cache(),UUID.randomUUID()+".pcm");try(FileOutputStream out=new FileOutputStream(audio)){out.write(pcm);}speechSession=value;}catch(IOException error){audio=null;speechSession="";AppNotice.show(NoticeEditorActivity.this,"录音未能保存，请重试",true);}}public void onComplete(String value){if(audio==null)return;body.setText(value);body.setEnabled(false);voiceStatus.setText("已录制语音 · 点击移除");}public boolean onEditRequested(String value){if(audio!=null)audio.delete();audio=null;speechSession="";body.setEnabled(true);body.setText(value);body.requestFocus();voiceStatus.setText("已转为文字通知");((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(body,InputMethodManager.SHOW_IMPLICIT);return true;}});
            // Tapping the status discards the recording and unlocks the body. A saved recording
            // path gets the same same-folder, still-exists check as the screenshot.
            voiceStatus.setOnClickListener(v->{if(!loading&&audio!=null){audio.delete();audio=null;speechSession="";body.setEnabled(true);voiceStatus.setText("");}});if(state!=null){String audioPath=state.getString("audio","");if(!audioPath.isEmpty()){File source=new File(audioPath);if(source.getParentFile().equals(cache())&&source.isFile()){audio=source;speechSession=state.getString("speechSession","");body.setEnabled(false);voiceStatus.setText("已录制语音 · 点击移除");}}}}
        LinearLayout footer=section();submit=text(editingId.isEmpty()?"发送并审核":"保存并审核",16,R.color.ink);ActionUi.primary(submit);footer.addView(submit,new LinearLayout.LayoutParams(-1,dp(48)));
        // Back is blocked while a request runs. It closes at once only if title and body are blank
        // and no screenshot is attached; otherwise it asks before discarding.
        submit.setOnClickListener(v->submit());getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){public void handleOnBackPressed(){if(loading){AppNotice.show(NoticeEditorActivity.this,"正在提交，请稍候",false);return;}if(name.getText().toString().isBlank()&&body.getText().toString().isBlank()&&image==null)finish();else ConfirmAction.ask(NoticeEditorActivity.this,"放弃本次通知？","放弃",NoticeEditorActivity.this::finish);}});
        // Background sweep on each start deletes cache files whose last change is older than
        // NOTICE_RETENTION; listFiles returns null if the folder cannot be listed.
        io.execute(()->{File[] files=cache().listFiles();if(files!=null)for(File old:files)if(old.lastModified()<System.currentTimeMillis()-ProductDefaults.NOTICE_RETENTION.toMillis())old.delete();});
        // Skipped when saved state already held an expectedRequestId, so an already-loaded edit is
        // not fetched again over the user's changes.
        if(!editingId.isEmpty()&&expectedRequestId.isEmpty())loadExisting();
    }
    private void loadExisting(){
        // Fetches the notice and, if it has an image, writes the image bytes to a fresh .image
        // file, deleting a partly written file before rethrowing. On success it stores the
        // notice's request id as expectedRequestId, fills the fields, and replaces and deletes any
        // current screenshot.
        if(loading)return;if(loadFailure!=null){rows.removeView(loadFailure);loadFailure=null;}enabled(false);request(()->{NoticeDto item=session.api().notice(editingId);File source=null;if(item.hasImage()){source=new File(cache(),UUID.randomUUID()+".image");try(FileOutputStream out=new FileOutputStream(source)){out.write(session.api().noticeImage(editingId));}catch(Exception error){source.delete();throw error;}}return new Existing(item,source);},result->{expectedRequestId=result.notice().requestId();name.setText(result.notice().title());body.setText(result.notice().body());if(image!=null)image.delete();image=result.image();imageLabel.setText(image==null?"未添加（可选）":"已添加1张截图 · 点击可移除");enabled(true);});
    }
    /**
     * The body stays disabled whenever a recording exists, so the text cannot drift from the audio
     * it transcribes.
     */
    private void enabled(boolean value){name.setEnabled(value);body.setEnabled(value&&audio==null);submit.setEnabled(value);if(voiceHold!=null)voiceHold.setEnabled(value);if(voiceStatus!=null)voiceStatus.setEnabled(value);}
    private EditText field(String hint,boolean multiline){EditText input=new EditText(this);input.setHint(hint);
    input.setContentDescription(hint);input.setTextSize(16);input.setTextColor(getColor(R.color.ink));input.setHintTextColor(getColor(R.color.muted));input.setPadding(dp(12),dp(12),dp(12),dp(12));input.setBackgroundResource(R.drawable.bg_search);input.setGravity(multiline?Gravity.TOP:Gravity.CENTER_VERTICAL);
    input.setInputType(InputType.TYPE_CLASS_TEXT|(multiline?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0));input.setSingleLine(!multiline);return input;}
    /**
     * One folder per account, created on every call. Characters outside letters, digits,
     * underscore and hyphen become underscores, so "a.b@c" becomes "a_b_c".
     */
    private File cache(){File dir=new File(getCacheDir(),"notice-import/"+account.replaceAll("[^A-Za-z0-9_-]","_"));dir.mkdirs();return dir;}
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);
    // Accepted only for this picker, a successful result with a URI, and no running request. The
    // image is copied into the cache folder off the UI thread before it replaces and deletes the
    // previous file.
    if(code==PICK&&result==RESULT_OK&&data!=null&&data.getData()!=null&&!loading){Uri uri=data.getData();request(()->NoticeImages.read(this,uri,cache()),file->{if(image!=null)image.delete();image=file;imageLabel.setText("已添加1张截图 · 点击可移除");});}}
    private void submit(){if(loading)return;if(voice!=null&&voice.isRecording()){AppNotice.show(this,"请等待录音完成后发送",true);return;}String title=name.getText().toString().trim(),content=body.getText().toString().trim();
        // The request id is renewed only when the submitted content differs from the last attempt.
        if(content.isBlank()){AppNotice.show(this,"请填写通知正文",true);return;}String fingerprint=title+"\0"+content+"\0"+(image==null?"":image.getAbsolutePath())+"\0"+speechSession;if(!submittedHash.isEmpty()&&!fingerprint.equals(submittedHash))requestId=UUID.randomUUID().toString();submittedHash=fingerprint;enabled(false);File source=image;File recorded=audio;String recordedSession=speechSession;
        // A recording and a screenshot together are refused, and the form is re-enabled.
        // Otherwise, editing sends an update carrying expectedRequestId, a saved recording sends a
        // voice create, and anything else sends a text create; success closes the screen.
        if(audio!=null&&source!=null){enabled(true);AppNotice.show(this,"语音通知暂不附截图，请移除截图或语音后发送",true);return;}request(()->editingId.isEmpty()?(recorded==null?session.api().createNotice(title,content,source,requestId):session.api().createVoiceNotice(title,recorded,recordedSession,requestId)):session.api().updateNotice(editingId,expectedRequestId,title,content,source,requestId),result->finish());}
    /**
     * An edit whose notice has not loaded stays disabled and gets one retry row that calls
     * loadExisting again, replacing any earlier row. Otherwise the form is re-enabled so the user
     * can resubmit.
     */
    @Override protected void failed(){if(!editingId.isEmpty()&&expectedRequestId.isEmpty()){enabled(false);if(loadFailure!=null)rows.removeView(loadFailure);loadFailure=FailureRow.make(this,this::loadExisting);rows.addView(loadFailure);}else enabled(true);}
    /**
     * The account is saved so onCreate can reject state from another account. File paths are
     * written only when a file exists.
     */
    @Override protected void onSaveInstanceState(Bundle state){state.putString("account",account);state.putString("title",name.getText().toString());state.putString("body",body.getText().toString());
        state.putString("request",requestId);state.putString("hash",submittedHash);state.putString("expected",expectedRequestId);if(image!=null)state.putString("image",image.getAbsolutePath());if(audio!=null){state.putString("audio",audio.getAbsolutePath());state.putString("speechSession",speechSession);}super.onSaveInstanceState(state);}
    /**
     * Files are deleted only when finishing, so a configuration change keeps them for restoring;
     * the voice controller is released every time.
     */
    @Override protected void onDestroy(){if(isFinishing()&&image!=null)image.delete();if(isFinishing()&&audio!=null)audio.delete();if(voice!=null)voice.destroy();super.onDestroy();}
}
