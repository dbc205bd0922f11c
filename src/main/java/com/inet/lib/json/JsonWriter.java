/*
 * Serializes an object graph into JSON text appended to an Appendable. write is both the entry
 * point and the recursion target: it handles null, dates and colors directly, then asks TypeInfo
 * for the kind of the runtime class. Collections, maps, arrays and other objects go to helpers
 * that call write again for every element, value or field. The declared Type passed along drives
 * the date check and the element and value types given to nested calls. Apart from its target, the
 * writer keeps no state.
 */
package com.inet.lib.json;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Internal class for converting an object to its JSON form.
 */
public class JsonWriter {

    private final Appendable writer;


    JsonWriter(Appendable writer) {
        this.writer = writer;
    }

    void write(Object object, Type type) throws IOException {
        if (object == null) {
            writer.append("null");
            return;
        }
        // The Date branch compares the declared type, not the runtime class. A Date reached
        // through a field or element declared as Object therefore skips this branch and goes
        // through the TypeInfo dispatch. Dates handled here become epoch milliseconds, so the
        // epoch itself is written as 0.
        if (type == Date.class) {
            writer.append(Long.toString(((Date)object).getTime()));
            return;
        }
        if (object instanceof Color) {
            // A color is written as one number, its ARGB value with the alpha, as the parser reads it back.
            writer.append(Integer.toString(((Color)object).getRGB()));
            return;
        }
        TypeInfo typeInfo = TypeInfo.forType(object.getClass());
        // Kinds 1 and 2 differ only in quoting: kind 1 writes String.valueOf unquoted, kind 2
        // writes toString as a JSON string. Kinds 3 to 6 are cast to collection, map, array and
        // enum. Any other kind falls through to field-by-field output.
        switch (typeInfo.getContainerKind()) {
            case 1:
                writer.append(String.valueOf(object));
                return;
            case 2:
                writeString(object.toString());
                return;
            case 3:
                writeCollection((Collection<?>)object, typeInfo);
                return;
            case 4:
                writeMap((Map<?, ?>)object, typeInfo);
                return;
            case 5:
                writeArray(object);
                return;
            case 6:
                writeString(((Enum<?>)object).name());
                return;
            default:
        }
        writeObject(object, typeInfo);
    }

    /**
     * Walks from the runtime class up through getSuperInfo, so subclass fields come before
     * inherited ones, all inside one JSON object. firstEntry is shared across the levels, so
     * commas fall only between fields, including across class boundaries.
     */
    private void writeObject(Object object, TypeInfo typeInfo) throws IOException  {
        boolean firstEntry = true;
        writer.append('{');
        while (typeInfo != null) {
            Field[] fields = typeInfo.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                try {
                    Field field = fields[i];
                    // static and transient fields are not serialized
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                        continue;
                    }
                    if (firstEntry) {
                        firstEntry = false;
                    } else {
                        writer.append(',');
                    }
                    writeString(field.getName());
                    writer.append(':');
                    write(field.get(object), field.getGenericType());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            typeInfo = typeInfo.getSuperInfo();

        }
        writer.append('}');
    }

    private void writeArray(Object object) throws IOException {
        // The array's component type becomes the declared type of each element. Array.get boxes
        // primitive elements, so primitive and object arrays share this path.
        Class<?> componentType = object.getClass().getComponentType();
        int length = Array.getLength(object);
        writer.append('[');
        boolean firstItem = true;
        for (int i = 0; i < length; i++) {
            if (firstItem) {
                firstItem = false;
            } else {
                writer.append(',');
            }
            write(Array.get(object, i), componentType);
        }
        writer.append(']');
    }

    private void writeCollection(Collection<?> collection, TypeInfo typeInfo) throws IOException {
        // Elements keep the declared type Object unless TypeInfo reports exactly one type
        // argument.
        Type type = Object.class;
        Type[] typeArgs = typeInfo.getTypeArguments();
        if (typeArgs != null && typeArgs.length == 1) {
            type = typeArgs[0];
        }
        writer.append('[');
        boolean firstItem = true;
        for (Object item : collection) {
            if (firstItem) {
                firstItem = false;
            } else {
                writer.append(',');
            }
            write(item, type);
        }
        writer.append(']');
    }

    private void writeMap(Map<?, ?> map, TypeInfo typeInfo) throws IOException {
        // Only the value type is carried on. Keys are always written as JSON strings via
        // String.valueOf, so a key 7 becomes "7" and a null key becomes the string "null".
        Type valueType = Object.class;
        Type[] typeArgs = typeInfo.getTypeArguments();
        if (typeArgs != null && typeArgs.length == 2) {
            valueType = typeArgs[1];
        }
        writer.append('{');
        boolean firstEntry = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (firstEntry) {
                firstEntry = false;
            } else {
                writer.append(',');
            }
            writeString(String.valueOf(entry.getKey()));
            writer.append(':');
            write(entry.getValue(), valueType);
        }
        writer.append('}');
    }

    private void writeString(String value) throws IOException {
        writer.append('"');
        // A quote or backslash is escaped by putting a backslash before the character itself. Each
        // of the five control characters listed is replaced by its letter escape, so a newline
        // becomes backslash n. Every other character, including other control characters, is
        // copied unchanged.
        for (int i = 0, length = value.length(); i < length; i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    writer.append('\\');
                    break;
                case '\b':
                    writer.append('\\');
                    c = 'b';
                    break;
                case '\f':
                    writer.append('\\');
                    c = 'f';
                    break;
                case '\n':
                    writer.append('\\');
                    c = 'n';
                    break;
                case '\r':
                    writer.append('\\');
                    c = 'r';
                    break;
                case '\t':
                    writer.append('\\');
                    c = 't';
                    break;
                default:
                    break;
            }
            writer.append(c);
        }
        writer.append('"');
    }
}
