/*
 * Names for four message exchanges, one for each AMQP exchange type: fanout, direct, topic and
 * headers.
 */
package com.mirario.insititute.token.server.core.constants;

public class ExchangeNames {

	// fanout
	public final static String EXCHANGE_NAME_FANOUT = "fanout-exchange";
	// direct
	public final static String EXCHANGE_NAME_DIRECT = "direct-exchange";
	// topic
	public final static String EXCHANGE_NAME_TOPIC = "topic-exchange";
	// headers
	public final static String EXCHANGE_NAME_HEADERS = "headers-exchange";
	
}
