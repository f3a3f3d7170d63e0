package com.galvanix.livekit.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * A contact as the app's JavaScript hands it over ({"id":..., "name":...}). Two friends are the
 * same contact when their ids are equal.
 */
public class Friend implements Serializable {

    public long id;
    public String name;
    /**
     * Upper-case first letter of the name's pinyin, filled by the contact picker.
     */
    public String firstPinyin;

    @Override
    public boolean equals(Object o) {
        return o instanceof Friend && ((Friend) o).id == id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
