/*
 * Lists the permission names; each constant's name serves as its text through name() and valueOf,
 * so renaming one changes that text.
 */
package cc.diffusion.progression.ws.mobile.auth;

public enum Permission {
    edit_tx_resources,
    edit_tx_client,
    edit_tx_node,
    edit_price_list,
    edit_tax_config,
    show_item_price,
    edit_prices,
    item_without_product,
    web_reports,
    web_dispatch,
    web_product,
    permission_modification_item,
    read_all_time_entry,
    edit_all_time_entry,
    payment,
    web_timesheet,
    disponibility_module
    ;
}
