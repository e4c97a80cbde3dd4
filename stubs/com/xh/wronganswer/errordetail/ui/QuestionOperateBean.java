// Stand-in for the wrong-answer module's question operation bean (com.xh.wronganswer.errordetail.ui);
// only its type is used here.
package com.xh.wronganswer.errordetail.ui;

public class QuestionOperateBean {
}
