// Stand-in for Minecraft's number tags (ByteTag ... DoubleTag; the real game can't be had here): one
// immutable tag class holding the type id and the value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record NumericTag(byte getId, Number getAsNumber) implements Tag {
    public static NumericTag ofByte(byte v) { return new NumericTag(TAG_BYTE, v); }
    public static NumericTag ofShort(short v) { return new NumericTag(TAG_SHORT, v); }
    public static NumericTag ofInt(int v) { return new NumericTag(TAG_INT, v); }
    public static NumericTag ofLong(long v) { return new NumericTag(TAG_LONG, v); }
    public static NumericTag ofFloat(float v) { return new NumericTag(TAG_FLOAT, v); }
    public static NumericTag ofDouble(double v) { return new NumericTag(TAG_DOUBLE, v); }

    @Override public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (getId) {
            case TAG_BYTE -> out.writeByte(getAsNumber.byteValue());
            case TAG_SHORT -> out.writeShort(getAsNumber.shortValue());
            case TAG_INT -> out.writeInt(getAsNumber.intValue());
            case TAG_LONG -> out.writeLong(getAsNumber.longValue());
            case TAG_FLOAT -> out.writeFloat(getAsNumber.floatValue());
            default -> out.writeDouble(getAsNumber.doubleValue());
        }
    }

    /** SNBT: the value with its type suffix (b s L f d; none for int). */
    @Override public String toString() { return getAsNumber + "bs Lfd".substring(getId - 1, getId).trim(); }
}
