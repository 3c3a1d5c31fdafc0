/*
 * Writes java.time.LocalDate values to a Hessian stream as ISO-8601 strings in yyyy-MM-dd form
 * through one shared instance.
 */
package com.caucho.hessian.io.localdate;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateSerializer extends AbstractSerializer
{
    private static final LocalDateSerializer SERIALIZER =
        new LocalDateSerializer();

    public static LocalDateSerializer instance()
    {
        return SERIALIZER;
    }

    @Override
    public void writeObject(Object obj, AbstractHessianOutput out)
        throws IOException
    {
        // A null argument fails this instanceof test, so null and any non-date object become a
        // Hessian null.
        if (obj instanceof LocalDate)
        {
            out.writeObject(
                ((LocalDate) obj).format(DateTimeFormatter.ISO_LOCAL_DATE));
        }
        else
        {
            out.writeNull();
        }
    }
}
