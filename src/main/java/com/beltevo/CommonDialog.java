/*
 * A confirm/cancel dialog whose title, message and button texts are stored by setters and applied
 * only when onCreate builds the view from common_dialog. Callers must therefore set the texts
 * before the dialog is first shown; texts set after that do not reach the views. The yes and no
 * listeners are read at click time, so they can be replaced at any point. Clicks forward to these
 * optional callbacks and never dismiss the dialog themselves.
 */
package com.beltevo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CommonDialog extends Dialog {
    private String titleStr;
    private String yesStr, noStr;
    private CharSequence  messageStr;
    private messageOnclickListener messageOnclickListener;
    private yesButtonOnclickListener yesButtonOnclickListener;
    private noButtonOnclickListener noButtonOnclickListener;
    private Button yes,no;
    private TextView titleTV, message;
    public CommonDialog(Context context, int theme) {
        super(context,theme);
    }
    public CommonDialog(Context context) {
        super(context);

    }
    /**
     * A String argument selects this overload over Dialog.setTitle(CharSequence). The text
     * therefore goes to the layout's title view at onCreate rather than to the window title.
     */
    public void setTitle(String title) {
        //初始化dialog的时候设置的title
        this.titleStr = title;
    }

    /**
     * Takes a CharSequence so that spanned text with links can be shown; initData makes those
     * links respond to taps.
     */
    public void setMessage(CharSequence mesStr) {
        //初始化dialog的时候设置的message
        this.messageStr = mesStr;
    }

    public interface yesButtonOnclickListener {
        void onYesClick();
    }
    public interface noButtonOnclickListener {
        void onNoClick();
    }

    public interface messageOnclickListener{
        void messageClick(String url);
    }

    /**
     * A null str keeps the layout's text or any earlier text, while the listener is still
     * replaced; a null listener makes the button do nothing.
     */
    public void setNoOnclickListener(String str, noButtonOnclickListener onclickListener) {
        //设置no按钮的文字和点击事件监听
        if (str != null) {
            noStr = str;
        }
        this.noButtonOnclickListener = onclickListener;
    }

    public void setYesOnclickListener(String str, yesButtonOnclickListener onclickListener) {
        if (str != null) {
            yesStr = str;
        }
        this.yesButtonOnclickListener = onclickListener;
    }


    public void setMessageOnclickListener(messageOnclickListener messageOnclickListener) {
        this.messageOnclickListener = messageOnclickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_dialog);
        //设置点击外部区域是否可取消
        setCanceledOnTouchOutside(false);
        // The order matters: initView must find the views before initData and initEvent use them.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);
        titleTV = findViewById(R.id.title);
        message = findViewById(R.id.message);
    }

    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }
        // LinkMovementMethod makes link spans in the message react to taps; it is set before the
        // text so that it applies whenever a message exists.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        if (messageStr != null) {
            message.setText(messageStr);
        }
        if (yesStr != null) {
            yes.setText(yesStr);
        }
        if (noStr != null) {
            no.setText(noStr);
        }
    }

    private void initEvent() {
        //设置确定按钮被点击后，向外界提供监听
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing, and the dialog stays open.
                if (yesButtonOnclickListener != null) {
                    yesButtonOnclickListener.onYesClick();
                }
            }
        });
        //设置取消按钮被点击后，向外界提供监听
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noButtonOnclickListener != null) {
                    noButtonOnclickListener.onNoClick();
                }
            }
        });
    }
}
