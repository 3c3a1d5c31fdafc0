package cc.diffusion.progression.ws.mobile.base;

/**
 * Widgets of property definitions, by the upper-cased widget name a definition carries
 * ("datetime" is DATETIME).
 */
public enum PropertyDefinitionWidget {
    BOOLEAN,
    COUNTRY,
    CURRENCY,
    DATE,
    DATETIME,
    EMAIL,
    ENTITY,
    FLOAT,
    INTEGER,
    LIST,
    LOCALIZABLE_LIST,
    LOCALIZABLE_OPTIONS,
    OPTIONS,
    PHONE,
    STATE,
    TEXT,
    TEXTAREA,
    TIME
}
