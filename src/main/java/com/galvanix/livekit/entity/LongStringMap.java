package com.galvanix.livekit.entity;

import java.util.HashMap;

/**
 * Members as id to name, as an INVITE room message carries them.
 */
public class LongStringMap extends HashMap<Long, String> {
}
