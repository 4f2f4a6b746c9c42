package appcloud.rpc.tools;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Replacement for the cloud's RPC server, handing on to the RabbitMQ client: serves an object on
 * a queue and invokes the named method of the object's class by reflection.
 */
public class RpcServer extends com.rabbitmq.client.RpcServer {
	private static Logger logger = Logger.getLogger(RpcServer.class);
	private Object target;

	private RpcServer(Channel channel, String routingKey, Object target) throws IOException {
		super(channel, routingKey);
		this.target = target;
	}

	/**
	 * Serves the object on the queue of the routing key, in a thread of its own, until close.
	 */
	public static RpcServer serve(Object target, String routingKey) throws IOException, TimeoutException {
		Channel channel = RpcProxy.connection().createChannel();
		// the queue goes with its last server, so that calls to a stopped server fail
		channel.queueDeclare(routingKey, false, false, true, null);
		RpcServer server = new RpcServer(channel, routingKey, target);
		new Thread(() -> {
			try {
				server.mainloop();
			} catch (IOException e) {
				logger.error("serving " + routingKey + " failed", e);
			}
		}).start();
		logger.info("serving " + target.getClass().getName() + " on " + routingKey);
		return server;
	}

	@Override
	public byte[] handleCall(byte[] requestBody, AMQP.BasicProperties replyProperties) {
		Object result;
		try {
			Object[] call = (Object[]) RpcProxy.deserialize(requestBody);
			result = target.getClass().getMethod((String) call[0], (Class<?>[]) call[1]).invoke(target,
					(Object[]) call[2]);
		} catch (InvocationTargetException e) {
			result = e.getCause();
		} catch (Exception e) {
			result = new RpcException("cannot serve the call: " + e);
		}
		return RpcProxy.serialize(result);
	}
}
