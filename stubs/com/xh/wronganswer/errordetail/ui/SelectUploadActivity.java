// Stand-in for the wrong-answer module's "choose questions to upload" screen
// (com.xh.wronganswer.errordetail.ui). The module's upload flow is not part of this project: the
// screen only states how many questions may still be uploaded for the room and task it was given
// (extras answerRoomId, taskId as a long, remain_max_upload_num).
package com.xh.wronganswer.errordetail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class SelectUploadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int remain = getIntent().getIntExtra("remain_max_upload_num", 0);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("还能上传" + remain + "道题");
        setContentView(text);
    }
}
