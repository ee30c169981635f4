/*
 * Holds a record type name, a field name and a new value, all as text and unchanged after
 * construction.
 */
package spry.input;

/**
 * Sets one field to one value on every record of a type.
 */
public class ReplaceFilter
{
    private final String recordType;
    private final String field;
    private final String value;

    public ReplaceFilter(String recordType, String field, String value)
    {
        this.recordType = recordType;
        this.field = field;
        this.value = value;
    }

    public String getRecordType()
    {
        return recordType;
    }

    public String getField()
    {
        return field;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // Prints as type.field=value, for example PTR.UNITS=V.
        return recordType + "." + field + "=" + value;
    }
}
