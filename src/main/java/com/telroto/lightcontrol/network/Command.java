/*
 * Command message exchanged with the remote side, with Lombok generating accessors for its fields.
 * It translates between remote names and lamp addresses: getDst and getNid resolve the address and
 * area names through the group, tag and network managers or CRC.getNameAddress, and setDst and
 * setNid do the reverse. The params JSON can be read as text or mapped to a class.
 */
package com.telroto.lightcontrol.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.utils.CRC;

import lombok.Data;

@Data
public class Command {
    /**
     * Code decides how getDst reads address, and it defaults to BROADCAST.
     */
    int code=Command.Code.BROADCAST;
    String area;
    String address;
    String action;
    JsonElement params = new JsonPrimitive("");

    public int getDst() {
        // A missing address gives 65535 whatever the code is.
        if (address == null) {
            return 65535;
        }
        switch (code) {
            case Code.GROUP:
                // Group and tag names resolve through their managers' add method. NODE and any
                // unlisted code treat address as a node name.
                return LampManager.getGroupManager().add(address);
            case Code.TAG:
                return LampManager.getTagManager().add(address);
            case Code.BROADCAST:
                return 65535;
            default:
                return LampAddress.makeNodeAddress(CRC.getNameAddress(address));
        }
    }

    public int getNid() {
        return area == null ? 0 : LampManager.getNetworkManager().add(area);
    }

    public void setNid(int nid) {
        // Requires nid to be known to the network manager; area becomes that entry's remote name.
        area = LampManager.getNetworkManager().get(nid).getRemoteName();
    }

    public void setLampAddress(LampAddress address){
        setLampAddress(address.getNid(), address.getSrc());
    }

    public void setLampAddress(int nid, int dst){
        setNid(nid);
        setDst(dst);
    }

    public void setDst(int dst){
        // Inverse of getDst. 65535 becomes BROADCAST, group and tag addresses take their managers'
        // remote names, and any other address becomes NODE with its address string.
        if(dst == 65535){
            code=Code.BROADCAST;
            setAddress(CRC.getAddressString(dst));
        }else if(LampAddress.isGroupAddress(dst)) {
            code = Code.GROUP;
            setAddress(LampManager.getGroupManager().get(dst).getRemoteName());
        }else if(LampAddress.isTagAddress(dst)) {
            code = Code.TAG;
            setAddress(LampManager.getTagManager().get(dst).getRemoteName());
        }else{
            code = Code.NODE;
            setAddress(CRC.getAddressString(dst));
        }
    }

    public String getParamsString(){
        // Strings come back unquoted, and other primitives come back as their JSON text, so a
        // number 5 gives "5". Objects and arrays come back serialized as JSON.
        if(params.isJsonPrimitive()){
            JsonPrimitive primitive =params.getAsJsonPrimitive();
            if(primitive.isString()){
                return primitive.getAsString();
            }else{
                return primitive.toString();
            }
        }else{
            return new Gson().toJson(params);
        }
    }

    public <T> T getParamsAs(Class<T> clazz){
        try {
            // Malformed content yields null instead of throwing.
            return new Gson().fromJson(params, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public void setParamsString(String params){
        this.params = new JsonPrimitive(params);
    }

    public static class Code {
        /**
         * 针对单个节点(单灯)的指令
         */
        public static final int NODE = 100;
        /**
         * 针对组的指令
         */
        public static final int GROUP = 200;
        /**
         * 广播指令
         */
        public static final int BROADCAST = 400;
        /**
         * 针对一组节点的指令(组播)
         */
        public static final int TAG = 300;
    }
}
