package jp.co.lorlarix.senryaku.medicareSunvillage.util;

/**
 * CCInfo.java
 * コードリーダ読み取り情報
 */
public class CCInfo {
    /**
     * 読み取ったコードの番号
     */
    public int ccId;
    /**
     * 画像マップのキー（画像なしは "0"）
     */
    public String imageKey;
}
