/*
 * Static helpers that answer decoded MQTT control packets on the channel they arrived on, acting
 * as the broker side. Each method casts the incoming message to the type it expects, copies the
 * packet id or flags it needs, builds the matching reply with Netty's MQTT codec classes, logs it
 * and writes and flushes it. The methods keep no state, so the caller picks the method by message
 * type. A QoS 2 publish takes two calls: pubAck sends PUBREC, then pubComp answers the client's
 * next packet for that id with PUBCOMP.
 */
package com.telroto.lightcontrol.mqtt;

import android.util.Log;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttConnectVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;

import java.util.ArrayList;
import java.util.List;

//对于订阅式的MQTT，服务器收到客户端的响应后，就需要给客户端响应一个ACK。
public class MqttMsgAck {
    //connect back
    public static void connAck(Channel channel, MqttMessage mqttMessage) {
        // Throws ClassCastException unless the caller passes a CONNECT message.
        MqttConnectMessage mqttConnectMessage = (MqttConnectMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeader = mqttConnectMessage.fixedHeader();
        MqttConnectVariableHeader mqttConnectVariableHeader = mqttConnectMessage.variableHeader();

        // Every connection is accepted. The session-present flag is taken straight from the
        // client's clean-session flag.
        MqttConnAckVariableHeader mqttConnAckVariableHeader = new MqttConnAckVariableHeader(
                MqttConnectReturnCode.CONNECTION_ACCEPTED, mqttConnectVariableHeader.isCleanSession());
        // The remaining length of 2 covers the CONNACK body: one flags byte and one return-code
        // byte.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.CONNACK, mqttFixedHeader.isDup(),
                MqttQoS.AT_MOST_ONCE, mqttFixedHeader.isRetain(), 0x02);
        MqttConnAckMessage connAck = new MqttConnAckMessage(mqttFixedHeaderBack, mqttConnAckVariableHeader);

        Log.i("MqttMsgAck", "back--" + connAck.toString());
        //向客户端返回（响应）ACK
        channel.writeAndFlush(connAck);
    }

    /**
     * Prints the published payload and answers according to its QoS level.
     *
     * @param channel
     * @param mqttMessage
     */
    public static void pubAck(Channel channel, MqttMessage mqttMessage) {
        // Throws ClassCastException unless the caller passes a PUBLISH message.
        MqttPublishMessage mqttPublishMessage = (MqttPublishMessage) mqttMessage;
        MqttFixedHeader mqttFixedHeader = mqttPublishMessage.fixedHeader();
        MqttQoS mqttQoS = mqttFixedHeader.qosLevel();
        // readBytes moves the payload's reader index forward, so any later reader of this buffer
        // finds it empty.
        byte[] bytes = new byte[mqttPublishMessage.payload().readableBytes()];
        mqttPublishMessage.payload().readBytes(bytes);
        // Decodes with the platform default charset.
        String body = new String(bytes);
        System.out.println("publish data--" + body);
        switch (mqttQoS) {
            //at most once, no ack
            case AT_MOST_ONCE:
                // QoS 0 gets no reply; the payload is only printed.
                break;
            //at least once return
            case AT_LEAST_ONCE:
                // The PUBACK must carry the same packet id as the publish so the client can match
                // it to its pending message.
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader.from(((MqttPublishMessage) mqttMessage).variableHeader().packetId());
                // The dup and retain flags are copied from the publish header. The remaining
                // length of 2 is the two-byte packet id.
                MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBACK, mqttFixedHeader.isDup(),
                        MqttQoS.AT_MOST_ONCE, mqttFixedHeader.isRetain(), 0x02);
                MqttPubAckMessage pubAck = new MqttPubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeader);

                Log.i("MqttMsgAck", "back--" + pubAck.toString());
                channel.writeAndFlush(pubAck);
                break;
            //exactly once return
            case EXACTLY_ONCE:
                // At QoS 2 the first reply is PUBREC, not PUBACK. The exchange finishes only when
                // pubComp replies to the client's next packet for this id.
                MqttFixedHeader mqttFixedHeaderRec = new MqttFixedHeader(MqttMessageType.PUBREC, false,
                        MqttQoS.AT_LEAST_ONCE, false, 0x02);
                MqttMessageIdVariableHeader mqttMessageIdVariableHeader1 = MqttMessageIdVariableHeader.from(((MqttPublishMessage) mqttMessage).variableHeader().packetId());
                MqttMessage pubRec = new MqttMessage(mqttFixedHeaderRec, mqttMessageIdVariableHeader1);

                Log.i("MqttMsgAck", "back--" + pubRec.toString());
                channel.writeAndFlush(pubRec);
                break;
        }
    }

    public static void pubComp(Channel channel, MqttMessage mqttMessage) {
        // Casts the incoming variable header, so the message passed in must carry a message-id
        // header, as the follow-up packet after PUBREC does.
        MqttMessageIdVariableHeader mqttMessageVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.PUBCOMP, false,
                MqttQoS.AT_MOST_ONCE, false, 0x02);
        // The id is echoed back so the client can close its QoS 2 exchange for that message.
        MqttMessageIdVariableHeader mqttMessageIdVariableHeader1 = MqttMessageIdVariableHeader.from(mqttMessageVariableHeader.messageId());
        MqttMessage pubComp = new MqttMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeader1);

        Log.i("MqttMsgAck", "back--" + pubComp.toString());
        channel.writeAndFlush(pubComp);
    }

    public static void subAck(Channel channel, MqttMessage mqttMessage) {
        MqttSubscribeMessage mqttSubscribeMessage = (MqttSubscribeMessage) mqttMessage;
        MqttMessageIdVariableHeader mqttMessageIdVariableHeader = mqttSubscribeMessage.variableHeader();
        // The SUBACK reuses the SUBSCRIBE's message id so the client can pair the two packets.
        MqttMessageIdVariableHeader mqttMessageIdVariableHeader1 = MqttMessageIdVariableHeader.from(mqttMessageIdVariableHeader.messageId());
        MqttSubscribePayload mqttSubscribePayload = mqttSubscribeMessage.payload();
        List<Integer> grantedQos = new ArrayList<>();

        List<MqttTopicSubscription> mqttTopicSubscriptions = mqttSubscribePayload.topicSubscriptions();
        // Each requested QoS is granted unchanged, one entry per subscription in request order, so
        // the client reads its grants by position.
        for (MqttTopicSubscription mqttTopicSubscription : mqttTopicSubscriptions) {
            grantedQos.add(mqttTopicSubscription.qualityOfService().value());
        }
        MqttSubAckPayload mqttSubAckPayload = new MqttSubAckPayload(grantedQos);
        // The remaining length is two bytes of message id plus one byte per grant. For example,
        // three subscriptions give 3 + 2 = 5.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.SUBACK,
                false, MqttQoS.AT_MOST_ONCE,
                false, grantedQos.size() + 2);
        MqttSubAckMessage mqttSubAckMessage = new MqttSubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeader1, mqttSubAckPayload);

        Log.i("MqttMsgAck", "back--" + mqttSubAckMessage.toString());
        channel.writeAndFlush(mqttSubAckMessage);
    }

    public static void unsubAck(Channel channel, MqttMessage mqttMessage) {
        // The message passed in must carry a message-id variable header, or the cast throws.
        MqttMessageIdVariableHeader mqttMessageVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
        MqttMessageIdVariableHeader mqttMessageIdVariableHeader1 = MqttMessageIdVariableHeader.from(mqttMessageVariableHeader.messageId());
        // The remaining length of 2 is the echoed message id. The reply carries no payload.
        MqttFixedHeader mqttFixedHeaderBack = new MqttFixedHeader(MqttMessageType.UNSUBACK,
                false, MqttQoS.AT_MOST_ONCE,
                false, 0x02);
        MqttUnsubAckMessage mqttSubAckMessage = new MqttUnsubAckMessage(mqttFixedHeaderBack, mqttMessageIdVariableHeader1);

        Log.i("MqttMsgAck", "back--" + mqttSubAckMessage.toString());
        channel.writeAndFlush(mqttSubAckMessage);
    }

    /**
     * The ping's content is not read; any call sends one bodiless PINGRESP, so the remaining
     * length is 0.
     */
    public static void pingResp(Channel channel, MqttMessage mqttMessage) {
        MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PINGRESP, false,
                MqttQoS.AT_MOST_ONCE, false, 0x00);
        MqttMessage pingResp = new MqttMessage(mqttFixedHeader);

        Log.i("MqttMsgAck", "back--" + pingResp.toString());
        channel.writeAndFlush(pingResp);
    }

}
