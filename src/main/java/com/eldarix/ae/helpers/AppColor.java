/*
 * Color roles passed to ColorManager to pick button, bar, text or answer colors.
 */
package com.eldarix.ae.helpers;

public enum AppColor {
	Button, ButtonText, BackgroundColor, TopBar, TopBarIcon, TopBarText, AnswerRight, AnswerWrong, Icon, IconBackground, Text, TopMenuText, TopMenuBackground, StatusBarBackground, StatusBarText
}
