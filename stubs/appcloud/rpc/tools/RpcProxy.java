package appcloud.rpc.tools;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RpcClient;
import com.rabbitmq.client.RpcClientParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;

/**
 * Replacement for the cloud's RPC client, handing on to the RabbitMQ client. A proxy of an
 * interface sends each call (method name, parameter types, arguments; Java serialization) to the
 * queue named by its routing key or, where it has none, by the call's first argument.
 */
public class RpcProxy implements InvocationHandler {
	private static ResourceBundle settings = ResourceBundle.getBundle("vmscheduler");
	private static Connection connection = null;
	private String routingKey;

	private RpcProxy(String routingKey) {
		this.routingKey = routingKey;
	}

	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> type, String routingKey) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new RpcProxy(routingKey));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		String key = routingKey != null ? routingKey : (String) args[0];
		return call(key, method.getName(), method.getParameterTypes(), args);
	}

	/**
	 * Sends one call and returns the reply, or throws the exception that the reply carries.
	 */
	public static Object call(String routingKey, String method, Class<?>[] types, Object[] args) throws Exception {
		Channel channel = null;
		byte[] reply;
		try {
			channel = connection().createChannel();
			// a queue that nobody serves is an error at once, not a wait for the timeout
			channel.queueDeclarePassive(routingKey);
			RpcClient client = new RpcClient(new RpcClientParams().channel(channel).exchange("")
					.routingKey(routingKey).timeout(Integer.parseInt(settings.getString("rpc.timeout"))));
			reply = client.primitiveCall(serialize(new Object[] { method, types, args }));
		} catch (TimeoutException e) {
			throw new RpcTimeoutException("no reply from " + routingKey + " to " + method);
		} catch (IOException e) {
			throw new RpcException("call to " + routingKey + " failed: " + method, e);
		} finally {
			if (channel != null) {
				channel.abort();
			}
		}
		Object result = deserialize(reply);
		if (result instanceof Exception) {
			throw (Exception) result;
		}
		return result;
	}

	static synchronized Connection connection() throws IOException, TimeoutException {
		if (connection == null || !connection.isOpen()) {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(settings.getString("mq.host"));
			factory.setPort(Integer.parseInt(settings.getString("mq.port")));
			connection = factory.newConnection();
		}
		return connection;
	}

	static byte[] serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		}
	}
}
