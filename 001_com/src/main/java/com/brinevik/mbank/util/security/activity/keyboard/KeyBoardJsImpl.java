package com.brinevik.mbank.util.security.activity.keyboard;

/**
 * 键盘输入回调：把键入结果交给页面
 */
public interface KeyBoardJsImpl {

    /**
     * 输入内容变化
     * @param inputValue 输入内容（密码键盘为密文）
     * @param currentLength 当前输入长度
     * @param isPwd 是否密码键盘
     */
    void updateDigitNumber(StringBuffer inputValue, int currentLength, boolean isPwd);
}
