package cc.diffusion.progression.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cc.diffusion.progression.android.api.jsonAdapter.BigDecimalAdapter;
import cc.diffusion.progression.android.api.jsonAdapter.LocalDateAdapter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.junit.Test;

public class JsonAdaptersTest {

    @Test
    public void datesReadIsoTextAndEmptyTextAsNull() {
        LocalDateAdapter adapter = new LocalDateAdapter();
        assertEquals(LocalDate.of(2024, 2, 29), adapter.fromJson("2024-02-29"));
        assertNull(adapter.fromJson(""));
        assertEquals("2024-02-29", adapter.toJson(LocalDate.of(2024, 2, 29)));
    }

    @Test(expected = DateTimeParseException.class)
    public void malformedDateIsRefused() {
        new LocalDateAdapter().fromJson("29/02/2024");
    }

    @Test
    public void amountsAreSentWithoutExponent() {
        assertEquals("1000", new BigDecimalAdapter().toJson(new BigDecimal("1E+3")));
    }
}
