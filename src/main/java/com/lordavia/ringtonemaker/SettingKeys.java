/*
 * Collects the string keys under which saved settings are written and read, shared as public
 * static fields.
 */
package com.lordavia.ringtonemaker;

/**
 * 所有用到Setting存储项的键
 */
public class SettingKeys {
    public static String voiceChangerDefault="Voice_Changer_default";


    public static String keyIsCommented="KEY_IS_COMMENTED";
    public static String keyRemainNoCommentCount="KEY_REMAIN_NO_COMMENT_COUNT";
    public static String keyShowPageSwitchAd="KEY_SHOW_PAGE_SWITCH_AD";

}
