/*
 * Enumerates the tag names sent as checksum query values; getName gives the lowercase wire string,
 * which ChecksumService joins with commas, e.g. PROFILE and ACTIVITY become "profile,activity".
 */
package cc.diffusion.progression.android.service.Checksum;

public enum ChecksumTag {
    ACTIVITY("activity"),
    CLIENT("client"),
    DISPONIBILITY("disponibility"),
    ITEM("item"),
    LOCALIZABLE_OPTIONS("localizable_options"),
    MODULE("module"),
    NODE("node"),
    OPTIONS("options"),
    PAYMENT("payment"),
    PRODUCT_CATEGORY("product_category"),
    PRODUCT_PRICE_LIST("product_price_list"),
    PROFILE("profile"),
    RESOURCE("resource"),
    TAX("tax"),
    TIME_ENTRY("time_entry"),
    TX("tx"),
    WORKFLOW("workflow");

    private final String name;

    public String getName() {
        return name;
    }

    ChecksumTag(String name) {
        this.name = name;
    }
}
