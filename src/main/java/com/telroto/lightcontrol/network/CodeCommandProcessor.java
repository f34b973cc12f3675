/*
 * Turns a remote command into a lamp command, choosing the payload from the inherited
 * commandMapper's parameter type. createEntity builds an entity holding a field named value that
 * carries encoding annotations. It then picks a string setter that parses the command's parameter
 * string into that field. It returns null when the type needs no payload. processLampCommand picks
 * one of four LampManager builders from whether an entity exists and whether dpid is -1, and sends
 * the result to the lamp.
 */
package com.telroto.lightcontrol.network;

import android.content.Context;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.ArrayEntity;
import com.telroto.lightcontrol.command.ByteEntity;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.IIntValue;
import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.TimeInterval;
import com.telroto.lightcontrol.view.StringAddressValueSetter;
import com.telroto.lightcontrol.view.StringBytesValueSetter;
import com.telroto.lightcontrol.view.StringIntervalValueSetter;
import com.telroto.lightcontrol.view.StringObjectValueSetter;
import com.telroto.lightcontrol.view.StringToIntValueSetter;
import com.telroto.lightcontrol.view.ValueSetter;

import java.lang.reflect.Field;

public class CodeCommandProcessor extends LampCommandProcessor {
    final Context context;

    public CodeCommandProcessor(Context context, Field field) {
        super(field);
        this.context = context;
    }

    /**
     * Returns null for None and a ByteEntity holding the mapper's param for Constant, with no
     * parsing in either case. Every other type gets an entity whose value field the chosen setter
     * fills from getParamsString.
     */
    Object createEntity(Command command){
        ValueSetter<String> setter;
        Object entity;
        switch (commandMapper.type()){
            case None:
                return null;
            case Constant:
                return new ByteEntity(commandMapper.param());
            case Discrete:
            case Percent:
            case Integer:
                // Discrete, Percent and Integer share a byte entity and the same string-to-int
                // setter.
                entity=new ByteEntity();
                setter = new StringToIntValueSetter(context);
                break;
            case Bytes:
                entity=new ArrayEntity();
                setter = new StringBytesValueSetter();
                break;
            case Interval:
                // The anonymous holder puts the interval in a field named value, marked to encode
                // as a nested object. The findField lookup below depends on that field name.
                entity = new Object(){
                    @CommandPart(type= CommandPart.Type.OBJECT)
                    final TimeInterval value = new TimeInterval();

                    public TimeInterval getValue() {
                        return value;
                    }
                };
                setter = new StringIntervalValueSetter(context);
                break;
            case Object:
                try {
                    // newInstance needs an accessible no-argument constructor. Either failure is
                    // rethrown as an Error, which the Exception handler in processCommand does not
                    // catch.
                    Class<?> clazz = commandMapper.parameterClass();
                    entity = new Object(){
                        @CommandPart(type= CommandPart.Type.OBJECT)
                        final Object value = clazz.newInstance();

                        public Object getValue() {
                            return value;
                        }
                    };
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new Error("constructor should be public",e);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    throw new Error("No default constructor is available",e);
                }
                setter = new StringObjectValueSetter(context, commandMapper.parameterClass());
                break;
            case NodeAddress:
                // The four address cases differ only in the AddressValueBind type: unicast, group,
                // network or tag. Each one exposes value through IIntValue and uses the same
                // address string setter.
                entity = new IIntValue() {
                    @AddressValueBind(AddressValueBind.BindType.UNICAST)
                    @CommandPart(type = CommandPart.Type.ADDRESS)
                    int value;

                    @Override
                    public int getValue() {
                        return value;
                    }

                    @Override
                    public void setValue(int value) {
                        this.value = value;
                    }
                };
                setter = new StringAddressValueSetter();
                break;
            case GroupAddress:
                entity = new IIntValue() {
                    @AddressValueBind(AddressValueBind.BindType.GROUP)
                    @CommandPart(type = CommandPart.Type.ADDRESS)
                    int value;

                    @Override
                    public int getValue() {
                        return value;
                    }

                    @Override
                    public void setValue(int value) {
                        this.value = value;
                    }
                };
                setter = new StringAddressValueSetter();
                break;
            case NetworkAddress:
                entity = new IIntValue() {
                    @AddressValueBind(AddressValueBind.BindType.NETWORK)
                    @CommandPart(type = CommandPart.Type.ADDRESS)
                    int value;

                    @Override
                    public int getValue() {
                        return value;
                    }

                    @Override
                    public void setValue(int value) {
                        this.value = value;
                    }
                };
                setter = new StringAddressValueSetter();
                break;
            case TagAddress:
                entity = new IIntValue() {
                    @AddressValueBind(AddressValueBind.BindType.TAG)
                    @CommandPart(type = CommandPart.Type.ADDRESS)
                    int value;

                    @Override
                    public int getValue() {
                        return value;
                    }

                    @Override
                    public void setValue(int value) {
                        this.value = value;
                    }
                };
                setter = new StringAddressValueSetter();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + commandMapper.type());
        }
        try {
            // findField looks up value on the entity's runtime class. If the field is missing, the
            // result is an IllegalStateException, which processCommand catches and logs.
            setter.attachField(CommandFactory.findField(entity.getClass(),"value"));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw new IllegalStateException("Invalid entity without field value");
        }
        // How the string is parsed depends on the setter picked in the switch.
        setter.setValue(entity, "value", command.getParamsString());
        return entity;
    }

    @Override
    void processLampCommand(Lamp lamp, Command command) {
        // A dpid of -1 selects the builders without a DP id. For example, a null entity with dpid
        // -1 gives createSimpleCommand(opCode), while an entity with dpid 5 gives
        // createEntityDPIDCommand(opCode, 5, entity).
        int opCode = commandMapper.opCode();
        int dpid = commandMapper.dpid();
        Object entity = createEntity(command);
        LampManager.sendLampCommand(lamp,
                entity == null
                ? (dpid==-1) ? LampManager.createSimpleCommand(opCode) : LampManager.createSimpleDPIDCommand(opCode,dpid)
                : (dpid==-1) ? LampManager.createEntityCommand(opCode,entity) : LampManager.createEntityDPIDCommand(opCode,dpid,entity));
    }
}
