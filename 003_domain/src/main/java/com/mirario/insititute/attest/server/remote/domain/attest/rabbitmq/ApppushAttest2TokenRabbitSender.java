/*
 * Publishes a JSON object, as its JSON string, to a fixed fanout exchange through the injected
 * template; a null template makes each call a silent no-op, and any exception, including one from
 * a null argument, is printed rather than thrown, so the caller never sees a failure.
 */
package com.mirario.insititute.attest.server.remote.domain.attest.rabbitmq;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

@Deprecated
public class ApppushAttest2TokenRabbitSender {

    private final static Logger log = LoggerFactory.getLogger(ApppushAttest2TokenRabbitSender.class);

    private final RabbitTemplate attestRabbitTemplate;

    public ApppushAttest2TokenRabbitSender(final RabbitTemplate attestRabbitTemplate) {
        this.attestRabbitTemplate = attestRabbitTemplate;
    }

    public void sendApppushAttest2Token(JSONObject data) {
        if (attestRabbitTemplate == null) {
            return;
        }
        try {
            log.debug( "send data [{}] to authx", data.toJSONString() );
            // The routing key is empty because a fanout exchange ignores it and copies the message
            // to every queue bound to it.
            attestRabbitTemplate.convertAndSend(
                    "attest.fanout.exchange.apppush-attest-2-token",
                    "",
                    data.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
