package com.dorvarel.lagu_didi_kempot.offline;

/**
 * The player screen under a generated name; its listeners ($16 to $19) use it.
 */
public class Audioplayer_1590156742_3862b33814 extends AudioplayerActivity {
}
