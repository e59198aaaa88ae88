package com.dorvarel.lagu_didi_kempot.offline;

/**
 * The player screen under a generated name; its listeners ($16 to $19) use it.
 */
public class Audioplayer_1590156740_5911517cc3 extends AudioplayerActivity {
}
