/*
 * Turns an Address into a flat JSON object holding its five fields plus a "formattedAddress"
 * string. serialize copies each getter directly into a property, then calls getFormattedAddress to
 * build the combined text from whichever parts are not blank.
 */
package cc.diffusion.progression.android.gson;

import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.base.Address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AddressSerializer implements JsonSerializer<Address> {

    @Override
    public JsonElement serialize(Address address, Type type, JsonSerializationContext context) {
        JsonObject jsonAddress  = new JsonObject();
        jsonAddress.addProperty("address", address.getAddress());
        jsonAddress.addProperty("city", address.getCity());
        jsonAddress.addProperty("province", address.getProvince());
        jsonAddress.addProperty("country", address.getCountry());
        jsonAddress.addProperty("postalCode", address.getPostalCode());
        jsonAddress.addProperty("formattedAddress", getFormattedAddress(address));

        return jsonAddress;
    }

    /**
     * Joins the non-blank parts in this order: the street line followed by a newline, then city,
     * province and country separated by spaces, then the postal code on its own line. For example,
     * street "1 Main", city "Laval" and postal code "H7A" give "1 Main\nLaval\nH7A", and an
     * address with every part blank gives an empty string.
     */
    private String getFormattedAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        if (!Utils.isBlankOrNull(address.getAddress())){
            sb.append(address.getAddress()).append('\n');
        }
        if (!Utils.isBlankOrNull(address.getCity())) {
            sb.append(address.getCity());
        }
        if (!Utils.isBlankOrNull(address.getProvince())) {
            // A separator is added only when something comes before it, so an address that starts
            // with the province has no leading space.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(address.getProvince());
        }
        if (!Utils.isBlankOrNull(address.getCountry())) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(address.getCountry());
        }
        if (!Utils.isBlankOrNull(address.getPostalCode())) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(address.getPostalCode());
        }
        return sb.toString();
    }
}
