/*
 * Shows a full-window translucent dialog with exit and confirm image buttons, whose callbacks are
 * passed in through the constructor. onCreate sets the study_skip_dialog layout, finds both
 * buttons, and only then attaches the stored callbacks.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obvelio.realplayer.activity.R;

/**
 스킵 할 때 컨텐츠를 종료하기 위해 띄우는 다이얼로그
 */
public class StudySkipDialog extends Dialog {

    /**
     * The constructor's cancelListener is kept as exitListener and later wired to the exit button;
     * both callbacks wait here until onCreate.
     */
    private View.OnClickListener exitListener, confirmListener;
    private ImageView exitButton, confirmButton;

    /**
     @param context 다이얼로그를 만든 클래스
     @param cancelListener 취소버튼의 콜백
     @param confirmListener 확인버튼의 콜백
     */
    public StudySkipDialog(Context context, View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.exitListener = cancelListener;
        this.confirmListener = confirmListener;
    }

    /**
     * bindViews: 다이얼로그 내의 버튼을 객체로 바인딩 하는 메서드
     */
    private void bindViews() {
        exitButton = (ImageView) findViewById(R.id.image_error_exit);
        confirmButton = (ImageView) findViewById(R.id.image_error_confrim);
    }

    /**
     * bindClickListeners: 각각의 버튼에 들어온 콜백을 리스너로 붙이는 메서드
     *
     * @param cancelListener  취소버튼의 콜백
     * @param confirmListener 확인버튼의 콜백
     */
    private void bindClickListeners(View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        // With both listeners set, each button gets its own; a lone cancel listener goes on exit
        // only, and a null cancel leaves both buttons unwired.
        if (cancelListener != null && confirmListener != null) {
            exitButton.setOnClickListener(cancelListener);
            confirmButton.setOnClickListener(confirmListener);
        } else if (cancelListener != null && confirmListener == null) {
            exitButton.setOnClickListener(cancelListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Dim 옵션을 주어 로딩 시 배경 화면이 dim 처리됨
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        // The layout must define image_error_exit and image_error_confrim, or bindViews gets null
        // buttons.
        setContentView(R.layout.study_skip_dialog);

        // Must run after setContentView, because findViewById has nothing to search before the
        // layout exists.
        bindViews();
        bindClickListeners(exitListener, confirmListener);
    }
}
