/*
 * Lets the user pick a country by name and reports it as an ISO 3166 code. A static table, built
 * once when the class loads, holds each code with its English (US) and French (Canada) name. init
 * fills the inherited list with these names, and getText and setText are overridden to convert
 * between codes and the shown names. The name column follows the language of the Activity's
 * configuration.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import cc.diffusion.progression.android.activity.adapters.items.SpinnerSimpleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryComboBox extends ComboBox {

  /**
   * A 2-dimensional array containing the following:
   * <ul>
   * <li>ISO 3166 Country Code
   * <li>Label in English
   * <li>Label in French
   * </ul>
   */
  public static final String[][] ISO_3166_COUNTRIES = new String[Locale
    .getISOCountries().length][3];


  /**
   * Column indexes into each row of ISO_3166_COUNTRIES.
   */
  public static final int ISO_3166_COUNTRIES_CODE = 0;
  public static final int ISO_3166_COUNTRIES_DISPLAY_EN = 1;
  public static final int ISO_3166_COUNTRIES_DISPLAY_FR = 2;
  static {
    // There is one row per code, in the order Locale returns them; the locale built with an empty
    // language is used only to get the country's display name.
    String[] countryCodes = Locale.getISOCountries();
    Locale localeFr = new Locale("fr", "CA");
    Locale localeEn = new Locale("en", "US");
    for (int i = 0; i < countryCodes.length; i++) {
      String countryCode = countryCodes[i];
      Locale locale = new Locale("", countryCode);
      ISO_3166_COUNTRIES[i] = new String[]{ countryCode,
        locale.getDisplayCountry(localeEn),
        locale.getDisplayCountry(localeFr) };
    }
  }

  /**
   * Must be an Activity, because getLabelColumn casts it.
   */
  private Context context;


  public CountryComboBox(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public CountryComboBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  /**
   * Called from both constructors after ComboBox has built the field, so setAdapter has a field to
   * receive the adapter.
   */
  public void init() {
    List<SpinnerSimpleItem> items = new ArrayList<SpinnerSimpleItem>(
      ISO_3166_COUNTRIES.length);
    for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
      items.add(new SpinnerSimpleItem(ISO_3166_COUNTRIES[i][ISO_3166_COUNTRIES_CODE],
        ISO_3166_COUNTRIES[i][getLabelColumn()]));
    }
    // Canada sorts first, the United States second, and all other countries by name, ignoring
    // case. For example, comparing CA with US gives -1, and comparing US with FR gives -1.
    Collections.sort(items, new Comparator<SpinnerSimpleItem>() {
      @Override
      public int compare(SpinnerSimpleItem lhs, SpinnerSimpleItem rhs) {
        if (lhs.getValue().equalsIgnoreCase("CA")) {
          return -1;
        } else if (rhs.getValue().equalsIgnoreCase("CA")) {
          return 1;
        } else if (lhs.getValue().equalsIgnoreCase("US")) {
          return -1;
        } else if (rhs.getValue().equalsIgnoreCase("US")) {
          return 1;
        }
        return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
      }
    });

    ArrayAdapter<SpinnerSimpleItem> adapter = new ArrayAdapter<SpinnerSimpleItem>(
      context, android.R.layout.simple_spinner_item, items);
    setAdapter(adapter);
  }


  /**
   * Turns the shown name back into its code, ignoring case. For example, with English, "canada"
   * gives "CA". Text that matches no name is returned unchanged.
   */
  public String getValue() {
    String value = super.getText();
    for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
      if (value.equalsIgnoreCase(ISO_3166_COUNTRIES[i][getLabelColumn()])) {
        value = ISO_3166_COUNTRIES[i][ISO_3166_COUNTRIES_CODE];
        break;
      }
    }
    return value;
  }

  /**
   * A null value clears the field. A code not in the table leaves the current text as it was.
   */
  public void setValue(String value) {
    if (value != null) {
      for (int i = 0; i < ISO_3166_COUNTRIES.length; i++) {
        if (value.equalsIgnoreCase(ISO_3166_COUNTRIES[i][ISO_3166_COUNTRIES_CODE])) {
          super.setText(ISO_3166_COUNTRIES[i][getLabelColumn()]);
          break;
        }
      }
    } else {
      super.setText("");
    }
  }

  /**
   * Only the language "en" picks English; any other language, such as "es", picks French.
   */
  private int getLabelColumn() {
    Configuration conf = ((Activity) context).getBaseContext().getResources()
      .getConfiguration();
    int column = ISO_3166_COUNTRIES_DISPLAY_FR;
    if (conf.locale.getLanguage().equalsIgnoreCase("en")) {
      column = ISO_3166_COUNTRIES_DISPLAY_EN;
    }
    return column;
  }

  /**
   * Callers using the ComboBox methods get and set codes, not names.
   */
  @Override
  public String getText() {
    return getValue();
  }

  @Override
  public void setText(String text) {
    setValue(text);
  }

}
