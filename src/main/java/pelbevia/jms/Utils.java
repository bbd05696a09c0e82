package pelbevia.jms;

import java.util.Vector;

import javax.jms.MessageFormatException;

/**
 * Conversions shared by the message classes: the JMS 1.1 table for reading a stored property,
 * map entry or stream entry as another type, and the message id format of the server.
 */
public class Utils
{
    /**
     * A String (or null) is parsed as the String null is by the wrapper classes; any type the
     * table does not allow is a MessageFormatException.
     */
    public static boolean getBoolean(Object obj) throws MessageFormatException
    {
        if (obj instanceof Boolean)
            return ((Boolean) obj).booleanValue();
        if (obj == null || obj instanceof String)
            return Boolean.valueOf((String) obj).booleanValue();
        throw wrongType(obj, "boolean");
    }

    public static byte getByte(Object obj) throws MessageFormatException
    {
        if (obj instanceof Byte)
            return ((Byte) obj).byteValue();
        if (obj == null || obj instanceof String)
            return Byte.valueOf((String) obj).byteValue();
        throw wrongType(obj, "byte");
    }

    public static short getShort(Object obj) throws MessageFormatException
    {
        if (obj instanceof Byte || obj instanceof Short)
            return ((Number) obj).shortValue();
        if (obj == null || obj instanceof String)
            return Short.valueOf((String) obj).shortValue();
        throw wrongType(obj, "short");
    }

    /**
     * Only a Character converts; null is a NullPointerException, as the spec asks.
     */
    public static char getChar(Object obj) throws MessageFormatException
    {
        if (obj == null)
            throw new NullPointerException("No char value");
        if (obj instanceof Character)
            return ((Character) obj).charValue();
        throw wrongType(obj, "char");
    }

    public static int getInt(Object obj) throws MessageFormatException
    {
        if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer)
            return ((Number) obj).intValue();
        if (obj == null || obj instanceof String)
            return Integer.valueOf((String) obj).intValue();
        throw wrongType(obj, "int");
    }

    public static long getLong(Object obj) throws MessageFormatException
    {
        if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer
                || obj instanceof Long)
            return ((Number) obj).longValue();
        if (obj == null || obj instanceof String)
            return Long.valueOf((String) obj).longValue();
        throw wrongType(obj, "long");
    }

    public static float getFloat(Object obj) throws MessageFormatException
    {
        if (obj instanceof Float)
            return ((Float) obj).floatValue();
        if (obj == null || obj instanceof String)
            return Float.valueOf((String) obj).floatValue();
        throw wrongType(obj, "float");
    }

    public static double getDouble(Object obj) throws MessageFormatException
    {
        if (obj instanceof Float || obj instanceof Double)
            return ((Number) obj).doubleValue();
        if (obj == null || obj instanceof String)
            return Double.valueOf((String) obj).doubleValue();
        throw wrongType(obj, "double");
    }

    /**
     * Every stored value but a byte array reads as a String; null stays null.
     */
    public static String getString(Object obj) throws MessageFormatException
    {
        if (obj instanceof byte[])
            throw wrongType(obj, "String");
        return obj == null ? null : obj.toString();
    }

    private static MessageFormatException wrongType(Object obj, String type)
    {
        return new MessageFormatException(obj.getClass().getName()
                + " can not be read as " + type);
    }

    /**
     * Splits at every delimiter and keeps empty parts, so "a,,b" gives three parts.
     */
    public static String[] split(String str, String delimiter)
    {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = str.indexOf(delimiter, start)) != -1)
        {
            parts.addElement(str.substring(start, end));
            start = end + delimiter.length();
        }
        parts.addElement(str.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Reads "0x" followed by hex digits, as IntToJmsHexString_Spec writes it, or a plain decimal.
     * Hex digits beyond the int range wrap, so 0xffff reads as 65535 and 0xffffffff as -1.
     */
    public static int StringToInt_Spec(String str)
    {
        if (str.startsWith("0x") || str.startsWith("0X"))
            return (int) Long.parseLong(str.substring(2), 16);
        return Integer.parseInt(str);
    }

    /**
     * "0x" and the value's low digits*4 bits as that many hex digits, so (10, 4) gives "0x000a"
     * and (-1, 4) gives "0xffff".
     */
    public static String IntToJmsHexString_Spec(int value, int digits)
    {
        long mask = digits >= 8 ? 0xffffffffL : (1L << (4 * digits)) - 1;
        StringBuffer hex = new StringBuffer(Long.toHexString(value & mask));
        while (hex.length() < digits)
            hex.insert(0, '0');
        return "0x" + hex;
    }

    /**
     * The server answers a selector it can not parse with a text naming the invalid selector.
     */
    public static boolean isInvalidSelectorError(String reason)
    {
        return reason.toLowerCase().indexOf("invalid selector") != -1;
    }
}
