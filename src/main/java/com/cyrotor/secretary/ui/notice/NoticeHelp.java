/*
 * Adds a help icon to a heading row; tapping it opens a dialog of fixed Chinese notes about
 * review, credits, retention, receivers and attachments. The retention day count is taken from
 * ProductDefaults so the text follows that setting.
 */
package com.cyrotor.secretary.ui.notice;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.cyrotor.secretary.R;
import com.cyrotor.secretary.shared.ProductDefaults;

final class NoticeHelp {
    private NoticeHelp() {}
    static void add(Context context, LinearLayout row) {
        ImageButton info = new ImageButton(context);
        info.setImageResource(R.drawable.ic_invitation_info);
        info.setContentDescription(context.getString(R.string.notice_help));
        info.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        info.setBackgroundColor(Color.TRANSPARENT);
        float density = context.getResources().getDisplayMetrics().density;
        // A 44dp square touch target with 12dp padding, converted to pixels by density; at density
        // 2.0 that gives 88 px and 24 px.
        int size = Math.round(44 * density), inset = Math.round(12 * density);
        info.setPadding(inset, inset, inset, inset);
        row.addView(info, new LinearLayout.LayoutParams(size, size));
        info.setOnClickListener(v -> {
            // The retention period is shown in whole days, since Duration.toDays drops any
            // remainder.
            String copy = "1. 通知文字、截图、语音转写和最终展示图需通过智能审核。审核针对中国法律法规、公序良俗及具体侵权风险，正常点名和普通姓名不会单独导致拒绝。\n\n"
                + "2. 审核将使用当前用户积分，按实际模型用量扣除。积分不足时，该工具暂时无法使用。\n\n"
                + "3. 消息保留" + ProductDefaults.NOTICE_RETENTION.toDays() + "天。电脑点击收到，或首次展示10分钟后自动收起，同账号展示端同步结束。菜单可结束展示、再次发送、编辑、关闭或删除；编辑须重新审核，不延长记录保留期限。\n\n"
                + "4. 电脑可打开通知展示网页，也可从官网下载 Windows 通知接收器（EXE）。用 App「我的」右上角扫码核对验证码。登录后连续接收本账号的消息，有效期7天。浏览器首次需点击开启语音。Windows 接收器收到新消息会自动弹出。\n\n"
                + "5. 文字通知可附一张PNG或JPG截图，最多5 MB；大图自动缩放。语音录制复用实时转写并按现有费率计费，通过审核后播放原录音。";
            // The button colour is set after show, because AlertDialog.getButton returns the
            // button only once the dialog has been shown.
            new AlertDialog.Builder(context).setTitle(R.string.notice_help).setMessage(copy)
                .setPositiveButton("知道了", null).show().getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(context.getColor(R.color.ink));
        });
    }
}
