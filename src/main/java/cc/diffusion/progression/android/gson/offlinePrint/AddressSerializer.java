/*
 * Turns an Address into a flat JSON object of string values for offline printing. Every readable
 * bean property except position and class becomes a string entry, with an empty string standing in
 * for null or unreadable values. A formattedAddress entry, built from the address parts, is added
 * last.
 */
package cc.diffusion.progression.android.gson.offlinePrint;

import cc.diffusion.progression.ws.mobile.base.Address;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import javadz.beans.PropertyDescriptor;
import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Serializeur de l'adresse. Ce serializer est utilise pour
 * les impressions hors-ligne de progression.
 */
public class AddressSerializer implements JsonSerializer<Address> {
	
	/**
	 * Property names left out of the output; "class" comes from getClass() on every bean.
	 */
	private static final List<String> EXCLUDED_FIELDS;
	static {
		EXCLUDED_FIELDS = Arrays.asList("position", "class");
	}
	
	@Override
	public JsonElement serialize(Address address, Type type, JsonSerializationContext context) {
		
		JsonObject jsonObject = new JsonObject();
		
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(address)) {
			
			// Certains champs ne sont pas utiles a Progression
			if (EXCLUDED_FIELDS.contains(property.getName())) continue;
			
			Object value = null;
			Method getter = property.getReadMethod();
			if (getter != null) {
				try {
					// A getter that throws is treated like a null value.
					value = getter.invoke(address);
				} catch (Exception e) {
					// ne rien faire
				}
			}
			
			// Null becomes "" so every property key is always present; other values are written
			// through String.valueOf.
			if (value == null) {
				jsonObject.addProperty(property.getName(), "");
			} else {
				jsonObject.addProperty(property.getName(), String.valueOf(value));
			}
		}
		
		jsonObject.addProperty("formattedAddress", getFormattedAddress(address));
		
		return jsonObject;
	}
	
	/**
	 * @param address Addresse dont il faut afficher une version formatee.
	 * @return Une version formatee de address.
	 */
	private String getFormattedAddress(Address address) {
		StringBuilder value = new StringBuilder();

		// The first line is the street and unit joined by " - ", or the unit alone when there is
		// no street.
		if (StringUtils.isNotEmpty(address.getAddress())) {
			value.append(address.getAddress());

			if (StringUtils.isNotEmpty(address.getApp())) {
				value.append(" - ");
				value.append(address.getApp());
			}

			value.append('\n');
		} else if (StringUtils.isNotEmpty(address.getApp())) {
			value.append(address.getApp());
			value.append('\n');
		}

		if (StringUtils.isNotEmpty(address.getCity())) {
			value.append(address.getCity());
		}

		if (StringUtils.isNotEmpty(address.getProvince())) {
			// City, province and country are joined by single spaces, e.g. street S, unit U, city
			// C, province P and postal code Z give "S - U\nC P\nZ".
			if (value.length() > 0) {
				value.append(" ");
			}

			value.append(address.getProvince());
		}

		if (StringUtils.isNotEmpty(address.getCountry())) {
			if (value.length() > 0) {
				value.append(" ");
			}

			value.append(address.getCountry());
		}

		if (StringUtils.isNotEmpty(address.getPostalCode())) {
			// The postal code goes on its own line unless it is the only part.
			if (value.length() > 0) {
				value.append('\n');
			}
			value.append(address.getPostalCode());
		}

		return value.toString();
	}
}
