package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Postal address with phone, fax, e-mail and an optional geographic position.
 */
public class Address implements Serializable {
    protected String address;
    protected String app;
    protected String city;
    protected String province;
    protected String country;
    protected String postalCode;
    protected String phone;
    protected String fax;
    protected String email;
    protected Position position;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * Sets a field from its database column name ("postal_code") or property name ("postalCode").
     */
    public void setPropertyValue(String field, String value) {
        switch (field) {
            case "address":
                setAddress(value);
                break;
            case "app":
                setApp(value);
                break;
            case "city":
                setCity(value);
                break;
            case "province":
                setProvince(value);
                break;
            case "country":
                setCountry(value);
                break;
            case "postal_code":
            case "postalCode":
                setPostalCode(value);
                break;
            case "phone":
                setPhone(value);
                break;
            case "fax":
                setFax(value);
                break;
            case "email":
                setEmail(value);
                break;
            default:
                throw new IllegalArgumentException("Unknown address field: " + field);
        }
    }

    /**
     * Short form added to a label to tell apart records of the same label: the non-empty parts
     * of street address, app and city, separated by ", ". Empty when all three are empty.
     */
    public String toStringForUpdateLabel() {
        return join(", ", address, app, city);
    }

    /**
     * The address as the screens show it: the street (with " - app"), then city, province and
     * postal code, then the country, each on its own line; empty parts and lines are left out.
     * MapButtonListener turns the line breaks into its map query.
     */
    @Override
    public String toString() {
        return join("\n", join(" - ", address, app), join(" ", city, province, postalCode), country);
    }

    /** The non-blank parts, trimmed, separated by separator. */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }
}
