/*
 * Serializes a command object into a byte frame. It walks the object's CommandPart-annotated
 * fields in the order CommandFactory lists them and writes each one into pduStream according to
 * its declared type. Whole-byte writers go straight to the stream, while bit fields collect in
 * BitsBuffer. Every byte writer flushes pending bits first, so a partly filled byte always lands
 * before the next whole byte. The constructor serializes the whole command at once, then getBytes
 * adds the trailer and patches the length.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.entity.EnumFactory;
import com.telroto.lightcontrol.utils.CRC;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

public class CommandBuilder
{
    /**
     * Receives every output byte; BitsBuffer writes into it too, so both share one byte order.
     */
    private final ByteArrayOutputStream pduStream = new ByteArrayOutputStream();
    BitsBuffer bitsBuffer = new BitsBuffer();
    public CommandBuilder(Command command)
    {
        // The sequence number is set before serializing so it becomes part of the written bytes;
        // it comes from a counter shared across all builders.
        if(command instanceof LampCommand){
            ((LampCommand)command).getLampHeader().setSeq(getNextSeq());
        }
        writePduObject(command);
    }

    public byte[] getBytes()
    {
        // Counts the bytes after the first four, taken before the trailer byte is added; e.g. 10
        // bytes written gives 6, and the final array is 11 bytes long.
        int paramterSize = pduStream.size() - 4;
        // A zero placeholder reserves the last byte, so the checksum below is computed over an
        // array whose final byte is still zero.
        writePdu(0); //padding the crc
        byte[] bytes = pduStream.toByteArray();
        // Only the low 8 bits of the size fit in byte 3.
        bytes[3] = (byte) paramterSize;
        bytes[bytes.length - 1] = CRC.checksum(bytes);
        return bytes;
    }

    public CommandBuilder writePdu(byte[] src, int offset, int length)
    {
        bitsBuffer.flush();
        pduStream.write(src, offset, length);
        return this;
    }

    public CommandBuilder writePdu(int c)
    {
        bitsBuffer.flush();
        pduStream.write(c);
        return this;
    }

    /**
     * Big-endian: 0x1234 gives 0x12 then 0x34, unlike writePduShort.
     */
    public CommandBuilder writePduWord(int i)
    {
        bitsBuffer.flush();
        pduStream.write((i >> 8) & 0xff);
        pduStream.write(i & 0xff);
        return this;
    }

    /**
     * Little-endian: 0x1234 gives 0x34 then 0x12.
     */
    public CommandBuilder writePduShort(int i)
    {
        bitsBuffer.flush();
        pduStream.write(i & 0xff);
        pduStream.write((i >> 8) & 0xff);
        return this;
    }

    /**
     * Writes four bytes, least significant first; write keeps only the low 8 bits, so the last
     * shift needs no mask.
     */
    public CommandBuilder writePduInt(int i)
    {
        bitsBuffer.flush();
        pduStream.write(i & 0xff);
        pduStream.write((i >> 8) & 0xff);
        pduStream.write((i >> 16) & 0xff);
        pduStream.write(i >> 24);
        return this;
    }
    /**
     * Recurses for nested objects and object arrays, sharing the same stream and bit buffer, and
     * returns this for chaining.
     */
    public CommandBuilder writePduObject(Object object)
    {
        CommandField[] commandFields = CommandFactory.collectCommandFields(object.getClass());
        int lastOffset = 0;
        for (CommandField commandField:commandFields)
        {
            Field field = commandField.field;
            CommandPart commandPart = commandField.part;
            // Fields with the same offset pack into the same byte; a new offset closes the pending
            // byte first.
            if(commandPart.offset()!=lastOffset){
                bitsBuffer.flush();
            }
            lastOffset = commandPart.offset();
            CommandPart.Type type = commandPart.type();
            try
            {
                if (type == CommandPart.Type.OBJECT)
                {
                    Object value = CommandFactory.getValue(object, field);
                    writePduObject(value);
                }
                else if(type == CommandPart.Type.OBJECT_ARRAY)
                {
                    Object[] values = (Object[])CommandFactory.getValue(object, field);
                    int size = commandPart.length();
                    // A declared length of zero means the whole array is written; the same rule
                    // holds for the other array types below.
                    if (size == 0)
                    {
                        size = values.length;
                    }
                    for (int i = 0; i < size; i++)
                    {
                        writePduObject(values[i]);
                    }
                }
                else if(type == CommandPart.Type.ADDRESS_ARRAY)
                {
                    int[] values = (int[])CommandFactory.getValue(object, field);
                    int size = commandPart.length();
                    if (size == 0)
                    {
                        size = values.length;
                    }
                    for (int i = 0; i < size; i++)
                    {
                        writePduWord(values[i]);
                    }
                }
                else if(type == CommandPart.Type.BYTE_ARRAY)
                {
                    int[] values = (int[])CommandFactory.getValue(object, field);
                    int size = commandPart.length();
                    if (size == 0)
                    {
                        size = values.length;
                    }
                    for (int i = 0; i < size; i++)
                    {
                        writePdu(values[i]);
                    }
                }
                else if(type == CommandPart.Type.BIT_ARRAY)
                {
                    int[] values = (int[])CommandFactory.getValue(object, field);
                    int size = commandPart.length();
                    if (size == 0)
                    {
                        size = values.length;
                    }
                    // Elements are packed bitLength apart from bitOffset, as the parser reads them;
                    // wrapping past bit 7 goes on in the next byte.
                    int bitOffset = commandPart.bitOffset();
                    for (int i = 0; i < size; i++)
                    {
                        // Example with bitLength 2 and bitOffset 6: the first value fills bits
                        // 6-7, then the offset becomes 8 and wraps to 0. Since 0 is below the
                        // buffer's position, the buffer flushes before the second value starts a
                        // new byte.
                        if (bitOffset >= 8)
                        {
                            bitOffset -= 8;
                        }
                        bitsBuffer.writeBits(values[i],commandPart.bitLength(),bitOffset);
                        bitOffset += commandPart.bitLength();
                    }
                }
                else if(type == CommandPart.Type.ENUM)
                {
                    Enum<?> enumValue = (Enum<?>)CommandFactory.getValue(object, field);
                    // The enum is written as the single byte its EnumFactory maps it to.
                    EnumFactory enumFactory = new EnumFactory(enumValue.getDeclaringClass());
                    int value = enumFactory.getEnumValue(enumValue);
                    writePdu(value);
                }
                else if(type == CommandPart.Type.ARRAY)
                {
                    byte[] value = (byte[])CommandFactory.getValue(object, field);
                    int length = commandPart.length();
                    if (length == 0)
                    {
                        length = value.length;
                    }
                    writePdu(value,0, length);
                }
                else if(type == CommandPart.Type.CALLBACK)
                {
                    // the owning class supplies the bytes through a get<Field>Buffer(CommandBuilder) method
                    String fieldName = field.getName();
                    String initial = fieldName.substring(0,1).toUpperCase();
                    String getter = "get"+initial+ fieldName.substring(1)+"Buffer";
                    // getMethod finds only public methods; a field named data needs
                    // getDataBuffer(CommandBuilder), and the builder passes itself so the callback
                    // can use it.
                    Method method = field.getDeclaringClass().getMethod(getter,this.getClass());
                    byte[] buffer = (byte[])method.invoke(object,this);
                    writePdu(buffer,0,buffer.length);
                }
                else
                {
                    // The remaining types hold an int in the field; a type with no case below
                    // writes nothing.
                    int value = (Integer) CommandFactory.getValue(object, field);
                    if (type == CommandPart.Type.BIT_SET)
                    {
                        // BIT_SET places the value's low bitLength bits at bitOffset within the
                        // current byte.
                        bitsBuffer.writeBits(value, commandPart.bitLength(),commandPart.bitOffset());
                    }
                    else
                    {
                        switch (type)
                        {
                            case BYTE:
                                writePdu(value);
                                break;
                            case ADDRESS:
                                writePduWord(value);
                                break;
                            case SHORT:
                                writePduShort(value);
                                break;
                            case INT:
                                writePduInt(value);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
                // Reflection failures are fatal: they are rethrown as an Error naming the field,
                // not handled.
                throw new Error("Cannot find the public getter of the field '" + field.getName() + "' with annotation " +
                        "CommandPart", e);
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                throw new Error("Cannot get the value of the field '" + field.getName() + "' with annotation " +
                        "CommandPart", e);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                throw new Error("Cannot find the public getter of the field '" + field.getName() + "' with annotation " +
                        "CommandPart", e);
            }
        }
        // Leftover bits are written so the next object or whole-byte field starts on a byte
        // boundary.
        bitsBuffer.flush();
        return this;
    }

    /**
     * Starts at a random value from 10 to 99 and rises by one per lamp command; it is shared by
     * all builders and never reset.
     */
    static int SEQ = new Random().nextInt(90)+10;
    static int getNextSeq(){
        return SEQ++;
    }


    // packs bit fields into bytes before they go to the PDU stream
    class BitsBuffer{
        /**
         * Holds the pending bits and the bit position where the next write goes; bits below
         * bitOffset are already set.
         */
        int bitValue = 0;
        int bitOffset = 0;
        /**
         * Writes the partial byte only if some bits are pending; its unused high bits stay zero.
         */
        void flush(){
            if(bitOffset >0){
                pduStream.write(bitValue);
                bitOffset = 0;
                bitValue = 0;
            }
        }
        void writeBits(int bitSet, int bitLength)
        {
            // Masks the value to bitLength bits before shifting it into place, so extra high bits
            // cannot spill into neighbouring fields; e.g. value 0b1011 with length 2 at offset 3
            // sets bits 3 and 4.
            bitValue |= ((bitSet&((1<<bitLength) -1))<<bitOffset);
            bitOffset+=bitLength;
            // Emits full bytes only when the position passes 8; a position of exactly 8 stays
            // pending until a flush or the next explicit-offset write.
            while(bitOffset>8){
                pduStream.write(bitValue&0xFF);
                bitValue >>=8;
                bitOffset -=8;
            }
        }
        void writeBits(int bitSet, int bitLength, int bitOffset)
        {
            // An offset below the current position means a new byte begins, so the pending one is
            // written; a higher offset just skips ahead, leaving zero bits in between.
            if(this.bitOffset>bitOffset){
                flush();
            }
            this.bitOffset = bitOffset;
            writeBits(bitSet,bitLength);
        }
    };

}
