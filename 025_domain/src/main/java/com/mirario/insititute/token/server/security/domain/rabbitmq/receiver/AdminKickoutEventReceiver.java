/*
 * Handles admin kickout messages: decodes the JSON body into an AdminKickout and, based on
 * kickoutBy, records a kickout with the online user service by id token, by username and device,
 * by username and client type, or by username alone. Unknown modes do nothing. Parse errors and
 * normal handling end in an ack. Any other failure is nacked with requeue and returns early, so
 * that message comes back for another try.
 */
package com.mirario.insititute.token.server.security.domain.rabbitmq.receiver;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.mirario.insititute.token.server.core.rabbitmq.events.AdminKickout;
import com.mirario.insititute.token.server.security.domain.online.service.OnlineUserService;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.support.AmqpHeaders;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Header;

/**
*@description:管理员强制踢出用户
*/
public class AdminKickoutEventReceiver {

    private static final Logger log = LoggerFactory.getLogger(AdminKickoutEventReceiver.class);

    @Autowired
    private OnlineUserService onlineUserService;

    @RabbitListener(queues = "queue.admin-kickout.token-server", containerFactory = "tokenServerContainerFactory")
    public void receiveAdminKickout(Message message, Channel channel, @Header(AmqpHeaders.DELIVERY_TAG) long deliveryTag) {
        String jsonString = new String(message.getBody());
        log.debug("receive message [{}]: {}", deliveryTag, jsonString);

        try {
            JSONObject jsonObject = JSONObject.parseObject(jsonString);
            if (jsonObject != null) {
                AdminKickout adminKickout = jsonObject.toJavaObject(AdminKickout.class);

                String kickoutBy = adminKickout.getKickoutBy();

                // 踢出根据 id_token
                if ("BY_ID_TOKEN".equals(kickoutBy)) {
                    String idToken = adminKickout.getIdToken();
                    onlineUserService.saveUserKickoutByIdToken(idToken);
                }
                // 踢出根据用户名和设备 id
                else if ("BY_USERNAME_DEVICE_ID".equals(kickoutBy)) {
                    String username = adminKickout.getUsername();
                    String deviceId = adminKickout.getDeviceId();
                    onlineUserService.saveUserKickoutByUsernameDevice(username, deviceId);
                }
                // 踢出根据用户名和客户端类型
                else if ("BY_USERNAME_CLIENT_TYPE".equals(kickoutBy)) {
                    String username = adminKickout.getUsername();
                    String clientType = adminKickout.getClientType();
                    // A client type that is blank or anything other than APP or APPLET records
                    // nothing, and the message is still acknowledged.
                    if (StringUtils.isNotBlank(clientType)) {
                        if ("APP".equals(clientType) || "APPLET".equals(clientType)) {
                            onlineUserService.saveUserKickoutByUsernameClientType(username, clientType);
                        }
                    }
                }
                // 踢出根据用户名
                else if ("BY_USERNAME".equals(kickoutBy)) {
                    String username = adminKickout.getUsername();
                    // Passing a null device id records a kickout keyed by username alone.
                    onlineUserService.saveUserKickoutByUsernameDevice(username, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            log.error("handle admin kickout message [{}] failed", deliveryTag, e);
            try {
                // The third argument, requeue true, returns the message to the queue. The return
                // below skips the ack, so a delivery is never both nacked and acked.
                channel.basicNack(deliveryTag, false, true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return;
        }

        try {
            // Acknowledges a single delivery (multiple is false), removing the message from the
            // queue.
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
