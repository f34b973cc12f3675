/*
 * Turns received byte buffers into typed command objects and sends outgoing ones. Registration
 * tables keyed by op code (and, for lamp commands, by DPID) decide which command kind is built.
 * create() picks a lamp or device command from header bytes, then the reflective parse() walks
 * that command's @CommandPart fields in offset order, decoding each from the buffer and storing it
 * through direct field access or a setter. One shared instance holds the tables, the attached
 * device, the listener that sees incoming and outgoing buffers, and the reader whose callback
 * feeds create(). Codes not registered before a buffer arrives fall back to general command types.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.MethodMapper;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.entity.EnumFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class CommandFactory {

    /**
     * Created on the first getInstance call; the constructor is private, so no other instance can
     * be made.
     */
    private static CommandFactory instance;
    ICommandBufferListener commandBufferListener;
    ICommandBufferAvailableListener commandListener;
    IDevice device;
    /**
     * Op code to DPID map. A null inner map marks a simple command with no DPID, a null entity
     * under a DPID marks a simple DPID command, and the key -1 holds a DPID-less entity command.
     */
    Map<Integer, Map<Integer, ICommandEntity<?>>> mapLampCommand = new HashMap<>();
    /**
     * Op code to entity creator; a null value means a plain Command with no entity is built.
     */
    Map<Integer, ICommandEntity<?>> mapDeviceCommand = new HashMap<>();
    CommandReader commandReader = new CommandReader();

    public static CommandFactory getInstance() {
        if (null == instance)
            instance = new CommandFactory();
        return instance;
    }

    private CommandFactory() {
    }

    /**
     * Stores a null inner map, so any later DPID or entity registration for the same op code makes
     * getDPIDCommandMap throw.
     */
    public void registerSimpleCommand(int opCode) {
        mapLampCommand.put(opCode, null);
    }

    /**
     * Creates and stores an empty map on first use, so several DPIDs can share one op code. The
     * Error fires when the op code was already registered as simple.
     */
    protected Map<Integer, ICommandEntity<?>> getDPIDCommandMap(int opCode) {

        Map<Integer, ICommandEntity<?>> map;
        if (mapLampCommand.containsKey(opCode)) {
            map = mapLampCommand.get(opCode);
            if (null == map)    throw new Error("Both simple and DPID command exists");
        }
        else {
            map = new HashMap<>();
            mapLampCommand.put(opCode, map);
        }
        return map;
    }

    /**
     * The null entity makes createLampCommand build a plain DPIDCommand for this op code and DPID
     * pair.
     */
    public void registerSimpleDPIDCommand(int opCode, int dpid) {
        getDPIDCommandMap(opCode).put(dpid, null);
    }

    public void registerEntityDPIDCommand(int opCode, int dpid, ICommandEntity<?> entity) {
        getDPIDCommandMap(opCode).put(dpid, entity);
    }

    /**
     * createLampCommand reads the -1 entry only when the received DPID has no entry of its own, so
     * a DPID-specific registration takes precedence.
     */
    public void registerEntityCommand(int opCode, ICommandEntity<?> entity) {
        //  -1 marks an entity command that does not use a DPID
        getDPIDCommandMap(opCode).put(-1, entity);
    }

    /**
     * Registering the same op code again replaces the earlier entry.
     */
    public void registerEntityDeviceCommand(int opCode, ICommandEntity<?> entity) {
        mapDeviceCommand.put(opCode, entity);
    }

    public void registerDeviceCommand(int opCode) {
        mapDeviceCommand.put(opCode, null);
    }

    /**
     * A registered creator gives a DeviceCommand, a registration without one gives a plain
     * Command, and an unknown op code gives a GeneralDeviceCommand that keeps the code.
     */
    Command createDeviceCommand(int opCode) {

        if (mapDeviceCommand.containsKey(opCode)) {
            ICommandEntity<?> entity = mapDeviceCommand.get(opCode);
            if (null != entity)     return createDeviceCommand(opCode, entity);
            return createSimpleDeviceCommand(opCode);
        }
        //  else
        return new GeneralDeviceCommand(opCode);
    }

    public SimpleCommand createSimpleCommand(int opCodeIn) {

        // The anonymous subclass captures the op code, so no table lookup happens when the command
        // later reports it.
        return new SimpleCommand() {
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public DPIDCommand createSimpleDPIDCommand(int opCodeIn, int dpidIn) {

        return new DPIDCommand() {
            @Override
            public int provideDpid() {  return dpidIn;  }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    /**
     * These overloads differ only in how the entity is supplied: by class, by creator, or as a
     * ready instance.
     */
    public<T> DeviceCommand<T> createDeviceCommand(int opCode, Class<T> entityClassIn) {
        return new DeviceCommand<>(opCode, entityClassIn);
    }

    public<T> DeviceCommand<T> createDeviceCommand(int opCode, ICommandEntity<T> creator) {
        return new DeviceCommand<>(opCode, creator);
    }

    public<T> DeviceCommand<T> createDeviceCommand(int opCode, T entity) {
        return new DeviceCommand<>(opCode, entity);
    }

    public Command createSimpleDeviceCommand(int opCode) {
        return new Command(opCode);
    }

    public<T> EntityDPIDCommand<T> createEntityDPIDCommand(int opCodeIn, int dpidIn, Class<T> entityClassIn) {

        // Each createEntity call builds a new instance through the class's no-arg constructor. On
        // an access or instantiation failure it prints the trace and returns null.
        return new EntityDPIDCommand<T>() {
            @Override
            public T createEntity() {
                try {
                    return entityClassIn.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            public int provideDpid() {  return dpidIn;  }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public<T> EntityDPIDCommand<T> createEntityDPIDCommand(int opCodeIn, int dpidIn, ICommandEntity<T> entityCreator) {

        return new EntityDPIDCommand<T>() {
            @Override
            public T createEntity() {   return entityCreator.createEntity();    }
            @Override
            public int provideDpid() {  return dpidIn;  }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public<T> EntityDPIDCommand<T> createEntityDPIDCommandByEntity(int opCodeIn, int dpidIn, T entityIn) {

        // The same object goes to the superclass constructor and is returned by every createEntity
        // call, so every read shares that one instance.
        return new EntityDPIDCommand<T>(entityIn) {
            @Override
            public T createEntity() {   return entityIn;    }
            @Override
            public int provideDpid() {  return dpidIn;  }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public<T> EntityCommand<T> createEntityCommand(int opCodeIn, Class<T> entityClassIn) {

        return new EntityCommand<T>() {
            @Override
            public T createEntity() {
                try {
                    return entityClassIn.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public<T> EntityCommand<T> createEntityCommand(int opCodeIn, ICommandEntity<T> entityCreator) {

        return new EntityCommand<T>() {
            @Override
            public T createEntity() {   return entityCreator.createEntity();    }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    public<T> EntityCommand<T> createEntityCommandByEntity(int opCodeIn, T entityIn) {

        return new EntityCommand<T>(entityIn) {
            @Override
            public T createEntity() {   return entityIn;    }
            @Override
            public int provideOpCode() {    return opCodeIn;    }
        };
    }

    /**
     * Example: after registerEntityCommand(5, e), a call with op code 5 and DPID 9 finds no key 9
     * but does find -1, so it returns an EntityCommand. If op code 5 had only
     * registerSimpleDPIDCommand(5, 3), DPID 9 matches neither key and falls through to
     * GeneralCommand.
     */
    ILampCommand createLampCommand(int opCode, int dpid) {

        if (mapLampCommand.containsKey(opCode)) {
            Map<Integer, ICommandEntity<?>> map = mapLampCommand.get(opCode);
            if (null == map)    return createSimpleCommand(opCode);
            if (map.containsKey(dpid)) {
                ICommandEntity<?> entity = map.get(dpid);
                if (null != entity)     return createEntityDPIDCommand(opCode, dpid, entity);
                return createSimpleDPIDCommand(opCode, dpid);
            }
            else if (map.containsKey(-1)) {
                ICommandEntity<?> entity = map.get(-1);
                // A -1 entry with a null entity is not used; it falls through to the general
                // command.
                if (null != entity) return createEntityCommand(opCode, entity);
            }
        }
        //  else
        return new GeneralCommand() {};
    }

    /**
     * Searches fields of any visibility in the class, then in each superclass, stopping before
     * Object. When none is found, it rethrows the exception from the topmost class it checked.
     */
    public static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {

        try {
            return clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e) {
            Class<?> superClass = clazz.getSuperclass();
            if (null == superClass || superClass == Object.class) {
                e.printStackTrace();
                throw e;
            }
            return findField(superClass, fieldName);
        }
    }

    /**
     * The subclass is pushed first and the root class popped first, so superclass fields come
     * before subclass fields. Example: for B extends A, A's fields are listed, then B's.
     */
    public static Field[] getDeclaredFields(Class<?> clazz) {

        Stack<Class<?>> stackClass = new Stack<>();
        Class<?> nextClass;

        nextClass = clazz;
        while (null != nextClass && nextClass != Object.class) {
            stackClass.push(nextClass);
            nextClass = nextClass.getSuperclass();
        }

        List<Field> fields = new ArrayList<>();
        while (stackClass.size() > 0) {
            nextClass = stackClass.pop();
            for (Field field: nextClass.getDeclaredFields()) {
                // Static fields, such as constants, are left out so they are never parsed or
                // copied.
                if (Modifier.isStatic(field.getModifiers()))    continue;
                fields.add(field);
            }
        }

        return fields.toArray(new Field[0]);
    }

    public static CommandField[] collectCommandFields(Class<?> clazz) {

        List<CommandField> fields = new ArrayList<>();
        for (Field f: getDeclaredFields(clazz)) {
            if (!f.isAnnotationPresent(CommandPart.class)) continue;
            //  else
            CommandField cf = new CommandField();
            CommandPart part = f.getAnnotation(CommandPart.class);
            if (part.offset() < 0)  continue;

            cf.part = part;
            cf.field = f;
            fields.add(cf);
        }

        //  Sort by "CommandPart.offset", then by "CommandPart.bitOffset".
        CommandField[] allFields = fields.toArray(new CommandField[0]);
        // Fields at different offsets compare by offset; fields at the same offset compare by
        // bitOffset. Example: offset 2 with bit 4 sorts after offset 2 with bit 0. Arrays.sort is
        // stable for objects, so equal keys keep the superclass-first order.
        Arrays.sort(allFields, (o1, o2) -> {
            int offset1, offset2;
            if (o1.part.offset() == o2.part.offset()) {
                offset1 = o1.part.bitOffset();
                offset2 = o2.part.bitOffset();
            }
            else {
                offset1 = o1.part.offset();
                offset2 = o2.part.offset();
            }
            return offset1 - offset2;
        });
        
        return allFields;
    }

    protected static Method getSetMethod(Field field, Class<?> valueType) {
        String fieldName = field.getName();
        String setName;
        if (field.isAnnotationPresent(MethodMapper.class)) {
            setName = field.getAnnotation(MethodMapper.class).set();
        }
        else {
            setName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        }

        Class<?> clazz = field.getDeclaringClass();
        Method[] methods = clazz.getMethods();
        try {
            // A null parameter-type array makes getMethod look up a no-argument method.
            return valueType == null ? clazz.getMethod(setName, (Class<?>[])null) : clazz.getMethod(setName, valueType);
        } catch (NoSuchMethodException e) {
            // continue
        }
        //  Else, find set method taking the field type.
        try {
            return clazz.getMethod(setName, field.getType());
        } catch (NoSuchMethodException e) {
            // continue
        }
        //  Else, find set method with the same name.
        for (Method m: methods) {
            if (!m.getName().equals(setName))   continue;

            Class<?>[] paramTypes = m.getParameterTypes();
            if ((paramTypes.length == 0 && valueType == null) ||
                (paramTypes.length == 1 && paramTypes[0].isAssignableFrom(valueType)))

                return m;
        }

        return null;
    }

    /**
     * Copies each command field from src to dst through getValue and setValue, so OBJECT fields
     * are copied recursively into dst's existing nested objects. src must be an instance of the
     * classes that declare dst's fields.
     */
    public static void assignValues(Object dst, Object src) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        for (CommandField cf: collectCommandFields(dst.getClass())) {
            Field f = cf.field;

            setValue(dst, f, getValue(src, f));
        }
    }

    public static void setValue(Object context, Field field, Object value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        //  Case: to assist reusing the same entity.
        if (field.isAnnotationPresent(CommandPart.class)) {
            CommandPart part = field.getAnnotation(CommandPart.class);
            Object currentValue = getValue(context, field);
            // Only a field that already holds a value is reused; a null current value drops to the
            // plain assignment below.
            if (null != currentValue) {
                if (part.type() == CommandPart.Type.OBJECT) {
                    assignValues(currentValue, value);
                    return;
                }
                //  else
                if (part.type() == CommandPart.Type.ARRAY) {
                    // Equal lengths copy in place, so anything that holds the existing array sees
                    // the new contents.
                    if (((byte[])currentValue).length == ((byte[])value).length) {
                        System.arraycopy(((byte[])value), 0, ((byte[])currentValue), 0, ((byte[])value).length);
                        return;
                    }
                    //  else
                    value = Arrays.copyOf((byte[])value, ((byte[])value).length);
                }
                else if (part.type() == CommandPart.Type.ADDRESS_ARRAY ||
                        part.type() == CommandPart.Type.BYTE_ARRAY) {

                    // ADDRESS_ARRAY and BYTE_ARRAY fields hold int[] and follow the same
                    // in-place-or-copy rule.
                    if (((int[])currentValue).length == ((int[])value).length) {
                        System.arraycopy(((int[])value), 0, ((int[])currentValue), 0, ((int[])value).length);
                        return;
                    }
                    //  else
                    value = Arrays.copyOf((int[])value, ((int[])value).length);
                }
            }
        }

        // Direct assignment needs the accessible flag, a non-null value and a compatible type. The
        // flag is false on Field objects as reflection returns them. Example: an int field given
        // an Integer fails isAssignableFrom (int.class against Integer.class), so primitive fields
        // go through the setter.
        if (!field.isAccessible() || null == value || !field.getType().isAssignableFrom(value.getClass())) {
            Method fieldSetMethod = getSetMethod(field, value == null ? null : value.getClass());
            if (null == fieldSetMethod)
                throw new NoSuchMethodException("No appropriate set method for field " + field.getName());
            // A no-arg setter, picked when the value is null, is called without arguments.
            if (fieldSetMethod.getParameterTypes().length == 0) fieldSetMethod.invoke(context);
            else fieldSetMethod.invoke(context, value);
        }
        else    field.set(context, value);
    }

    /**
     * Reads element index of an array field found by name up the class chain. When no such field
     * exists, it calls a public get<Name>(int) instead; findField prints its trace before that
     * fallback.
     */
    public static Object getFieldItem(Object context, String fieldName, int index) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        try {
            return Array.get(getValue(context, findField(context.getClass(), fieldName)), index);
        } catch (NoSuchFieldException e) {
            //  Fall back to an indexed getter.
        }

        String valueFunName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        return context.getClass().getMethod(valueFunName, int.class).invoke(context, index);
    }

    /**
     * An inaccessible field is read through a public no-arg get<Name> on its declaring class, so a
     * field without that getter throws NoSuchMethodException.
     */
    public static Object getValue(Object context, Field field) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Object item;

        if (field.isAccessible()) {
            item = field.get(context);
        }
        else {
            String fieldName = field.getName();
            String fieldGetMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
            item = field.getDeclaringClass().getMethod(fieldGetMethodName).invoke(context);
        }

        return item;
    }

    //  Parse out the entities from the command buffer
    public static int parse(Object context, byte[] commandBuff, int offset, int limit) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        // Uses the runtime class, so fields declared by subclasses are included.
        return parse(context.getClass(), context, commandBuff, offset, limit);
    }

    //  Parse out the entities from the command buffer including inherited fields.
    public static int parse(Class<?> clazz, Object context, byte[] commandBuff, int offset, int limit) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {

        // Starting at offset means a call that decodes no field returns its start offset. The
        // result is the furthest end index any field reached, not the end of the last field.
        int newOffset, updatedLength = offset;

        //  Traverse fields of "context" in ascending order of offset with respect to "commandBuff".
        for (CommandField cf: collectCommandFields(clazz)) {

            Field f = cf.field;
            CommandPart part = cf.part;
            CommandPart.Type type = part.type();
            Object value = null;

            // Field offsets are relative to the start offset, so a nested object's offsets count
            // from where its parent field sits.
            newOffset = offset + part.offset();
            // The fields are sorted, so the first one starting past limit ends the loop for all
            // later fields. The second check only bounds fixed-size types; variable types report
            // size 0 and bound their own reads.
            if (newOffset > limit)    break;
            if (newOffset + fixedSize(type) > commandBuff.length)    break;

            switch (type) {
                //  Parse the values out of "commandBuff" and set them to "context" at the corresponding offset.
                case BYTE:
                    // Bytes are read unsigned, so 0xFF gives 255.
                    value = toInt(commandBuff[newOffset]);
                    newOffset++;
                    break;
                case BIT_SET:
                    // Example: byte 0xB4 (180) with bitOffset 2 and bitLength 3: 180 >> 2 = 45,
                    // then 45 & 7 = 5.
                    value = (toInt(commandBuff[newOffset]) >> part.bitOffset()) &
                            ((1 << part.bitLength()) - 1);
                    newOffset++;
                    break;
                case ADDRESS:
                    // ADDRESS is big-endian: bytes 0x12 0x34 give 0x1234. SHORT below is
                    // little-endian, so the same bytes give 0x3412.
                    value = (toInt(commandBuff[newOffset]) << 8) +
                            toInt(commandBuff[newOffset + 1]);
                    newOffset += 2;
                    break;
                case SHORT:
                    value = (toInt(commandBuff[newOffset + 1]) << 8) +
                            toInt(commandBuff[newOffset]);
                    newOffset += 2;
                    break;
                case INT:
                    // Little-endian over four bytes; a top byte of 0x80 or more gives a negative
                    // int.
                    value = toInt(commandBuff[newOffset]) +
                            (toInt(commandBuff[newOffset + 1]) << 8) +
                            (toInt(commandBuff[newOffset + 2]) << 16) +
                            (toInt(commandBuff[newOffset + 3]) << 24);
                    newOffset += 4;
                    break;
                case OBJECT:
                    // A null nested object is created with its no-arg constructor and stored
                    // first, then parsed at this field's position. Its furthest end becomes the
                    // new offset.
                    if ((value = getValue(context, f)) == null) {
                        value = f.getType().newInstance();
                        setValue(context, f, value);
                    }
                    newOffset = parse(value, commandBuff, newOffset, limit);
                    break;
                case OBJECT_ARRAY:
                    // The array and its elements must already exist. Length 0 means the whole
                    // array, and each element is parsed where the previous one ended.
                    Object[] items = (Object[]) getValue(context, f);
                    if (null == items)  throw new Error("Undetermined object array");
                    int length = part.length();
                    if (length == 0)    length = items.length;
                    for (int idx = 0; idx < length; idx++) {
                        newOffset = parse(items[idx], commandBuff, newOffset, limit);
                    }
                    break;
                case ARRAY:
                    //  Obtain pre-assigned array length.
                    length = part.length();
                    if (length == 0) {
                        //  Use the length of existing array.
                        byte[] array = (byte[])getValue(context, f);
                        if (array == null || array.length == 0)
                            length = limit - newOffset;
                        else length = array.length;
                    }
                    //  Copy to target array
                    newOffset += length;	//  "newOffset is the last index + 1"
                    value = Arrays.copyOfRange(commandBuff, newOffset - length, newOffset);
                    break;
                case BYTE_ARRAY:
                    // Same length rule as ARRAY, but each byte becomes an unsigned int.
                    length = part.length();
                    if (length == 0) {
                        //  Use the length of existing array.
                        int[] array = (int[])getValue(context, f);
                        if (array == null || array.length == 0)
                            length = limit - newOffset;
                        else length = array.length;
                    }
                    int[] arrayAddress = new int[length];
                    // Stops at the buffer's end and leaves the rest as 0, while the offset still
                    // advances by the full length.
                    for (int idx = 0; idx < length && newOffset + idx < commandBuff.length; idx++) {
                        arrayAddress[idx] = toInt(commandBuff[newOffset + idx]);
                    }
                    newOffset += length;
                    value = arrayAddress;
                    break;
                case ADDRESS_ARRAY:
                    length = part.length();
                    // maxLength counts the two-byte values that fit before limit. A negative
                    // annotation length means use maxLength. Only min(length, maxLength) entries
                    // are decoded, the rest stay 0, and the offset still moves by length * 2.
                    // Example: limit 10, offset 4, length 5 decodes 3 entries from bytes 4 to 9
                    // and ends at offset 14.
                    int maxLength = (limit - newOffset) / 2;
                    if (0 == length) {
                        //  Use the length of existing array.
                        int[] array = (int[])getValue(context, f);
                        if (array == null || array.length == 0)
                            length = maxLength;
                        else length = array.length;
                    }
                    else if (length < 0) {
                        length = maxLength;
                    }
                    int cbuffLength = Integer.min(length, maxLength);
                    arrayAddress = new int[length];
                    for (int idx = 0; idx < cbuffLength; idx++) {
                        int idxByte = newOffset + idx * 2;
                        arrayAddress[idx] = (toInt(commandBuff[idxByte]) << 8) +
                                toInt(commandBuff[idxByte + 1]);
                    }
                    
                    value = arrayAddress;
                    newOffset += length * 2;
                    break;
                case BIT_ARRAY:
                    length = part.length();
                    if (0 == length) {
                        //  Use the length of existing array.
                        int[] array = (int[])getValue(context, f);
                        if (array == null || array.length == 0)
                            length = limit - newOffset;
                        else length = array.length;
                    }
                    arrayAddress = new int[length];
                    // Packed values of bitLength bits start at bitOffset and never span bytes.
                    // Example: bitOffset 0, bitLength 4, length 3 reads the low nibble of byte n,
                    // the high nibble of byte n, then the low nibble of byte n+1. The loop ends
                    // with bitOffset 4, so the final step moves the offset to n+2.
                    int bitOffset = part.bitOffset();
                    int bitLenth = part.bitLength();
                    for (int idx = 0; idx < length; idx++) {
                        if (bitOffset >= 8) {
                            bitOffset -= 8;
                            newOffset++;
                        }
                        // Values past the buffer's end stay 0.
                        if (newOffset >= commandBuff.length)    break;
                        arrayAddress[idx] = (toInt(commandBuff[newOffset]) >> bitOffset) &
                                ((1 << bitLenth) - 1);
                        bitOffset += bitLenth;
                    }
                    value = arrayAddress;
                    newOffset += (bitOffset > 0) ? 1 : 0;
                    break;
                case ENUM:
                    EnumFactory<?> ef = new EnumFactory(f.getType());
                    // The unsigned byte is mapped through EnumFactory. When it yields null, the
                    // field keeps its current value.
                    Object valueEnum = ef.fromValue(toInt(commandBuff[newOffset]));
                    if (null != valueEnum)  setValue(context, f, valueEnum);
                    newOffset++;
                    break;
                case CALLBACK:
                    // Length 0 means all bytes up to limit. The copied bytes and their length go
                    // to public parse<Name>(byte[], int) on clazz, and the int it returns advances
                    // the offset, so an entity can decode its own layout.
                    length = part.length();
                    if (length == 0)        length = limit - newOffset;

                    String setMethodName = f.getName();
                    setMethodName = "parse" + setMethodName.substring(0, 1).toUpperCase() + setMethodName.substring(1);
                    byte[] buff = Arrays.copyOfRange(commandBuff, newOffset, newOffset + length);
                    Method method = clazz.getMethod(setMethodName, buff.getClass(), int.class);
                    Object offsetNext = method.invoke(context, buff, length);
                    newOffset += (int)offsetNext;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + type);
            }

            // OBJECT, OBJECT_ARRAY, ENUM and CALLBACK have already stored or filled their results,
            // so only the other types are set here.
            if (type != CommandPart.Type.OBJECT && type != CommandPart.Type.OBJECT_ARRAY &&
                    type != CommandPart.Type.ENUM && type != CommandPart.Type.CALLBACK) {
                setValue(context, f, value);
            }

            if (newOffset > updatedLength)     updatedLength = newOffset; //  Collect length of "commandBuff"
        } //  for (field)

        return updatedLength;
    }

    /**
     * Gives the bytes a type needs at its offset for the bounds check; variable-size types give 0.
     */
    private static int fixedSize(CommandPart.Type type) {
        switch (type) {
            case BYTE:
            case BIT_SET:
            case ENUM:
                return 1;
            case ADDRESS:
            case SHORT:
                return 2;
            case INT:
                return 4;
            default:
                return 0;
        }
    }

    public void setCommandBufferListener(ICommandBufferListener listener) {
        this.commandBufferListener = listener;
    }

    /**
     * The listener gets every raw buffer before the length checks, including buffers that are then
     * rejected and return null.
     */
    public Command create(byte[] rxBuff) {

        Command command;
        ILampCommand lampCommand;

        int rxLength = rxBuff.length;
        ICommandBufferListener listener = commandBufferListener;
        if (listener != null)
            listener.onBuffer(true, rxBuff);

        if (rxLength < 3)   return null;
        // The final byte is zeroed in the caller's array, and parse is limited to rxLength - 1.
        rxBuff[rxLength - 1] = 0;
        // The byte at index 2 picks the branch. The receive code makes a lamp command from the op
        // code at 19 and the DPID at 20, so at least 21 bytes are needed.
        if (rxBuff[2] == ICommand.DeviceCommandCode.UART_CMD_CODE_RECV) {
            if (rxLength < 21)  return null;
            // Clears the op code's top bit in the buffer itself. Example: 0x85 becomes 0x05, so
            // only codes 0 to 127 can match lamp registrations.
            if (0 != (rxBuff[19] & 0x80))
                rxBuff[19] &= 0x7f;
            lampCommand = createLampCommand(rxBuff[19], toInt(rxBuff[20]));
            if (null == lampCommand)        return null;
            command = new LampCommand(lampCommand);
        }
        //  else
        else {
            // The device op code is passed as a signed byte. Example: byte 0x90 arrives as -112,
            // and a registration must use that value to match.
            command = createDeviceCommand(rxBuff[2]);
            if (null == command)    return null;
        }

        try {
            // Parsing starts at 0, so the command class's field offsets are absolute buffer
            // positions. The returned length is not used.
            parse(command, rxBuff, 0, rxLength - 1);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new Error("Value getter should be public", e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new Error("Entity field type of byte, word or int should all be integer", e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new Error("Something is wrong", e);
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new Error("No default constructor is available", e);
        }

        return command;
    }

    public static int toInt(byte b) {

        // Masking gives the unsigned value: (byte) 0xF0 becomes 240.
        return (b & 0xff);
    }

    public void setCommandBufferProvider(ICommandBufferProvider provider) {
        // The provider gets the listener set at this moment, so setCommandListener must run first
        // for buffers to reach create.
        provider.setCommandBufferListener(commandListener);
    }

    public CommandReader getCommandReader() {
        return commandReader;
    }

    public void attachDevice(IDevice deviceIn) {
        device = deviceIn;
    }

    public void setCommandListener(ICommandListener listener) {

        // Every available buffer goes through create, so onCommand may receive null for a short or
        // unknown buffer.
        commandListener = (commandBuff) -> listener.onCommand(create(commandBuff));
        commandReader.setCommandBufferAvailableListener(commandListener);
    }

    public void sendCommand(Command cmd) {
        CommandBuilder builder = new CommandBuilder(cmd);
        // CommandBuilder serialises the command before it is sent.
        sendData(builder.getBytes());
    }

    public void sendData(byte[] commandBuffer) {

        // The listener is told false for outgoing buffers. Without an attached device the buffer
        // reaches only the listener.
        ICommandBufferListener listener = commandBufferListener;
        if (listener != null)
            listener.onBuffer(false, commandBuffer);
        IDevice dev = device;
        if (null != dev)    dev.write(commandBuffer);
    }

    /**
     * Readiness means only that a device has been attached.
     */
    public boolean isDeviceReady() {
        return null != device;
    }
}
