/*
 * Gates app start on privacy consent: a stored flag decides whether to open MainActivity at once
 * or show a consent dialog. Agreeing saves the flag and moves on; declining swaps to a second
 * dialog that can open the policy page and return, or close this activity. Clickable spans in the
 * consent text, the second dialog's first button and the dialog's message listener each open
 * WebViewActivity with the address in a url extra.
 */
package com.beltevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public class TempActivity extends Activity {
    /**
     * Both dialogs are built before the first is shown, because each one's buttons show the other.
     */
    private CommonDialog privacyDialog;
    private CommonDialog secondDialog;
    private String userRegisterPolicyUrl = "https://www.notes-app.example/app/#/pages/authorize/yhxy";
    private String privacyPolicyUrl = "https://www.notes-app.example/app/#/pages/authorize/yszc";
    /**
     * Assigned only in the agree handler.
     */
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme); // 在super.onCreate(null)之前调用
        // Passing null instead of savedInstanceState means no saved state is restored when the
        // activity is recreated.
        super.onCreate(null);
        // 使用启动图作为背景
        findViewById(android.R.id.content).setBackgroundResource(R.drawable.launch_screen);
        checkIfAgreePrivacy();
    }

    private void checkIfAgreePrivacy() {
        // getPreferences reads a file tied to this activity's class, and the agree handler writes
        // the same file, so the flag is private to TempActivity.
        SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // A missing key counts as not agreed, so a fresh install or cleared data shows the dialog.
        boolean agree = sharedPref.getBoolean("ifAgreePrivacy", false);

        if (!agree) {
            initPrivacyDialog();
            initSecondDialog();
            privacyDialog.show();
        }else{
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so Back from MainActivity does not return to it.
            this.finish();
        }
    }

    private void initPrivacyDialog() {
        privacyDialog = new CommonDialog(this);
        privacyDialog.setContentView(R.layout.common_dialog);
        privacyDialog.setYesOnclickListener("同意", new CommonDialog.yesButtonOnclickListener() {
            @Override
            public void onYesClick() {
                // 将同意状态存储到 SharedPreferences
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putBoolean("ifAgreePrivacy", true);
                // commit writes synchronously, so the flag is on disk before MainActivity starts.
                editor.commit();
                privacyDialog.dismiss();

                // 跳转到您的应用程序主页面 - Intent 跳转
                Intent intent = new Intent(TempActivity.this, MainActivity.class);
                startActivity(intent);
                TempActivity.this.finish();
            }
        });
        privacyDialog.setNoOnclickListener("不同意", new CommonDialog.noButtonOnclickListener() {
            @Override
            public void onNoClick() {
                privacyDialog.dismiss();
                // Declining hides the consent dialog and shows the second one instead of exiting.
                secondDialog.show();
            }
        });
        privacyDialog.setMessageOnclickListener(new CommonDialog.messageOnclickListener() {
            @Override
            public void messageClick(String url) {
                // Null or empty addresses are ignored, so no page opens.
                if (url != null && !url.isEmpty()) {
                    Intent intent = new Intent(TempActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });
        privacyDialog.setTitle("温馨提示");

        // 开始构造隐私协议说明文字中的点击事件
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(
                "亲爱的用户，感谢您使用妙笔书写！\n" +
                        "为了更好地保护您的权益，同时遵守相关监管要求，在您使用服务前，请仔细阅读《用户服务协议》和《用户隐私政策》，\n" +
                        "以便您能更好地行驶个人权利和保护个人信息，特向您说明如下：\n" +
                        "1、为向您提供基本服务，我们会遵循正当、合法、必要的原则收集和使用必要的信息；\n" +
                        "2、为预防恶意程序及反作弊、提高服务安全性、保障运营质量及效率，我们会收集您的设备信息；" +
                        "为使用拍照或上传图片和保存报告功能时，我们需要获取相机权限和录音权限；为使用AI智慧笔书写测评功能时，我们需要获取地理位置和蓝牙权限；所有获取权限描述和用途在隐私协议中有详细说明；\n" +
                        "3、未经您的授权同意，我们不会将您的信息提供给第三方；\n" +
                        "4、您可以查询、更正、删除您的个人信息，我们也提供账号注销的渠道。\n" +
                        "如您同意此协议，请点击“同意”并开始使用我们的服务，如您无法认同此协议，很遗憾，我们将无法为您提供服务。");

        // The span offsets here and below are character indices into the text appended above;
        // rewording the text shifts which characters are clickable, and an end past the text
        // length makes setSpan throw.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 点击后打开用户服务协议页面
                startWebView(userRegisterPolicyUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Calling super first keeps the link styling, then only the colour is replaced.
                ds.setColor(Color.parseColor("#26B3A3")); // 设置文本颜色
            }
        }, 53, 61, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 点击后打开隐私政策页面
                startWebView(privacyPolicyUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#26B3A3")); // 设置文本颜色
            }
        }, 62, 70, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Greys part of the text; its offsets depend on the text length the same way as the link
        // spans.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 365, 391, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        privacyDialog.setMessage(builder);
        privacyDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape);
    }

    private void initSecondDialog() {
        secondDialog = new CommonDialog(this);
        secondDialog.setContentView(R.layout.common_dialog);
        secondDialog.setYesOnclickListener("查看协议", new CommonDialog.yesButtonOnclickListener() {
            @Override
            public void onYesClick() {
                // Opens the policy page, then brings the consent dialog back so the user returns
                // to it after the page.
                startWebView(privacyPolicyUrl);
                secondDialog.dismiss();
                privacyDialog.show();
            }
        });
        secondDialog.setNoOnclickListener("退出应用", new CommonDialog.noButtonOnclickListener() {
            @Override
            public void onNoClick() {
                secondDialog.dismiss();
                // Only this activity closes; MainActivity is never started on this path.
                finish(); // 关闭当前 Activity
            }
        });
        secondDialog.setTitle("您需要同意本隐私政策才能继续使用妙笔书写");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("如你不同意本隐私协议，很遗憾我们将无法为您提供服务。");
        // Offsets 0 to 26 must stay within the length of the sentence above.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        secondDialog.setMessage(builder);
        secondDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_shape);
    }

    private void startWebView(String url) {
        Intent intent = new Intent(TempActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

}
