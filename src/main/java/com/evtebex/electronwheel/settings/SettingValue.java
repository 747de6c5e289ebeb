/*
 * Holds the ints describing one settings entry: an id, a title, a help text, and either an icon or
 * two or three option texts. The constructor used fixes style, so style alone tells which of these
 * fields are filled.
 */
package com.evtebex.electronwheel.settings;

public class SettingValue {
    public static final int OPTION_1 = 0;
    public static final int OPTION_2 = 1;
    public static final int OPTION_3 = 2;

    public int id;
    //类型
    public int style;

    public int strRes_title;
    public int strRes_subtitle;
    public int strRes_help;
    public int imgRes_icon;

    public int strRes_opt1;
    public int strRes_opt2;
    public int strRes_opt3;

    /**
     * Icon form: style becomes OPTION_1 and every option field stays 0.
     */
    public SettingValue(int id, int strRes_title, int strRes_help, int imgRes_icon) {
        this.id = id;
        this.style = OPTION_1;
        this.strRes_title = strRes_title;
        this.strRes_help=strRes_help;
        this.imgRes_icon = imgRes_icon;
    }

    /**
     * Two-option form: style becomes OPTION_2, and the icon and third option stay 0.
     */
    public SettingValue(int id, int strRes_title,int strRes_help, int strRes_opt1, int strRes_opt2) {
        this.id = id;
        this.style = OPTION_2;
        this.strRes_title = strRes_title;
        this.strRes_help = strRes_help;
        this.strRes_opt1 = strRes_opt1;
        this.strRes_opt2 = strRes_opt2;
    }

    public SettingValue(int id, int strRes_title,int strRes_help, int strRes_opt1, int strRes_opt2, int strRes_opt3) {
        this.id = id;
        this.style = OPTION_3;
        this.strRes_title = strRes_title;
        this.strRes_help = strRes_help;
        this.strRes_opt1 = strRes_opt1;
        this.strRes_opt2 = strRes_opt2;
        this.strRes_opt3 = strRes_opt3;
    }
}
