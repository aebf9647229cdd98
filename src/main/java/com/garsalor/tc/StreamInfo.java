/*
 * Describes one media stream. The constructor fixes its type, tag, codec, bitrate and extra text,
 * while the language and two flags can change afterwards. Both flags start true, so a new stream
 * counts as selected and enabled until it is changed.
 */
package com.garsalor.tc;

public class StreamInfo {

    private int type = -1;
    private int tag = -1;
    private String codec;
    private String bitrate;
    /**
     * Stays null unless setLang is called, and StreamAdapter then leaves it out of the summary.
     */
    private String lang;
    private String other_infos;
    private boolean selected = true;
    private boolean enabled = true;

    public StreamInfo(int a_type, String a_codec, String a_bitrate, String a_other_infos, int a_tag) {

        type = a_type;
        codec = a_codec;
        bitrate = a_bitrate;
        other_infos = a_other_infos;
        tag = a_tag;
    }

    public int getType() {
        return type;
    }
    public int getTag() {
        return tag;
    }
    public String getCodec() {
        return codec;
    }
    public String getBitrate() {
        return bitrate;
    }
    public void setLang(String a_lang){lang = a_lang;}
    public String getLang() {return lang;}
    public String getOther_infos() {
        return other_infos;
    }
    public void setSelectedState(boolean a_s){selected = a_s;}
    public boolean getSelectedState(){return selected;}
    public void setEnabledState(boolean a_s){enabled = a_s;}
    public boolean getEnabledState(){return enabled;}
}
