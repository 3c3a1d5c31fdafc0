/*
 * Writes java.time.LocalTime values to a Hessian stream as ISO-8601 strings through one shared
 * instance.
 */
package com.caucho.hessian.io.localtime;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LocalTimeSerializer extends AbstractSerializer
{
    private static final LocalTimeSerializer SERIALIZER =
        new LocalTimeSerializer();

    public static LocalTimeSerializer instance()
    {
        return SERIALIZER;
    }

    @Override
    public void writeObject(Object obj, AbstractHessianOutput out)
        throws IOException
    {
        // Seconds are always written and the fraction only when it is nonzero, so 10:15 gives
        // "10:15:00". Null or any non-time value gives a Hessian null.
        if (obj instanceof LocalTime)
        {
            out.writeObject(
                ((LocalTime) obj).format(DateTimeFormatter.ISO_LOCAL_TIME));
        }
        else
        {
            out.writeNull();
        }
    }
}
