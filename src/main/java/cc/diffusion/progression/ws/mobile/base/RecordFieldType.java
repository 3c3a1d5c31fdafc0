package cc.diffusion.progression.ws.mobile.base;

/**
 * Where a RecordField is written on the record.
 */
public enum RecordFieldType {
    FIELD,
    PROPERTY,
    META,
    SIGNATURE
}
