/*
 * Holds a project's number, summary and references to its client and location, and builds a
 * human-readable label from the number and summary. The client and location accessors give a
 * reference with no type a default one when it is set and again when it is read: CLIENT for the
 * client and NODE for the location. The reference object itself is changed in place, so any caller
 * holding it sees the new type.
 */
package cc.diffusion.progression.ws.mobile.project;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

public class Project extends Record
{
    private RecordRef client;
    private String projectNumber;
    private String summary;
    private RecordRef location;

    @Override
    public RecordType getRecordType()
    {
        return RecordType.PROJECT;
    }

    public String getProjectNumber()
    {
        return this.projectNumber;
    }

    public void setProjectNumber(String projectNumber)
    {
        this.projectNumber = projectNumber;
    }

    public String getSummary()
    {
        return this.summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    /**
     * Empty and null parts are skipped. Number "P7" and summary "Roof" give "[P7] - Roof", the
     * number alone gives "[P7]", the summary alone gives "Roof", and neither gives an empty
     * string.
     */
    public String getDisplayLabel()
    {
        StringBuilder label = new StringBuilder();
        if (this.projectNumber != null && !this.projectNumber.isEmpty())
        {
            label.append("[").append(this.projectNumber).append("]");
        }

        if (this.summary != null && !this.summary.isEmpty())
        {
            // The separator is added only when a number was written, so a label never starts with
            // " - ".
            if (label.length() > 0)
            {
                label.append(" - ");
            }
            label.append(this.summary);
        }
        return label.toString();
    }

    public RecordRef getClient()
    {
        // The type is checked again on read, so a stored reference whose type is still null comes
        // back typed as CLIENT.
        if (this.client != null && this.client.getType() == null)
        {
            this.client.setType(RecordType.CLIENT);
        }
        return this.client;
    }

    public void setClient(RecordRef client)
    {
        if (client != null && client.getType() == null)
        {
            client.setType(RecordType.CLIENT);
        }
        this.client = client;
    }

    public RecordRef getLocation()
    {
        if (this.location != null && this.location.getType() == null)
        {
            this.location.setType(RecordType.NODE);
        }
        return location;
    }

    public void setLocation(RecordRef location)
    {
        if (location != null && location.getType() == null)
        {
            location.setType(RecordType.NODE);
        }
        this.location = location;
    }
}
