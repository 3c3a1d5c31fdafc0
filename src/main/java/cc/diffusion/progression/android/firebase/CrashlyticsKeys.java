/*
 * Defines the custom keys attached to crash reports. Each constant holds a category and a
 * description, and toString joins them as "CATEGORY: description", which is the key text
 * CrashlyticsUtils writes.
 */
package cc.diffusion.progression.android.firebase;

public enum CrashlyticsKeys {
  outbox("APP", "Nombre de commandes"),

  version("APP", "Version"),
  cie_description("CIE", "Description"),
  cie_server("CIE", "Serveur"),
  device_lang("DEVICE", "Langue"),
  device_timezone("DEVICE", "Timezone"),
  gps_config("GPS", "Config"),
  gps_provider("GPS", "Source"),
  gps_last_position("GPS", "Dernière position"),
  gps_last_position_date("GPS", "Dernière position - date"),
  hr_id("HR", "Id"),
  hr_label("HR", "Nom"),
  permission_gps("PERMISSION", "Gps fine"),
  permission_background_gps("PERMISSION", "Gps backgound"),
  permission_camera("PERMISSION", "Camera"),
  permission_write_stockage("PERMISSION", "Write stockage"),
  user_id("USER", "Id"),
  user_label("USER", "Nom"),
  user_role("USER", "Rôle"),
  user_username("USER", "Nom d'utilisateur"),
  user_lang("USER", "Langue"),
  user_session_uid("USER", "UID de session");

  private final String category;
  private final String description;

  CrashlyticsKeys(String category, String description) {
    this.category = category;
    this.description = description;
  }

  @Override
  public String toString() {
    // Example: user_id gives "USER: Id". Changing a category or description therefore changes the
    // key name seen in reports.
    return category + ": " + description;
  }
}
