/*
 * Base activity that keeps its content behind the app lock. onStart and onResume show or hide the
 * content view from the session's unlock state, and onPause hides it whenever the lock is enabled.
 * onResume then either launches an unlock prompt, finishes the page, or starts login-alert
 * polling, depending on AppLockPolicy's decision. Unlock and lock-toggle confirmations come back
 * through onActivityResult, which records the result in SessionStore and repaints. It also
 * attaches an input history controller after the subclass is created and forwards save, restore
 * and destroy to it.
 */
package com.cyrotor.secretary.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.ui.input.InputHistoryController;

/** 需要应用锁的 Activity 基类: onPause 时封屏, onResume 时按需弹出系统解锁确认,
 *  解锁通过(或无锁)后启动登录安全提醒。 */
public abstract class LockedActivity extends AppCompatActivity {
    /**
     * Request codes that let onActivityResult tell the unlock result apart from the enable and
     * disable confirmations.
     */
    private static final int REQUEST_UNLOCK = 7101;
    private static final int REQUEST_LOCK_ENABLE = 7102;
    private static final int REQUEST_LOCK_DISABLE = 7103;

    /**
     * True while an unlock prompt launched from onResume is pending; onActivityResult clears it
     * for REQUEST_UNLOCK, so later resumes don't stack a second prompt.
     */
    private boolean unlockRequested;
    /** 输入法历史控制器, 在 onPostCreate 时挂载. */
    private InputHistoryController inputHistory;
    /**
     * Created lazily on the first resume that passes the gate, then reused; it is stopped on every
     * pause.
     */
    private LoginSecurityPrompt loginSecurityPrompt;

    @Override
    protected void onStart() {
        super.onStart();
        // 按当前锁状态显示或隐藏内容
        paintLockGate();
    }

    /** 离页/不在前台时立刻封屏: 开启应用锁时把内容设为 INVISIBLE, 回前台后按锁状态恢复。 */
    @Override
    protected void onPause() {
        // 离开前台时停止安全提醒轮询并关闭弹窗
        if (loginSecurityPrompt != null) {
            loginSecurityPrompt.stop();
        }
        // 只有开启应用锁时才封屏
        if (new SessionStore(this).lockEnabled()) {
            View screen = findViewById(android.R.id.content);
            if (screen != null) {
                screen.setVisibility(View.INVISIBLE);
            }
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle saved) {
        super.onPostCreate(saved);
        // 子类 onCreate 完成后再挂载输入历史并恢复其状态
        inputHistory = InputHistoryController.attach(this);
        if (inputHistory != null) {
            inputHistory.restoreState(saved);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (inputHistory != null) {
            inputHistory.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /** "启用 / 关闭应用锁" 切换: 设备有锁屏时调系统确认弹窗,
     *  验证通过才翻转开关; 开启时同时标记为已解锁. */
    protected final void requestAppLockToggle() {
        SessionStore session = new SessionStore(this);
        // The request code follows the direction of the toggle, so onActivityResult can apply the
        // matching setting when the confirmation returns there with RESULT_OK.
        boolean enabling = !session.lockEnabled();
        int request = enabling ? REQUEST_LOCK_ENABLE : REQUEST_LOCK_DISABLE;
        if (!AppLock.available(this)) {
            // 设备没有锁屏 -> 无法启用应用锁
            Toast.makeText(this, R.string.app_lock_requires_device_security, Toast.LENGTH_SHORT).show();
            return;
        }
        AppLock.startSetting(this, request, () -> applyLockSetting(enabling));
    }

    private void applyLockSetting(boolean enabling) {
        SessionStore session = new SessionStore(this);
        session.setLockEnabled(enabling);
        if (enabling) {
            // 刚验证通过, 开启后不必立即再次解锁
            session.markUnlocked();
        }
        onAppLockSettingChanged();
    }

    /** 开关翻转后回调子类, 用于刷新界面状态. */
    protected void onAppLockSettingChanged() {}

    @Override
    protected void onResume() {
        super.onResume();
        SessionStore session = new SessionStore(this);
        // Read once before repainting, so the early return and the policy decision below see the
        // same value.
        boolean needsUnlock = session.needsUnlock();
        // 回前台先按锁状态显示或隐藏内容
        paintLockGate();
        // A prompt for this unlock is already pending; launching another would stack confirmation
        // screens.
        if (needsUnlock && unlockRequested) {
            return;
        }
        AppLockPolicy.GateDecision decision = AppLockPolicy.gateDecision(
                needsUnlock, needsUnlock && AppLock.start(this));
        if (decision == AppLockPolicy.GateDecision.AUTHENTICATING) {
            unlockRequested = true;
            return;
        }
        if (decision == AppLockPolicy.GateDecision.BLOCKED) {
            Toast.makeText(this, R.string.app_lock_requires_device_security, Toast.LENGTH_LONG).show();
            // A BLOCKED decision closes the page after the notice; the content stays hidden
            // because needsUnlock is still true.
            finish();
            return;
        }
        // No lock or already unlocked: start login security polling for this account.
        if (loginSecurityPrompt == null) {
            loginSecurityPrompt = new LoginSecurityPrompt(this);
        }
        loginSecurityPrompt.start();
    }

    /** 需要解锁时隐藏内容, 否则显示 */
    private void paintLockGate() {
        View screen = findViewById(android.R.id.content);
        if (screen != null) {
            screen.setVisibility(new SessionStore(this).needsUnlock()
                    ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UNLOCK) {
            // Cleared first, so that if the page stays open the next onResume may prompt again
            // while it is still locked.
            unlockRequested = false;
            if (resultCode == Activity.RESULT_OK) {
                new SessionStore(this).markUnlocked();
            } else {
                finish();  // 认证取消/失败: 关闭页面
            }
            // 按解锁结果重绘内容可见性
            paintLockGate();
        } else if (requestCode == REQUEST_LOCK_ENABLE && resultCode == Activity.RESULT_OK) {
            applyLockSetting(true);
        } else if (requestCode == REQUEST_LOCK_DISABLE && resultCode == Activity.RESULT_OK) {
            applyLockSetting(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (inputHistory != null) {
            inputHistory.destroy();
        }
        super.onDestroy();
    }
}
